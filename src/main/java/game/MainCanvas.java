/*
 * Runs the whole game as one full-screen canvas with a state machine. A background thread asks for
 * a repaint about every frameDelay milliseconds, and paint() dispatches on state: the intro splash
 * and asset loading, the main menu, help pages, level loading step by step, the chapter cutscene
 * with its fade, play, and game over. Key presses are mapped to bit codes, kept as held bits in
 * keyState and queued in a small ring buffer that the per-frame handlers drain with popKey. The
 * menu saves settings and progress to a record store in records 1 to 3 and plays sounds, while the
 * level itself lives in scene.
 */
package game;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class MainCanvas extends FullCanvas
    implements Runnable
{
    /**
     * Indexed by level in paintChapter, together with storyTitles, so level must stay within 0 to
     * 6 whenever a cutscene is shown.
     */
    public static final String[] chapterNames =
    {
    "第一章", "第二章", "第三章", "第四章", "第五章", "第六章", " "
    }
 ;
    public static final String[] storyTitles =
    {
    "诞生", "闯荡", "仙家", "学艺", "惩恶", "忘却", "尾声"
    }
 /**
  * These defaults are replaced by getWidth and getHeight in the constructor, but most drawing
  * below still uses the literal 176x208 area.
  */
 ; public static int screenWidth = 176;
    public static int screenHeight = 208;
    public static GameMIDlet midlet;
    public static MainCanvas instance;

    /**
     * The values are not contiguous; the menu relies on STATE_PAGE2 being STATE_PAGE1 + 1 when it
     * picks a help page.
     */
    public static final int STATE_INTRO = 1;
    public static final int STATE_LOAD = 2;
    public static final int STATE_MENU = 4;
    public static final int STATE_PAGE1 = 6;
    public static final int STATE_PAGE2 = 7;
    public static final int STATE_PLAY = 10;
    public static final int STATE_END = 18;
    public static final int STATE_FADEIN = 19;
    public static final int STATE_CUTSCENE = 21;
    public static final int STATE_SAVE_OK = 23;
    public int state;
    /**
     * keyState holds one bit for each key currently held down; lastKey is the bit of the most
     * recent press and is set back to 0 on any release.
     */
    public int keyState, lastKey;
    
    public GameLevel scene;
    public Stage stage;
    /**
     * run sleeps three quarters of whatever part of this period is left since the last repaint
     * request.
     */
    protected long frameDelay = 80; // millisec
    protected volatile Thread thread;
    protected boolean running;
    /**
     * Set for the whole of paint() so that run does not request another repaint while a frame is
     * still being drawn.
     */
    protected volatile boolean painting;
    public ArenaFighter player;
    /**
     * Shared counter. updateLoad uses it for load steps 0 to 5, paintChapter keeps counting from 5
     * to time the cutscene, and STATE_END counts game-over frames with it.
     */
    public int step;
    /**
     * Current chapter. It is read from the settings record, set from byte 0 of the level save on
     * load, and written back by saveSettings.
     */
    public int level;

    private Image coverImage, logoImage;

    private boolean ready;

    /**
     * menuIndex is the highlighted menu line (0 to 7); menuTop is the lowest selectable line, and
     * navigation wraps between menuTop and 7.
     */
    public int menuIndex;
    /**
     * One strip of 176x20 pixels needs 3520 entries, so 3600 is enough for each of the 11 strips
     * paintFade draws.
     */
    short[] pixelBuffer;
    /**
     * A 12-bit 0x0RGB colour built by startFade; paintFade puts the alpha into the top nibble.
     */
    short fadeColor;
    int fadeStep;
    /**
     * startFade sets fadeStep to 15 and fadeTotal to 15 times the duration, so progress / fadeStep
     * counts the fade calls made so far.
     */
    int fadeProgress, fadeTotal;
    private int pageIndex;
    private String text;
    private String menuText;
    public int menuTop;
    private static boolean soundOn;
    /**
     * Counts every frame that paints without an exception. It stages the intro, drives the menu
     * animation loop, blinks the page-2 prompt and times the save notice.
     */
    private long frameCounter;
    private long lastTick = 0;
    private long tickTime = 0;

    /**
     * Publishes the midlet and this canvas through static fields and starts the repaint thread.
     * Any exception in setup is swallowed.
     */
    public MainCanvas(GameMIDlet gameMidlet)
    {
        try {
            midlet = gameMidlet;
            instance = this;
            screenWidth = getWidth();
            screenHeight = getHeight();
            state = STATE_INTRO;

            // The thread is started before running is set; run requests no repaint until running
            // is true.
            thread = new Thread(this);
            thread.start();
            running = true;
            painting = false;
            step = 0;
            pixelBuffer = new short[3600];
        }catch (Exception ex){}
    }

    /**
     * Creates an actor by type. Type 0 becomes the ArenaFighter player and is also stored in
     * player. Types 14, 16, 17 and 18 become Cards, type 15 a plain Sprite, and every other type a
     * General. Card, Sprite and General get the scene, while the player gets this canvas.
     */
    public Sprite createActor(int type, SpriteSheet sheetData)
    {
        switch(type){
            case 0:
                // In level 5 the player is drawn with sheet 19 and type-19 actors with sheet 0,
                // which swaps the two sheets for that chapter.
                if(level==5)
                    sheetData = SpriteSheet.sheets[19];
                player = new ArenaFighter(type, sheetData, this);
                return player;
            case 14:
            case 16:
            case 17:
            case 18:
                return new Card(type, sheetData, scene);
            case 15:
                   return new Sprite(type, sheetData, scene);
            case 19:
                if(level==5)
                    sheetData = SpriteSheet.sheets[0];
                return new General(type, sheetData, scene);
            default:
                return new General(type, sheetData, scene);
        }
    }

    /**
     * painting is cleared only after the try block, so it is reset even when a state handler
     * throws. An exception does skip the frameCounter increment for that frame.
     */
    public void paint(Graphics g)
    {
        painting = true;        //flag not to run till the paint end
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
        try{
        switch (state)
        {
        case STATE_INTRO:
            paintIntro(g);
            break;

        case STATE_LOAD:
            // updateLoad advances one step per frame, and the bar grows by 16 pixels per step; at
            // step 5 it is 80 pixels wide inside the 82-pixel frame.
            updateLoad(level);
            g.setClip(0, 0, 176, 208);
            g.setColor(0xF8A000);
            g.drawRect(46, 190, 83, 6);
            g.setColor(0x32170D);
            g.fillRect(47, 191, 82, 5);
            g.setColor(0xff);
            g.fillRect(48, 192, step * 16, 2);
            g.setColor(0x88);
            g.drawLine(48, 194, 47+step * 16, 194);
            break;

        case STATE_MENU:
        case STATE_SAVE_OK:
            paintMenu(g);
            break;

        case STATE_PAGE1:
        {
            GameLevel.drawPanel(g, 0, 0, 176, 208);
            g.setColor(255, 255, 255);
            drawWrappedText(g, text, 11, 11, 15, pageIndex * 12, 12, 0xffffff);
            g.setColor(255, 255, 0);
            // Only one queued key is consumed per frame. The left soft key turns the page only
            // while pageIndex is below 2.
            int key = popKey();
            if (pageIndex < 2) {
                g.drawString("翻页", 10, 204, Graphics.LEFT|Graphics.BOTTOM);
                if (key == Integer.MIN_VALUE) {    // left soft key
                    pageIndex++;
                }
            }
            g.drawString("返回", 166, 204, Graphics.RIGHT|Graphics.BOTTOM);
            if (key == 0x40000000) {    // right soft key
                state = STATE_MENU;
            }
            break;
        }
            
        case STATE_PAGE2:
            GameLevel.drawPanel(g, 0, 0, 176, 208);
            g.setColor(255, 255, 255);
            // Page 2 is a single screen: the first 20 lines, with no paging.
            drawWrappedText(g, text, 11, 11, 15, 0, 20, 0xffffff);
            // The prompt is visible on 3 out of every 5 frames, which makes it blink.
            if (frameCounter % 5 < 3) {
                g.drawString("按任意键返回", screenWidth / 2, 186, Graphics.TOP|Graphics.HCENTER);
            }
            if (popKey() != 0) {
                text = null;
                state = STATE_MENU;
            }
            break;

        case STATE_PLAY:
            scene.updateState();
            scene.paintState(g);
            break;

        case STATE_END:
             if (stepFadeIn(g))
            {
                g.setColor(0);
                g.fillRect(0, 0, 176, 208);
                g.setColor(255, 255, 255);
                g.drawString("游戏结束", 88, 94, Graphics.HCENTER|Graphics.TOP);
                step++;
                if (step > 16) {
                    menuTop = 2;
                    menuIndex = 2;
                    state = STATE_MENU;
                }
            }
            break;

        case STATE_FADEIN:
            // A fade to the fade colour runs first; only when it completes does loading start from
            // the current step.
            if (stepFadeIn(g))
                state = STATE_LOAD;
            break;

        case STATE_CUTSCENE:
            paintChapter(g);
            break;

        default:
            break;
        }
        frameCounter ++;
        }
        catch (Exception ex)
        {
            System.out.println("painting error " + ex);
        }
        painting = false;
    }

    /**
     * Draws the title banner from clipped pieces of coverImage, a group of sprite poses and a
     * looping animated pair, then the menu text, and finally acts on at most one queued key.
     */
    private void paintMenu(Graphics g)
    {
        g.setClip(0, 0, 176, 208);
        g.setColor(0);
        g.fillRect(0, 0, 176, 208);
        g.setColor(0x8C0F00);
        g.fillRect(10, 7, 156, 6);
        g.fillRect(10, 51, 156, 6);
        g.setColor(0xF3BE69);
        g.fillRect(10, 13, 156, 38);
        // Each clip-and-draw pair shows one rectangle of coverImage by placing the image so the
        // wanted region lands inside the clip. For example, a clip at x=74 with the image drawn at
        // x=51 shows the image from column 23.
        g.setClip(48, 21, 23, 23);
        g.drawImage(coverImage, 48, 21, Graphics.LEFT|Graphics.TOP);
        g.setClip(74, 19, 23, 23);
        g.drawImage(coverImage, 51, 19, Graphics.LEFT|Graphics.TOP);
        g.setClip(100, 22, 23, 23);
        g.drawImage(coverImage, 100, -1, Graphics.LEFT|Graphics.TOP);
        g.setClip(126, 18, 23, 23);
        g.drawImage(coverImage, 103, -5, Graphics.LEFT|Graphics.TOP);
        g.setClip(14, 16, 31, 30);
        g.drawImage(coverImage, 14, -30, Graphics.LEFT|Graphics.TOP);
        g.setClip(155, 32, 8, 16);
        g.drawImage(coverImage, 124, -14, Graphics.LEFT|Graphics.TOP);
        // The same image strip is drawn into all four corner borders, using the DirectGraphics
        // flip flags to mirror it horizontally, vertically or both.
        DirectGraphics dg = DirectUtils.getDirectGraphics(g) ;
        g.setClip(4, 2, 6, 30);
        dg.drawImage(coverImage, -35, -44,Graphics.LEFT|Graphics.TOP, 0);
        g.setClip(166, 2, 6, 30);
        dg.drawImage(coverImage, 165, -44, Graphics.LEFT|Graphics.TOP, DirectGraphics.FLIP_HORIZONTAL);
        g.setClip(4, 2+30, 6, 30);
        dg.drawImage(coverImage, -35, 32, Graphics.LEFT|Graphics.TOP, DirectGraphics.FLIP_VERTICAL);
        g.setClip(166, 2+30, 6, 30);
        dg.drawImage(coverImage, 165, 32, Graphics.LEFT|Graphics.TOP, DirectGraphics.FLIP_HORIZONTAL|DirectGraphics.FLIP_VERTICAL);
        g.setClip(0, 0, 176, 208);
        int frameId = 0;
        int animId = 1;
        SpriteSheet.sheets[1].drawFrame(g, 85, 136, animId, frameId, 2, 0);
        SpriteSheet.sheets[4].drawFrame(g, 110, 134, animId, frameId, 1, 0);
        SpriteSheet.sheets[7].drawFrame(g, 135, 138, animId, frameId, 2, 0);
        SpriteSheet.sheets[10].drawFrame(g, 65, 153, animId, frameId, 0, 0);
        SpriteSheet.sheets[6].drawFrame(g, 87, 152, animId, frameId, 0, 0);
        SpriteSheet.sheets[3].drawFrame(g, 128, 152, animId, frameId, 0, 0);
        SpriteSheet.sheets[5].drawFrame(g, 107, 154, animId, frameId, 1, 0);
        SpriteSheet.sheets[9].drawFrame(g, 150, 153, animId|0x80000000, frameId, 1, 0);
        SpriteSheet.sheets[12].drawFrame(g, 82, 168, animId, frameId, 1, 0);
        SpriteSheet.sheets[8].drawFrame(g, 107, 172, animId, frameId, 0, 0);
        SpriteSheet.sheets[11].drawFrame(g, 133, 170, animId|0x80000000, frameId, 2, 0);
        // The animation loop lasts 37 frames. Frames 0 to 19 show the idle pair; frames 20 to 35
        // show pose 6 with sheet 14 running animation 18 at frame frameCounter-20 (0 to 15); frame
        // 36 resets the counter.
        if(frameCounter<20)
        {
        SpriteSheet.sheets[19].drawFrame(g, 90, 192, animId, frameId, 2, 0);
        SpriteSheet.sheets[0].drawFrame(g, 90+38, 192, animId, frameId, 0, 0);
    }
        else if(frameCounter<36)
        {
            SpriteSheet.sheets[19].drawFrame(g, 90, 192, 6, 0, 2, 0);
            SpriteSheet.sheets[0].drawFrame(g, 128, 192, 6|0x80000000, 0, 0, 0);
            SpriteSheet.sheets[14].drawFrame(g, 106, 124, 18, (int)frameCounter-20, 0, 0);
        }
        else
        {
            SpriteSheet.sheets[19].drawFrame(g, 90, 192, animId, frameId, 2, 0);
        SpriteSheet.sheets[0].drawFrame(g, 90+38, 192, animId, frameId, 0, 0);
            frameCounter = 0;
        }
        drawWrappedText(g, menuText, -32, 78 + menuTop * 15, 15, menuTop, 8 - menuTop, 0xffffff);
        drawWrappedText(g, menuText, -32, 78 + menuIndex * 15, 15, menuIndex, 1, 0xffff00);
        // The save notice stays up until frameCounter passes 10, about 11 frames after the save
        // reset it to 0.
        if (state == STATE_SAVE_OK)
        {
            scene.drawBox(g, 32, 90);
            g.setColor(255, 255, 255);
            g.drawString("存档成功", 88, 106, Graphics.TOP|Graphics.HCENTER);
            if (frameCounter > 10) {
                state = STATE_MENU;
            }
        }
        // Both the left soft key and fire (centre select, 5 or *) activate the highlighted line.
        switch (popKey())
        {
        case Integer.MIN_VALUE:    // left soft key
        case 16:                   // fire
            switch (menuIndex)
            {
            case 0:
                state = STATE_PLAY;
                break;
            case 1://save
                // Slot 2 holds the player data and slot 3 holds the level data. Loading reads them
                // back from the same slots. 存档成功 shows only when both were written.
                GameLevel.saveData = GameLevel.player.save();
                boolean saved = saveSlot2(GameLevel.saveData);
                GameLevel.restoreData = scene.buildSaveData();
                if (saveSlot3(GameLevel.restoreData) && saved)
                {
                    frameCounter = 0;
                    state = STATE_SAVE_OK;
                }
                break;
            case 2://new game
                // Both save buffers are cleared and level is set to 0. step 0 makes updateLoad
                // start by releasing the current scene.
                GameLevel.saveData = null;
                GameLevel.restoreData = null;
                level = 0;
                step = 0;
                state = STATE_LOAD;
                break;
            case 3://load
                // If there is no level record, restoreData is null and level keeps its current
                // value, which comes from settings or earlier play.
                GameLevel.saveData = loadSlot2();
                GameLevel.restoreData = loadSlot3();
                if (GameLevel.restoreData != null)
                {
                    level = GameLevel.restoreData[0];
                }
                step = 0;
               
                state = STATE_LOAD;
                break;

            case 4://sound
                soundOn = !soundOn;
                // Character 22 of the menu text is the sound state, replaced with 开 (on) or 关
                // (off); the same splice is done once at the end of the intro.
                menuText = menuText.substring(0, 22) + (soundOn? "开" : "关") + menuText.substring(23);
                break;
            case 5://help
            case 6:
                text = loadText(menuIndex, "/res/g.bin");
                state = STATE_PAGE1 + (menuIndex - 5);
                pageIndex = 0;
                break;
            case 7://quit
                // Writes level and the sound flag to record 1 before the midlet is destroyed.
                saveSettings();
                midlet.destroyApp(false);
                break;
                default:
                 break;
            }
            break;

        // Up from menuTop wraps to 7. For example, with menuTop 2, index 2 goes to 7 and index 7
        // going down wraps back to 2.
        case 4:    // up

            menuIndex--;
            if (menuIndex < menuTop)
            {
                menuIndex = 7;
            }
            break;

        case 8:    // down

            menuIndex++;
            if (menuIndex >= 8)
            {
                menuIndex = menuTop;
            }
            break;
        default:
            break;
        }
    }

        /**
         * Entered from updateLoad with step still at 5. Steps 5 to 11 show the chapter name and
         * title on black for 7 frames. Step 12 starts a 5-call fade, steps 13 to 16 draw the scene
         * under the fading overlay, and step 17 switches to play.
         */
        public void paintChapter(Graphics g)
        {
           
            if (step < 12)
            {
                g.setClip(0, 0, 176, 208);
                g.setColor(0);
                g.fillRect(0, 0, 176, 208);
                g.setColor(255, 255, 255);
                g.drawString(chapterNames[level], 88, 94, Graphics.HCENTER|Graphics.TOP);
                g.drawString(storyTitles[level], 88, 110, Graphics.HCENTER|Graphics.TOP);
            }
            else
            {
                if (step == 12)
                {
                    startFade(5, 0, 0, 0);
                }
                else
                {
                    if (step < 17)
                    {
                        scene.paintState(g);
                        stepFadeOut(g);
                    }
                    else
                    {
                        state = STATE_PLAY;
                    }
                }
            }

            step++;
        }

        /**
         * alpha is clamped to 0 to 15 because it fills a 4-bit field. The whole buffer is filled
         * with one ARGB4444 value, then blended over the screen in 11 strips of 20 rows, which
         * covers 220 rows.
         */
        public void paintFade(Graphics g, short alpha)
        {
            if (alpha < 0)
            {
                alpha = 0;
            }

            if (alpha > 15)
            {
                alpha = 15;
            }
            g.setClip(0, 0, 176, 208);
            // With alpha 10 and a black fadeColor, clr is 0xA000: black at 10/15 opacity.
            short clr = (short)((alpha << 12) | fadeColor);

            for (int i = 0; i < pixelBuffer.length; i++)
            {
                pixelBuffer[i] = clr;
            }
            DirectGraphics dg = DirectUtils.getDirectGraphics(g) ;
            for (int i = 0; i < 11; i++)
            {
                dg.drawPixels(pixelBuffer, true, 0, 176, 0, 20 * i, 176, 20, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
            }
        }

        /**
         * Keeps the top 4 bits of each 8-bit channel. For example, r=0xFF, g=0x80, b=0x40 gives
         * fadeColor 0xF84.
         */
        public void startFade(int duration, int r, int g, int b)
        {
            fadeProgress = 0;
            // For any positive duration fadeStep is 15, so the alpha level moves by one per call
            // and the fade ends after duration calls.
            fadeTotal = 15 * duration;
            fadeStep = fadeTotal / duration;
            fadeColor = (short)(((r << 4) & 0xf00) | (g & 0xf0) | ((b >> 4) & 0xf));
        }

        /**
         * Alpha falls by one per call from 14. With duration 5 the calls paint alpha 14, 13, 12,
         * 11 and 10, and the fifth call returns true.
         */
        public boolean stepFadeOut(Graphics g)
        {
            fadeProgress += fadeStep;
            paintFade(g, (short)(15 - fadeProgress / fadeStep));

            if (fadeProgress >= fadeTotal)
            {
                return true;
            }

            return false;
        }

        /**
         * Alpha rises by one per call from 1, and true is returned on the call that brings
         * progress up to fadeTotal.
         */
        public boolean stepFadeIn(Graphics g)
        {
            fadeProgress += fadeStep;
            paintFade(g, (short)(fadeProgress / fadeStep));

            if (fadeProgress >= fadeTotal)
            {
                return true;
            }

            return false;
        }

        /**
         * Does one job per frame, chosen by frameCounter 0 to 5, so that each slow load runs
         * between repaints and each splash gets its own frame. Resetting frameCounter at frame 5
         * hands the counter to the menu. Exceptions are swallowed.
         */
        public void paintIntro(Graphics g)
        {
            try{
            if (frameCounter == 0)
            {//首次加载
            // In g.bin, entries 0 to 4 are images and entries 5 to 7 are texts.
            logoImage = loadImage(0, "/res/g.bin");
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(0xffffff);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.drawImage(logoImage, screenWidth / 2, 55, Graphics.TOP|Graphics.HCENTER);
            g.setColor(0xeb1921);
            g.drawString("移动互连 无限可能", screenWidth / 2, 128, Graphics.HCENTER|Graphics.TOP);
            }
            else
            if (frameCounter == 1)
            {
                // This frame only loads and draws nothing.
                GameLevel.loadSprites(this);
            }
            else
            if (frameCounter == 2)
            {
                logoImage = null;
                logoImage = loadImage(1, "/res/g.bin");
                coverImage = loadImage(2, "/res/g.bin");


                g.setColor(0xFFFFFF);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.drawImage(logoImage, 12, 12, Graphics.LEFT|Graphics.TOP);
                g.drawImage(coverImage, 17, 95, Graphics.LEFT|Graphics.TOP);
                g.setColor(0x9aa6ac);
                g.drawString("示例公司代理发行", 60, 144, Graphics.LEFT|Graphics.TOP);
            }
            else
            if (frameCounter == 3)
            {
                // Settings are read here so that soundOn is known before frame 5 builds the menu
                // text and plays the first sound.
                loadSettings();
                // Loads sheets 0 to 12, 14 and 19, all of which paintMenu draws.
                SpriteSheet.load(0, true);
                SpriteSheet.load(14, true);
                for (int i = 0; i <= 12; i++)
                {
                    SpriteSheet.load(i, true);
                }SpriteSheet.load(19, true);
            }
            else if (frameCounter == 4)
            {
                logoImage = null;
                logoImage = loadImage(3, "/res/g.bin");

                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);

                g.drawImage(logoImage, screenWidth / 2, 75, Graphics.TOP|Graphics.HCENTER);
                g.setColor(0xffff00);
                g.drawString("www.studio.example", screenWidth / 2, 118-3, Graphics.HCENTER|Graphics.TOP);
            }
            else
            if (frameCounter == 5)
            {
                loadSounds();
                menuText = loadText(7, "/res/g.bin");

                menuTop = 2;
                menuIndex = 2;
                menuText = menuText.substring(0, 22) + (soundOn? "开" : "关") + menuText.substring(23);
                coverImage = null;
                coverImage = loadImage(4, "/res/g.bin");
                frameCounter = 0;
                // Drops held bits and queued presses so that keys pressed during the intro do not
                // act on the menu.
                keyState = 0;
                clearKeys();
                state = STATE_MENU;
                playSound(0, 200);
            }
        }catch (Exception ex){}
        }

        /**
         * Called once per frame while in STATE_LOAD, doing one step per call. Step 0 releases the
         * old scene, step 1 clears the sprite caches and GameLevel state, step 2 loads the level,
         * step 3 attaches the tile map and refreshes the view, and step 4 marks ready. Step 5
         * switches to the cutscene without incrementing, so paintChapter counts on from 5.
         */
        public void updateLoad(int nLevel)
        {
            switch (step)
            {
            case 0:

                if (scene != null)
                {
                    scene.releaseLevel();
                }
                scene = null;
                step++;
                break;

            case 1:    // load static resources
                SpriteSheet2.clearCacheFlags();
                SpriteSheet.clearLoadFlags();
                GameLevel.resetState();
                step++;
                return;

            case 2:    // load level resources
                scene = GameLevel.load(this, nLevel);
                step++;
                break;

            case 3:
                stage = GameLevel.tileMap;
                scene.refreshView();
                step++;
                break;

            case 4:
                ready = true;
                step++;
                break;

            case 5:
                //显示章节,进入场景,仍然loading
                state = STATE_CUTSCENE;
                return;

            default:
                break;
            }
        }

        /**
         * The run loop exits once thread is null.
         */
        public void stop()
        {
            running = false;
            thread = null;
        }

        /**
         * A repaint is requested only while running is true and no paint is in progress. For
         * example, with frameDelay 80 and 20 ms elapsed it sleeps (80-20)*3/4 = 45 ms first.
         */
        public void run()
        {
            try{
            long t = System.currentTimeMillis();
            while (thread != null)
            {
                if (running && (!painting))
                {
                    long dt = System.currentTimeMillis() - t;
                    if (dt < frameDelay)
                    {
                        Thread.sleep((frameDelay - dt)*3/4);
                    }
                    repaint();
                    t = System.currentTimeMillis();
                }
            }}catch (Exception ex){}
        }

        // maps device key codes to the key bits used by the game
        private int mapKeyCode(int keyCode)
        {
            // Codes -1 to -7 are the device navigation and soft keys: up 4, down 8, left 1, right
            // 2, select 16. The numeric keys 2, 4, 6 and 8 repeat the directions, 5 and * repeat
            // fire, and the other keys get their own bits. Unlisted codes map to 0.
            int key = 0;
            switch (keyCode)
            {
            case -7://软右
                key = 0x40000000;
                break;
            case -6://软左
                key = Integer.MIN_VALUE;
                break;
            case -5:
                key = 16;
                break;
            case -4:
                key = 2;
                break;
            case -3:
                key = 1;
                break;
            case -2:
                key = 8;
                break;
            case -1:
                key = 4;
                break;
            case 35://#
                key = 32;
                break;
            case 42://*
                key = 16;
                break;
            case 48://0
                key = 64;
                break;
            case 49://1
                key = 128;
                break;
            case 50://2
                key = 4;
                break;
            case 51://3
                key = 512;
                break;
            case 52://4
                key = 1;
                break;
            case 53://5
                key = 16;
                break;
            case 54://6
                key = 2;
                break;
            case 55://7
                key = 8192;
                break;
            case 56://8
                key = 8;
                break;
            case 57://9
                key = 32768;
                break;
            default:
                break;
            }
            return key;
        }

        public void keyPressed(int keyCode)
        {
            // After the midlet is destroyed, execution still continues. -11 maps to 0, so the
            // queued entry looks the same as "no key" to popKey.
            if (keyCode == -11)
            {//红键,back
                midlet.destroyApp(false);
            }
            int kb = mapKeyCode(keyCode);
            // The bit is added to the held set and also queued, so a tap is seen once by popKey
            // even if it is released before the next frame.
            keyState |= kb;
            lastKey = kb;
            pushKey(kb, false);
        }
        public void keyReleased(int keyCode)
        {
            int key = mapKeyCode(keyCode);
            // Clears only the released key's bit; any other held keys stay set.
            keyState &= ~key;
            lastKey = 0;
        }

        // events
        public static int keyBufferSize = 3;
        /**
         * Ring buffer of 3 slots shared by all instances. Equal indices mean empty, and a push
         * that catches up with the read index drops the oldest entry, so at most 2 unread keys are
         * kept.
         */
        protected static int[] keyBuffer = new int[keyBufferSize];
        protected static int keyWriteIndex = 0;
        protected static int keyReadIndex = 0;

        protected void clearKeys()
        {
            keyReadIndex = keyWriteIndex = 0;
        }

        protected void pushKey(int keyCode, boolean gestureFlag)
        {
            if (gestureFlag)
            {
                // With gestureFlag the high bit marks the entry; keyPressed always passes false.
                keyBuffer[keyWriteIndex] = keyCode | 0x80000000;
            }
            else
            {
                keyBuffer[keyWriteIndex] = keyCode;
            }

            keyWriteIndex++;
            if (keyWriteIndex >= keyBufferSize)
            {
                keyWriteIndex = 0;
            }

            if (keyWriteIndex == keyReadIndex)
            {
                keyReadIndex++;
                if (keyReadIndex >= keyBufferSize)
                {
                    keyReadIndex = 0;
                }
            }
        }

        /**
         * Returns 0 when the buffer is empty, which every caller treats as no key.
         */
        protected int popKey()
        {
            if (keyWriteIndex == keyReadIndex)
            {
                return 0;
            }

            int keyCode = keyBuffer[keyReadIndex];
            keyReadIndex++;
            if (keyReadIndex == keyBufferSize)
            {
                keyReadIndex = 0;
            }
            return keyCode;
        }

        /**
         * Loaded from entries 0 to 3 of u.bin. playingSound is the index of the sound started
         * last.
         */
        public static int soundCount = 4;
        public static Sound[] sounds = new Sound[soundCount];
        public static int playingSound = -1;				// -1: nothing played yet

        public static void loadSounds()
    {
        for (int k = 0; k < soundCount; k++)
        {
            byte[] data = GameMIDlet.readEntryBytes("/res/u.bin", k);
            if (data != null)
            {
                // Entries shorter than 256 bytes are treated as tone sequences and longer ones as
                // WAV data.
                sounds[k] = new Sound(data, (data.length < 256)?Sound.FORMAT_TONE:Sound.FORMAT_WAV);
                data = null;
            }
        }
    }

        /**
         * Nothing happens when sound is off or that entry failed to load. A new sound is skipped
         * while the last one is still playing, not interrupting it, and each play runs once at
         * gain vol.
         */
        public static void playSound(int no, int vol)
        {
            if (soundOn && sounds != null && sounds[no] != null)
            {
                try
                {
                    if (soundOn)
                    {
                        if (playingSound >= 0 && sounds[playingSound].getState() == Sound.SOUND_PLAYING)
                        {
                            return;
                        }
                        playingSound = no;
                        sounds[no].setGain(vol);
                        sounds[no].play(1);
                    }
                }
                catch (Exception ex)
                {
                }
            }
        }

        /**
         * Reads the entry as UTF-16 little-endian pairs; for example, bytes 0x41 0x00 give 'A'. An
         * odd trailing byte is ignored, and null is returned when the entry is missing.
         */
        public String loadText(int objId, String bundleFile)
        {
            String text = null;
            byte[] data = GameMIDlet.readEntryBytes(bundleFile, objId);
            if (data != null)
            {
                char[] cs = new char[data.length / 2];
                for (int i = 0; i < data.length / 2; i++)
                {
                    cs[i] = (char)GameMIDlet.bytesToIntLE(data, i * 2, 2);
                }
                text = new String(cs);
                cs = null;
                data = null;
                System.gc();
            }
            return text;
        }

        /**
         * The entry bytes are decoded by Image.createImage as an encoded image file.
         */
        public static Image loadImage(int objId, String bundleFile)
        {
            Image image = null;
            byte[] data = GameMIDlet.readEntryBytes(bundleFile, objId);
            image = Image.createImage(data, 0, data.length);
            data = null;
            return image;
        }

        // a negative x centers the lines on -x
        public void drawWrappedText(Graphics g, String text, int x, int y, int lineHeight, int firstLine, int nLines, int color)
        {
            // Lines end with "\r\n". The first firstLine lines are skipped and at most nLines are
            // drawn from y, each lineHeight lower. For example, page 1 of help passes firstLine 12
            // and nLines 12.
            int charIndex = 0;
            int p1 = 0, lineIndex = 0;
            g.setColor(color);
            int base = Graphics.TOP;
            int anchor;
            if (x < 0)
            {
                anchor = base | Graphics.HCENTER;
                x = -x;
            }
            else
            {
                anchor = base | Graphics.LEFT;
            }
            do
            {
                // Only '\r' is searched for; the +2 further down steps over it and the '\n' that
                // follows.
                p1 = text.indexOf('\r', charIndex);

                // drawing line by line
                if (lineIndex >= firstLine)
                {
                    if (p1 == -1)
                    {
                        g.drawString(text.substring(charIndex), x, y, anchor);
                    }
                    else
                    {
                        g.drawString(text.substring(charIndex, p1), x, y, anchor);
                    }
                    y += lineHeight;
                    nLines--;
                }
                // After the last line p1 is -1, and the loop condition ends before this charIndex
                // value is used.
                charIndex = p1 + 2;    // skip '\r\n'
                lineIndex++;
            }
            while (p1 >= 0 && nLines > 0);
        }

        /**
         * Opens the "MagicStone" store without creating it, so a missing store or record gives
         * null. Both failures are only logged.
         */
        public byte[] loadRecord(int recId)
        {
            byte[] data = null;
            try
            {
                RecordStore rs = RecordStore.openRecordStore("MagicStone", false);
                try
                {
                    data = rs.getRecord(recId);
                }
                catch (Exception ex)
                {
                    System.out.println("load rec error " + ex);
                }
                rs.closeRecordStore();
                rs = null;
            }
            catch (Exception ex)
            {
                System.out.println("load data " + recId + " error " + ex);
            }
            return data;
        }

        /**
         * Returns false when the record could not be written.
         */
        public boolean saveRecord(int recId, byte[] data)
        {
            // The store is created if needed. The enumeration is taken before any add, so in an
            // empty store it stays empty: for recId 3, data is added as records 1 and 2, then
            // added again and becomes record 3.
            try
            {
                RecordStore rs = RecordStore.openRecordStore("MagicStone", true);
                RecordEnumeration rn = null;
                try
                {
                    rn = rs.enumerateRecords(null, null, false);
                    int i = 1;
                    while (i < recId)
                    {
                        if (rn.hasNextElement())
                        {
                            rn.nextRecord();
                        }else{
                            rs.addRecord(data, 0, data.length);
                        }
                        i++;
                    }

                    if (rn.hasNextElement())
                    {
                        rs.setRecord(recId, data, 0, data.length);
                    }
                    else
                    {
                        recId = rs.addRecord(data, 0, data.length);
                    }
                }
                finally
                {
                    // The enumeration is released and the store closed even when a write throws;
                    // the exception then reaches the outer catch, which returns false.
                    if (rn != null)
                    {
                        rn.destroy();
                    }
                    rs.closeRecordStore();
                }
                data = null;
                rs = null;
                return true;
            }
            catch (Exception ex)
            {
                System.out.println("save data " + recId + " error " + ex);
                return false;
            }
        }

        /**
         * Record 1 holds byte 0 = level and byte 1 = sound flag (1 is on). With no record the game
         * starts at level 0 with sound on.
         */
        public void loadSettings()
        {
            byte[] data = loadRecord(1);
            if (data == null)
            {
                level = 0;
                soundOn = true;
            }
            else
            {
                level = data[0];
                soundOn = (data[1] == 1);
            }
        }

        public void saveSettings()
        {
            byte[] data = new byte[2];
            // The level is stored as one byte, which holds chapters 0 to 6 unchanged.
            data[0] = (byte)level;
            data[1] = soundOn? (byte)1 : 0;
            saveRecord(1, data);
            data = null;
        }

        public byte[] loadSlot2()
        {
            // Record 2 holds the player save used by the menu's save and load.
            return loadRecord(2);
        }

        public boolean saveSlot2(byte[] data)
        {
            return saveRecord(2, data);
        }

        public byte[] loadSlot3()
        {
            // Record 3 holds the level save; its byte 0 is the level restored by the menu's load.
            return loadRecord(3);
        }

        public boolean saveSlot3(byte[] data)
        {
            return saveRecord(3, data);
        }
    }

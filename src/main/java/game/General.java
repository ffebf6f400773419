/*
 * Drives a general on the map and, in battle, its cards. On the map, while stage.state is 0,
 * update applies the current speed after a wall test for the facing direction. postUpdate then
 * settles overlap with the player actor, starts a battle or an action on contact, or runs a small
 * wander state machine that stays near the point recorded in load. In battle, the roster in unit
 * is filled and ranked through itemIndex, then chooseFormation picks a three-card squad into
 * targetUnit, and the squad methods lay it out, score it and send it back. Cards move between
 * unit, targetUnit, mainUnit and reserveUnit, and updateUnits drops any that become inactive.
 */
package game;

import javax.microedition.lcdui.Graphics;

// 大将
public class General extends Sprite {
    // 状态
    public boolean blocked;
    /**
     * Set when the player overlaps this general. Cleared once the player is more than 0x8000 away
     * on either axis, or after triggerAction fires, so one contact yields at most one action.
     */
    public boolean touchingPlayer = false;
    /**
     * Tick counter shared by idle, tickState and waitForReturn. beginMove, stopMove, startMoving
     * and the end of the wait reset it to 0.
     */
    public int moveCountdown;
    /**
     * Position and frame saved by placeAt and put back by restorePosition. A second placeAt before
     * restorePosition overwrites them.
     */
    public int posXMem;
    public int posYMem;
    public int flagMem;
    /**
     * Frame held before commitAction turned the general toward the player; restoreAction sets it
     * again.
     */
    public int actionFrameMem;
    /**
     * Centre of the wander area: the position right after load. The canWalk checks only start
     * walks within sightRange of it on each axis.
     */
    public int limitX;
    public int limitY;
    public int extraValue;
    public boolean extraFlag;

    /**
     * Read from data[7] in load. postUpdate lets every tactic except 0 and 3 to 7 wander, tactic 2
     * starts a battle on contact, and triggerAction branches on 3, on 4 to 6, on 7 and on the
     * rest.
     */
    public int tactic;
    /**
     * Half-width of the wander area in posX units. load sets 0x14000, which is 80 << 10, the same
     * scale as col << 10 in placeAt.
     */
    public int sightRange;
    // AI 状态
    public int aiState;

    // 属性：0 武力，1 生命上限，2 智力
    public short[] stats = new short[4];
    /**
     * Current life. stats[1] (stats has four entries in attributeNames order) caps it in
     * applySkillToSelf and divides it for the bar in drawStatusBar.
     */
    public int hp;

    /**
     * Set by chooseFormation: 1 only when the three lowest-ranked cards were taken, else 0. In
     * formation 0, canDeploy lets an attribute 3 card through and pickUpUnits parks magic cards in
     * reserveUnit.
     */
    public int formation;
    /**
     * Card that releaseUnits keeps alive (matched by slot) and that updateUnits runs until it is
     * inactive.
     */
    public Card mainUnit;
    /**
     * Holds one magic card taken out of the squad; a newer one deactivates the old one.
     * releaseUnits spares a squad card with the same slot.
     */
    public Card reserveUnit;
    /**
     * Three-slot squad. arrangeFormation reads it from index 0 up to countSquad, so it has to be
     * packed without gaps there.
     */
    public Card[] targetUnit;
    /**
     * Seven slots, but the roster loops only cover the first itemCount; clearAll is the one sweep
     * over all seven.
     */
    public Card[] unit;
    /**
     * Permutation of roster indices written by sortRoster, highest rank first; unit itself keeps
     * its order.
     */
    public int[] itemIndex;
    public int itemCount;
    /**
     * Roster cursor: drawUnits outlines that card and canDeploy reads its attribute.
     */
    public int selectedIndex;
    /**
     * Squad score stored by detectFormation. layoutSquad picks an entry pattern for 28 to 36, and
     * applySkillToSelf reacts to 32 and 34.
     */
    public int formationIndex;
    /**
     * Set to 2 by evaluate when the combo score is 0.
     */
    public int pendingFire;
    /**
     * Set by evaluate when the combo score is 1 or 2.
     */
    public boolean retreated;
    /**
     * Bound for the random skill in createRandomUnit. At 0 a new card gets no skill and the fourth
     * type cannot be drawn.
     */
    public int levelCap;

    /**
     * Labels for the four stats entries, in the same index order.
     */
    public static final String[] attributeNames = {
        "武力", "生命", "智力", "加点",
    };
    
    public static final String[] commandNames = {"攻", "防"};

    public General(int id, SpriteSheet sheet, GameLevel gameLevel) {
        super(id, sheet, gameLevel);
        // stats was just allocated, so hp starts at 0 here. itemCount 5 leaves two of the seven
        // unit slots outside the roster loops.
        hp = stats[1];
        unit = new Card[7];
        itemIndex = new int[7];
        itemCount = 5;
        targetUnit = new Card[3];
    }
    
    // 读取数据
    public boolean load(byte[] data) {
        super.load(data);
        // The position held once super.load returns becomes the wander centre. The result of
        // super.load is ignored, and load returns true.
        limitX = posX;
        limitY = posY;
        tactic = 0;
        sightRange = 0x14000;
        // Records of eight bytes or more carry the tactic at index 7. Shorter ones keep tactic 0,
        // which never wanders.
        if (data.length > 7) {
            tactic = data[7];
        }
        aiState = 0;
        return true;
    }
    
    public void update() {
        advanceFrame();
        // Speed becomes this tick's step. postUpdate reads moveX and moveY to decide who is pushed
        // back on contact.
        moveX = speedX;
        moveY = speedY;
        // blocked receives the wall test for the facing direction, taken on the box before this
        // tick's step. tickState ends a walk when it is true, and the canWalk checks refuse to
        // repeat that facing.
        if (stage.state == 0) {
            // 0x80000003 is the left-walk frame, which beginMove gives a negative speedX.
            if (flags == 0x80000003) {
                blocked = blockMoveLeft(stage.tileMap, boxLeft, boxTop, boxBottom);
            } else if (flags == 3) {
                blocked = blockMoveRight(stage.tileMap, boxRight, boxTop, boxBottom);
            } else if (flags == 5) {
                blocked = blockMoveUp(stage.tileMap, boxLeft, boxRight, boxTop);
            } else if (flags == 4) {
                blocked = blockMoveDown(stage.tileMap, boxLeft, boxRight, boxBottom);
            }
        }
        // The step is applied even when blocked is true; the walk itself ends at a later
        // tickState.
        posX += moveX;
        posY += moveY;
    }

    public void paint(Graphics g, int viewX, int viewY) {
        super.paint(g, viewX, viewY);
    }
    
    public void postUpdate() {
        // All map behaviour is skipped outside stage state 0, which is how the states 17 to 19 set
        // in triggerAction pause it.
        if (stage.state != 0) {
            return;
        }
        // During the wait started by startMoving, the general ignores the player and only counts
        // down.
        if (aiState == 4) {
            waitForReturn();
            return;
        }
        Sprite spritePlayer = stage.actors[0]; // 主角
        if (collidesWith(spritePlayer)) {
            // 主角与大将碰撞
            if (spritePlayer.moveX < 0) {
                // Overlap is settled per axis. A moving player is pushed just outside this box and
                // turned to face it; a still player pushes the general back instead. '<<' binds
                // looser than '+' and '-', so the whole box difference is shifted 10 bits before
                // posX is added.
                spritePlayer.posX = (boxRight + 1 - spritePlayer.boxLeft << 10) + posX;
                spritePlayer.setFrame(0x80000000);
            } else if (spritePlayer.moveX > 0) {
                spritePlayer.posX = (boxLeft - 1 - spritePlayer.boxRight << 10) + posX;
                spritePlayer.setFrame(0);
            } else if (moveX < 0) {
                posX = (spritePlayer.boxRight + 1 - boxLeft << 10) + spritePlayer.posX;
            } else if (moveX > 0) {
                posX = (spritePlayer.boxLeft - 1 - boxRight << 10) + spritePlayer.posX;
            }
            if (spritePlayer.moveY < 0) {
                spritePlayer.posY = (boxBottom + 1 - spritePlayer.boxTop << 10) + posY;
                spritePlayer.setFrame(2);
            } else if (spritePlayer.moveY > 0) {
                spritePlayer.posY = (boxTop - 1 - spritePlayer.boxBottom << 10) + posY;
                spritePlayer.setFrame(1);
            } else if (moveY < 0) {
                posY = (spritePlayer.boxBottom + 1 - boxTop << 10) + spritePlayer.posY;
            } else if (moveY > 0) {
                posY = (spritePlayer.boxTop - 1 - boxBottom << 10) + spritePlayer.posY;
            }
            // The player's speed is zeroed on every contact, whichever side was pushed.
            spritePlayer.speedX = 0;
            spritePlayer.speedY = 0;
            touchingPlayer = true;
            // A tactic 2 general stops and passes itself to startBattle on the first touch,
            // without waiting for the fire key.
            if (tactic == 2) {
                stopMove();
                stage.startBattle(spritePlayer, this);
            }
        } else {
            // Distance is checked per axis: more than 0x8000 (32 << 10) on either axis counts as
            // far.
            int distX = spritePlayer.posX - posX;
            int distY = spritePlayer.posY - posY;
            if (distX < 0) {
                distX = -distX;
            }
            if (distY < 0) {
                distY = -distY;
            }
            if (distX > 0x8000 || distY > 0x8000) {
                touchingPlayer = false;
                // 这些战术的大将原地不动
                if (tactic != 0 && tactic != 3 && tactic != 4 && tactic != 5 && tactic != 6 && tactic != 7) {
                    // The AI advances only here, so a wandering general makes no AI step while the
                    // player is near.
                    tickState();
                }
            } else {
                // Only a contact made earlier and still within range, with bit 0x10 (fire) of
                // canvas.keyState set, fires the action, and only once.
                if (touchingPlayer && (stage.canvas.keyState & 0x10) != 0) { // 当触碰时
                    triggerAction();
                    touchingPlayer = false;
                }
                // A walk in progress ends once the player comes near, except for tactic 2.
                if (aiState == 2 && tactic != 2) {
                    stopMove();
                }
            }
        }
    }

    public void triggerAction() {
        // Runs on fire after contact. Each branch calls commitAction only when its action goes
        // ahead, which turns the general toward the player.
        switch (tactic) {
            case 3:
                // Tactic 3 acts only when confirmSellAll returns false; the stage then enters
                // state 17 with this general as enemy.
                if (!stage.player.confirmSellAll()) {
                    commitAction();
                    stage.enemy = this;
                    stage.state = 17;
                }
                break;
            case 4:
            case 5:
            case 6:
                stage.enemy = this;
                commitAction();
                // Tactics 4, 5 and 6 map to 0, 1 and 2. A nonzero stage state makes update and
                // postUpdate skip their work.
                if (stage.player.canUpgrade(tactic - 4)) {
                    stage.state = 19;
                } else {
                    stage.state = 18;
                }
                break;
            case 7:
                // Tactic 7 starts the script in actorData[slot][9] only when storyFlag equals
                // actorData[slot][8]. Otherwise, or when startScript returns false, control falls
                // into default and tries a dialog.
                if (stage.storyFlag == stage.actorData[slot][8]
                        && stage.startScript(stage.actorData[slot][9])) {
                    commitAction();
                    break;
                }
            default:
                // Any other tactic commits only when a dialog for this slot starts.
                if (stage.tryStartDialog(slot)) {
                    commitAction();
                }
        }
    }
    
    public void commitAction() {
        // The current frame is saved first so restoreAction can undo the turn. The new frame is
        // the standing frame opposite lastInput: 0x80000000 gives 0, 2 gives 1, 0 gives 0x80000000
        // and 1 gives 2, so the two face each other. Any other value leaves the frame as it is.
        actionFrameMem = flags;
        switch (stage.player.lastInput) {
            case 0x80000000:
                setFrame(0);
                break;
            case 2:
                setFrame(1);
                break;
            case 0:
                setFrame(0x80000000);
                break;
            case 1:
                setFrame(2);
                break;
        }
    }

    public void restoreAction() {
        setFrame(actionFrameMem);
    }

    public void startMoving() {
        // Starts the timed wait: motion stops and frame 8 is shown until waitForReturn ends it.
        moveCountdown = 0;
        speedX = 0;
        speedY = 0;
        setFrame(8);
        aiState = 4;
    }
    
    public void waitForReturn() {
        // Keeps frame 8 or 0x80000008; any other frame is replaced with 0x80000008.
        if (flags != 0x80000008 && flags != 8) {
            setFrame(0x80000008);
        }
        // Counting from 0, the 51st call passes 50 and returns the general to idle with loop set.
        moveCountdown++;
        if (moveCountdown > 50) {
            moveCountdown = 0;
            loop = true;
            aiState = 0;
        }
    }
    
    public void tickState() {
        // aiState: 0 idle, 1 pause after a walk, 2 walking, 4 timed wait. States 0 and 1 both
        // choose after more than 10 ticks. State 4 is handled in postUpdate, and any other value
        // does nothing here.
        switch (aiState) {
            case 0:
                idle();
                break;
            case 1:
                moveCountdown++;
                if (moveCountdown > 10) {
                    chooseAction();
                }
                break;
            case 2:
                moveCountdown++;
                // A walk ends after 21 ticks, counting from the reset in beginMove, or at the
                // first tickState that sees blocked.
                if (moveCountdown > 20 || blocked) {
                    stopMove();
                }
                break;
        }
    }
    
    public void beginMove() {
        // Speed follows the walk frame set just before: 6000 units per tick, negative for up (5)
        // and for left. Any other frame leaves speed unchanged but still enters state 2.
        switch (flags) {
            case 5:
                speedY = -6000;
                break;
            case 4:
                speedY = 6000;
                break;
            case 3:
                speedX = 6000;
                break;
            case 0x80000003:
                speedX = -6000;
                break;
        }
        // Clearing blocked gives this walk a fresh wall test in update.
        blocked = false;
        moveCountdown = 0;
        aiState = 2;
    }
    
    public void stopMove() {
        // Each walk frame becomes the standing frame with the same facing, which the canWalk
        // checks still match while blocked stays set.
        switch (flags) {
            case 3:
                setFrame(0);
                break;
            case 4:
                setFrame(1);
                break;
            case 5:
                setFrame(2);
                break;
            case 0x80000003:
                setFrame(0x80000000);
                break;
        }
        speedX = 0;
        speedY = 0;
        moveCountdown = 0;
        // State 1 pauses, then chooses again after more than 10 ticks.
        aiState = 1;
    }

    public void idle() {
        // chooseAction runs on the 11th call. If no walk is open, it changes neither moveCountdown
        // nor aiState, so it runs again on every later tick.
        moveCountdown++;
        if (moveCountdown > 10) {
            chooseAction();
        }
    }

    public void chooseAction() {
        // Collects the allowed walk frames in the order left, right, up, down and picks one with
        // randomBelow(count).
        int[] choices = new int[4];
        int count = 0;
        if (canWalkLeft()) {
            choices[count++] = 0x80000003;
        }
        if (canWalkRight()) {
            choices[count++] = 3;
        }
        if (canWalkUp()) {
            choices[count++] = 5;
        }
        if (canWalkDown()) {
            choices[count++] = 4;
        }
        if (count > 0) {
            setFrame(choices[GameMIDlet.randomBelow(count)]);
            beginMove();
        } else {
            // 0x80000000 is the left-facing standing frame.
            choices[count++] = 0x80000000;
            choices[count++] = 0;
            choices[count++] = 2;
            choices[count++] = 1;
            // With no walk open, only a standing frame is picked and the state stays the same.
            setFrame(choices[GameMIDlet.randomBelow(4)]);
        }
    }
    
    public boolean canWalkLeft() {
        // True while posX is right of limitX minus sightRange, so the general stays within
        // sightRange of the point stored in load.
        if (posX + sightRange <= limitX) {
            return false;
        }
        return !(blocked && (flags == 0x80000003 || flags == 0x80000000));
    }

    public boolean canWalkRight() {
        // Mirror of canWalkLeft: open while posX < limitX + sightRange, and closed while blocked
        // is set and the general faces right (walk 3 or stand 0).
        if (posX - sightRange >= limitX) {
            return false;
        }
        return !(blocked && (flags == 3 || flags == 0));
    }

    public boolean canWalkUp() {
        // Open while posY > limitY - sightRange; the up frames are walk 5 and stand 2.
        if (posY + sightRange <= limitY) {
            return false;
        }
        return !(blocked && (flags == 5 || flags == 2));
    }

    public boolean canWalkDown() {
        // Open while posY < limitY + sightRange; the down frames are walk 4 and stand 1. The
        // bounds are checked only when a walk is picked, so a walk may end beyond them.
        if (posY - sightRange < limitY) {
            return !(blocked && (flags == 4 || flags == 1));
        } else {
            return false;
        }
    }
    
    public void updateUnits() {
        // Each live card gets update and then postUpdate, in the order roster, squad, mainUnit,
        // reserveUnit. A card found inactive is only dropped from its slot.
        for (int i = 0; i < itemCount; i++) {
            if (unit[i] != null) {
                if (unit[i].active) {
                    unit[i].update();
                    unit[i].postUpdate();
                } else {
                    unit[i] = null;
                }
            }
        }
        for (int i = 0; i < targetUnit.length; i++) {
            if (targetUnit[i] != null) {
                if (targetUnit[i].active) {
                    targetUnit[i].update();
                    targetUnit[i].postUpdate();
                } else {
                    targetUnit[i] = null;
                }
            }
        }
        if (mainUnit != null) {
            if (mainUnit.active) {
                mainUnit.update();
                mainUnit.postUpdate();
            } else {
                mainUnit = null;
            }
        }
        if (reserveUnit != null) {
            if (reserveUnit.active) {
                reserveUnit.update();
                reserveUnit.postUpdate();
            } else {
                reserveUnit = null;
            }
        }
    }
    
    /**
     * After this side's attack, the skills that act on the attacker: type 32 heals by half of
     * stats[1], capped at stats[1] (stats[1]=30, hp 20 → 35 → 30); type 34 leaves it at 1.
     */
    public void applySkillToSelf() {
        if (formationIndex == 32) { //回复
            hp += stats[1] / 2;
            if (hp > stats[1]) {
                hp = stats[1];
            }
        } else if (formationIndex == 34) { //绝命
            hp = 1;
        }
    }

    public void tick() {
        // Runs map movement and then every held card. postUpdate for the general itself is not
        // called here.
        update();
        updateUnits();
    }

    public void placeAt(int col, int row, int frame) {
        // Saves position and frame for restorePosition, then sets col and row in 10-bit fixed
        // point (col 3 gives posX 3072) with all motion cleared.
        flagMem = flags;
        posXMem = posX;
        posYMem = posY;
        posX = col << 10;
        posY = row << 10;
        moveX = 0;
        speedX = 0;
        moveY = 0;
        speedY = 0;
        setFrame(frame);
    }

    public void restorePosition() {
        posX = posXMem;
        posY = posYMem;
        setFrame(flagMem);
    }
    
    public void render(Graphics g) {
        // Draws at view offset 0,0, then the status bar at top 3 with the hp bar 16 px lower.
        paint(g, 0, 0);
        drawStatusBar(g, 3, 16);
    }

    public void drawStatusBar(Graphics g, int top, int offset) {
        // Fixed pixel layout: stats[0] at x 36, stats[2] at x 74, hp right-aligned at x 117 and
        // stats[1] from x 127.
        g.setColor(0xFF, 0xFF, 0xFF);
        stage.drawPanel(g, 15, top, 145, 32);
        stage.frameSprites.draw(g, 27, top + 4, 4, 0, 0);
        stage.drawNumber(g, stats[0], 36, top + 7, Graphics.LEFT | Graphics.TOP);
        stage.frameSprites.draw(g, 58, top + 6, 5, 0, 0);
        stage.drawNumber(g, stats[2], 74, top + 7, Graphics.LEFT | Graphics.TOP);
        stage.drawNumber(g, hp, 117, top + 10, Graphics.RIGHT | Graphics.TOP);
        stage.frameSprites.draw(g, 118, top + 10, 36, 0, 0);
        stage.drawNumber(g, stats[1], 127, top + 10, Graphics.LEFT | Graphics.TOP);
        // 绘制HP条
        int hpBarY = top + offset;
        stage.frameSprites.draw(g, 27, hpBarY + 3, 6, 0, 0);
        // Bar width in pixels is hp as a percent of stats[1]: hp 15 of 60 gives 25, a red run from
        // x 42 to 67. stats[1] must not be 0. Three red shades form the bar, and light blue lines
        // frame a 100 px track from 42 to 142.
        int hpW = hp * 100 / stats[1];
        g.setColor(0xFF, 0x00, 0x00);
        g.drawLine(42, hpBarY + 7, 42 + hpW, hpBarY + 7);
        g.setColor(0xDD, 0x00, 0x00);
        g.drawLine(42, hpBarY + 8, 42 + hpW, hpBarY + 8);
        g.setColor(0xAA, 0x00, 0x00);
        g.drawLine(42, hpBarY + 9, 42 + hpW, hpBarY + 9);
        g.setColor(0x88, 0xCC, 0xFF);
        g.drawLine(42, hpBarY + 6, 141, hpBarY + 6);
        g.drawLine(42, hpBarY + 10, 141, hpBarY + 10);
        g.drawLine(41, hpBarY + 7, 41, hpBarY + 9);
        g.drawLine(142, hpBarY + 7, 142, hpBarY + 9);
    }
    
    public void drawUnits(Graphics g, int offsetX, boolean showUnits) {
        // Roster cards are drawn only when showUnits is set; squad cards are drawn every time.
        if (showUnits) {
            for (int i = 0; i < itemCount; i++) {
                if (unit[i] != null) {
                    unit[i].paintAt(g);
                    if (i == selectedIndex) {
                        g.setColor(0xFF, 0xFF, 0xFF);
                        if (unit[i].phase == 1) {
                            // offsetX is used as a y coordinate. A selected card with phase 1
                            // is outlined 8 px higher than one with phase 0.
                            g.drawRoundRect(16 + 18 * i, offsetX - 32, 16, 23, 8, 8);
                        } else if (unit[i].phase == 0) {
                            g.drawRoundRect(16 + 18 * i, offsetX - 24, 16, 23, 8, 8);
                        }
                    }
                }
            }
        }
        for (int i = 0; i < targetUnit.length; i++) {
            if (targetUnit[i] != null) {
                targetUnit[i].paintAt(g);
            }
        }
    }
    
    public boolean canDeploy() {
        // 待命数达到3时不可出击
        int count = 0;
        // Counts roster cards in phase 1, the picked ones; deploying stays open while there are
        // fewer than three.
        for (int i = 0; i < itemCount; i++) {
            if (unit[i] != null && unit[i].phase == 1) {
                count++;
            }
        }
        if (formation == 0) {
            // Precondition: unit[selectedIndex] is non-null when formation is 0. An attribute 3 card
            // may be picked even with three already picked.
            return unit[selectedIndex].attribute == 3 || count < 3;
        }
        return count < 3;
    }
    
    public int countActive() {
        // Counts roster cards in any phase other than 0, the phase createRandomUnit gives new
        // cards.
        int count = 0;
        for (int i = 0; i < itemCount; i++) {
            if (unit[i] != null && unit[i].phase != 0) {
                count++;
            }
        }
        return count;
    }
    
    public int countSquad() {
        // Counts filled squad slots wherever they sit in the array.
        int count = 0;
        for (int i = 0; i < targetUnit.length; i++) {
            if (targetUnit[i] != null) {
                count++;
            }
        }
        return count;
    }

    public boolean allSquadReady() {
        // Waits only on phase 2 cards, the ones arrangeFormation sets moving. An empty squad
        // counts as ready.
        for (int i = 0; i < targetUnit.length; i++) {
            if (targetUnit[i] != null && targetUnit[i].phase == 2 && !targetUnit[i].atTarget()) {
                return false;
            }
        }
        return true;
    }
    
    public void arrangeFormation(boolean adjustPos) {
        // y is 87 with adjustPos, else 99.
        int y;
        if (adjustPos) {
            y = 87;
        } else {
            y = 99;
        }
        // One card takes pixelOffsets[1]. Two take pixelOffsets[0] and [1], shifted 10 px right.
        // Three take [0] to [2].
        int idx = 0;
        int squadCount = countSquad();
        if (squadCount == 1) {
            idx = 1;
        }
        for (int i = 0; i < squadCount; i++) {
            int x = Card.pixelOffsets[idx];
            if (squadCount == 2) {
                x += 10;
            }
            targetUnit[i].moveTo(x, y, 3);
            // Phase 2 is what allSquadReady waits on.
            targetUnit[i].phase = 2;
            idx++;
        }
    }

    public void resetSquad(boolean movingRight) {
        // Every squad card restarts its timer in phase 3, with forward set from movingRight.
        for (int i = 0; i < targetUnit.length; i++) {
            if (targetUnit[i] != null) {
                targetUnit[i].timer = 0;
                targetUnit[i].forward = movingRight;
                targetUnit[i].phase = 3;
            }
        }
    }

    public void moveSquadToBack(boolean movingRight) {
        // Non-magic cards head for y -16 at x 88 ± 15*(3 - idx): 133, 118, 103 when moving right,
        // else 43, 58, 73. idx counts magic cards too, so the other cards keep their places.
        int idx = 0;
        int yBase = -16;
        for (int i = 0; i < targetUnit.length; i++) {
            if (targetUnit[i] != null) {
                int x = 88 + (movingRight ? 15 : -15) * (3 - idx);
                // A magic card leaves the squad for reserveUnit, deactivating any card already
                // there, and is reset to frame 1 and phase 0.
                if (targetUnit[i].isMagic()) {
                    if (reserveUnit != null) {
                        reserveUnit.deactivate();
                    }
                    reserveUnit = targetUnit[i];
                    reserveUnit.timer = 0;
                    reserveUnit.setFrame(1);
                    reserveUnit.phase = 0;
                    targetUnit[i] = null;
                } else {
                    targetUnit[i].moveTo(x, yBase, 3);
                }
                idx++;
            }
        }
    }
    
    public void layoutSquad(boolean movingRight) {
        // Cards start at x 32 when moving right, else 140, at y 135. boolValue adds the high frame
        // bit that the left-facing frames above carry. formationIndex is the same for every card,
        // so all cards take one branch.
        int idx = 0;
        int startX = movingRight ? 32 : 140;
        int yOffset = 135;
        int boolValue = movingRight ? 0 : 0x80000000;
        // Set true here; only 31 and 32 clear it.
        ArenaFighter.animating = true;
        for (int i = 0; i < targetUnit.length; i++) {
            if (targetUnit[i] != null) {
                switch (formationIndex) {
                    case 28:
                        targetUnit[i].setFrame(3 | boolValue);
                        targetUnit[i].loop = false;
                        targetUnit[i].setPosition(startX, yOffset);
                        // In 28, 29 and 32, timers start at 0, -2, -4 for successive cards. In 29
                        // to 31, the frame number steps with idx.
                        targetUnit[i].timer = -idx * 2;
                        targetUnit[i].phase = 10;
                        break;
                    case 29:
                        targetUnit[i].setFrame(5 + idx | boolValue);
                        targetUnit[i].loop = false;
                        targetUnit[i].setPosition(startX, yOffset);
                        targetUnit[i].timer = -idx * 2;
                        targetUnit[i].phase = 11;
                        break;
                    case 30:
                        targetUnit[i].setFrame(8 + idx | boolValue);
                        targetUnit[i].loop = false;
                        targetUnit[i].setPosition(startX, yOffset);
                        targetUnit[i].timer = -2;
                        targetUnit[i].phase = 12;
                        break;
                    case 31:
                        ArenaFighter.animating = false;
                        // 31 and 32 start from the other side and higher up, at y 98 and 96.
                        startX = movingRight ? 140 : 32;
                        yOffset = 98;
                        targetUnit[i].setFrame(11 + idx | boolValue);
                        targetUnit[i].setPosition(startX, yOffset);
                        targetUnit[i].loop = false;
                        targetUnit[i].phase = 13;
                        break;
                    case 32:
                        ArenaFighter.animating = false;
                        startX = movingRight ? 140 : 32;
                        yOffset = 96;
                        targetUnit[i].setFrame(4 | boolValue);
                        targetUnit[i].setPosition(startX, yOffset);
                        targetUnit[i].loop = false;
                        targetUnit[i].timer = -idx * 2;
                        targetUnit[i].phase = 14;
                        break;
                    case 33:
                        targetUnit[i].setFrame(0xE | boolValue);
                        targetUnit[i].setPosition(startX, yOffset);
                        targetUnit[i].loop = false;
                        targetUnit[i].timer = 0;
                        targetUnit[i].phase = 15;
                        break;
                    case 34:
                        targetUnit[i].setFrame(0xF | boolValue);
                        targetUnit[i].setPosition(startX, yOffset - 8);
                        targetUnit[i].loop = false;
                        targetUnit[i].timer = 0;
                        targetUnit[i].phase = 16;
                        break;
                    case 35:
                        targetUnit[i].setFrame(0x11 | boolValue);
                        targetUnit[i].setPosition(startX, yOffset);
                        targetUnit[i].loop = false;
                        targetUnit[i].timer = 0;
                        targetUnit[i].phase = 17;
                        break;
                    case 36:
                        // 36 leaves the cards untouched, but idx still counts them.
                        break;
                    default:
                        // Default: each card is placed at x 88 ± (108 + 30*idx), y -16 - 15*idx,
                        // and sent to y 136 at x 32 + 10*idx or 142 - 10*idx. The third moveTo
                        // argument is 3, 5, 7 for idx 0, 1, 2.
                        targetUnit[i].setPosition(88 + (movingRight ? 108 + idx * 30 : -108 - idx * 30), -16 - idx * 15);
                        targetUnit[i].phase = 4;
                        startX = movingRight ? 32 + idx * 10 : 142 - idx * 10;
                        yOffset = 136;
                        targetUnit[i].moveTo(startX, yOffset, 5 + 2 * (idx - 1));
                        targetUnit[i].timer = 0;
                        break;
                }
                idx++;
            }
        }
    }
    
    public void pickUpUnits() {
        // Magic cards are parked in reserveUnit only in formation 0. Every other squad card starts
        // returning and stays in its slot.
        for (int i = 0; i < targetUnit.length; i++) {
            if (targetUnit[i] != null) {
                if (targetUnit[i].isMagic() && formation == 0) {
                    if (reserveUnit != null) {
                        reserveUnit.deactivate();
                    }
                    reserveUnit = targetUnit[i];
                    reserveUnit.timer = 0;
                    reserveUnit.setFrame(1);
                    reserveUnit.phase = 0;
                    targetUnit[i] = null;
                } else {
                    targetUnit[i].startReturn();
                }
            }
        }
    }
    
    public void compactRoster() {
        int dest = 0;
        for (int i = 0; i < itemCount; i++) {
            // Moves every card with nonzero phase into targetUnit from index 0, leaving nulls
            // in unit. More than three such cards overflow targetUnit.
            if (unit[i] != null && unit[i].phase != 0) {
                targetUnit[dest++] = unit[i];
                unit[i] = null;
            }
        }
    }

    public int detectFormation() {
        // layoutSquad and applySkillToSelf read the stored value afterwards.
        formationIndex = Card.totalScore(targetUnit);
        return formationIndex;
    }

    public int evaluateSquad() {
        return evaluate(targetUnit);
    }

    public int countUnits() {
        // Same count as countSquad.
        int count = 0;
        for (int i = 0; i < targetUnit.length; i++) {
            if (targetUnit[i] != null) {
                count++;
            }
        }
        return count;
    }
    
    public int evaluate(Card[] units) {
        // A combo score of 0, 1 or 2 stops scoring at 0 and sets a flag. Any other score adds the
        // type, kind and bonus terms: combo 5, type 2, kind 1 and bonus 0 give 8.
        int score = 0;
        score += Card.comboScore(units);
        switch (score) {
            case 0:
                pendingFire = 2;
                return 0;
            case 1:
            case 2:
                retreated = true;
                return 0;
            default:
                score += Card.typeBonus(units);
                score += Card.kindBonus(units);
                score += bonus(units);
                return score;
        }
    }

    public void deployFormation() {
        chooseFormation();
        for (int i = 0; i < targetUnit.length; i++) {
            if (targetUnit[i] != null) {
                // phase must be set before compactRoster, which moves exactly these cards out
                // of the roster and rewrites targetUnit in roster order.
                targetUnit[i].phase = 1;
                // Every squad card is placed at 172,16 before it leaves the roster.
                targetUnit[i].setPosition(172, 16);
            }
        }
        compactRoster();
    }

    public void releaseUnits() {
        // Empties the squad. A card is deactivated only if it is active and shares no slot with
        // mainUnit or reserveUnit, which keep their cards.
        for (int i = 0; i < targetUnit.length; i++) {
            if (targetUnit[i] != null) {
                boolean dispose = true;
                if (mainUnit != null && targetUnit[i].slot == mainUnit.slot) {
                    dispose = false;
                } else if (reserveUnit != null && targetUnit[i].slot == reserveUnit.slot) {
                    dispose = false;
                } else if (!targetUnit[i].active) {
                    dispose = false;
                }
                if (dispose) {
                    targetUnit[i].deactivate();
                }
                targetUnit[i] = null;
            }
        }
    }

    public boolean isSquadEmpty() {
        for (int i = 0; i < targetUnit.length; i++) {
            if (targetUnit[i] != null) {
                return false;
            }
        }
        return true;
    }
    
    public void fillRoster(boolean resetUnit) {
        // Empty slots get a random card. Each roster card is then stacked at 154,24 when resetUnit
        // is set, else placed in a row at x 24 + 18*i, y 170 (24 to 96 for five), and set to frame
        // 1. sortRoster needs every slot below itemCount filled, which this loop ensures.
        for (int i = 0; i < itemCount; i++) {
            if (unit[i] == null) {
                unit[i] = createRandomUnit();
            }
            if (resetUnit) {
                unit[i].setPosition(154, 24);
            } else {
                unit[i].setPosition(24 + 18 * i, 170);
            }
            unit[i].setFrame(1);
        }
        sortRoster();
    }
    
    public void clearAll() {
        // Deactivates and drops the squad, all seven roster slots and mainUnit.
        for (int i = 0; i < targetUnit.length; i++) {
            if (targetUnit[i] != null) {
                targetUnit[i].deactivate();
                targetUnit[i] = null;
            }
        }
        for (int i = 0; i < unit.length; i++) {
            if (unit[i] != null) {
                unit[i].deactivate();
                unit[i] = null;
            }
        }
        if (mainUnit != null) {
            mainUnit.deactivate();
            mainUnit = null;
        }
    }

    public int bonus(Card[] units) {
        // Extra score term added by evaluate; 0 here.
        return 0;
    }

    public Card createRandomUnit() {
        // The fourth type needs levelCap above 0 and a randomBelow(150) draw below stats[2], so a
        // higher stats[2] passes more often. Otherwise one of the first three types is drawn.
        int rank = GameMIDlet.randomBelow(9) + 1;
        int typeId;
        // 智力越高越可能出现第四种类型
        if (GameMIDlet.randomBelow(150) < stats[2] && levelCap > 0) {
            typeId = GameMIDlet.randomBelow(4);
        } else {
            typeId = GameMIDlet.randomBelow(3);
        }
        Card unit = Card.create(stage, rank, typeId);
        if (levelCap > 0) {
            unit.skill = GameMIDlet.randomBelow(levelCap);
            // When kind is nonzero, skill 1 is turned into 0.
            if (kind != 0 && unit.skill == 1) {
                unit.skill = 0;
            }
        }
        // Phase 0 marks a fresh, unpicked roster card.
        unit.phase = 0;
        return unit;
    }

    // 排序卡片，降序
    public void sortRoster() {
        // 1. 初始化索引顺序
        for (int i = 0; i < itemCount; i++) {
            // Example: levels 3, 7, 5, where the 7 has attribute 3, rank as 3, 0, 5 and give
            // itemIndex 2, 0, 1. Every unit slot below itemCount must be non-null.
            itemIndex[i] = i;
        }
        // 2. 选择排序：仅排序 itemIndex，不影响 unit 数组
        for (int i = 0; i < itemCount; i++) {
            int maxIdx = i;
            // Cards with attribute 3 count as level 0, so they sink to the end. The selection sort is
            // not stable among equal levels.
            int maxVal = (unit[itemIndex[i]].attribute == 3) ? 0 : unit[itemIndex[i]].level;
            // 找到剩余区域的最大等级
            for (int j = i + 1; j < itemCount; j++) {
                int currVal = (unit[itemIndex[j]].attribute == 3) ? 0 : unit[itemIndex[j]].level;
                if (currVal > maxVal) {
                    maxVal = currVal;
                    maxIdx = j;
                }
            }
            // 交换 i 和 maxIdx 在 itemIndex 中的位置
            int temp = itemIndex[i];
            itemIndex[i] = itemIndex[maxIdx];
            itemIndex[maxIdx] = temp;
        }
    }

    public int averageLevel() {
        int totalLevel = 0;
        for (int i = 0; i < itemCount; i++) {
            totalLevel += unit[itemIndex[i]].level;
        }
        // Integer division that includes attribute 3 cards; levels 5, 4, 3, 2, 2 give 3. itemCount 0
        // throws.
        return totalLevel / itemCount;
    }

    public void fillSquadFirst() {
        // Takes the three highest-ranked cards. Needs itemCount of at least 3 and itemIndex
        // sorted.
        targetUnit[0] = unit[itemIndex[0]];
        targetUnit[1] = unit[itemIndex[1]];
        targetUnit[2] = unit[itemIndex[2]];
    }

    public void fillSquadFromEnd() {
        // 取排序后 attribute 为 3 之前的最后三张
        int kickCount = 0;
        // chooseFormation calls this only when findCommander found no attribute 3 card, so kickCount
        // reaches itemCount and the three lowest-ranked cards are taken. With fewer than three
        // cards before an attribute 3 card the index goes negative.
        while (kickCount < itemCount) {
            if (unit[itemIndex[kickCount]].attribute != 3) {
                kickCount++;
            } else {
                break;
            }
        }
        targetUnit[0] = unit[itemIndex[kickCount - 3]];
        targetUnit[1] = unit[itemIndex[kickCount - 2]];
        targetUnit[2] = unit[itemIndex[kickCount - 1]];
    }

    public int findCommander() {
        // 清目标单位
        for (int i = 0; i < targetUnit.length; i++) {
            targetUnit[i] = null;
        }
        // Only the first attribute 3 card in roster order is used, and the other squad slots stay
        // null.
        for (int i = 0; i < itemCount; i++) {
            if (unit[i].attribute == 3) {
                targetUnit[0] = unit[i];
                return i;
            }
        }
        // -1 leaves the squad empty for the next choice in chooseFormation.
        return -1;
    }

    public int findMatchingSquad() {
        // 按组合表寻找编组
        for (int i = 0; i < Card.comboTable.length; i++) {
            // 清目标单位
            for (int j = 0; j < targetUnit.length; j++) {
                targetUnit[j] = null;
            }
            // 分别寻找几个等级
            for (int j = 0; j < Card.comboTable[i].length; j++) {
                // For each level in the row, takes the first unused card in roster order with that
                // level and an attribute other than 3. Example: row 5, 5, 6 over levels 5, 6, 5,
                // 2, 3 takes roster cards 0, 2 and 1.
                for (int k = 0; k < itemCount; k++) {
                    if (unit[k].level == Card.comboTable[i][j] && unit[k].attribute != 3) {
                        boolean used = false;
                        // 检测这张卡是否已用过
                        for (int l = 0; l < j; l++) {
                            // Cards are told apart by slot. Every earlier squad entry is non-null
                            // here, because a level with no match ends the row.
                            if (unit[k].slot == targetUnit[l].slot) {
                                used = true;
                                break;
                            }
                        }
                        if (!used) {
                            targetUnit[j] = unit[k];
                            break;
                        }
                    }
                }
                if (targetUnit[j] == null) {
                    break;
                }
            }
            // A row counts only when all three slots are filled. A failed row leaves its partial
            // picks, which the next row or chooseFormation overwrites.
            boolean found = true;
            for (int j = 0; j < targetUnit.length; j++) {
                if (targetUnit[j] == null) {
                    found = false;
                }
            }
            if (found) {
                return i;
            }
        }
        return -1;
    }
    
    public void chooseFormation() {
        // Choices in order: one attribute 3 card, then the first combo row that fits, then three
        // cards by rank. Levels 5, 4, 3, 2, 2 average 3, below 4, so formation 1 takes the three
        // lowest-ranked cards.
        formation = 0;
        // 优先使用 attribute 为 3 的卡
        if (findCommander() >= 0) {
            return;
        }
        // 其次按组合表编组
        if (findMatchingSquad() >= 0) {
            return;
        }
        // 平均等级低时取较弱的三张
        if (averageLevel() < 4) {
            formation = 1;
            fillSquadFromEnd();
        } else {
            fillSquadFirst();
        }
    }
    
}

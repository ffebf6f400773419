/*
 * Tests of the main menu, each driving the canvas with frames and key presses and reading its
 * private fields by reflection through field and canvasField. Most tests begin with six frames,
 * which is how long the intro takes to load everything and open the menu. The menu text's entries
 * count from 返回 at 0, so the cursor starts at 新游戏 (2), sound is 4, 帮助 5, 关于 6 and 退出 7.
 */
package game;

import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;

/** The jobs of the main menu: start, moving and picking, sound, help, about and quit. */
public class MenuJobsTest extends GameTest
{
	/** A private field of the game or of its MIDlet base class. */
	static Field field(Class<?> c, String name) throws Exception
	{
		// getDeclaredField sees only fields declared on c itself, so a field of the MIDlet base
		// class must be asked of MIDlet.class; setAccessible lets get and set reach private
		// fields.
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	Object canvasField(String name) throws Exception
	{
		return field(MainCanvas.class, name).get(canvas);
	}

	@Test
	public void startLoadsDuringIntroThenShowsMenu() throws Exception
	{
		// Loading is spread over the intro's frames: after two only the frame sprites exist, after
		// five the sheets do, and the sounds come with the sixth.
		frames(2);
		assertEquals(MainCanvas.STATE_INTRO, canvas.state);
		assertNotNull(GameLevel.frameSprites);
		assertNull(SpriteSheet.sheets[0]);
		frames(3);
		assertEquals(MainCanvas.STATE_INTRO, canvas.state);
		for (int i = 0; i <= 12; i++)
			assertNotNull(SpriteSheet.sheets[i]);
		assertNotNull(SpriteSheet.sheets[14]);
		assertNotNull(SpriteSheet.sheets[19]);
		assertNull(MainCanvas.sounds[0]);
		frames(1);
		assertEquals(MainCanvas.STATE_MENU, canvas.state);
		// Both are 2, so the menu opens on 新游戏 and nothing above it is reached from the main menu.
		assertEquals(2, canvas.menuTop);
		assertEquals(2, canvas.menuIndex);
		assertNotNull(MainCanvas.sounds[3]);
		// no settings kept yet: sound on
		assertEquals("返回\r\n保存\r\n新游戏\r\n读取\r\n音乐音效 开\r\n帮助\r\n关于\r\n退出",
			canvasField("menuText"));
		// the figures' animation runs through its 36 frames and starts again
		frames(40);
		// Six frames plus forty is 46, yet the counter reads 5, so it has started again rather
		// than kept counting.
		assertEquals(5L, canvasField("frameCounter"));
		assertEquals(MainCanvas.STATE_MENU, canvas.state);
	}

	@Test
	public void menuMovesWrapsAndPicks()
	{
		frames(6);
		// UP from the top entry 2 wraps to the last, 7, and DOWN from 7 wraps back to 2, not to 0.
		press(UP);
		assertEquals(7, canvas.menuIndex);
		press(DOWN);
		assertEquals(2, canvas.menuIndex);
		press(DOWN);
		press(DOWN);
		press(DOWN);
		assertEquals(5, canvas.menuIndex);
		// At 帮助 (5) the right soft key does nothing, the left soft key opens the page like FIRE,
		// and the right soft key then goes back, so DOWN reaches 关于 (6).
		press(RIGHT_SOFT);
		assertEquals(MainCanvas.STATE_MENU, canvas.state);
		press(LEFT_SOFT);
		assertEquals(MainCanvas.STATE_PAGE1, canvas.state);
		press(RIGHT_SOFT);
		press(DOWN);
		press(FIRE);
		assertEquals(MainCanvas.STATE_PAGE2, canvas.state);
	}

	@Test
	public void soundMarkTurnsAndIsKeptOnQuitAndReadAtStart() throws Exception
	{
		frames(6);
		press(DOWN);
		press(DOWN);
		press(FIRE);
		assertEquals("返回\r\n保存\r\n新游戏\r\n读取\r\n音乐音效 关\r\n帮助\r\n关于\r\n退出",
			canvasField("menuText"));
		press(FIRE);
		// The mark is character 22: 返回, 保存, 新游戏 and 读取 with their line breaks fill 0 to 16, and
		// "音乐音效 " fills 17 to 21.
		assertEquals('开', ((String) canvasField("menuText")).charAt(22));
		press(FIRE);
		assertEquals('关', ((String) canvasField("menuText")).charAt(22));
		// From 4, three UPs go 3, 2, then wrap to 退出 at 7; quitting writes record 1 with the sound
		// byte 0 for off.
		press(UP);
		press(UP);
		press(UP);
		press(FIRE);
		assertArrayEquals(new byte[] {0, 0}, canvas.loadRecord(1));
		// sound on again, then the start reads the kept setting
		press(UP);
		press(UP);
		press(UP);
		press(FIRE);
		assertEquals('开', ((String) canvasField("menuText")).charAt(22));
		// Rewinding to the intro with the counter at 0 replays the start, which reads record 1 and
		// so shows off, not the on set just now.
		canvas.state = MainCanvas.STATE_INTRO;
		field(MainCanvas.class, "frameCounter").set(canvas, 0L);
		frames(6);
		assertEquals(MainCanvas.STATE_MENU, canvas.state);
		assertEquals('关', ((String) canvasField("menuText")).charAt(22));
	}

	@Test
	public void helpPagesThreeTimesAndGoesBack() throws Exception
	{
		frames(6);
		press(DOWN);
		press(DOWN);
		press(DOWN);
		press(FIRE);
		assertEquals(MainCanvas.STATE_PAGE1, canvas.state);
		assertTrue(((String) canvasField("text")).startsWith("【操作】"));
		assertEquals(0, canvasField("pageIndex"));
		// FIRE leaves the page alone; each left soft key steps a page, and the third step stays on
		// the last page, 2.
		press(FIRE);
		assertEquals(0, canvasField("pageIndex"));
		press(LEFT_SOFT);
		assertEquals(1, canvasField("pageIndex"));
		press(LEFT_SOFT);
		press(LEFT_SOFT);
		assertEquals(2, canvasField("pageIndex"));
		assertEquals(MainCanvas.STATE_PAGE1, canvas.state);
		press(RIGHT_SOFT);
		assertEquals(MainCanvas.STATE_MENU, canvas.state);
		assertEquals(5, canvas.menuIndex);
	}

	@Test
	public void aboutShowsTextUntilAnyKey() throws Exception
	{
		frames(6);
		for (int i = 0; i < 4; i++)
			press(DOWN);
		press(FIRE);
		assertEquals(MainCanvas.STATE_PAGE2, canvas.state);
		assertTrue(((String) canvasField("text")).startsWith("【关于】"));
		frames(5);
		assertEquals(MainCanvas.STATE_PAGE2, canvas.state);
		press(UP);
		assertEquals(MainCanvas.STATE_MENU, canvas.state);
		assertNull(canvasField("text"));
		// the key went to the page, not to the menu
		assertEquals(6, canvas.menuIndex);
	}

	@Test
	public void quitKeepsSettingsAndEndsMidlet() throws Exception
	{
		frames(6);
		Field destroyed = field(MIDlet.class, "destroyed");
		assertFalse(destroyed.getBoolean(MainCanvas.midlet));
		// Record 1 is written only on quit, here with the sound byte 1 for on; UP wraps from 新游戏
		// to 退出.
		assertNull(canvas.loadRecord(1));
		press(UP);
		press(FIRE);
		assertArrayEquals(new byte[] {0, 1}, canvas.loadRecord(1));
		assertTrue(destroyed.getBoolean(MainCanvas.midlet));
	}
}

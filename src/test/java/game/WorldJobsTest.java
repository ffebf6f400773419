/*
 * Tests of chapter 0's world as reached from the menu: the new game's load and chapter card,
 * walking against walls and through the warp, talking, the status screen, the in-game menu, and
 * saving and loading. Most start from newGame and drive the canvas by keys and frames. The save
 * test reads records 2 (the hero) and 3 (the chapter) from the record store, and the load test
 * changes the game after saving to show that loading brings back what was saved. The menu helper
 * counts entries from 返回 because the in-game menu starts there.
 */
package game;

import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The jobs of chapter 0's world: new game, walking, talking, status, menu, save and load. */
public class WorldJobsTest extends GameTest
{
	/** Picks the in-game menu's entry, counted from 返回. */
	void menu(int entry)
	{
		// The left soft key opens the in-game menu on 返回 (0), so entry 1 is 保存 and 3 is 读取.
		press(LEFT_SOFT);
		for (int i = 0; i < entry; i++)
			press(DOWN);
		press(FIRE);
	}

	@Test
	public void newGameLoadsShowsChapterCardFadesAndPlays()
	{
		frames(6);
		// FIRE on 新游戏 starts the load; six frames later the chapter card shows with the scene
		// built, and thirteen after that play begins.
		press(FIRE);
		assertEquals(MainCanvas.STATE_LOAD, canvas.state);
		assertNull(canvas.scene);
		frames(6);
		assertEquals(MainCanvas.STATE_CUTSCENE, canvas.state);
		assertEquals(0, canvas.level);
		assertEquals("第一章 诞生",
			MainCanvas.chapterNames[canvas.level] + " " + MainCanvas.storyTitles[canvas.level]);
		assertNotNull(canvas.scene);
		frames(12);
		assertEquals(MainCanvas.STATE_CUTSCENE, canvas.state);
		assertEquals(75, canvas.fadeTotal);
		frames(1);
		assertEquals(MainCanvas.STATE_PLAY, canvas.state);
		ArenaFighter p = GameLevel.player;
		assertEquals(88 << 10, p.posX);
		assertEquals(200 << 10, p.posY);
		assertEquals(0, GameLevel.tileMap.currentMapIndex);
		assertEquals(0, canvas.scene.state);
		assertTrue(canvas.scene.actors[1].active);
		assertEquals(68, GameLevel.cameraY >> 10);
	}

	@Test
	public void walkTurnsWalksStopsAtWallsAndCellsChangeActors()
	{
		GameLevel s = newGame();
		ArenaFighter p = GameLevel.player;
		canvas.keyPressed(LEFT);
		frames(2);
		// the first frame turns, the walk starts a frame later
		assertEquals(0x80000003, p.flags);
		assertEquals(88 << 10, p.posX);
		frames(20);
		canvas.keyReleased(LEFT);
		frames(1);
		// the map's left border: flush one pixel past the wall tile
		assertEquals(27 << 10, p.posX);
		assertEquals(200 << 10, p.posY);
		assertEquals(0, GameLevel.cameraX);
		// the wall at y 272, the bottom of the map
		hold(DOWN, 20);
		// Down reaches the bottom wall at 271, while cameraY stays at 68.
		assertEquals(271 << 10, p.posY);
		assertEquals(68, GameLevel.cameraY >> 10);
		// along the wall into the warp: map 1, cell 2, where the village's people are gone
		holdUntilWarp(RIGHT, 20);
		assertEquals(0, s.state);
		assertEquals(1, GameLevel.tileMap.currentMapIndex);
		assertEquals(432 << 10, p.posX);
		assertEquals(96 << 10, p.posY);
		// After the warp the camera is at (352, 0) on map 1, and actors 1 to 11 are gone.
		assertEquals(352, GameLevel.cameraX >> 10);
		assertEquals(0, GameLevel.cameraY);
		for (int i = 1; i <= 11; i++)
			assertNull(s.actors[i]);
		// and back: they come again
		holdUntilWarp(RIGHT, 20);
		assertEquals(0, GameLevel.tileMap.currentMapIndex);
		assertEquals(80 << 10, p.posX);
		assertTrue(s.actors[1].active);
		assertEquals(136 << 10, s.actors[1].posX);
	}

	@Test
	public void talkShowsVillagersLinesAndHeTurnsBack()
	{
		GameLevel s = newGame();
		ArenaFighter p = GameLevel.player;
		Sprite villager = s.actors[1];
		// Flags 1 is the villager's resting pose; fire from (110, 120) does not count as touching
		// him.
		assertEquals(1, villager.flags);
		// close by but not touching: fire does nothing
		p.posX = 110 << 10;
		p.posY = 120 << 10;
		press(FIRE);
		assertEquals(0, s.state);
		p.posX = 100 << 10;
		hold(RIGHT, 8);
		// touched and pushed back flush
		assertEquals(115 << 10, p.posX);
		press(FIRE);
		// Fire starts the villager's sequence, state 4, at step 0; each fire then steps, and the
		// fire after step 2 ends it and restores his flags.
		assertEquals(4, s.state);
		assertEquals(1, GameLevel.sequenceActorIndex);
		assertEquals(0, GameLevel.sequenceStep);
		// he faces the player, on his left
		assertEquals(0x80000000, villager.flags);
		press(FIRE);
		assertEquals(1, GameLevel.sequenceStep);
		press(FIRE);
		assertEquals(2, GameLevel.sequenceStep);
		assertEquals(4, s.state);
		press(FIRE);
		assertEquals(0, s.state);
		assertEquals(1, villager.flags);
	}

	@Test
	public void statusScreenSpendsPointsUnlocksSkillAndGoesBack()
	{
		GameLevel s = newGame();
		ArenaFighter p = GameLevel.player;
		press(RIGHT_SOFT);
		// State 8 is the status screen with 10 free points; FIRE on the first row spends one on
		// force, 6 to 7.
		assertEquals(8, s.state);
		assertEquals(10, p.freePoints);
		press(FIRE);
		assertEquals(7, p.baseStats[0]);
		assertEquals(9, p.freePoints);
		press(DOWN);
		press(DOWN);
		for (int i = 0; i < 3; i++)
			press(FIRE);
		// Three points take row 2 from 6 to 9 with nothing unlocked; the fourth reaches 10, raises
		// levelCap to 1 and starts overlay 3, gone within 20 frames.
		assertEquals(9, p.baseStats[2]);
		assertEquals(0, p.levelCap);
		assertEquals(0, p.overlayMode);
		press(FIRE);
		assertEquals(10, p.baseStats[2]);
		assertEquals(11, p.stats[2]);
		assertEquals(5, p.freePoints);
		assertEquals(1, p.levelCap);
		assertEquals(3, p.overlayMode);
		frames(20);
		assertEquals(0, p.overlayMode);
		// after the three equipment rows the cursor reaches a gem in slot 2, and wraps
		p.gemSlots[2] = Card.create(s, 3, 0);
		for (int i = 0; i < 4; i++)
			press(DOWN);
		// Cursor 8 is reached four rows down from 2; DOWN from 8 wraps to 0 and UP from 0 back to
		// 8.
		assertEquals(8, p.cursorIndex);
		press(DOWN);
		assertEquals(0, p.cursorIndex);
		press(UP);
		assertEquals(8, p.cursorIndex);
		press(RIGHT_SOFT);
		// Leaving the screen returns to play with the player's place and flags as they were.
		assertEquals(0, s.state);
		assertEquals(88 << 10, p.posX);
		assertEquals(200 << 10, p.posY);
		assertEquals(1, p.flags);
	}

	@Test
	public void inGameMenuOpensAtReturnAndResumes()
	{
		GameLevel s = newGame();
		press(LEFT_SOFT);
		assertEquals(MainCanvas.STATE_MENU, canvas.state);
		// Here the menu opens at 0 with menuTop 0, so 返回 and 保存 are reachable, and UP and DOWN
		// wrap between 0 and 7.
		assertEquals(0, canvas.menuIndex);
		assertEquals(0, canvas.menuTop);
		press(UP);
		assertEquals(7, canvas.menuIndex);
		press(DOWN);
		assertEquals(0, canvas.menuIndex);
		press(FIRE);
		assertEquals(MainCanvas.STATE_PLAY, canvas.state);
		assertSame(s, canvas.scene);
		hold(LEFT, 3);
		assertTrue(GameLevel.player.posX < 88 << 10);
	}

	@Test
	public void saveWritesHeroAndChapterRecords() throws Exception
	{
		GameLevel s = newGame();
		ArenaFighter p = GameLevel.player;
		p.baseStats[3] = 300;
		p.posX = 300 << 10;
		s.storyFlag = 1;
		menu(1);
		assertEquals(MainCanvas.STATE_SAVE_OK, canvas.state);
		byte[] hero = canvas.loadRecord(2);
		// The hero record is 38 bytes; 300 money is stored low byte first, 44 then 1 (44 + 256).
		assertEquals(38, hero.length);
		assertArrayEquals(new byte[] {6, 6, 6, 44, 1, 1, 1, 1}, Arrays.copyOf(hero, 8));
		assertEquals(10, hero[29]);
		// The chapter record holds map 0, story 1, x 300 as 44, 1 and y 200 as 200, 0, in the
		// layout buildSaveData gives.
		assertArrayEquals(new byte[] {0, 0, 1, 1, 1, 44, 1, (byte) 200, 0}, canvas.loadRecord(3));
		// The save message lasts more than five frames and gives way to the menu within fifteen.
		frames(5);
		assertEquals(MainCanvas.STATE_SAVE_OK, canvas.state);
		frames(10);
		assertEquals(MainCanvas.STATE_MENU, canvas.state);

		// with record 2 gone the store refuses to write it: no 存档成功
		RecordStore.openRecordStore("MagicStone", false).deleteRecord(2);
		press(FIRE);
		assertEquals(MainCanvas.STATE_MENU, canvas.state);
		assertNull(canvas.loadRecord(2));
	}

	@Test
	public void loadRestoresChapterMapStoryPositionAndHero()
	{
		GameLevel s = newGame();
		ArenaFighter p = GameLevel.player;
		// onto the warp below the start, to map 1
		p.posY = 250 << 10;
		frames(6);
		assertEquals(1, GameLevel.tileMap.currentMapIndex);
		s.storyFlag = 1;
		p.baseStats[0] = 9;
		menu(1);
		// Twelve frames pass the save message; UP to 返回 and FIRE resume play so the game can be
		// changed before loading.
		frames(12);
		press(UP);
		press(FIRE);
		hold(LEFT, 4);
		s.storyFlag = 2;
		p.baseStats[0] = 20;
		canvas.level = 3;
		menu(3);
		// Loading builds a new scene from the records: chapter 0, map 1, story 1, the warp's place
		// and force 9, so the later changes are undone.
		assertEquals(MainCanvas.STATE_LOAD, canvas.state);
		for (int i = 0; i < 40 && canvas.state != MainCanvas.STATE_PLAY; i++)
			frames(1);
		GameLevel loaded = canvas.scene;
		assertNotSame(s, loaded);
		assertEquals(0, canvas.level);
		assertEquals(1, GameLevel.tileMap.currentMapIndex);
		assertEquals(1, loaded.storyFlag);
		assertEquals(432 << 10, GameLevel.player.posX);
		assertEquals(96 << 10, GameLevel.player.posY);
		assertEquals(9, GameLevel.player.baseStats[0]);
		assertEquals(10, GameLevel.player.stats[0]);
	}
}

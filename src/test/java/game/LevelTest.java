package game;

import static org.junit.Assert.*;

import org.junit.Test;

/** Rules of GameLevel: the script interpreter, the triggers, the cells and the chapter's save. */
public class LevelTest extends GameTest
{
	@Test
	public void sceneScriptWaitsOnPansMovesAndBlocks()
	{
		GameLevel level = newGame();
		level.storyFlag = 1;
		assertTrue(level.startScript(0));
		// follow off, camera set to (0, 60), then the pan to (60, 60) has begun
		frames(4);
		assertEquals(0, GameLevel.cameraX);
		assertEquals(60 << 10, GameLevel.cameraY);
		// moved down, the camera first settles X, then comes back up
		GameLevel.cameraY = 66 << 10;
		for (int i = 0; i < 40 && level.actors[5] == null; i++)
		{
			frames(1);
			if (GameLevel.cameraX != 60 << 10)
				assertEquals(66 << 10, GameLevel.cameraY);
		}
		assertEquals(60 << 10, GameLevel.cameraX);
		assertEquals(60 << 10, GameLevel.cameraY);

		// the block: swordsman placed at (48, 150), moved to (72, 150), 5 ticks; all waited on
		Sprite swordsman = level.actors[5];
		assertEquals(48 << 10, swordsman.posX);
		swordsman.posX = 72 << 10;
		frames(3);
		assertNull(GameLevel.dialogText);
		swordsman.posX = 0;
		swordsman.posY = 100 << 10;
		int ticks = 0;
		for (; ticks < 40 && GameLevel.dialogText == null; ticks++)
		{
			frames(1);
			if (swordsman.posX != 72 << 10)
				assertEquals(100 << 10, swordsman.posY);
		}
		assertTrue(ticks > 12);
		assertEquals(72 << 10, swordsman.posX);
		assertEquals(150 << 10, swordsman.posY);
		assertEquals("来者何人？先过我这一关！", GameLevel.dialogText);

		// fire ends the line; the frame 0x8000 turns him left, the story moves on, and the battle
		// opcode leaves the level in state 9 rather than waiting
		press(FIRE);
		for (int i = 0; i < 30 && (level.state == 2 || level.state == 3); i++)
			frames(1);
		assertEquals(9, level.state);
		assertSame(swordsman, GameLevel.enemy);
		assertEquals(0x80000000, swordsman.flags);
		assertEquals(2, level.storyFlag);
	}

	@Test
	public void triggerTypesCompareTheStory()
	{
		GameLevel level = newGame();
		ArenaFighter p = GameLevel.player;
		// type 2, training: at story 0 a force above 5 gains 16 and the story becomes 1
		p.baseStats[0] = 5;
		level.fireTrigger(1, true);
		assertEquals(5, p.baseStats[0]);
		assertEquals(0, level.storyFlag);
		p.baseStats[0] = 6;
		level.fireTrigger(1, true);
		assertEquals(22, p.baseStats[0]);
		assertEquals(23, p.stats[0]);
		assertEquals(1, level.storyFlag);
		level.fireTrigger(1, true);
		assertEquals(22, p.baseStats[0]);

		// type 1, the warp, at story 0 or more (byte 19 = 2) to map 1, tile (27, 6)
		level.storyFlag = -1;
		level.fireTrigger(2, true);
		assertEquals(0, level.state);
		assertEquals(0, GameLevel.tileMap.currentMapIndex);
		for (int story = 0; story < 2; story++)
		{
			level.state = 0;
			GameLevel.tileMap.setMap(0);
			level.storyFlag = story;
			level.fireTrigger(2, true);
			assertEquals(6, level.state);
			assertEquals(1, GameLevel.tileMap.currentMapIndex);
			assertEquals(432, GameLevel.targetX);
			assertEquals(96, GameLevel.targetY);
		}
		level.state = 0;

		// type 0: below story 1 byte 19 (-1, none), at 1 byte 20 (script 0), above byte 21 (none)
		level.storyFlag = 0;
		level.fireTrigger(0, true);
		assertEquals(0, level.state);
		level.storyFlag = 2;
		level.fireTrigger(0, true);
		assertEquals(0, level.state);
		level.storyFlag = 1;
		level.fireTrigger(0, true);
		assertEquals(2, level.state);

		// type 3: the next chapter only at story 2; the hero is saved to record 2
		level.fireTrigger(3, true);
		assertEquals(0, canvas.level);
		level.storyFlag = 2;
		level.fireTrigger(3, true);
		assertEquals(1, canvas.level);
		assertEquals(MainCanvas.STATE_LOAD, canvas.state);
		assertArrayEquals(p.save(), canvas.loadRecord(2));
	}

	@Test
	public void cellChangeKeepsSharedActorsAndSwapsTheRest()
	{
		GameLevel level = newGame();
		// cells are 176x224, four a row: cells 0 and 1 share the villagers, cell 3 holds scenery 12
		Sprite villager = level.actors[1];
		villager.posX = 150 << 10;
		GameLevel.cameraX = 176 << 10;
		level.updateCellTransition();
		assertSame(villager, level.actors[1]);
		assertTrue(villager.active);
		assertEquals(150 << 10, villager.posX);

		GameLevel.cameraX = 600 << 10;
		level.updateCellTransition();
		for (int i = 1; i < 12; i++)
			assertNull(level.actors[i]);
		assertFalse(villager.active);
		assertEquals(616 << 10, level.actors[12].posX);
		assertTrue(level.actors[0].active);

		// back: the scenery goes, the villagers come again at their places
		GameLevel.cameraX = 0;
		level.updateCellTransition();
		assertNull(level.actors[12]);
		assertEquals(136 << 10, level.actors[1].posX);
		assertTrue(level.actors[10].active);
		assertNull(level.actors[5]);
	}

	@Test
	public void chapterSaveRestoresOnlyAMatchingParty()
	{
		GameLevel level = newGame();
		ArenaFighter p = GameLevel.player;
		p.posX = 300 << 10;
		p.posY = 260 << 10;
		p.setFrame(0x80000000);
		level.storyFlag = 2;
		GameLevel.tileMap.setMap(1);
		byte[] data = level.buildSaveData();
		assertArrayEquals(new byte[] {0, 1, 2, 1, (byte) 128, 44, 1, 4, 1}, data);

		p.posX = 10 << 10;
		p.setFrame(1);
		level.storyFlag = 0;
		GameLevel.tileMap.setMap(0);
		level.restoreSaveData(data);
		assertEquals(1, GameLevel.tileMap.currentMapIndex);
		assertEquals(2, level.storyFlag);
		assertEquals(300 << 10, p.posX);
		assertEquals(260 << 10, p.posY);
		assertEquals(0x80000000, p.flags);

		// a party of two: map and story are taken, the positions are not
		p.posX = 10 << 10;
		level.restoreSaveData(new byte[] {0, 0, 1, 2, 0, 44, 1, 4, 1, 0, 0, 0, 0, 0});
		assertEquals(0, GameLevel.tileMap.currentMapIndex);
		assertEquals(1, level.storyFlag);
		assertEquals(10 << 10, p.posX);

		// cut short: story 0, map 0 and the party at its places in the chapter
		GameLevel.tileMap.setMap(1);
		level.restoreSaveData(new byte[] {0, 1, 2});
		assertEquals(0, GameLevel.tileMap.currentMapIndex);
		assertEquals(0, level.storyFlag);
		assertEquals(88 << 10, p.posX);
		assertEquals(200 << 10, p.posY);
	}
}

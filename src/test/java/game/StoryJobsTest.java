/*
 * Tests of chapter 0's world, played through held and pressed keys as a player would. The helpers
 * share the scene field: walkOut holds a key until the level or the canvas changes state, until
 * waits for a level state and fails with the state actually reached, and touch walks the player
 * into an actor and presses fire. Positions are pixels shifted left by 10. Each chapter builds a
 * new level, so chaptersFollowToTheEnd reassigns scene from the canvas after every change.
 */
package game;

import static org.junit.Assert.*;

import org.junit.Test;

/** The world's jobs: scripted scene, warp, training, chapters and the people of chapter 0. */
public class StoryJobsTest extends GameTest
{
	GameLevel scene;

	/** Holds the key until the level or the canvas leaves its state, at most 40 frames. */
	void walkOut(int key)
	{
		// Both states are taken first so the loop ends at the first change of either; the 40-frame
		// cap ends a walk that triggers nothing.
		int state = scene.state, canvasState = canvas.state;
		canvas.keyPressed(key);
		for (int i = 0; i < 40 && scene.state == state && canvas.state == canvasState; i++)
			frames(1);
		canvas.keyReleased(key);
	}

	void until(int state)
	{
		// The loop's bound keeps a state that is never reached from hanging the test, and the
		// assertion then reports the state the level is in.
		for (int i = 0; i < 60 && scene.state != state; i++)
			frames(1);
		assertEquals(state, scene.state);
	}

	/** Puts the player just below the actor, walks up into it and presses fire. */
	void touch(int actor)
	{
		Sprite who = scene.actors[actor];
		// Starting 22 pixels below the actor, four frames of UP bring the boxes together before
		// fire is pressed.
		GameLevel.player.posX = who.posX;
		GameLevel.player.posY = who.posY + (22 << 10);
		hold(UP, 4);
		press(FIRE);
	}

	@Test
	public void sceneScriptRunsToTheBattle()
	{
		scene = newGame();
		// Story 1 is what makes the trigger on the left start the script, putting the level in
		// state 2.
		scene.storyFlag = 1;
		walkOut(LEFT);
		assertEquals(2, scene.state);
		// the camera is set to (0, 60), then pans 6 pixels a frame
		for (int i = 0; i < 10 && GameLevel.cameraX == 0; i++)
			frames(1);
		assertEquals(6 << 10, GameLevel.cameraX);
		assertEquals(60 << 10, GameLevel.cameraY);
		for (int i = 0; i < 40 && GameLevel.dialogText == null; i++)
			frames(1);
		assertEquals("来者何人？先过我这一关！", GameLevel.dialogText);
		assertEquals(5, GameLevel.textActorIndex);
		Sprite swordsman = scene.actors[5];
		assertEquals(72 << 10, swordsman.posX);
		assertEquals(150 << 10, swordsman.posY);
		assertEquals(60 << 10, GameLevel.cameraX);
		// the script waits for the text to be closed, with no general about to walk on
		frames(10);
		for (int id : new int[] {2, 3, 4, 11})
			assertNull(scene.actors[id]);
		assertNotNull(GameLevel.dialogText);
		assertEquals(1, scene.storyFlag);
		press(FIRE);
		assertNull(GameLevel.dialogText);
		for (int i = 0; i < 10 && scene.storyFlag != 2; i++)
			frames(1);
		assertEquals(2, scene.storyFlag);
		// Integer.MIN_VALUE is the flag word 0x80000000 the script set on him.
		assertEquals(Integer.MIN_VALUE, swordsman.flags);
		until(9);
		assertSame(swordsman, GameLevel.enemy);
		// the camera follows the player again
		assertTrue(GameLevel.cameraX < 60 << 10);
		// The level goes on from the battle state 9 to 11, with the fighter's state 1.
		until(11);
		assertEquals(1, ArenaFighter.state);
	}

	@Test
	public void warpGoesToTheRoomAndBack()
	{
		scene = newGame();
		ArenaFighter player = GameLevel.player;
		// Walking down enters the warp at once: state 6 and map 1, then state 7 puts the player at
		// (432, 96) before play resumes.
		walkOut(DOWN);
		assertEquals(6, scene.state);
		assertEquals(1, GameLevel.tileMap.currentMapIndex);
		until(7);
		assertEquals(432 << 10, player.posX);
		assertEquals(96 << 10, player.posY);
		until(0);
		walkOut(RIGHT);
		assertEquals(6, scene.state);
		assertEquals(0, GameLevel.tileMap.currentMapIndex);
		until(0);
		assertEquals(80 << 10, player.posX);
		assertEquals(208 << 10, player.posY);
	}

	@Test
	public void trainingRaisesForceOnce()
	{
		scene = newGame();
		ArenaFighter player = GameLevel.player;
		// Twelve frames right reach the training spot: force rises by 16 to 22 and the story
		// becomes 1, so walking away and back, to x 134 or more, gains nothing more.
		hold(RIGHT, 12);
		assertEquals(22, player.baseStats[0]);
		assertEquals(23, player.stats[0]);
		assertEquals(1, scene.storyFlag);
		hold(LEFT, 6);
		hold(RIGHT, 6);
		assertTrue(player.posX >= 134 << 10);
		assertEquals(22, player.baseStats[0]);
		assertEquals(1, scene.storyFlag);
	}

	@Test
	public void chaptersFollowToTheEnd()
	{
		scene = newGame();
		assertNull(canvas.loadRecord(2));
		// Story 2 opens the chapter exit, and force 9 marks the hero so record 2 and each new
		// chapter's player can be checked for it.
		scene.storyFlag = 2;
		GameLevel.player.baseStats[0] = 9;
		for (int level = 1; level <= 7; level++)
		{
			GameLevel.player.posY = 70 << 10;
			walkOut(UP);
			assertEquals(level, canvas.level);
			if (level == 7)
				break;
			// Chapter 6 goes straight to the fade-in; the others load first, and each then passes
			// the chapter card before play.
			assertEquals(level == 6 ? MainCanvas.STATE_FADEIN : MainCanvas.STATE_LOAD, canvas.state);
			assertEquals(9, canvas.loadRecord(2)[0]);
			for (int i = 0; i < 30 && canvas.state != MainCanvas.STATE_CUTSCENE; i++)
				frames(1);
			assertEquals(MainCanvas.STATE_CUTSCENE, canvas.state);
			for (int i = 0; i < 30 && canvas.state != MainCanvas.STATE_PLAY; i++)
				frames(1);
			scene = canvas.scene;
			assertEquals(9, GameLevel.player.baseStats[0]);
		}
		assertEquals(MainCanvas.STATE_END, canvas.state);
		for (int i = 0; i < 40 && canvas.state == MainCanvas.STATE_END; i++)
			frames(1);
		assertEquals(MainCanvas.STATE_MENU, canvas.state);
		assertEquals(2, canvas.menuTop);
	}

	@Test
	public void gemDealerBuysAllGems()
	{
		scene = newGame();
		ArenaFighter player = GameLevel.player;
		touch(6);
		assertEquals(0, scene.state);
		// The two gems sit in slots 0 and 3; the first touch, with no gems, asks nothing.
		player.gemSlots[0] = Card.create(scene, 5, 0);
		player.gemSlots[3] = Card.create(scene, 4, 1);
		player.baseStats[3] = 995;
		touch(6);
		assertEquals(17, scene.state);
		assertEquals("卖掉所有宝石吗？", player.message);
		// The right soft key declines and keeps the gems; the left soft key sells them all.
		press(RIGHT_SOFT);
		assertEquals(0, scene.state);
		assertNotNull(player.gemSlots[3]);
		touch(6);
		assertEquals(17, scene.state);
		press(LEFT_SOFT);
		assertEquals(0, scene.state);
		// 995 + 9, capped
		assertEquals(1000, player.baseStats[3]);
		for (Card gem : player.gemSlots)
			assertNull(gem);
	}

	@Test
	public void smithUpgradesForMoney()
	{
		scene = newGame();
		ArenaFighter player = GameLevel.player;
		// training brings force to 22
		hold(RIGHT, 12);
		player.baseStats[3] = 100;
		player.recalcStats();
		// the armour smith: life 6 is too low
		touch(8);
		assertEquals(18, scene.state);
		assertEquals(ArenaFighter.upgradeFailMessages[1], player.message);
		press(LEFT_SOFT);
		assertEquals(0, scene.state);
		touch(7);
		assertEquals(19, scene.state);
		assertEquals("升级武器将消耗金钱20", player.message);
		press(LEFT_SOFT);
		assertEquals(0, scene.state);
		assertEquals(2, player.equipSlots[0].level);
		assertEquals(80, player.baseStats[3]);
	}

	@Test
	public void elderSpeaksAtStoryTwo()
	{
		scene = newGame();
		// The elder says nothing at story 0; at story 2 he speaks, and fire closes the text and
		// returns the level to play.
		touch(10);
		assertEquals(0, scene.state);
		assertNull(GameLevel.dialogText);
		scene.storyFlag = 2;
		touch(10);
		assertEquals("你已经通过考验，去上面的出口吧。", GameLevel.dialogText);
		assertEquals(10, GameLevel.textActorIndex);
		press(FIRE);
		until(0);
		assertNull(GameLevel.dialogText);
	}
}

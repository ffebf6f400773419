package game;

import static org.junit.Assert.*;

import org.junit.Test;

/** The battle and what follows it: rewards, and the generals that wander and wait. */
public class BattleJobsTest extends GameTest
{
	GameLevel scene;

	/** Down from the start through the gap in the village's wall to the generals' ground. */
	void ground()
	{
		GameLevel.player.posX = 176 << 10;
		GameLevel.player.posY = 250 << 10;
		holdUntilWarp(DOWN, 40);
		until(0);
		assertEquals(2, GameLevel.tileMap.currentMapIndex);
	}

	/** Waits while the general rests, then walks the player into it from just above. */
	void meet(int actor)
	{
		General general = (General) scene.actors[actor];
		for (int i = 0; i < 80 && general.aiState == 4; i++)
			frames(1);
		GameLevel.player.posX = general.posX;
		GameLevel.player.posY = general.posY - (20 << 10);
		canvas.keyPressed(DOWN);
		for (int i = 0; i < 40 && scene.state == 0; i++)
			frames(1);
		canvas.keyReleased(DOWN);
	}

	/** Deploys three cards a round until the battle is over. */
	void fight()
	{
		for (int i = 0; i < 3000 && scene.state >= 9 && scene.state <= 11; i++)
		{
			if (scene.state == 11 && ArenaFighter.state == 1)
			{
				press(UP);
				press(RIGHT);
				press(UP);
				press(RIGHT);
				press(UP);
				press(FIRE);
			}
			else
				frames(1);
		}
	}

	void until(int state)
	{
		for (int i = 0; i < 80 && scene.state != state; i++)
			frames(1);
		assertEquals(state, scene.state);
	}

	@Test
	public void battleWonAndLost()
	{
		scene = newGame();
		ground();
		ArenaFighter player = GameLevel.player;
		meet(11);
		assertEquals(9, scene.state);
		assertSame(scene.actors[11], GameLevel.enemy);
		until(10);
		assertEquals(1, ArenaFighter.state);
		until(11);
		press(RIGHT);
		assertEquals(1, player.selectedIndex);
		press(LEFT);
		press(LEFT);
		assertEquals(6, player.selectedIndex);
		press(UP);
		assertEquals(1, player.unit[6].phase);
		press(DOWN);
		assertEquals(0, player.unit[6].phase);
		press(51);
		assertEquals(1, player.formation);
		press(51);
		assertEquals(0, player.formation);
		for (int i = 0; i < 4; i++)
		{
			press(UP);
			press(RIGHT);
		}
		assertEquals(3, player.countActive());
		press(FIRE);
		assertEquals(2, ArenaFighter.state);
		fight();
		assertEquals(4, player.expProgress);
		assertEquals("胜利，获得经验4", player.message);
		// the gem general's reward comes first
		assertEquals(15, scene.state);
		press(RIGHT_SOFT);
		assertEquals(12, scene.state);
		until(0);

		// lost against the strong general: force drops, and the player is back at the respawn point
		player.baseStats[0] = 10;
		meet(2);
		fight();
		assertEquals(9, ArenaFighter.state);
		assertEquals(9, player.baseStats[0]);
		assertEquals("失败，丢失一点武力", player.message);
		until(0);
		assertEquals(0, GameLevel.tileMap.currentMapIndex);
		assertEquals(80 << 10, player.posX);
		assertEquals(192 << 10, player.posY);
	}

	/** Waits for the next round's selection, or the end of the battle. */
	void nextRound()
	{
		for (int i = 0; i < 300 && ArenaFighter.state != 1 && scene.state >= 9 && scene.state <= 11; i++)
			frames(1);
	}

	/** The round plays skill 28's state 10 with the hero attacking or not, then the next selection. */
	void skillRound(boolean heroAttacks)
	{
		for (int i = 0; i < 80 && ArenaFighter.state <= 3; i++)
			frames(1);
		assertEquals(heroAttacks, GameLevel.player.isAttacker);
		assertEquals(10, ArenaFighter.state);
		nextRound();
		assertEquals(1, ArenaFighter.state);
	}

	@Test
	public void skillFormationsPlayTheirSkill()
	{
		scene = newGame();
		ground();
		ArenaFighter player = GameLevel.player;
		meet(11);
		until(11);
		nextRound();
		player.hp = 1000;
		GameLevel.enemy.hp = 1000;
		// the enemy's combo 1-2-3 (skill 28) attacks the hero in formation 1
		press(51);
		press(UP);
		press(FIRE);
		GameLevel.enemy.formation = 0;
		for (int i = 0; i < 3; i++)
		{
			GameLevel.enemy.targetUnit[i].level = i + 1;
			GameLevel.enemy.targetUnit[i].attribute = 0;
		}
		skillRound(false);

		// the hero's combo 1-2-3 against the enemy in formation 1
		for (int i = 0; i < 3; i++)
		{
			press(UP);
			press(RIGHT);
		}
		int level = 1;
		for (int i = 0; i < player.unit.length; i++)
			if (player.unit[i] != null && player.unit[i].phase != 0)
			{
				player.unit[i].level = level++;
				player.unit[i].attribute = 0;
			}
		press(FIRE);
		GameLevel.enemy.formation = 1;
		skillRound(true);
	}

	@Test
	public void vanishCardEscapes()
	{
		scene = newGame();
		ground();
		meet(11);
		for (int i = 0; i < 3000 && scene.state >= 9 && scene.state <= 11; i++)
		{
			if (scene.state == 11 && ArenaFighter.state == 1)
			{
				Card card = GameLevel.player.unit[GameLevel.player.selectedIndex];
				card.attribute = 3;
				card.skill = 1;
				press(UP);
				press(FIRE);
			}
			else
				frames(1);
		}
		assertEquals(19, ArenaFighter.state);
		assertTrue(GameLevel.player.hp > 0);
		assertTrue(GameLevel.enemy.hp > 0);
		until(0);
	}

	@Test
	public void gemRewardKeptDroppedOrReplaced()
	{
		scene = newGame();
		ground();
		ArenaFighter player = GameLevel.player;
		meet(11);
		fight();
		assertEquals(15, scene.state);
		Card gem = GameLevel.popup;
		press(RIGHT_SOFT);
		assertFalse(gem.active);
		assertEquals(0, player.firstFreeSlot());
		until(0);

		meet(11);
		fight();
		assertEquals(15, scene.state);
		gem = GameLevel.popup;
		press(LEFT_SOFT);
		assertSame(gem, player.gemSlots[0]);
		until(0);

		// all seven slots full: pick one to replace
		for (int i = 1; i < 7; i++)
			player.gemSlots[i] = Card.create(scene, 1, 0);
		Card old = player.gemSlots[1];
		meet(11);
		fight();
		assertEquals(16, scene.state);
		press(RIGHT);
		press(RIGHT);
		press(LEFT);
		assertEquals(1, player.cursorIndex);
		press(RIGHT_SOFT);
		assertSame(old, player.gemSlots[1]);
		until(0);

		meet(11);
		fight();
		assertEquals(16, scene.state);
		gem = GameLevel.popup;
		press(RIGHT);
		press(LEFT_SOFT);
		assertSame(gem, player.gemSlots[1]);
		assertFalse(old.active);
		until(0);
	}

	@Test
	public void generalsWanderAndBeatenOneWaits()
	{
		scene = newGame();
		int[] wanderers = {2, 3, 4, 11}, still = {1, 6, 7, 8, 9, 10};
		frames(150);
		for (int id : still)
		{
			General general = (General) scene.actors[id];
			assertEquals(general.limitX, general.posX);
			assertEquals(general.limitY, general.posY);
		}
		ground();
		frames(150);
		for (int id : wanderers)
		{
			General general = (General) scene.actors[id];
			int dx = Math.abs(general.posX - general.limitX), dy = Math.abs(general.posY - general.limitY);
			assertTrue(dx + dy > 0);
			// within sight range (80 pixels) of the post when a walk begins, and a walk is at most 21 steps
			assertTrue(dx <= (80 << 10) + 21 * 6000 && dy <= (80 << 10) + 21 * 6000);
		}

		meet(11);
		fight();
		press(RIGHT_SOFT);
		until(0);
		General beaten = (General) scene.actors[11];
		assertEquals(4, beaten.aiState);
		assertEquals(8, beaten.flags & 0xFF);
		GameLevel.player.posX = 300 << 10;
		GameLevel.player.posY = 480 << 10;
		int x = beaten.posX, y = beaten.posY;
		frames(45);
		assertEquals(4, beaten.aiState);
		assertEquals(x, beaten.posX);
		assertEquals(y, beaten.posY);
		frames(10);
		assertTrue(beaten.aiState != 4);
		for (int i = 0; i < 100 && beaten.posX == x && beaten.posY == y; i++)
			frames(1);
		assertTrue(beaten.posX != x || beaten.posY != y);
	}
}

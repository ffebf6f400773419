package game;

import static org.junit.Assert.*;

import org.junit.Test;

/** Rules of the hero (ArenaFighter) and of the generals' squads. */
public class FighterTest extends GameTest
{
	GameLevel level;

	Card card(int cardLevel, int attribute, int skill)
	{
		Card c = Card.create(level, cardLevel, attribute);
		c.skill = skill;
		return c;
	}

	Card[] squad(int a, int b, int c, int attribute)
	{
		return new Card[] {card(a, attribute, 0), card(b, attribute, 0), card(c, attribute, 0)};
	}

	/** Gives the general a roster of these levels (attribute 0, 1, 2 in turn), sorted as in a battle. */
	void roster(General general, int... levels)
	{
		general.clearAll();
		for (int i = 0; i < levels.length; i++)
			general.unit[i] = card(levels[i], i % 3, 0);
		general.fillRoster(false);
	}

	@Test
	public void damageRoundsToHundredsWithAFloor()
	{
		newGame();
		ArenaFighter p = GameLevel.player;
		assertEquals(0, p.calcDamage(0, 50, 10, false));
		// squad 5, force 36, defence 13: 5*36*36/26 = 249, plus 5/10 = 0, rounds to 2
		assertEquals(2, p.calcDamage(5, 36, 13, false));
		// squad 10, force 36, defence 26: 249 plus 10/10 = 250 rounds half up to 3
		assertEquals(3, p.calcDamage(10, 36, 26, false));
		// 30*30/2 = 450 gives 5; a third of 450 is 150, which rounds to 2 (not 5/3 = 1)
		assertEquals(5, p.calcDamage(1, 30, 1, false));
		assertEquals(2, p.calcDamage(1, 30, 1, true));
		// a raw 0 still hurts 1
		assertEquals(1, p.calcDamage(1, 1, 100, false));
	}

	@Test
	public void pendingFireDoublesTheAttackersDamage()
	{
		level = newGame();
		ArenaFighter p = GameLevel.player;
		General e = (General) level.actors[1];
		GameLevel.enemy = e;
		p.stats[0] = 10;
		e.stats[0] = 10;
		// squads worth 100 (no combo, mixed kinds): 1000*1000/2000 + 10 = 510, so 5 a hit
		p.targetUnit = new Card[] {card(1, 0, 0), card(2, 1, 0), card(4, 2, 0)};
		e.targetUnit = new Card[] {card(1, 0, 0), card(2, 1, 0), card(4, 2, 0)};
		p.setAttacker();
		assertTrue(p.isAttacker);
		assertEquals(100, p.attackRoll);
		assertEquals(5, p.damageAmount);
		// the defender's formation 1 takes a third (170 -> 2), the attacker's pendingFire 1 doubles
		p.pendingFire = 1;
		e.formation = 1;
		p.setAttacker();
		assertEquals(4, p.damageAmount);
		// defending: only the enemy's pendingFire and our own formation count
		p.setDefender();
		assertFalse(p.isAttacker);
		assertEquals(5, p.damageAmount);
		e.pendingFire = 1;
		p.formation = 1;
		p.setDefender();
		assertEquals(4, p.damageAmount);
	}

	@Test
	public void experiencePassesThresholdsOverSeveralLevels()
	{
		newGame();
		ArenaFighter p = GameLevel.player;
		assertEquals(10, p.expToNextLevel);
		// reaching the threshold is not enough
		assertEquals(0, p.gainExp(10));
		// 25 passes 10 twice: level 3 with 5 left, a free point a level
		assertEquals(2, p.gainExp(15));
		assertEquals(3, p.playerLevel);
		assertEquals(5, p.expProgress);
		assertEquals(12, p.freePoints);
		// thresholds 10 + level*level/16: 10 at 3, then 11, 11, 12, 13, 14, 15, 16 and 17 at 11
		assertEquals(1, p.gainExp(6));
		assertEquals(11, p.expToNextLevel);
		assertEquals(7, p.gainExp(100));
		assertEquals(11, p.playerLevel);
		assertEquals(9, p.expProgress);
		assertEquals(17, p.expToNextLevel);
		assertEquals(20, p.freePoints);
	}

	@Test
	public void defeatDropsOnlyAttributesAboveSix()
	{
		newGame();
		ArenaFighter p = GameLevel.player;
		p.baseStats[3] = 500;
		p.expProgress = 7;
		p.playerLevel = 3;
		// force, life and intelligence 6: nothing drops, money never does, experience is lost
		assertEquals(-1, p.loseRandomStat());
		assertEquals(0, p.expProgress);
		assertEquals(3, p.playerLevel);
		assertEquals(500, p.baseStats[3]);
		p.baseStats[1] = 7;
		assertEquals(1, p.loseRandomStat());
		assertEquals(6, p.baseStats[1]);
		assertEquals(2, p.playerLevel);
		// the level does not fall below 1
		p.playerLevel = 1;
		p.baseStats[2] = 9;
		assertEquals(2, p.loseRandomStat());
		assertEquals(8, p.baseStats[2]);
		assertEquals(1, p.playerLevel);
	}

	@Test
	public void heroSaveRoundTripAndDefaults()
	{
		level = newGame();
		ArenaFighter p = GameLevel.player;
		// low bytes of 0x80 and above must not turn negative
		short[] base = {40, 30, 20, 700};
		System.arraycopy(base, 0, p.baseStats, 0, 4);
		p.equipSlots[0].level = 4;
		p.equipSlots[1].level = 3;
		p.equipSlots[2].level = 2;
		p.gemSlots[3] = card(9, 2, 0);
		p.freePoints = 200;
		p.playerLevel = 12;
		p.expProgress = 130;
		p.levelCap = 3;
		byte[] data = p.save();

		p.gemSlots[3].deactivate();
		p.gemSlots[3] = null;
		p.restore(data);
		assertArrayEquals(base, p.baseStats);
		assertArrayEquals(new short[] {44, 33, 22, 700}, p.stats);
		assertEquals(33, p.hp);
		for (int i = 0; i < 3; i++)
		{
			assertEquals(4 - i, p.equipSlots[i].level);
			assertEquals(i, p.equipSlots[i].attribute);
		}
		assertEquals(9, p.gemSlots[3].level);
		assertEquals(2, p.gemSlots[3].attribute);
		assertNull(p.gemSlots[0]);
		assertEquals(200, p.freePoints);
		assertEquals(12, p.playerLevel);
		assertEquals(130, p.expProgress);
		assertEquals(3, p.levelCap);
		assertEquals(19, p.expToNextLevel);

		// no data: attributes 6, no money, equipment level 1, 10 free points, level 1
		p.restore(null);
		assertArrayEquals(new short[] {6, 6, 6, 0}, p.baseStats);
		assertArrayEquals(new short[] {7, 7, 7, 0}, p.stats);
		for (int i = 0; i < 3; i++)
			assertEquals(1, p.equipSlots[i].level);
		assertEquals(10, p.freePoints);
		assertEquals(1, p.playerLevel);
		assertEquals(0, p.expProgress);
		assertEquals(0, p.levelCap);
		assertEquals(10, p.expToNextLevel);
	}

	@Test
	public void smithCapAndPrice()
	{
		newGame();
		ArenaFighter p = GameLevel.player;
		// below 20 the cap is level 1, which the weapon has
		p.baseStats[0] = 19;
		p.baseStats[3] = 100;
		p.recalcStats();
		assertFalse(p.canUpgrade(0));
		assertEquals(ArenaFighter.upgradeFailMessages[0], p.message);
		p.baseStats[0] = 20;
		assertTrue(p.canUpgrade(0));
		assertEquals("升级武器将消耗金钱20", p.message);
		// armour level 2: life 29 caps it at 2, 30 at 3; the price 30 needs more than 30
		p.equipSlots[1].level = 2;
		p.baseStats[1] = 29;
		assertFalse(p.canUpgrade(1));
		p.baseStats[1] = 30;
		p.baseStats[3] = 30;
		p.recalcStats();
		assertFalse(p.canUpgrade(1));
		p.baseStats[3] = 31;
		p.recalcStats();
		assertTrue(p.canUpgrade(1));
		p.upgradeEquip(1);
		assertEquals(3, p.equipSlots[1].level);
		assertEquals(1, p.baseStats[3]);
		assertEquals(33, p.stats[1]);
	}

	@Test
	public void sellingGemsCapsMoneyAtThousand()
	{
		level = newGame();
		ArenaFighter p = GameLevel.player;
		Card gem = card(5, 0, 0);
		p.gemSlots[0] = gem;
		p.gemSlots[6] = card(9, 1, 0);
		p.baseStats[3] = 990;
		p.clearSlots();
		assertEquals(1000, p.baseStats[3]);
		assertEquals(1000, p.stats[3]);
		assertNull(p.gemSlots[0]);
		assertNull(p.gemSlots[6]);
		assertFalse(gem.active);
		p.baseStats[3] = 100;
		p.gemSlots[2] = card(3, 2, 0);
		p.clearSlots();
		assertEquals(103, p.baseStats[3]);
	}

	@Test
	public void formationChoicePaths()
	{
		level = newGame();
		General e = (General) level.actors[1];
		// an attribute 3 card leads alone, before the combo 1-2-3
		roster(e, 1, 2, 3, 4, 5);
		e.unit[3].attribute = 3;
		e.formation = 1;
		e.chooseFormation();
		assertSame(e.unit[3], e.targetUnit[0]);
		assertNull(e.targetUnit[1]);
		assertNull(e.targetUnit[2]);
		assertEquals(0, e.formation);
		// combo row 1-8-8 takes two different cards of level 8
		roster(e, 8, 5, 1, 8, 5);
		e.chooseFormation();
		assertArrayEquals(new Card[] {e.unit[2], e.unit[0], e.unit[3]}, e.targetUnit);
		// average 19/5 = 3: formation 1 with the three lowest
		roster(e, 5, 5, 4, 3, 2);
		e.chooseFormation();
		assertEquals(1, e.formation);
		assertArrayEquals(new Card[] {e.unit[2], e.unit[3], e.unit[4]}, e.targetUnit);
		// average 4: the three highest
		roster(e, 2, 6, 3, 5, 4);
		e.chooseFormation();
		assertEquals(0, e.formation);
		assertArrayEquals(new Card[] {e.unit[1], e.unit[3], e.unit[4]}, e.targetUnit);
	}

	@Test
	public void squadEvaluationBranches()
	{
		level = newGame();
		ArenaFighter p = GameLevel.player;
		General e = (General) level.actors[1];
		// combo 1-8-8 scores 0 and charges the next round
		assertEquals(0, e.evaluate(squad(1, 8, 8, 0)));
		assertEquals(2, e.pendingFire);
		assertFalse(e.retreated);
		// combo 1-5-7 scores 1: no attack
		e.pendingFire = 0;
		assertEquals(0, e.evaluate(squad(1, 5, 7, 0)));
		assertTrue(e.retreated);
		assertEquals(0, e.pendingFire);
		// three attribute 3 cards: 200 (variant 4 first) + 120 + 80 + 20 + 20 for the same kinds
		Card[] special = {card(5, 3, 4), card(5, 3, 2), card(5, 3, 3)};
		assertEquals(440, e.evaluate(special));
		// the hero adds the level of the equipment of the squad's one kind (armour for attribute 1)
		p.equipSlots[1].level = 3;
		assertEquals(123, p.evaluate(squad(1, 2, 4, 1)));
		assertEquals(120, e.evaluate(squad(1, 2, 4, 1)));
	}
}

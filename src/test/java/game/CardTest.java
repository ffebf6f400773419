/*
 * Tests Card's static scoring helpers on three-card hands. cards builds the hands from levels
 * alone, and kinds adds an attribute and a skill to a hand of levels 1, 2 and 4, which forms no
 * combo. The tests check comboIndex, totalScore, comboScore, kindBonus and typeBonus against
 * worked values.
 */
package game;

import static org.junit.Assert.*;

import org.junit.Test;

public class CardTest extends GameTest
{
	static Card[] cards(int a, int b, int c)
	{
		// After the first call the sheet is cached, so every card shares one SpriteSheet.
		SpriteSheet sheet = SpriteSheet.load(14, true);
		int[] levels = {a, b, c};
		Card[] cards = new Card[3];
		for (int i = 0; i < 3; i++)
		{
			cards[i] = new Card(14, sheet, null);
			cards[i].level = levels[i];
		}
		return cards;
	}

	@Test
	public void comboMatchesLevelsInAnyOrder()
	{
		// Levels 1, 2 and 3 give combo 1 whatever their order.
		assertEquals(1, Card.comboIndex(cards(3, 1, 2)));
		assertEquals(1, Card.comboIndex(cards(2, 3, 1)));
		assertEquals(3, Card.comboIndex(cards(9, 2, 6)));
		// Combo 4 repeats a level: 1 and two 8s.
		assertEquals(4, Card.comboIndex(cards(8, 1, 8)));
		assertEquals(0, Card.comboIndex(cards(1, 2, 4)));
		Card[] missing = cards(1, 2, 3);
		missing[2] = null;
		// A single null card means no combo.
		assertEquals(0, Card.comboIndex(missing));
	}

	@Test
	public void comboScores()
	{
		// Combo 1 scores 28 and 80, while combo 3 (levels 2, 6, 9) scores 30 and 120.
		assertEquals(28, Card.totalScore(cards(3, 1, 2)));
		assertEquals(80, Card.comboScore(cards(3, 1, 2)));
		assertEquals(30, Card.totalScore(cards(6, 9, 2)));
		assertEquals(120, Card.comboScore(cards(6, 9, 2)));
		// no combo: the levels are summed, and the combo score is 100
		assertEquals(7, Card.totalScore(cards(1, 2, 4)));
		assertEquals(100, Card.comboScore(cards(1, 2, 4)));
	}

	/** Levels 1, 2 and 4 (no combo) with these attribute values, each of skill v. */
	static Card[] kinds(int a, int b, int c, int v)
	{
		Card[] cards = cards(1, 2, 4);
		int[] kinds = {a, b, c};
		for (int i = 0; i < 3; i++)
		{
			cards[i].attribute = kinds[i];
			cards[i].skill = v;
		}
		return cards;
	}

	@Test
	public void specialCardLeadsTheScores()
	{
		// an attribute 3 card first: variants 0 and 1 score 0 (combo 2 and 3), 2 to 4 score 27 + 7, 6, 8
		int[][] scores = {{0, 2}, {0, 3}, {34, 150}, {33, 100}, {35, 200}};
		for (int v = 0; v < 5; v++)
		{
			Card[] cards = kinds(3, 0, 0, v);
			// Row v of scores holds the expected total and combo score for skill v.
			assertEquals(scores[v][0], Card.totalScore(cards));
			assertEquals(scores[v][1], Card.comboScore(cards));
		}
		// anywhere else it counts by its level
		assertEquals(7, Card.totalScore(kinds(0, 3, 3, 4)));
		assertEquals(100, Card.comboScore(kinds(0, 3, 3, 4)));
	}

	@Test
	public void kindAndTypeBonuses()
	{
		// All three attributes equal gives 20, exactly two equal gives 10, and all different gives
		// 0.
		assertEquals(20, Card.kindBonus(kinds(1, 1, 1, 0)));
		assertEquals(10, Card.kindBonus(kinds(1, 1, 2, 0)));
		assertEquals(10, Card.kindBonus(kinds(1, 2, 1, 0)));
		assertEquals(10, Card.kindBonus(kinds(2, 1, 1, 0)));
		assertEquals(0, Card.kindBonus(kinds(0, 1, 2, 0)));
		Card[] missing = kinds(1, 1, 1, 0);
		missing[1] = null;
		assertEquals(0, Card.kindBonus(missing));
		// attribute 3 variants 2, 3 and 4 add 80, 20 and 120; others nothing, null cards skipped
		Card[] special = kinds(3, 3, 3, 2);
		special[1].skill = 3;
		special[2].skill = 4;
		// Skills 2, 3 and 4 add 80 + 20 + 120 = 220.
		assertEquals(220, Card.typeBonus(special));
		special[0].skill = 1;
		special[1] = null;
		// Skill 1 adds nothing and the null card is skipped, leaving 120 from skill 4.
		assertEquals(120, Card.typeBonus(special));
		// Skill 4 adds nothing when the attribute is not 3.
		assertEquals(0, Card.typeBonus(kinds(2, 2, 2, 4)));
	}
}

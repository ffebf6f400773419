package game;

import static org.junit.Assert.*;

import org.junit.Test;

public class CardTest extends GameTest
{
	static Card[] cards(int a, int b, int c)
	{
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
		assertEquals(1, Card.comboIndex(cards(3, 1, 2)));
		assertEquals(1, Card.comboIndex(cards(2, 3, 1)));
		assertEquals(3, Card.comboIndex(cards(9, 2, 6)));
		assertEquals(4, Card.comboIndex(cards(8, 1, 8)));
		assertEquals(0, Card.comboIndex(cards(1, 2, 4)));
		Card[] missing = cards(1, 2, 3);
		missing[2] = null;
		assertEquals(0, Card.comboIndex(missing));
	}

	@Test
	public void comboScores()
	{
		assertEquals(28, Card.totalScore(cards(3, 1, 2)));
		assertEquals(80, Card.comboScore(cards(3, 1, 2)));
		assertEquals(30, Card.totalScore(cards(6, 9, 2)));
		assertEquals(120, Card.comboScore(cards(6, 9, 2)));
		// no combo: the levels are summed, and the combo score is 100
		assertEquals(7, Card.totalScore(cards(1, 2, 4)));
		assertEquals(100, Card.comboScore(cards(1, 2, 4)));
	}
}

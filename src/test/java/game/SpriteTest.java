package game;

import static org.junit.Assert.*;

import org.junit.Test;

/** Walls and the tile map: village walls are the tiles x 0-15, x 336-351, y 0-15 and y 272-287. */
public class SpriteTest extends GameTest
{
	static General at(int x, int y, int dx, int dy)
	{
		General s = GameLevel.player;
		s.posX = x << 10;
		s.posY = y << 10;
		s.moveX = s.speedX = dx << 10;
		s.moveY = s.speedY = dy << 10;
		return s;
	}

	@Test
	public void wallsSnapTheMove()
	{
		newGame();
		Stage map = GameLevel.tileMap;
		// left into the left wall: the box's left edge (-10) one pixel past the far edge, at 17
		General s = at(30, 100, -8, 0);
		assertTrue(s.blockMoveLeft(map, -10, -18, 0));
		assertEquals(27 << 10, s.posX + s.moveX);
		assertEquals(0, s.speedX);
		// right into the right wall: the right edge (+10) one pixel before it, at 335
		s = at(320, 100, 8, 0);
		assertTrue(s.blockMoveRight(map, 10, -18, 0));
		assertEquals(325 << 10, s.posX + s.moveX);
		assertEquals(0, s.speedX);
		// down onto the village's bottom wall: the feet rest at 271
		s = at(100, 266, 0, 8);
		assertTrue(s.blockMoveDown(map, -10, 10, 0));
		assertEquals(271 << 10, s.posY + s.moveY);
		assertEquals(0, s.speedY);
		// up into it from below: the head (-18) one pixel past its far edge, at 289
		s = at(100, 310, 0, -8);
		assertTrue(s.blockMoveUp(map, -10, 10, -18));
		assertEquals(307 << 10, s.posY + s.moveY);
		assertEquals(0, s.speedY);
		// a free step, and a step away from a wall the box already touches, are left alone
		s = at(100, 100, -8, 0);
		assertFalse(s.blockMoveLeft(map, -10, -18, 0));
		assertEquals(-8 << 10, s.moveX);
		s = at(20, 100, 2, 0);
		assertFalse(s.blockMoveLeft(map, -10, -18, 0));
		assertEquals(2 << 10, s.moveX);
	}

	@Test
	public void mapBoundsAndOutsideTheWorld()
	{
		newGame();
		Stage map = GameLevel.tileMap;
		// map 4, a battle backdrop, is tiles (33, 14), 11 x 14
		map.setMap(4);
		assertEquals(528, map.viewMinX());
		assertEquals(224, map.viewMinY());
		assertEquals(704, map.viewMaxX());
		assertEquals(448, map.viewMaxY());
		// the world is 704 x 672; the backdrop's far corner is battle ground (2), beyond the
		// world all blocks
		assertEquals(2, map.tileAt(703, 447));
		assertEquals(0, map.tileAt(20, 20));
		assertEquals(1, map.tileAt(600, -1));
		assertEquals(1, map.tileAt(-20, 20));
		assertEquals(1, map.tileAt(720, 20));
		assertEquals(1, map.tileAt(600, 672));
	}
}

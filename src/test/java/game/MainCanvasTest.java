/*
 * Checks the canvas's key ring: after clearKeys popKey gives 0, and of three presses only two
 * codes (2, then 4) come back before 0 again.
 */
package game;

import static org.junit.Assert.*;

import org.junit.Test;

public class MainCanvasTest extends GameTest
{
	@Test
	public void keyRingKeepsTheNewestTwo()
	{
		canvas.clearKeys();
		assertEquals(0, canvas.popKey());
		canvas.keyPressed(LEFT);
		canvas.keyPressed(RIGHT);
		canvas.keyPressed(UP);
		assertEquals(2, canvas.popKey());
		assertEquals(4, canvas.popKey());
		assertEquals(0, canvas.popKey());
		// round the ring again
		canvas.keyPressed(DOWN);
		assertEquals(8, canvas.popKey());
		assertEquals(0, canvas.popKey());
	}
}

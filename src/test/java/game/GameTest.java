package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.runner.RunWith;

/**
 * Base for tests that drive the game frame by frame. The canvas's own thread is stopped, so
 * frames run only when a test calls frames.
 */
@RunWith(MidletRunner.class)
public abstract class GameTest
{
	// device key codes
	static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4,
		FIRE = -5;

	protected MainCanvas canvas;
	protected Graphics g;

	@Before
	public void setUpGame()
	{
		canvas = MainCanvas.instance;
		canvas.stop();
		GameMIDlet.random.setSeed(1);
		g = Image.createImage(176, 208).getGraphics();
	}

	protected void frames(int n)
	{
		for (int i = 0; i < n; i++)
			canvas.paint(g);
	}

	/** Holds the key down for n frames, then one frame released. */
	protected void hold(int code, int n)
	{
		canvas.keyPressed(code);
		frames(n);
		canvas.keyReleased(code);
		frames(1);
	}

	/** From the start: the intro, 新游戏 on the menu, the loading and the chapter card, to play. */
	protected GameLevel newGame()
	{
		frames(6);
		press(FIRE);
		for (int i = 0; i < 40 && canvas.state != MainCanvas.STATE_PLAY; i++)
			frames(1);
		return canvas.scene;
	}

	/** Holds the key until the scene leaves state 0 (at most n frames), then lets it go. */
	protected void holdUntilWarp(int code, int n)
	{
		canvas.keyPressed(code);
		for (int i = 0; i < n && canvas.scene.state == 0; i++)
			frames(1);
		canvas.keyReleased(code);
		frames(5);
	}

	/** Holds the key down for one frame. */
	protected void press(int code)
	{
		canvas.keyPressed(code);
		frames(1);
		canvas.keyReleased(code);
	}
}

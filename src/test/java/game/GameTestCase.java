package game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;

/** The one game, started as the phone starts it, shared by the tests; each test loads its stage. */
abstract class GameTestCase
{
	static GameCore core;

	static Graphics screen;

	@BeforeClass
	public static void startPhone()
	{
		if (core == null)
		{
			org.microemu.app.Headless.main(new String[0]);
			core = new GameCore();
			screen = Image.createImage(GameCore.screenWidth, GameCore.screenHeight).getGraphics();
		}
	}

	/** Loads stage n and lets it settle for a tick. */
	static Plane stage(int n)
	{
		core.loadStage(n);
		ticks(1);
		return core.plane;
	}

	/** Runs the game for n ticks, painting each as the game's thread does. */
	static void ticks(int n)
	{
		for (int i = 0; i < n; i++)
		{
			core.tick();
			core.paint(screen);
		}
	}

	/** Holds a key for n ticks, then lets it go. */
	static void hold(int keyCode, int n)
	{
		core.keyPressed(keyCode);
		ticks(n);
		core.keyReleased(keyCode);
	}

	/** Presses and lets go of a key, then runs n ticks. */
	static void press(int keyCode, int n)
	{
		core.keyPressed(keyCode);
		core.keyReleased(keyCode);
		ticks(n);
	}

	/** Puts the plane at a pixel position, with the camera following it there. */
	static void moveTo(int x, int y)
	{
		core.plane.posX = x << 10;
		core.plane.posY = y << 10;
		core.cameraX = core.plane.posX - GameCore.viewWidth / 5;
		// the chunk there comes in at the end of the first tick
		ticks(2);
	}

	static int x(MovingSprite s)
	{
		return s.posX >> 10;
	}

	static int y(MovingSprite s)
	{
		return s.posY >> 10;
	}

	static MovingSprite sprite(int type, int i)
	{
		return Stage.spriteGroups[type][i];
	}

	static final int LEFT = Canvas.KEY_NUM4, RIGHT = Canvas.KEY_NUM6, UP = Canvas.KEY_NUM2, DOWN = Canvas.KEY_NUM8,
			FIRE = Canvas.KEY_NUM5, NEXT = Canvas.KEY_STAR, JUMP_LEFT = Canvas.KEY_NUM1, JUMP_RIGHT = Canvas.KEY_NUM3,
			GRENADE = Canvas.KEY_NUM7, RELOAD = Canvas.KEY_NUM9;
}

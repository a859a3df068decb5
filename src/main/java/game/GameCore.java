package game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;

/**
 * The game: the world every sprite talks to, its loop, camera, keys and drawing. Positions and
 * speeds are fixed point, 1024 a pixel.
 */
public final class GameCore extends Canvas implements Runnable
{
	public static final int screenWidth = 176;

	public static final int screenHeight = 208;

	/** The view's width in fixed point. */
	public static final int viewWidth = screenWidth << 10;

	/** Game mode of each stage: stage 2 scrolls by itself (mode 4). */
	private static final int[] stageModes = { 0, 0, 4, 0, 0, 0, 0, 0 };

	/** Ticks that a cleared stage or a reached exit is shown before the next stage. */
	private static final int endTicks = 30;

	Plane plane;
	Stage stage;
	TileMap tileMap;
	MovingSprite leader;
	MovingSprite[] actors = new MovingSprite[0];
	int actorCount;

	int gameState;
	int pendingState;
	int levelId;
	int gameMode;
	int keyState;
	int introCounter;
	int cameraX;
	int cameraY;
	int scrollSpeedX;
	int scrollSpeedY;
	int floorY;
	int kills;
	int soldiersLeft;
	int spawnDelay;
	int lockTimer;

	boolean alerted;
	boolean bossReady;
	boolean spawnOpen;
	boolean cameraLocked;
	boolean exitReached;

	private int endTimer;

	public GameCore()
	{
		setFullScreenMode(true);
		Stage.initResources(this);
		plane = (Plane) Stage.spriteGroups[0][0];
		loadStage(0);
	}

	/** The sprite class of each sprite type. */
	public MovingSprite newSprite(int type, SpriteDef def)
	{
		switch (type)
		{
			case 0:
				return new Plane(type, def, this);
			case 1:
			case 2:
				return new Enemy3(type, def, this);
			case 18:
				leader = new Enemy3(type, def, this);
				return leader;
			case 3:
			case 11:
			case 13:
				return new Pickup(type, def, this);
			case 4:
			case 5:
			case 7:
			case 9:
			case 12:
			case 19:
			case 22:
				return new Enemy2(type, def, this);
			case 10:
			case 15:
			case 16:
			case 20:
			case 21:
				return new Enemy4(type, def, this);
			default:
				return new MovingSprite(type, def);
		}
	}

	/** Resources kept between stages: 8, the digit glyphs. */
	public static boolean isLoaded(int index)
	{
		return index == 8;
	}

	/** Loads stage n; a stage that does not exist starts a new game at stage 0. */
	void loadStage(int n)
	{
		if (stage != null)
		{
			stage.release();
			Stage.releaseUnused();
		}
		leader = null;
		actorCount = 0;
		stage = Stage.open(this, n);
		if (stage == null)
		{
			n = 0;
			stage = Stage.open(this, n);
		}
		tileMap = Stage.world;
		levelId = n;
		gameMode = stageModes[n];
		int count = 0;
		for (int i = 0; i < Stage.spriteGroups.length; i++)
		{
			if (Stage.spriteGroups[i] != null)
				count += Stage.spriteGroups[i].length;
		}
		actors = new MovingSprite[count];
		gameState = 10;
		pendingState = 0;
		kills = 0;
		soldiersLeft = 0;
		bossReady = false;
		cameraLocked = false;
		exitReached = false;
		keyState = 0;
		scrollSpeedX = 0;
		scrollSpeedY = 0;
		spawnOpen = true;
		endTimer = 0;
		stage.loadChunk(stage.xOffsets[0], stage.yOffsets[0]);
		plane.reset();
		plane.initWeapons();
		alerted = leader != null;
		if (gameMode == 4)
		{
			introCounter = 40;
			plane.target = plane;
		}
		placeCamera();
	}

	/** One step of the game; the thread runs it every 66 ms. */
	void tick()
	{
		switch (gameState)
		{
			case 10:
			case 19:
			case 21:
				actorCount = 0;
				for (int i = 0; i < Stage.spriteGroups.length; i++)
				{
					MovingSprite[] group = Stage.spriteGroups[i];
					for (int j = 0; group != null && j < group.length; j++)
					{
						if (group[j].enabled)
							actors[actorCount++] = group[j];
					}
				}
				for (int i = 0; i < actorCount; i++)
				{
					if (actors[i].enabled)
						actors[i].update();
				}
				for (int i = 0; i < actorCount; i++)
				{
					if (actors[i].enabled)
						actors[i].step();
				}
				moveCamera();
				// Past the map's end, where the cleared plane may walk, there is no chunk.
				if (gameState == 10)
					stage.moveToChunk(plane.posX >> 10, plane.posY >> 10);
				if (cameraLocked && soldiersLeft <= 0)
				{
					cameraLocked = false;
					bossReady = true;
				}
				// In mode 4 the plane is never grounded, so the stage ends at the map's end.
				if (gameMode == 4 && gameState == 10 && cameraX >= (tileMap.getWidth() << 10) - viewWidth)
					gameState = 19;
				if ((gameState == 19 || gameState == 21) && ++endTimer > endTicks)
				{
					if (pendingState == 11)
						gameState = 11;
					else
						loadStage(levelId + 1);
				}
				break;
			case 20:
				if (plane.health <= 0)
				{
					loadStage(levelId);
					break;
				}
				// Through a door: the plane comes out at the door's target.
				plane.posX = plane.doorX << 10;
				plane.posY = plane.doorY << 10;
				plane.atDoor = false;
				plane.door = null;
				plane.setFrame(0 | plane.facing);
				stage.moveToChunk(plane.posX >> 10, plane.posY >> 10);
				placeCamera();
				gameState = 10;
				break;
			case 11:
				loadStage(0);
				break;
		}
	}

	private void placeCamera()
	{
		cameraX = plane.posX - viewWidth / 5;
		cameraY = plane.posY - (screenHeight * 3 / 4 << 10);
		clampCamera();
	}

	private void moveCamera()
	{
		if (gameMode == 4)
		{
			cameraX += scrollSpeedX;
		}
		else if (!cameraLocked || gameMode == 7 || gameMode == 2)
		{
			// The plane is kept 1/5 of the view from the edge behind it.
			int goalX = plane.posX - (plane.facing == 0 ? viewWidth / 5 : viewWidth * 4 / 5);
			int x = cameraX + scrollSpeedX;
			if (scrollSpeedX > 0 && x > goalX)
				x = Math.max(cameraX, goalX);
			else if (scrollSpeedX < 0 && x < goalX)
				x = Math.min(cameraX, goalX);
			cameraX = x;
			cameraY = Math.max(cameraY + scrollSpeedY, plane.posY - (screenHeight * 3 / 4 << 10));
		}
		clampCamera();
	}

	private void clampCamera()
	{
		cameraX = Math.max(0, Math.min(cameraX, (tileMap.getWidth() << 10) - viewWidth));
		cameraY = Math.max(0, Math.min(cameraY, (tileMap.getHeight() - screenHeight) << 10));
	}

	/**
	 * A projectile or spark from the pool of its type, or null when the pool is full.
	 */
	public Enemy4 spawn(int type, int frame, int palette, int x, int y, int variant)
	{
		MovingSprite[] group = Stage.spriteGroups[type];
		for (int i = 0; group != null && i < group.length; i++)
		{
			if (!group[i].enabled)
			{
				Enemy4 e = (Enemy4) group[i];
				// Kind 10 reads three parameter bytes.
				e.start(frame, x >> 10, y >> 10, new byte[3], false);
				e.setFrame(frame);
				e.posX = e.originX = x;
				e.posY = y;
				e.palette = palette;
				e.variant = variant;
				e.timer = 0;
				e.enabled = true;
				return e;
			}
		}
		return null;
	}

	/**
	 * The leader's reinforcements: up to count soldiers of group kind, in a row behind x, that
	 * lock the camera until they are beaten. In mode 4 they drop in.
	 */
	public void callReinforcements(int kind, int count, int x, int y, int depth, int band)
	{
		MovingSprite[] group = Stage.spriteGroups[kind];
		int n = 0;
		for (int i = 0; group != null && i < group.length && n < count; i++)
		{
			if (group[i].enabled)
				continue;
			Enemy3 soldier = (Enemy3) group[i];
			soldier.start(0, (x >> 10) - 16 - 24 * n, y >> 10, new byte[] { 0, 0, (byte) depth, (byte) band }, false);
			soldier.persistent = true;
			soldier.timer = 10 * n;
			soldier.enabled = true;
			if (gameMode == 4)
			{
				soldier.roaming = false;
				soldier.speedY = 4096;
			}
			soldiersLeft++;
			n++;
		}
		if (n > 0)
			cameraLocked = true;
	}

	protected void keyPressed(int keyCode)
	{
		keyState = keyBit(keyCode);
	}

	/** Only the held keys are cleared; the plane consumes the others. */
	protected void keyReleased(int keyCode)
	{
		int bit = keyBit(keyCode) & 15;
		keyState &= ~bit;
	}

	private int keyBit(int keyCode)
	{
		switch (keyCode)
		{
			case KEY_NUM4:
				return 1;
			case KEY_NUM6:
				return 2;
			case KEY_NUM2:
				return 4;
			case KEY_NUM8:
				return 8;
			case KEY_NUM5:
				return 16;
			case KEY_STAR:
				return 32;
			case KEY_NUM1:
				return 64;
			case KEY_NUM3:
				return 128;
			case KEY_NUM7:
				return 1024;
			case KEY_NUM9:
				return 2048;
		}
		switch (getGameAction(keyCode))
		{
			case LEFT:
				return 1;
			case RIGHT:
				return 2;
			case UP:
				return 4;
			case DOWN:
				return 8;
			case FIRE:
				return 16;
		}
		return 0;
	}

	protected void paint(Graphics g)
	{
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0x203040);
		g.fillRect(0, 0, screenWidth, screenHeight);
		int camX = cameraX >> 10;
		int camY = cameraY >> 10;
		for (int ty = camY >> 4; ty <= camY + screenHeight >> 4; ty++)
		{
			for (int tx = camX >> 4; tx <= camX + screenWidth >> 4; tx++)
			{
				int tile = tileMap.tileAt(tx, ty, false);
				if (tile != 0)
				{
					g.setColor(tile == 1 ? 0x806040 : 0xc0a020);
					g.fillRect((tx << 4) - camX, (ty << 4) - camY, 16, 16);
				}
			}
		}
		for (int i = 1; i < Stage.spriteGroups.length; i++)
		{
			MovingSprite[] group = Stage.spriteGroups[i];
			for (int j = 0; group != null && j < group.length; j++)
			{
				if (group[j].enabled)
					group[j].render(g, camX, camY);
			}
		}
		if (plane.enabled)
			plane.render(g, camX, camY);
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, 9);
		drawGlyph(g, plane.health, 4, 2, true, false);
		drawGlyph(g, plane.ammoCount, 80, 2, true, false);
		drawGlyph(g, plane.grenades, 160, 2, true, false);
	}

	/**
	 * Draws the digits of number with the glyphs of resource 8; twoDigits pads to two digits and
	 * centred centres the row on x.
	 */
	public void drawGlyph(Graphics g, int number, int x, int y, boolean twoDigits, boolean centred)
	{
		SpriteDef font = Stage.resources[8];
		String digits = Integer.toString(Math.max(number, 0));
		if (twoDigits && digits.length() < 2)
			digits = "0" + digits;
		int advance = font.boundRight - font.boundLeft;
		if (centred)
			x -= digits.length() * advance / 2;
		for (int i = 0; i < digits.length(); i++)
		{
			font.draw(g, x - font.boundLeft, y, digits.charAt(i) - '0', 0, 0, 0);
			x += advance;
		}
	}

	public static void playSound(int id, int loops, int gain)
	{
		try
		{
			Manager.playTone(60 + 4 * id, 80 * loops, gain * 100 / 255);
		}
		catch (MediaException e)
		{
		}
	}

	public void run()
	{
		while (true)
		{
			long start = System.currentTimeMillis();
			tick();
			repaint();
			serviceRepaints();
			long wait = 66 - (System.currentTimeMillis() - start);
			try
			{
				Thread.sleep(wait > 0 ? wait : 1);
			}
			catch (InterruptedException e)
			{
				return;
			}
		}
	}
}

/*
 * Tests of stage objects and transitions on the shared GameCore. Exits and end triggers set
 * gameState 21 or 19. tick then counts endTimer past 30 and loads the next stage, or, when
 * pendingState is 11, switches to state 11, whose next tick loads stage 0. Doors go through
 * gameState 20, breakable walls clear map tiles, and the leader's reinforcements lock the camera.
 * Stage 2 runs in mode 4, where the camera scrolls by itself.
 */
package game;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The stages' jobs: exits, walls, doors, the captive, the leader, the scrolling stage, the end. */
public class StageTest extends GameTestCase
{
	/** Runs until the stage changes, at most n ticks; true when it did. */
	private static boolean untilStage(int level, int n)
	{
		// Stops as soon as levelId matches; the result needs gameState back at 10, which loadStage
		// sets.
		for (int i = 0; i < n && core.levelId != level; i++)
			ticks(1);
		return core.levelId == level && core.gameState == 10;
	}

	@Test
	public void exitLeadsToStageOne()
	{
		stage(0);
		moveTo(1024, 304);
		assertTrue(core.exitReached);
		// endTimer must pass 30, so the next stage loads on the 31st tick, within the 40 allowed.
		assertEquals(21, core.gameState);
		assertTrue(untilStage(1, 40));
		// Stage 1 starts the plane at x 40.
		assertEquals(40, x(core.plane));
		// the player's sheet stays flagged as loaded; the door's, used by stage 0 alone, does not
		assertTrue(SpriteDef.modelLoaded[SpriteDef.modelIndexByType[0]]);
		assertFalse(SpriteDef.modelLoaded[SpriteDef.modelIndexByType[22]]);
	}

	@Test
	public void wallBreaksAfterItsHitsAndLetsThePlayerThrough()
	{
		Plane p = stage(0);
		moveTo(530, 304);
		hold(RIGHT, 10);
		// The unbroken wall stops the plane at x 550.
		assertEquals(550, x(p));
		Enemy2 wall = (Enemy2) sprite(7, 0);
		for (int shot = 0; shot < 3; shot++)
		{
			assertTrue(wall.enabled);
			// Three shots, each followed by 6 ticks to hit.
			press(FIRE, 6);
		}
		ticks(1);
		assertFalse(wall.enabled);
		// Column 35 spans x 560 to 575; rows 17 and 18 are cleared, while row 19 (304 >> 4) stays
		// solid floor.
		assertEquals(0, core.tileMap.tileAt(35, 18, false));
		assertEquals(0, core.tileMap.tileAt(35, 17, false));
		assertEquals(1, core.tileMap.tileAt(35, 19, false));
		assertFalse(core.spawnOpen);
		hold(RIGHT, 6);
		assertTrue(x(p) > 580);
	}

	@Test
	public void doorMovesThePlayer()
	{
		Plane p = stage(0);
		moveTo(936, 304);
		assertTrue(p.atDoor);
		// For state 20, tick moves the plane to doorX and doorY, clears the door, recentres the
		// camera and returns to state 10.
		hold(UP, 2);
		ticks(1);
		assertEquals(10, core.gameState);
		// The door's target is tile column 62, so x 992.
		assertEquals(62 * 16, x(p));
		assertEquals(304, y(p));
		assertFalse(p.atDoor);
		hold(RIGHT, 4);
		assertTrue(x(p) > 62 * 16);
	}

	@Test
	public void endTriggerClearsTheStage()
	{
		stage(1);
		moveTo(480, 320);
		// The trigger at (480, 320) sets state 19 at once.
		assertEquals(19, core.gameState);
		assertTrue(untilStage(2, 40));
	}

	@Test
	public void shootingTheCaptiveKillsThePlayer()
	{
		Plane p = stage(1);
		// down the hole onto the captive's platform
		moveTo(340, 320);
		// 20 ticks to fall through the hole down to y 464.
		ticks(20);
		assertEquals(464, y(p));
		// Two NEXT presses select weapon 2.
		press(NEXT, 8);
		press(NEXT, 8);
		press(FIRE, 1);
		boolean died = false;
		for (int i = 0; i < 20 && !died; i++)
		{
			ticks(1);
			died = p.health <= 0;
		}
		assertTrue(died);
		ticks(2);
		// The death reload puts the plane back at stage 1's start, (40, 320).
		assertEquals(1, core.levelId);
		assertEquals(40, x(p));
		assertEquals(320, y(p));
	}

	@Test
	public void reachingTheBottomWithTheCaptiveFreeClearsTheStage()
	{
		Plane p = stage(1);
		moveTo(340, 320);
		ticks(20);
		hold(LEFT, 12);
		assertEquals(480, y(p));
		assertEquals(19, core.gameState);
		assertTrue(untilStage(2, 40));
	}

	@Test
	public void leaderCallsSoldiersAndTheirDefeatWakesTheExit()
	{
		Plane p = stage(1);
		// loadStage sets alerted when newSprite has built a type 18 leader for the stage.
		assertTrue(core.alerted);
		hold(RIGHT, 8);
		for (int i = 0; i < 20 && core.soldiersLeft == 0; i++)
			ticks(1);
		// callReinforcements counts one for each soldier started and locks the camera when it
		// starts any.
		assertEquals(3, core.soldiersLeft);
		assertTrue(core.cameraLocked);
		int camera = core.cameraX;
		// closer than 80 px the leader runs off to the right
		hold(RIGHT, 3);
		// Stage 1 is mode 0, so moveCamera does not follow the plane while the camera is locked.
		assertEquals(camera, core.cameraX);
		Enemy2 exit = (Enemy2) sprite(12, 0);
		// Fires every 4 ticks and reloads when empty; tick unlocks the camera and sets bossReady
		// once soldiersLeft reaches 0.
		for (int i = 0; i < 200 && core.soldiersLeft > 0; i++)
		{
			press(FIRE, 4);
			if (p.ammoCount == 0)
				press(RELOAD, 6);
		}
		assertEquals(0, core.soldiersLeft);
		assertTrue(core.bossReady);
		assertFalse(core.cameraLocked);
		hold(RIGHT, 3);
		assertTrue(exit.engaged);
		assertTrue(untilStage(2, 40));
	}

	@Test
	public void modeFourScrollsDropsSoldiersAndEndsAtTheMapsEnd()
	{
		Plane p = stage(2);
		assertEquals(4, core.gameMode);
		// The second soldier of group 1.
		Enemy3 soldier = (Enemy3) sprite(1, 1);
		for (int i = 0; i < 10 && !soldier.enabled; i++)
			ticks(1);
		// the leader's soldiers drop in rather than walk
		assertTrue(soldier.enabled);
		// In mode 4, callReinforcements sets roaming false and speedY 4096, a fall of 4 px a tick.
		assertFalse(soldier.roaming);
		int top = y(soldier);
		ticks(5);
		assertTrue(y(soldier) > top);
		ticks(20);
		int camera = core.cameraX;
		ticks(10);
		// Mode 4 adds scrollSpeedX each tick: 10 ticks of 8192 is 8 px a tick.
		assertEquals(camera + 10 * 8192, core.cameraX);
		assertEquals(400, y(p));
		for (int i = 0; i < 100 && core.gameState == 10; i++)
			ticks(1);
		assertEquals(19, core.gameState);
		// The camera is clamped at the map width minus the view width, the point where mode 4 sets
		// state 19.
		assertEquals((core.tileMap.getWidth() - GameCore.screenWidth) << 10, core.cameraX);
		assertTrue(untilStage(3, 40));
	}

	@Test
	public void lastStagesFinalWallEndsTheGameAndANewOneStarts()
	{
		Plane p = stage(7);
		moveTo(1700, 304);
		Enemy2 wall = (Enemy2) sprite(9, 0);
		for (int i = 0; i < 9; i++)
			press(FIRE, 4);
		ticks(1);
		assertFalse(wall.enabled);
		// Breaking the last stage's final wall sets pendingState 11, so the end timer leads to a
		// new game, not to stage 8.
		assertEquals(11, core.pendingState);
		assertEquals(19, core.gameState);
		assertTrue(untilStage(0, 40));
		assertEquals(40, x(p));
		// The new game reloads the pistol with 10 rounds.
		assertEquals(10, p.ammoCount);
	}

	@Test
	public void thePlayerWalksOnThroughChunksWithoutSprites()
	{
		Plane p = stage(7);
		// the list of chunk 2 (x 352 to 527) is empty
		hold(RIGHT, 50);
		assertTrue(p.enabled);
		assertTrue(x(p) > 400);
		assertEquals(10, core.gameState);
	}

	@Test
	public void paintDrawsTilesSpritesAndTheTopRow()
	{
		stage(0);
		Image image = Image.createImage(GameCore.screenWidth, GameCore.screenHeight);
		// Paints a fresh image and reads its pixels, converting world pixels to screen pixels with
		// the camera's pixel position.
		core.paint(image.getGraphics());
		int[] rgb = new int[GameCore.screenWidth * GameCore.screenHeight];
		image.getRGB(rgb, 0, GameCore.screenWidth, 0, 0, GameCore.screenWidth, GameCore.screenHeight);
		int camX = core.cameraX >> 10, camY = core.cameraY >> 10;
		// a solid floor tile
		assertEquals(0x806040, rgb[(304 + 8 - camY) * GameCore.screenWidth + 100 - camX] & 0xffffff);
		// the plane's block, drawn through SpriteSheet.draw, in its palette colour
		assertEquals(0x44aaff, rgb[(304 - 15 - camY) * GameCore.screenWidth + 40 - 2 - camX] & 0xffffff);
		// the health 10 in the top row: the 1's stem, then the 0's left side
		int white = 0;
		// Counts white pixels on row 4 from x 4, where drawGlyph draws the two-digit health.
		for (int x = 4; x < 12; x++)
			if ((rgb[4 * GameCore.screenWidth + x] & 0xffffff) == 0xffffff)
				white++;
		assertTrue(white >= 2);
	}
}

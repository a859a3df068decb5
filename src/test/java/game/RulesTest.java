package game;

import static org.junit.Assert.*;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The rules the jobs rest on: packs, map edges, pools, keys and the camera. */
public class RulesTest extends GameTestCase
{
	@Test
	public void packEntriesAndAMissingOne() throws IOException
	{
		// entry 3 of the map pack is the short map of stages 3 to 6
		InputStream in = GameMIDlet.openResource("/res/m.bin", 3);
		assertEquals(22, GameMIDlet.readShort(in));
		assertEquals(22, GameMIDlet.readShort(in));
		try
		{
			GameMIDlet.openResource("/res/s.bin", 8);
			fail("s.bin has stages 0 to 7");
		}
		catch (IOException expected)
		{
		}
		// a stage that does not exist starts a new game
		stage(3);
		core.loadStage(8);
		assertEquals(0, core.levelId);
		assertEquals(40, x(core.plane));
	}

	@Test
	public void mapEdgesAreSolidOnlyWhenAsked() throws IOException
	{
		TileMap map = TileMap.create(0, 0, 1);
		assertEquals(66 * 16, map.getWidth());
		assertEquals(1, map.tileAt(-1, 5, true));
		assertEquals(0, map.tileAt(-1, 5, false));
		assertEquals(1, map.tileAt(66, 5, true));
		assertEquals(0, map.tileAt(5, 22, false));
		assertEquals(2, map.tileAt(9, 14, false));
		map.clearTile(9, 14);
		assertEquals(0, map.tileAt(9, 14, true));
		map.clearTile(-1, 0);
		assertEquals(1, map.tileAt(-1, 0, true));
	}

	@Test
	public void fullPoolsSpawnNothing()
	{
		Plane p = stage(0);
		for (int i = 0; i < Stage.spriteGroups[21].length; i++)
			assertNotNull(core.spawn(21, 0, 0, 100 << 10, 280 << 10, 0));
		assertNull(core.spawn(21, 0, 0, 100 << 10, 280 << 10, 0));
		// the pistol then fires nothing and keeps its round
		int loaded = p.ammoCount;
		press(FIRE, 1);
		assertEquals(loaded, p.ammoCount);
		// a stage without soldiers of kind 1 sends no reinforcements
		stage(3);
		core.callReinforcements(1, 3, 300 << 10, 304 << 10, 1, 1);
		assertEquals(0, core.soldiersLeft);
		assertFalse(core.cameraLocked);
	}

	@Test
	public void releasingClearsHeldKeysOnly()
	{
		stage(0);
		core.keyPressed(RIGHT);
		assertEquals(2, core.keyState);
		core.keyReleased(LEFT);
		assertEquals(2, core.keyState);
		core.keyReleased(RIGHT);
		assertEquals(0, core.keyState);
		core.keyPressed(FIRE);
		core.keyReleased(FIRE);
		assertEquals(16, core.keyState);
		core.keyPressed(core.getKeyCode(Canvas.UP));
		assertEquals(4, core.keyState);
		core.keyReleased(core.getKeyCode(Canvas.UP));
		assertEquals(0, core.keyState);
	}

	@Test
	public void cameraLooksAheadAndStaysOnTheMap()
	{
		Plane p = stage(0);
		hold(LEFT, 10);
		assertEquals(0, core.cameraX);
		p = stage(7);
		hold(RIGHT, 20);
		assertEquals(p.posX - GameCore.viewWidth / 5, core.cameraX);
		moveTo(700, 304);
		hold(LEFT, 20);
		assertEquals(p.posX - GameCore.viewWidth * 4 / 5, core.cameraX);
		assertEquals((core.tileMap.getHeight() - GameCore.screenHeight) << 10, core.cameraY);
	}
}

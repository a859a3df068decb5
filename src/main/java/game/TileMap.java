package game;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * The stage's map of 16-pixel tiles: 0 empty, 1 solid, 2 ladder. Entry i of /res/m.bin is a short
 * width and a short height in tiles, then one byte a tile, row by row.
 */
public final class TileMap
{
	private int widthTiles;

	private int heightTiles;

	private byte[] tiles;

	private TileMap()
	{
	}

	/** Reads entry map of /res/m.bin; this map format needs neither unique nor version. */
	public static TileMap create(int map, int unique, int version) throws IOException
	{
		TileMap m = new TileMap();
		DataInputStream in = new DataInputStream(GameMIDlet.openResource("/res/m.bin", map));
		m.widthTiles = in.readShort();
		m.heightTiles = in.readShort();
		m.tiles = new byte[m.widthTiles * m.heightTiles];
		in.readFully(m.tiles);
		in.close();
		return m;
	}

	/** Width in pixels. */
	public int getWidth()
	{
		return widthTiles << 4;
	}

	/** Height in pixels. */
	public int getHeight()
	{
		return heightTiles << 4;
	}

	/** The tile at a tile position; outside the map 1 when edgeSolid, else 0. */
	public int tileAt(int tx, int ty, boolean edgeSolid)
	{
		if (tx < 0 || ty < 0 || tx >= widthTiles || ty >= heightTiles)
			return edgeSolid ? 1 : 0;
		return tiles[ty * widthTiles + tx];
	}

	public void clearTile(int tx, int ty)
	{
		if (tileAt(tx, ty, false) != 0)
			tiles[ty * widthTiles + tx] = 0;
	}

	public void close()
	{
		tiles = null;
	}
}

/*
 * Holds one level: sprite records read from a resource, and a grid of 176-unit chunks that lists
 * which records belong to each. open parses the stream and fills the shared static pools: resource
 * definitions, per-type groups of reusable sprites, and activeSprites, which maps each record
 * index to its live sprite. loadChunk starts a chunk from scratch, moveToChunk swaps only the
 * difference when the position enters another chunk, and createSprite gives a free pooled sprite
 * to a record. Type group 0 survives release, and record 0 is never stopped by moveToChunk.
 */
package game;

import java.io.InputStream;

public final class Stage
{
	/**
	 * Queue of records to create during moveToChunk; it holds at most 40 new records per move.
	 */
	private static byte scratch[] = new byte[40];
	public byte chunkSprites[][];
	public int currentChunk;
	public short xOffsets[];
	public short yOffsets[];
	public int types[];
	public boolean spawned[];
	public byte params[][];
	private int chunkCount;
	private int chunkWidth;
	private int chunkHeight;
	private int playerRecord;
	public static TileMap world;
	public static MovingSprite spriteGroups[][];
	public static SpriteDef resources[];
	public static boolean keepLoaded[];
	public static MovingSprite activeSprites[];
	////////////////////////////////////////////////
	static
	{
		resources = new SpriteDef[30];
		keepLoaded = new boolean[30];
		spriteGroups = new MovingSprite[30][];
	}
	////////////////////////////////////////////////
	private Stage()
	{
	}
	////////////////////////////////////////////////
	public final void loadChunk(int x, int y)
	{
		playerRecord = 0;
		// Chunks are numbered row by row. With a world 704 wide, 4 chunks fit in a row, so x 200,
		// y 180 falls in row 1, column 1, which is chunk 5.
		int offset = (y / chunkHeight) * (world.getWidth() / chunkWidth) + (x / chunkWidth);
		int i;
		// A full load forgets collected records and disables every pooled sprite, so each record
		// in the chunk starts afresh.
		for (i = 0; i < spawned.length; i++)
		{
			spawned[i] = false;
		}
		for (i = 0; i < spriteGroups.length; i++)
		{
			if (spriteGroups[i] != null)
			{
				for (int j = 0; j < spriteGroups[i].length; j++)
					spriteGroups[i][j].enabled = false;
			}
		}
		for (i = 0; i < chunkSprites[offset].length; i++)
		{
			int displayIndex = chunkSprites[offset][i];
			activeSprites[displayIndex] = createSprite(displayIndex);
		}
		currentChunk = offset;
	}

	// Both index lists are sorted: sprites only in the old chunk are stopped, sprites only in the new one are created
	public final void moveToChunk(int x, int y)
	{
		int i = 0;
		int j = 0;
		int k = 0;

		int offset = (y / chunkHeight) * (world.getWidth() / chunkWidth) + (x / chunkWidth);
		// Unlike loadChunk, this keeps the spawned flags, so collected records stay gone across
		// moves.
		if (offset == currentChunk)
		{
			return;
		}
		while (i < chunkSprites[currentChunk].length && j < chunkSprites[offset].length)
		{
			int oldRecord = chunkSprites[currentChunk][i];
			int newRecord = chunkSprites[offset][j];
			// Record 0 (playerRecord) is passed over in both lists, so it is never stopped or
			// recreated here.
			if (oldRecord == playerRecord)
			{
				i++;
			}
			else if (newRecord == playerRecord)
			{
				j++;
			}
			else if (oldRecord < newRecord)
			{
				if (activeSprites[oldRecord] != null)
				{
					activeSprites[oldRecord].stop();
					activeSprites[oldRecord] = null;
				}
				i++;
			}
			else if (oldRecord > newRecord)
			{
				// newRecord appears only in the new chunk, so it is queued for creation after all stops.
				newRecord = chunkSprites[offset][j++];
				scratch[k++] = (byte)newRecord;
			}
			else
			{
				i++;
				j++;
				// A record found in both chunks keeps its sprite, but a disabled sprite is dropped
				// from activeSprites because createSprite may give that pooled sprite to another
				// record.
				if (activeSprites[oldRecord] != null && !activeSprites[oldRecord].enabled)
				{
					activeSprites[oldRecord] = null;
				}
			}
		}
		// For the leftover tails, old-only records are stopped and new-only ones are queued; index
		// 0 is skipped in both.
		while (i < chunkSprites[currentChunk].length)
		{
			if (chunkSprites[currentChunk][i] != 0 && activeSprites[chunkSprites[currentChunk][i]] != null)
			{
				activeSprites[chunkSprites[currentChunk][i]].stop();
				activeSprites[chunkSprites[currentChunk][i]] = null;
			}
			i++;
		}
		while (j < chunkSprites[offset].length)
		{
			if (chunkSprites[offset][j] != 0)
			{
				scratch[k++] = chunkSprites[offset][j];
			}
			j++;
		}
		for (i = 0; i < k; i++)
		{
			activeSprites[scratch[i]] = createSprite(scratch[i]);
		}
		currentChunk = offset;
	}
	////////////////////////////////////////////////
	public final MovingSprite createSprite(int index)
	{
		// Record 0 always takes the group's first sprite, enabled or not; other records take the
		// first disabled one. If start refuses the record or no sprite is free, the method returns
		// null and no sprite is enabled.
		int type = types[index];
		for (int i = 0; i < spriteGroups[type].length; i++)
		{
			MovingSprite sprite = spriteGroups[type][i];
			if (index != 0 && sprite.enabled)
			{
				continue;
			}
			sprite.recordIndex = index;
			if (!sprite.start(0, xOffsets[index], yOffsets[index], params[index], spawned[index]))
			{
				return null;
			}
			sprite.enabled = true;
			return sprite;
		}
		return null;
	}
	////////////////////////////////////////////////
	public static final void createGroup(GameCore core, int type, int count)
	{
		// Each type's group is built only once; a later call with a different count is ignored.
		if (spriteGroups[type] != null)
			return;
		spriteGroups[type] = new MovingSprite[count];
		for (int i = 0; i < count; i++)
		{
			spriteGroups[type][i] = core.newSprite(type, resources[type]);
		}
	}
	public static final void releaseUnused()
	{
		// Type 0 is never released; other types are freed unless keepLoaded marks them.
		for (int i = 1; i < 30; i++)
		{
			if (!keepLoaded[i])
			{
				if (resources[i] != null)
				{
					resources[i].release();
				}
				resources[i] = null;
			}
		}
		System.gc();
	}
	public static final void refreshKeepFlags()
	{
		for (int i = 1; i < 30; i++)
		{
			if (GameCore.isLoaded(i))
				keepLoaded[i] = true;
			else
				keepLoaded[i] = false;
		}
		SpriteDef.refreshLoaded();
	}
	public static final void loadResource(int index)
	{
		if (resources[index] == null)
		{
			resources[index] = SpriteDef.load(index);		
		}
		keepLoaded[index] = true;
		// Loading a type also marks its model as in use through modelIndexByType.
		SpriteDef.modelLoaded[SpriteDef.modelIndexByType[index]] = true;
	}
	////////////////////////////////////////////////
	public final void release()
	{
		world.close();
		world = null;
		refreshKeepFlags();
		for (int i = 0; i < activeSprites.length; i++)
		{
			activeSprites[i] = null;
		}
		activeSprites = null;
		// Starting at 1 leaves group 0 in place, so the single sprite created by initResources
		// carries over to the next stage.
		for (int i = 1; i < spriteGroups.length; i++)
		{
			if (spriteGroups[i] != null)
			{
				for (int j = 0; j < spriteGroups[i].length; j++)
				{
					spriteGroups[i][j] = null;
				}
			}
			spriteGroups[i] = null;
		}
		for (int i = 0; i < chunkSprites.length; i++)
		{
			chunkSprites[i] = null;
		}
		chunkSprites = null;
		for (int i = 0; i < params.length; i++)
		{
			params[i] = null;
		}
		params = null;
		yOffsets = null;
		xOffsets = null;
		types = null;
	}
	////////////////////////////////////////////////
	public static final void initResources(GameCore core)
	{
		// Type 0 gets a one-sprite group, and type 8 is loaded ahead of any level.
		resources[0] = SpriteDef.load(0);
		createGroup(core, 0, 1);
		loadResource(8);
	}
	////////////////////////////////////////////////
	public static final Stage open(GameCore core, int levelIndex)
	{
		InputStream stream;
		int i, extra, n;
		Stage stage = new Stage();
		try
		{
			// The header is read in order: version, type count and record count, then three more
			// bytes for version 2 of which only the first is used, then the screen count and two
			// unused bytes.
			stream = GameMIDlet.openResource("/res/s.bin", levelIndex);
			int version = stream.read();
			int typeCount = stream.read();
			int spriteCount = stream.read();
			activeSprites = new MovingSprite[spriteCount];
			int unique = 0;
			if (version == 2)
			{
				unique = stream.read();
				stream.read();
				stream.read();
			}
			int screens = stream.read();
			stream.read();
			stream.read();
			// Screen counts above 2 are reduced by 2 before the tile map is built.
			if (screens > 2)
			{
				screens = screens - 2;
			}
			world = TileMap.create(screens, unique, version);
			// groupSizes first flags which types the level lists; the group sizes then follow in
			// ascending type order, not in the order listed.
			int groupSizes[] = new int[30];
			for (i = 0; i < 30; i++)
			{
				groupSizes[i] = 0;
			}
			for (i = 0; i < typeCount; i++)
			{
				n = stream.read();
				loadResource(n);
				groupSizes[n] = 1;
			}
			for (i = 0; i < 30; i++)
			{
				if (groupSizes[i] == 1)
				{
					groupSizes[i] = stream.read();
					createGroup(core, i, groupSizes[i]);
				}
			}
			stage.types = new int[spriteCount];
			stage.xOffsets = new short[spriteCount];
			stage.yOffsets = new short[spriteCount];
			stage.params = new byte[spriteCount][];
			stage.spawned = new boolean[spriteCount];
			// Each record is a type byte, x and y shorts, a count byte and that many parameter
			// bytes; a record without parameters keeps a null params entry.
			for (i = 0; i < spriteCount; i++)
			{
				stage.spawned[i] = false;
				stage.types[i] = stream.read();
				stage.xOffsets[i] = GameMIDlet.readShort(stream);
				stage.yOffsets[i] = GameMIDlet.readShort(stream);
				extra = stream.read();
				if (extra > 0)
				{
					stage.params[i] = new byte[extra];
					stream.read(stage.params[i]);
				}
			}
			stage.chunkWidth = 176;
			stage.chunkHeight = 176;
			// Each chunk gives a count byte followed by that many record indices; moveToChunk
			// relies on these lists being sorted in ascending order.
			stage.chunkCount = (world.getWidth() / stage.chunkWidth) * (world.getHeight() / stage.chunkHeight);
			stage.chunkSprites = new byte[stage.chunkCount][];
			for (i = 0; i < stage.chunkCount; i++)
			{
				extra = stream.read();
				stage.chunkSprites[i] = new byte[extra];
				stream.read(stage.chunkSprites[i]);
			}
			stream.close();
		}
		catch (Exception ex)
		{
			// Any read error returns null instead of a partly built stage.
			return null;
		}
		return stage;
	}
	////////////////////////////////////////////////
}

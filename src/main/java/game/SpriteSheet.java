package game;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Sprite atlas of 4-bit palette-indexed pixels. The {@code /res/t.bin} resource stores the frame descriptors, the
 * palettes and the packed pixel image. Frames are unpacked into an ARGB4444 buffer and drawn through DirectGraphics.
 */
public final class SpriteSheet
{

	/** Bit that marks a frame code as horizontally flipped. */
	public static int flipXFlag	= Integer.MIN_VALUE;

	/** Bit that marks a frame code as vertically flipped. */
	public static int flipYFlag	= 1 * 1024 * 1024 * 1024;

	/** Number of ARGB4444 pixels kept in memory for a single decoded frame. */
	public static int bufferSize	= 4 * 1024;

	/** Number of frames described by the sheet. */
	private short	frameCount;

	/** Source X (pixel) of each frame inside the packed image. */
	private short[]	originX;

	/** Source first row of each frame inside the packed image. */
	private short[]	startRow;

	/** Frame width in pixels. */
	public short[]			width;

	/** Frame height in rows. */
	public short[]			rows;

	/**
	 * Colour block of each frame inside a palette. Each block owns 16 entries and each source nibble selects one entry
	 * inside the block.
	 */
	private byte[]			paletteIndex;

	/** Number of bytes per row in the packed image. */
	private int				stride;

	/** Number of rows in the packed image. */
	private int				height;

	/** Packed image, two source pixels per byte (high nibble first). */
	private byte[]			pixels;
	/** ARGB4444 colour tables selected by the nibbles. */
	private short[][]		palettes;

	/** Number of palettes. */
	private int paletteCount;

	/**
	 * Every draw unpacks into this one shared buffer, overwriting the previous frame.
	 */
	static short[] buffer = new short[bufferSize];

	private SpriteSheet()
	{
	}

	/**
	 * Draw a single frame into the supplied graphics context. The packed image is unpacked into the ARGB4444 buffer
	 * first, then drawn through DirectGraphics with the flip flags of the frame code.
	 *
	 * @param g target graphics context
	 * @param dx destination X in pixels
	 * @param dy destination Y in pixels
	 * @param frameCode frame code, X-flip and Y-flip in the high bits and the frame index in the low bits
	 * @param paletteId palette to draw with
	 * @param transform extra DirectGraphics manipulation bits
	 */
	public final void draw(Graphics g, int dx, int dy, int frameCode, int paletteId, int transform)
	{
		// Only the top 8 bits can carry flags, and the frame index uses the low 24 bits.
		int flagBits = frameCode & ~0xffffff;
		frameCode = frameCode & 0xffffff;
		int flipBits = 0;
		DirectGraphics p;
		p = DirectUtils.getDirectGraphics(g);
		if ((flagBits & flipXFlag) != 0)
		{
			// horizontal flip
			flipBits = DirectGraphics.FLIP_HORIZONTAL;
		}
		if ((flagBits & flipYFlag) != 0)
		{
			// vertical flip
			flipBits |= DirectGraphics.FLIP_VERTICAL;
		}
		int flip = flipBits | transform;

		int i = 0;
		// Each palette block is 16 entries, so block 2 starts at entry 32.
		int paletteRow = paletteIndex[frameCode] << 4;
		// An odd originX begins in the low nibble of its byte, so that byte contributes one pixel
		// and col starts at 1. For example, originX 3 and width 5 read 1 + 2 * 2 pixels.
		int oddStart = originX[frameCode] % 2 == 1 ? 1 : 0;
		// A trailing single pixel takes the high nibble of the next byte. For example, an even
		// origin with width 5 reads 2 * 2 + 1 pixels.
		int oddEnd = (width[frameCode] - originX[frameCode] % 2) % 2 == 1 ? 1 : 0;
		int columnByte = width[frameCode] / 2;
		int byteOffset = originX[frameCode] / 2;

		// an odd start with an odd width needs one more byte pair
		if (oddStart == 1 && oddEnd == 0)
			columnByte++;

		for (int row = startRow[frameCode]; row < startRow[frameCode] + rows[frameCode]; row++)
		{
			int col = 0;
			if (oddStart == 1)
			{
				buffer[i] = palettes[paletteId][paletteRow + (pixels[row * stride + byteOffset] & 15)];
				col = 1;
				i++;
			}

			for (; col < columnByte; col++)
			{
				int pixel = pixels[row * stride + col + byteOffset];
				buffer[i] = palettes[paletteId][paletteRow + ((pixel >> 4) & 15)];
				i++;
				buffer[i] = palettes[paletteId][paletteRow + (pixel & 15)];
				i++;
			}

			if (oddEnd == 1)
			{
				buffer[i] = palettes[paletteId][paletteRow + ((pixels[row * stride + col + byteOffset] >> 4) & 15)];
				i++;
			}

		}
		if ((flagBits & flipXFlag) != 0)
		{
			// A flipped frame is moved back by its size, so it ends at dx or dy instead of
			// starting there.
			dx -= width[frameCode];
		}
		if ((flagBits & flipYFlag) != 0)
		{
			dy -= rows[frameCode];
		}

		// buffer holds 4096 pixels, so width times rows of any frame must not exceed that. Format
		// 4444 selects ARGB4444 pixels, drawn with transparency.
		p.drawPixels(buffer, true, 0, width[frameCode], dx, dy, width[frameCode], rows[frameCode], flip, DirectGraphics.TYPE_USHORT_4444_ARGB);
	}

	/**
	 * Load the sprite atlas from {@code /res/t.bin}.
	 *
	 * @param id resource index passed to the resource loader
	 * @return the loaded atlas, or null when the resource cannot be read
	 */
	public static final SpriteSheet load(int id)
	{
		SpriteSheet t = new SpriteSheet();
		try
		{
			InputStream stream = GameMIDlet.openResource("/res/t.bin", id);
			t.frameCount = GameMIDlet.readShort(stream);
			t.originX = new short[t.frameCount];
			t.startRow = new short[t.frameCount];
			t.width = new short[t.frameCount];
			t.rows = new short[t.frameCount];
			t.paletteIndex = new byte[t.frameCount];

			for (int i = 0; i < t.frameCount; i++)
			{
				t.paletteIndex[i] = GameMIDlet.readByte(stream);
				t.originX[i] = GameMIDlet.readShort(stream);
				t.startRow[i] = GameMIDlet.readShort(stream);
				// Sizes are stored as unsigned bytes, and adding 256 maps negative reads back into
				// 0 to 255.
				t.width[i] = GameMIDlet.readByte(stream);
				if (t.width[i] < 0)
					t.width[i] += 256;
				t.rows[i] = GameMIDlet.readByte(stream);
				if (t.rows[i] < 0)
					t.rows[i] += 256;
			}
			t.paletteCount = GameMIDlet.readByte(stream);
			byte paletteSize = GameMIDlet.readByte(stream);
			// paletteSize counts 16-entry blocks, so size 2 gives 32 colours per palette.
			t.palettes = new short[t.paletteCount][paletteSize << 4];
			for (int p = 0; p < t.paletteCount; p ++)
			{
			for (int i = 0; i < paletteSize << 4; i++)
			{
					t.palettes[p][i] = GameMIDlet.readShort(stream);
			}
			}
			t.stride = GameMIDlet.readShort(stream);
			t.height = GameMIDlet.readShort(stream);
			// stride is stored in pixels; pixel data is two pixels per byte
			t.stride /= 2;
			t.pixels = new byte[t.stride * t.height];
			stream.read(t.pixels);
			stream.close();
			return t;
		}
		catch (Exception e)
		{
			// Any read or allocation error yields null rather than a partly filled sheet.
			return null;
		}
	}

};

package game;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone starts: it creates the one GameCore, runs it in its own thread and shows
 * it. It also reads the /res packs for the loaders.
 */
public class GameMIDlet extends MIDlet
{
	private static Random random = new Random();

	private GameCore core;

	protected void startApp()
	{
		if (core == null)
		{
			core = new GameCore();
			new Thread(core).start();
		}
		Display.getDisplay(this).setCurrent(core);
	}

	protected void pauseApp()
	{
	}

	protected void destroyApp(boolean unconditional)
	{
	}

	/**
	 * Entry index of a pack. A pack starts with a short count and count + 1 big-endian ints: the
	 * offset of each entry from the file start, then the file's end.
	 */
	public static InputStream openResource(String name, int index) throws IOException
	{
		InputStream file = GameMIDlet.class.getResourceAsStream(name);
		if (file == null)
			throw new IOException(name + " not found");
		DataInputStream in = new DataInputStream(file);
		try
		{
			int count = in.readShort();
			if (index < 0 || index >= count)
				throw new IOException(name + " has no entry " + index);
			int[] offsets = new int[count + 1];
			for (int i = 0; i <= count; i++)
				offsets[i] = in.readInt();
			in.readFully(new byte[offsets[index] - 2 - 4 * (count + 1)]);
			byte[] entry = new byte[offsets[index + 1] - offsets[index]];
			in.readFully(entry);
			return new ByteArrayInputStream(entry);
		}
		finally
		{
			in.close();
		}
	}

	public static short readShort(InputStream in) throws IOException
	{
		return (short) (readByte(in) << 8 | readByte(in) & 0xff);
	}

	public static byte readByte(InputStream in) throws IOException
	{
		int b = in.read();
		if (b < 0)
			throw new EOFException();
		return (byte) b;
	}

	/** A random number of the given count of bits: randomBit(1) is 0 or 1. */
	public static int randomBit(int bits)
	{
		return random.nextInt(1 << bits);
	}
}

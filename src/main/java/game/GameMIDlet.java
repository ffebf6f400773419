/*
 * Runs a MIDlet that shows a MainCanvas, seeds a shared Random, and offers static helpers for
 * random numbers and little-endian reads. The entry helpers read a resource that starts with an
 * int entry count and then one int offset per entry. Entry data is found by skipping that offset
 * past the end of the table. All readers share static scratch buffers, which each read overwrites.
 */
package game;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class GameMIDlet extends MIDlet
{
	MainCanvas canvas = new MainCanvas(this);
	Display display = Display.getDisplay(this);

	public static Random random;

	public GameMIDlet()
	{
		random = new Random();
		random.setSeed(System.currentTimeMillis());
	}

	protected void pauseApp() {}

	protected void startApp() throws MIDletStateChangeException
	{
		display.setCurrent(canvas);
	}

	public void destroyApp(boolean unconditional)
	{
		display.setCurrent(null);
		canvas.stop();
		notifyDestroyed();
	}

	/**
	 * A negative draw has its remainder negated, so the result stays in 0..mod-1, e.g. r=-7 and
	 * mod=5 gives -(-2)=2, then 2%5=2; mod must be positive.
	 */
	public static int randomBelow(int mod)
	{
		int r = random.nextInt();
		if (r < 0) r = -(r%mod);
		return r%mod;
	}

	static byte[] byteBuffer = new byte[1];
	static byte[] shortBuffer = new byte[2];
	static byte[] intBuffer = new byte[4];

	public static byte readByte(InputStream in)
		throws IOException
	{
		in.read(byteBuffer);
		return byteBuffer[0];
	}

	public static short readShort(DataInputStream in)
		throws IOException
	{
		in.readFully(shortBuffer);
		// Low byte comes first, so {0x34,0x12} gives 0x1234.
		return (short) (
			((shortBuffer[1]&0xFF)<<8) |
			 (shortBuffer[0]&0xFF)
		);
	}

	public static int readInt(DataInputStream in)
		throws IOException
	{
		in.readFully(intBuffer);
		return bytesToIntLE(intBuffer,0,4);
	}
/**************************************************************
 * ByteArray Works
 */

	public static int bytesToIntLE(byte[] bytes,int start,int length)
	{
		int r = 0;
		// Only the most significant byte is left unmasked so it sign-extends, e.g. {0xFF,0xFF}
		// with length 2 gives -1.
		for (int i=length-1 ; i>=0 ; i--)
		{
			r <<= 8;
			if (i == length-1)
				r |= bytes[i+start];
			else
				r |= bytes[i+start] & 0xFF;
		}

		return r;
	}

	static DataInputStream openEntryStream(String mixfile,int id)
	{
		try
		{
			DataInputStream in = new DataInputStream(
				mixfile.getClass().getResourceAsStream(mixfile));
			int entries = readInt(in);
			int offset = 0;
			for (int i=0 ; i<entries ; i++)
			{
				if (i == id)
					offset = readInt(in);
				else
					in.readFully(intBuffer);
			}

			// The offset counts from the end of the table, since the loop reads every table entry
			// first.
			in.skipBytes(offset);
			return in;
		}
		catch (Exception e) { return null; }
	}

	static byte[] readEntryBytes(String mixfile,int id)
	{
		int loc = 0;
		int length = 0;
		DataInputStream in = null;
		try
		{
			in = new DataInputStream(
				mixfile.getClass().getResourceAsStream(mixfile));
			in.readFully(intBuffer);
			int entries = bytesToIntLE(intBuffer,0,4);
			for (int i=0 ; i<entries ; i++)
			{
				in.readFully(intBuffer);
				if (i == id)
				{
					loc = bytesToIntLE(intBuffer,0,4);
				}
				else if (i == id+1)
				{
					// Length is the next entry's offset minus this one's; the last id has no next
					// entry, so its length stays 0.
					length = bytesToIntLE(intBuffer,0,4) - loc;
				}
			}

			in.skipBytes(loc);
			byte[] ent = new byte[length];
			in.readFully(ent);

			return ent;
		}
		catch (Exception e) { return null; }
		finally
		{
			// If the resource was not found, in may be null here; that exception is ignored.
			try { in.close(); } catch (Exception e) {}
		}
	}
}

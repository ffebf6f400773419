package game;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.junit.Test;

public class GameMIDletTest extends GameTest
{
	@Test
	public void bytesAreLittleEndian()
	{
		assertEquals(0x1234, GameMIDlet.bytesToIntLE(new byte[] {0x34, 0x12}, 0, 2));
		assertEquals(-1, GameMIDlet.bytesToIntLE(new byte[] {(byte) 0xFF}, 0, 1));
		// only the last byte keeps its sign
		assertEquals(0xFF, GameMIDlet.bytesToIntLE(new byte[] {(byte) 0xFF, 0}, 0, 2));
		assertEquals(0x12, GameMIDlet.bytesToIntLE(new byte[] {0, 0x12, 0}, 1, 1));
	}

	@Test
	public void readsEntriesFromClassPath() throws Exception
	{
		// two entries, "abc" at offset 0 and "de" at offset 3
		byte[] mix = {2, 0, 0, 0, 0, 0, 0, 0, 3, 0, 0, 0, 'a', 'b', 'c', 'd', 'e'};
		// written next to this class, in the test-classes directory the MIDlet's loader reads
		File dir = new File(getClass().getResource("GameMIDletTest.class").toURI()).getParentFile();
		FileOutputStream out = new FileOutputStream(new File(dir, "mix.bin"));
		out.write(mix);
		out.close();

		assertArrayEquals(new byte[] {'a', 'b', 'c'}, GameMIDlet.readEntryBytes("/game/mix.bin", 0));
		// the last entry has no next offset, so it reads as empty
		assertEquals(0, GameMIDlet.readEntryBytes("/game/mix.bin", 1).length);
		InputStream in = GameMIDlet.openEntryStream("/game/mix.bin", 1);
		assertEquals('d', in.read());
		in.close();
		assertNull(GameMIDlet.readEntryBytes("/game/missing.bin", 0));
	}
}

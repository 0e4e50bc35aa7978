/*
 * Opens each resource the game reads from the test classpath and walks its bytes in the expected
 * layout. The walk covers the six string tables, seven shared sprite boards, the map, sprite board
 * and object list of each of ten stages, the music files and the ending picture. Counts, ranges
 * and sort order are asserted, and the string tables and object lists must end exactly where their
 * layout ends.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

import org.junit.Test;

/** The files the game reads, in the layouts its loaders expect (sStringInitialize, sSpriteInitialize, ...). */
public class ResourcesTest {
	/**
	 * Fails with the resource name when the resource is absent, so callers never get a null
	 * stream.
	 */
	static DataInputStream open(String name) {
		InputStream stream = ResourcesTest.class.getResourceAsStream("/" + name);
		assertNotNull(name, stream);
		return new DataInputStream(stream);
	}

	/** Reads a sprite board; checks that each frame lies inside its picture; returns the frame count. */
	static int board(String name) throws IOException {
		// A board is an unsigned word count, then that many signed words in groups of seven per
		// frame, then the picture in a format ImageIO reads. Frame fields 0 and 1 are the origin
		// and 2 and 3 the size, all checked to fit the picture, and field 4 must be 0.
		DataInputStream in = open(name);
		short[] words = new short[in.readUnsignedShort()];
		for (int index = 0; index < words.length; index++) {
			words[index] = in.readShort();
		}
		BufferedImage picture = ImageIO.read(in);
		assertEquals(name, 0, words.length % 7);
		for (int index = 0; index < words.length; index += 7) {
			assertTrue(name, words[index] >= 0 && words[index + 1] >= 0);
			assertTrue(name, words[index] + words[index + 2] <= picture.getWidth());
			assertTrue(name, words[index + 1] + words[index + 3] <= picture.getHeight());
			assertEquals(name, 0, words[index + 4]);
		}
		return words.length / 7;
	}

	@Test
	public void stringTablesHold88StringsOfGlyphCodes() throws IOException {
		for (int language = 0; language < 6; language++) {
			// Language 0 reads z.txt, language 1 reads y.txt, and so on down to u.txt for language
			// 5.
			String name = (char) (122 - language) + ".txt";
			DataInputStream in = open(name);
			for (int string = 0; string < 88; string++) {
				byte[] codes = new byte[in.readUnsignedShort()];
				in.readFully(codes);
				assertTrue(name + " " + string, codes.length > 0);
				for (byte code : codes) {
					assertTrue(name + " " + string, (code & 0xff) < 132 || (code & 0xff) >= 252);
				}
			}
			// read returning -1 proves the table holds exactly 88 strings and nothing after them.
			assertEquals(name, -1, in.read());
		}
	}

	@Test
	public void spriteBoardsHoldTheirFrames() throws IOException {
		String boards = "defghij";
		int[] frames = {3, 396, 8, 52, 16, 14, 5};
		for (int board = 0; board < boards.length(); board++) {
			assertEquals(boards.charAt(board) + ".spr", frames[board], board(boards.charAt(board) + ".spr"));
		}
	}

	@Test
	public void stagesHoldMapsObjectsAndMusic() throws IOException {
		for (int stage = 0; stage < 10; stage++) {
			DataInputStream map = open(stage + ".bkg");
			int height = map.readUnsignedShort();
			int limitOk = map.readUnsignedByte();
			int limitBad = map.readUnsignedByte();
			assertTrue(height >= 14 && limitOk <= limitBad);
			int maxTile = 0;
			// Each of the 11 cells per row takes two bytes, a zero and then a tile index. The tile
			// strip that follows is 12 pixels per tile, so a highest tile of 4 needs a strip at
			// least 60 pixels wide.
			for (int cell = 0; cell < 11 * height; cell++) {
				assertEquals(0, map.readUnsignedByte());
				maxTile = Math.max(maxTile, map.readUnsignedByte());
			}
			assertTrue("the tile strip holds every tile", (maxTile + 1) * 12 <= ImageIO.read(map).getWidth());

			int spriteFrames = board(stage + ".spr");
			DataInputStream objects = open(stage + ".frg");
			int count = objects.readUnsignedByte();
			assertTrue(count <= 32);
			for (int object = 0; object < count; object++) {
				int first = objects.readUnsignedByte();
				int animation = objects.readUnsignedByte();
				objects.readUnsignedByte();
				assertTrue((animation & 15) > 0 && (animation >> 4) > 0);
				assertTrue("stage " + stage, first + (animation & 15) <= spriteFrames);
			}
			assertTrue(objects.readUnsignedByte() < count);
			assertTrue(objects.readUnsignedByte() < count);
			for (int difficulty = 0; difficulty < 3; difficulty++) {
				int previousRow = 0;
				for (int instance = objects.readUnsignedShort(); instance > 0; instance--) {
					// The row sits in bits 16 to 25 and the object index in bits 26 to 30; a 3-bit
					// field in bits 13 to 15 is capped at 4.
					int characteristics = objects.readInt();
					int row = (characteristics >> 16) & 0x3ff;
					assertTrue("sorted by row", row >= previousRow);
					assertTrue(((characteristics >> 26) & 31) < count);
					assertTrue(((characteristics >> 13) & 7) <= 4 && row < height / 2);
					previousRow = row;
				}
			}
			assertEquals(-1, objects.read());
		}
		for (String music : new String[] {"n", "m", "l", "0", "1", "2", "3", "4", "5", "6", "7", "8", "9"}) {
			DataInputStream in = open(music + ".mid");
			assertEquals("MThd", "" + (char) in.read() + (char) in.read() + (char) in.read() + (char) in.read());
		}
		BufferedImage ending = ImageIO.read(open("o.png"));
		assertEquals(128, ending.getWidth());
		assertEquals(150, ending.getHeight());
	}
}

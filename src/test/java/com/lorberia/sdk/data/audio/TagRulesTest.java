package com.lorberia.sdk.data.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.imageio.ImageIO;

/**
 * The tag parsers on bytes laid out as ID3v2 tags and MP4 (AAC) atoms: the fields they read, the
 * header size they ask for when the tag is not all there, and the cover picture.
 */
@RunWith(RobolectricTestRunner.class)
public class TagRulesTest
{
	@Test
	public void id3v2TextFramesInEachVersionAndEncoding() throws Exception
	{
		// ID3v2.3: plain sizes, Latin-1 and UTF-16 with a little-endian byte order mark.
		Mp3Utils v3 = new Mp3Utils(id3(3, 0,
				frame(3, "TIT2", text(0, "Caf\u00e9")),
				frame(3, "TPE1", text(1, "\u00c5sa \u0141ukasz")),
				frame(3, "TALB", text(3, "\u00dcber")),
				frame(3, "TYER", text(0, "1999"))));
		assertTrue(v3.isValid());
		assertEquals("Caf\u00e9", v3.getTitle());
		assertEquals("\u00c5sa \u0141ukasz", v3.getArtist());
		assertEquals("\u00dcber", v3.getAlbum());
		assertEquals("1999", v3.getYear());

		// ID3v2.2: three-letter frame names and three-byte sizes.
		Mp3Utils v2 = new Mp3Utils(id3(2, 0, frame(2, "TT2", text(0, "Old")), frame(2, "TP1", text(0, "Band"))));
		assertEquals("Old", v2.getTitle());
		assertEquals("Band", v2.getArtist());

		// ID3v2.4: sync-safe frame sizes (a 300-byte title), UTF-16BE, and a date for the year.
		String longTitle = repeat('t', 299);
		Mp3Utils v4 = new Mp3Utils(id3(4, 0,
				frame(4, "TIT2", text(0, longTitle)),
				frame(4, "TPE1", text(2, "Bj\u00f6rk")),
				frame(4, "TYER", text(3, "2019-06-30T12:00:00Z"))));
		assertEquals(longTitle, v4.getTitle());
		assertEquals("Bj\u00f6rk", v4.getArtist());
		assertEquals("2019", v4.getYear());
	}

	@Test
	public void id3v2ExtendedHeaderIsSkipped() throws Exception
	{
		// In ID3v2.3 the extended header's size (6) leaves out its own 4 bytes; in 2.4 it counts them.
		byte[] v3 = id3(3, 0x40, concat(new byte[] { 0, 0, 0, 6, 0, 0, 0, 0, 0, 0 }, frame(3, "TIT2", text(0, "Three"))));
		assertEquals("Three", new Mp3Utils(v3).getTitle());
		byte[] v4 = id3(4, 0x40, concat(new byte[] { 0, 0, 0, 6, 1, 0 }, frame(4, "TIT2", text(0, "Four"))));
		assertEquals("Four", new Mp3Utils(v4).getTitle());
	}

	@Test
	public void partialDataAsksForTheWholeTag() throws Exception
	{
		byte[] file = id3(3, 0, frame(3, "TIT2", text(0, repeat('x', 500))));
		Mp3Utils part = new Mp3Utils(Arrays.copyOf(file, 100));
		assertFalse(part.isValid());
		assertTrue(part.getHeaderSize() > 100);
		assertEquals(repeat('x', 500), new Mp3Utils(Arrays.copyOf(file, part.getHeaderSize())).getTitle());

		// Not a tag at all: nothing is asked for, so the reader stops.
		assertFalse(Mp3Utils.isValidMP3(new byte[] { (byte) 0xFF, (byte) 0xFB, (byte) 0x90, 0x64 }));
		assertFalse(AACUtils.isValidAAC(file));

		byte[] mp4 = mp4(atom("\u00a9nam", data(1, "Song".getBytes(StandardCharsets.UTF_8))));
		AACUtils aac = new AACUtils(Arrays.copyOf(mp4, 40));
		assertFalse(aac.isValid());
		// Up to the end of moov; mdat (72 bytes) follows it.
		assertEquals(mp4.length - 72, aac.getHeaderSize());
	}

	@Test
	public void mp4AtomsGiveTagsAndCover() throws Exception
	{
		byte[] png = png(40, 30);
		byte[] file = mp4(
				atom("\u00a9nam", data(1, "N\u00e4me".getBytes(StandardCharsets.UTF_8))),
				atom("\u00a9ART", data(1, "Artist".getBytes(StandardCharsets.UTF_8))),
				atom("\u00a9alb", data(1, "Album".getBytes(StandardCharsets.UTF_8))),
				atom("\u00a9day", data(1, "2004-02-01T00:00:00Z".getBytes(StandardCharsets.UTF_8))),
				atom("covr", data(14, png)));
		assertTrue(AACUtils.isValidAAC(file));
		AACUtils aac = new AACUtils(file);
		assertTrue(aac.isValid());
		assertEquals("N\u00e4me", aac.getTitle());
		assertEquals("Artist", aac.getArtist());
		assertEquals("Album", aac.getAlbum());
		assertEquals("2004", aac.getYear());
		assertNotNull(aac.getThumbnail());
		assertEquals(40, aac.getThumbnail().getWidth());
		assertEquals(30, aac.getThumbnail().getHeight());

		// ID3's attached picture: encoding, MIME type, picture type, description, then the image.
		byte[] apic = concat(new byte[] { 0 }, "image/png\0".getBytes(StandardCharsets.ISO_8859_1), new byte[] { 3 },
				"front\0".getBytes(StandardCharsets.ISO_8859_1), png);
		Mp3Utils mp3 = new Mp3Utils(id3(3, 0, frame(3, "TIT2", text(0, "Pic")), frame(3, "APIC", apic)));
		assertEquals("Pic", mp3.getTitle());
		assertEquals(40, mp3.getThumbnail().getWidth());
	}

	// ID3v2 bytes

	private static byte[] id3(int version, int flags, byte[]... frames) throws IOException
	{
		byte[] body = concat(frames);
		int size = body.length;
		byte[] header = { 'I', 'D', '3', (byte) version, 0, (byte) flags, (byte) (size >> 21 & 0x7F), (byte) (size >> 14 & 0x7F),
				(byte) (size >> 7 & 0x7F), (byte) (size & 0x7F) };
		// Padding after the frames, then the start of the audio.
		return concat(header, body, new byte[16], new byte[] { (byte) 0xFF, (byte) 0xFB, (byte) 0x90, 0x64 });
	}

	private static byte[] frame(int version, String id, byte[] content) throws IOException
	{
		int n = content.length;
		byte[] size;
		if (version == 2)
			size = new byte[] { (byte) (n >> 16), (byte) (n >> 8), (byte) n };
		else if (version == 3)
			size = new byte[] { (byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n, 0, 0 };
		else
			size = new byte[] { (byte) (n >> 21 & 0x7F), (byte) (n >> 14 & 0x7F), (byte) (n >> 7 & 0x7F), (byte) (n & 0x7F), 0, 0 };
		return concat(id.getBytes(StandardCharsets.ISO_8859_1), size, content);
	}

	/** A text frame's content: 0 Latin-1, 1 UTF-16 with BOM, 2 UTF-16BE, 3 UTF-8. */
	private static byte[] text(int encoding, String value) throws IOException
	{
		Charset[] charsets = { StandardCharsets.ISO_8859_1, StandardCharsets.UTF_16LE, StandardCharsets.UTF_16BE, StandardCharsets.UTF_8 };
		byte[] bom = encoding == 1 ? new byte[] { (byte) 0xFF, (byte) 0xFE } : new byte[0];
		byte[] end = encoding == 1 || encoding == 2 ? new byte[2] : new byte[1];
		return concat(new byte[] { (byte) encoding }, bom, value.getBytes(charsets[encoding]), end);
	}

	// MP4 bytes

	/** ftyp, then moov / udta / meta / ilst with the given items, then mdat. */
	private static byte[] mp4(byte[]... items) throws IOException
	{
		byte[] ilst = atom("ilst", concat(items));
		byte[] hdlr = atom("hdlr", concat(new byte[8], "mdirappl".getBytes(StandardCharsets.ISO_8859_1), new byte[9]));
		byte[] meta = atom("meta", concat(new byte[4], hdlr, ilst));
		byte[] moov = atom("moov", concat(atom("mvhd", new byte[100]), atom("udta", meta)));
		byte[] ftyp = atom("ftyp", "M4A \0\0\0\0M4A mp42isom".getBytes(StandardCharsets.ISO_8859_1));
		return concat(ftyp, moov, atom("mdat", new byte[64]));
	}

	private static byte[] atom(String type, byte[] content) throws IOException
	{
		int n = content.length + 8;
		return concat(new byte[] { (byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n },
				type.getBytes(StandardCharsets.ISO_8859_1), content);
	}

	/** A data atom: type (1 UTF-8, 14 PNG), locale, value. */
	private static byte[] data(int type, byte[] value) throws IOException
	{
		return atom("data", concat(new byte[] { 0, 0, 0, (byte) type, 0, 0, 0, 0 }, value));
	}

	private static byte[] png(int width, int height) throws IOException
	{
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		image.setRGB(1, 1, 0xFF0000);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	private static byte[] concat(byte[]... parts) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] part : parts)
			out.write(part);
		return out.toByteArray();
	}

	private static String repeat(char c, int n)
	{
		char[] chars = new char[n];
		Arrays.fill(chars, c);
		return new String(chars);
	}
}

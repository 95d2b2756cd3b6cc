package com.lorberia.sdk.data.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * The rules the picture jobs rest on: the rotation and the embedded thumbnail that JpegUtils and Exif
 * read from a real JPEG's APP1 Exif block.
 */
@RunWith(RobolectricTestRunner.class)
public class ExifRulesTest
{
	@Test
	public void orientationTurnsIntoClockwiseDegreesInBothByteOrders()
	{
		int[][] cases = { { 1, 0 }, { 6, 90 }, { 3, 180 }, { 8, 270 } };
		for (boolean bigEndian : new boolean[] { false, true })
		{
			for (int[] c : cases)
			{
				JpegUtils jpeg = new JpegUtils(withExif(jpeg(64, 48), c[0], null, bigEndian));
				assertTrue(jpeg.isValid());
				assertEquals("orientation " + c[0] + (bigEndian ? " MM" : " II"), c[1], jpeg.getOrientation());
			}
		}

		// A JPEG without an Exif block is not turned and has no thumbnail.
		JpegUtils plain = new JpegUtils(jpeg(64, 48));
		assertFalse(plain.isValid());
		assertEquals(0, plain.getOrientation());
		assertNull(plain.getThumbnail());
	}

	@Test
	public void thumbnailIsTheJpegThatIfd1PointsAt()
	{
		Bitmap thumbnail = new JpegUtils(withExif(jpeg(64, 48), 6, jpeg(16, 12), false)).getThumbnail();
		assertNotNull(thumbnail);
		assertEquals(16, thumbnail.getWidth());
		assertEquals(12, thumbnail.getHeight());

		// Without IFD1 there is no thumbnail, but the orientation still holds.
		JpegUtils noThumbnail = new JpegUtils(withExif(jpeg(64, 48), 8, null, true));
		assertNull(noThumbnail.getThumbnail());
		assertEquals(270, noThumbnail.getOrientation());
	}

	@Test
	public void headerCutShortTellsHowManyBytesItNeeds()
	{
		byte[] full = withExif(jpeg(64, 48), 6, jpeg(16, 12), false);
		int app1 = indexOfApp1(full);
		int end = app1 + 2 + ((full[app1 + 2] & 0xff) << 8 | (full[app1 + 3] & 0xff));

		JpegUtils head = new JpegUtils(Arrays.copyOf(full, end - 10));
		assertFalse(head.isValid());
		assertEquals(0, head.getOrientation());
		assertEquals(end, head.getHeaderSize());

		// Once those bytes are there, the same header parses.
		assertEquals(90, new JpegUtils(Arrays.copyOf(full, end)).getOrientation());
	}

	/** A real JPEG of the given size, as the phone's camera or the device would hold it. */
	public static byte[] jpeg(int width, int height)
	{
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(0xff3366cc);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	/**
	 * The JPEG with an APP1 Exif block after its first segment: IFD0 holds the orientation and, when
	 * a thumbnail is given, IFD1 gives its offset and length, the thumbnail following the IFDs.
	 */
	public static byte[] withExif(byte[] jpeg, int orientation, byte[] thumbnail, boolean bigEndian)
	{
		int ifd1 = 8 + 2 + 12 + 4;
		int thumbnailOffset = ifd1 + 2 + 2 * 12 + 4;
		ByteBuffer tiff = ByteBuffer.allocate(thumbnailOffset + (thumbnail == null ? 0 : thumbnail.length));
		tiff.order(bigEndian ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
		tiff.put((byte) (bigEndian ? 'M' : 'I')).put((byte) (bigEndian ? 'M' : 'I')).putShort((short) 42).putInt(8);
		tiff.putShort((short) 1).putShort((short) 0x0112).putShort((short) 3).putInt(1).putShort((short) orientation).putShort((short) 0);
		tiff.putInt(thumbnail == null ? 0 : ifd1);
		if (thumbnail != null)
		{
			tiff.putShort((short) 2);
			tiff.putShort((short) 0x0201).putShort((short) 4).putInt(1).putInt(thumbnailOffset);
			tiff.putShort((short) 0x0202).putShort((short) 4).putInt(1).putInt(thumbnail.length);
			tiff.putInt(0).put(thumbnail);
		}

		byte[] payload = tiff.array();
		int length = 2 + 6 + payload.length;
		// After SOI and, when there is one, the JFIF APP0 segment.
		int at = (jpeg[3] & 0xff) == 0xe0 ? 4 + ((jpeg[4] & 0xff) << 8 | (jpeg[5] & 0xff)) : 2;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(jpeg, 0, at);
		out.write(0xff);
		out.write(0xe1);
		out.write(length >> 8);
		out.write(length & 0xff);
		out.write(new byte[] { 'E', 'x', 'i', 'f', 0, 0 }, 0, 6);
		out.write(payload, 0, payload.length);
		out.write(jpeg, at, jpeg.length - at);
		return out.toByteArray();
	}

	private static int indexOfApp1(byte[] jpeg)
	{
		for (int i = 0; i < jpeg.length - 1; i++)
		{
			if ((jpeg[i] & 0xff) == 0xff && (jpeg[i + 1] & 0xff) == 0xe1)
			{
				return i;
			}
		}
		return -1;
	}
}

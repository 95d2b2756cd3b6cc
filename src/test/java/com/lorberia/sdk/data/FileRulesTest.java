package com.lorberia.sdk.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.AlraRel.ui.activities.MovePickerActivity;
import com.lorberia.sdk.impl.HardwareManager;
import com.lorberia.sdk.tasks.IProgressUpdate;
import com.lorberia.standin.StandInDevice;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * The rules the file jobs rest on: which names a card's file system takes and how an upload's
 * name is fixed for it, the resume of a partial upload, and the PROPFIND listing parser.
 */
@RunWith(RobolectricTestRunner.class)
public class FileRulesTest
{
	/**
	 * Each test gets a fresh folder; the upload test makes its "card" subfolder the device's card
	 * root.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void fileNamesFollowTheCardFormat()
	{
		// Refused on FAT32: empty and dot-only names, reserved characters, a tab, a trailing dot
		// or space, and 256 characters, one past the 255 limit.
		for (String bad : new String[] { "", ".", "..", "a:b", "a*b", "a?b", "a\"b", "a<b", "a|b", "a\\b", "a/b", "tab\tname", "dot.", "space ", "x".repeat(256) })
			assertFalse(bad, CardInfo.isValidNameForFormat(bad, CardFormat.CF_FAT32));
		// Leading dots, non-ASCII letters, symbols and exactly 255 characters all pass.
		for (String good : new String[] { "notes.txt", "My Song+1 (live) #2.mp3", "Ünïcode ✓", ".hidden", "x".repeat(255) })
			assertTrue(good, CardInfo.isValidNameForFormat(good, CardFormat.CF_FAT32));
		// HFS refuses only ':' and '/', and keeps trailing dots and spaces; an unknown format gets FAT's rules.
		assertTrue(CardInfo.isValidNameForFormat("a*b?.", CardFormat.CF_HFS));
		assertFalse(CardInfo.isValidNameForFormat("a:b", CardFormat.CF_HFS));
		assertFalse(CardInfo.isValidNameForFormat("a*b", CardFormat.CF_Unknown));

		// Each refused character is replaced by '_' one for one, so "what? now*.txt" becomes
		// "what_ now_.txt" while the space stays.
		assertEquals("what_ now_.txt", CardInfo.fixFileNameForFormat("what? now*.txt", CardFormat.CF_EXFAT));
		// Trailing dots and spaces are stripped until none is left, so "trailing. . " loses all
		// four of its last characters.
		assertEquals("trailing", CardInfo.fixFileNameForFormat("trailing. . ", CardFormat.CF_FAT32));
		// A name made only of dots yields "_" rather than an empty name.
		assertEquals("_", CardInfo.fixFileNameForFormat("..", CardFormat.CF_FAT16));
		// For HFS only ':' is replaced; '*' and the trailing dot are kept.
		assertEquals("a*b_c.", CardInfo.fixFileNameForFormat("a*b:c.", CardFormat.CF_HFS));

		// The move picker's folder names also keep clear of the names Windows reserves.
		for (String bad : new String[] { "CON", "nul.txt", "Com1", "lpt9.log", "ends.", "ends " })
			assertFalse(bad, MovePickerActivity.isValidDirName(bad));
		// Only a reserved name itself, with or without an extension, is refused: CONSOLE and com10
		// merely start with one.
		for (String good : new String[] { "CONSOLE", "Archive 2024", "com10" })
			assertTrue(good, MovePickerActivity.isValidDirName(good));
	}

	@Test
	public void uploadNamesAreFixedForTheCardAndAPartialUploadIsResumed() throws Exception
	{
		// The port is given as 0 here, and the port actually served is read back through getPort.
		StandInDevice device = new StandInDevice(folder.newFolder("card"), "127.0.0.2", 0);
		try
		{
			HardwareManager hardware = new HardwareManager(device.getHost(), device.getPort());
			hardware.getSettings();
			byte[] data = new byte[300000];
			// A fixed seed gives the same data on every run.
			new Random(7).nextBytes(data);
			// The '?' in the local name is not allowed on the card, so the upload stores the file
			// as clip_.bin, the file planted below.
			File local = folder.newFile("clip?.bin");
			Files.write(local.toPath(), data);

			// The first 120000 bytes reached the card before the transfer broke (zeros here, so a
			// resend from the start would show).
			File partial = new File(folder.getRoot(), "card/clip_.bin");
			Files.write(partial.toPath(), new byte[120000]);
			// HEAD on the fixed name reports the planted size, which is the offset the resume
			// starts from.
			assertEquals(120000, hardware.getHeadInfo("/clip_.bin").getSize());

			List<Long> progress = new ArrayList<Long>();
			// A null target name keeps the local name as fixed for the card, and 120000 is the
			// offset to start sending from.
			assertTrue(hardware.uploadFile(local.getPath(), "/", null, 120000, progress(progress)));
			byte[] stored = Files.readAllBytes(partial.toPath());
			assertEquals(data.length, stored.length);
			// The first 120000 bytes are still zeros, so nothing before the offset was sent again,
			// and the rest matches the source from that offset.
			assertArrayEquals(new byte[120000], Arrays.copyOfRange(stored, 0, 120000));
			assertArrayEquals(Arrays.copyOfRange(data, 120000, data.length), Arrays.copyOfRange(stored, 120000, data.length));
			// The first progress report is the start offset, not zero.
			assertEquals(Long.valueOf(120000), progress.get(0));

			// A full card answers 507, which the upload reports as a full disk.
			device.cardFull = true;
			// A one-element array lets the anonymous class set a flag the test reads afterwards.
			boolean[] full = new boolean[1];
			assertFalse(hardware.uploadFile(local.getPath(), "/", "other.bin", 0, new IProgressUpdate()
			{
				public void updateProgress(long value) {}
				public void diskFull() { full[0] = true; }
				public boolean isCancelled() { return false; }
			}));
			assertTrue(full[0]);
		}
		finally
		{
			device.stop();
		}
	}

	@Test
	public void uploadProgressCountsEachByteReadOnce() throws Exception
	{
		ProgressInputStream in = new ProgressInputStream(new ByteArrayInputStream(new byte[] { (byte) 200, 0, 0, 0 }), 4, 0, null);
		// read() returns the byte as 0 to 255, so (byte) 200 comes back as 200, not -56.
		assertEquals(200, in.read());
		// The array read returns the 3 bytes left, not the 8 asked for; with the single read that
		// counts 4, each byte once.
		assertEquals(3, in.read(new byte[8]));
		assertEquals(4, in.getBytesRead());
	}

	@Test
	public void listingParserReadsAMultistatusBody()
	{
		// Responses use prefixed DAV: elements; one has no status and an unreadable length, and
		// the last declares DAV: as its unprefixed default namespace.
		String body = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
				+ "<D:multistatus xmlns:D=\"DAV:\" xmlns:ns1=\"urn:example\">\n"
				+ "<D:response><D:href>http://10.0.0.9:80/files/Music/</D:href><D:propstat><D:prop>"
				+ "<D:getcontenttype>text/directory</D:getcontenttype><D:resourcetype><D:collection/></D:resourcetype>"
				+ "</D:prop><D:status>HTTP/1.1 200 OK</D:status></D:propstat></D:response>\n"
				+ "<D:response><D:href>http://10.0.0.9:80/files/Music/My%20Song+1%20%26%20more.mp3</D:href>"
				+ "<D:propstat><D:prop><D:getlastmodified>Sat, 01 Feb 2014 10:20:30 GMT</D:getlastmodified>"
				+ "<D:creationdate>2014-01-31T08:00:00Z</D:creationdate><D:getcontentlength>4096</D:getcontentlength>"
				+ "<D:getcontenttype>audio/mpeg</D:getcontenttype><ns1:cachent>ab12</ns1:cachent><D:resourcetype/></D:prop>"
				+ "<D:status>HTTP/1.1 200 OK</D:status></D:propstat></D:response>\n"
				+ "<D:response><D:href>http://10.0.0.9:80/files/Music/broken.txt</D:href><D:propstat><D:prop>"
				+ "<D:getcontentlength>lots</D:getcontentlength><D:getcontenttype>text/plain</D:getcontenttype>"
				+ "</D:prop></D:propstat></D:response>\n"
				+ "<response xmlns=\"DAV:\"><href>http://10.0.0.9:80/files/Music/Live%20%231/</href><propstat><prop>"
				+ "<getcontentlength>0</getcontentlength><getcontenttype>text/directory</getcontenttype>"
				+ "</prop></propstat></response>\n"
				+ "</D:multistatus>\n";

		List<FileEntry> entries = FileEntryListFactory.createFileEntries("Drive", body);

		// The folder itself and the entry with an unreadable length are left out.
		assertEquals(2, entries.size());
		FileEntry song = entries.get(0);
		// Percent escapes are decoded but '+' stays a plus, so %20 gives a space and %26 an '&'.
		assertEquals("My Song+1 & more", song.getDisplayName());
		assertEquals(".mp3", song.getExtension());
		// The path drops the href's host and its /files prefix.
		assertEquals("/Music/My Song+1 & more.mp3", song.getPath());
		assertEquals(4096, song.getContentLength());
		// 1391250030000 ms is 01 Feb 2014 10:20:30 GMT, the getlastmodified value, not the
		// creationdate.
		assertEquals(1391250030000L, song.getLastModifiedDate().getTime());
		assertTrue(song.isAudio());
		assertFalse(song.isDirectory());
		FileEntry live = entries.get(1);
		assertEquals("Live #1", live.getDisplayName());
		// An entry without a dot in its name gives an empty extension, not null.
		assertEquals("", live.getExtension());
		assertTrue(live.isDirectory());

		// A truncated body that cannot be parsed gives null rather than an empty list.
		assertEquals(null, FileEntryListFactory.createFileEntries("Drive", "<D:multistatus xmlns:D=\"DAV:\"><D:response>"));
	}

	/**
	 * Records each progress value in the order reported.
	 */
	private static IProgressUpdate progress(List<Long> reports)
	{
		return new IProgressUpdate()
		{
			public void updateProgress(long value) { reports.add(value); }
			public void diskFull() {}
			public boolean isCancelled() { return false; }
		};
	}
}

/*
 * Drives the SDK's contact jobs end to end under Robolectric, with each test getting a fresh
 * contacts provider, a host rooted in a temporary folder, and a "Contacts" subfolder whose files
 * the device exposes as /Contacts. Tests that need the device call host.connect() before starting
 * any task. Tasks run asynchronously and report through handler callbacks. The callbacks write
 * into one-element arrays, which the test thread polls with host.waitFor under a timeout. The
 * restore and photo tests skip the device and call ContactManager's blocking do* methods directly,
 * passing PROGRESS. The private helpers at the end seed provider rows and read them back as sorted
 * strings for comparison.
 */
package com.lorberia.sdk.contacts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.nsd.NsdManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.widget.ListView;

import com.AlraRel.R;
import com.AlraRel.ui.activities.AlraRelPickerActivity;
import com.AlraRel.ui.activities.StartActivity;

import com.lorberia.sdk.data.FileEntry;
import com.lorberia.sdk.impl.AutoBackupManager;
import com.lorberia.sdk.impl.WearableSDK;
import com.lorberia.sdk.tasks.ContactBackupTask;
import com.lorberia.sdk.tasks.ContactFetchTask;
import com.lorberia.sdk.tasks.ContactRestoreTask;
import com.lorberia.sdk.tasks.DownloadTask;
import com.lorberia.sdk.tasks.IContactBackupTaskHandler;
import com.lorberia.sdk.tasks.IContactFetchTaskHandler;
import com.lorberia.sdk.tasks.IContactRestoreTaskHandler;
import com.lorberia.sdk.tasks.IDownloadTaskHandler;
import com.lorberia.sdk.tasks.IUploadTaskHandler;
import com.lorberia.sdk.tasks.UploadTask;
import com.lorberia.standin.AndroidHost;
import com.lorberia.standin.ContactsProviderStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import javax.imageio.ImageIO;

/**
 * The contact jobs a program using the SDK runs through ContactManager and its tasks: list the
 * backups on the device, back up selected phone contacts to it, restore a backup. The phone's
 * contacts live in the stubs/ provider, the backups on the stand-in device.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactJobTest
{
	/**
	 * A new root per test keeps backup files and cached restore files from one test out of the
	 * next.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private AndroidHost host;
	private ContentResolver resolver;
	private File backupFolder;

	@Before
	public void setUp() throws Exception
	{
		// Registered before the host is built, so every contacts query made through the app's
		// resolver reaches this provider.
		Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsContract.AUTHORITY);
		host = new AndroidHost(folder.getRoot());
		// StartActivity asks for permissions once per process; the picker searches only with these.
		resolver = host.app.getContentResolver();
		// The tests upload to "/Contacts/" and then read the result from this folder, so it backs
		// the device's /Contacts path.
		backupFolder = folder.newFolder("Contacts");
	}

	@After
	public void tearDown()
	{
		// Stops the host built in setUp; each test connects its own.
		host.stop();
	}

	@Test
	public void listsTheBackupsNewestFirst() throws Exception
	{
		// Only three of the six names are expected back: the undated name, the .txt file and the
		// Photos_ prefix are dropped. The kept ones sort newest first by their stamp: 2024-05-06,
		// then 2023-11-30, then 2023-01-02.
		for (String name : new String[] { "Backup_2023-01-02_03-04-05.vcf", "Backup_2024-05-06_07-08-09.vcf",
				"Backup_2023-11-30_23-59-59.vcf", "Backup_someday.vcf", "Backup_2024-07-01_00-00-00.txt",
				"Photos_2024-07-01_00-00-00.vcf" })
			Files.write(new File(backupFolder, name).toPath(), "BEGIN:VCARD\r\nEND:VCARD\r\n".getBytes());
		// Connecting after the files exist lets the listing see them.
		host.connect();

		ContactManager mgr = loadBackups();

		List<String> names = new ArrayList<String>();
		// The file name is rebuilt from display name plus extension, so the comparison is against
		// full names.
		for (ContactBackup backup : mgr.getContactBackups())
			names.add(backup.getFileEntry().getDisplayName() + backup.getFileEntry().getExtension());
		assertEquals(Arrays.asList("Backup_2024-05-06_07-08-09.vcf", "Backup_2023-11-30_23-59-59.vcf",
				"Backup_2023-01-02_03-04-05.vcf"), names);
		assertTrue(mgr.hasAtLeastOneBackup());
	}

	@Test
	public void backsUpTheSelectedContactsToTheDevice() throws Exception
	{
		// The comma in this name must come out escaped as "\," in FN, and TYPE_MOBILE must be
		// written as TYPE=CELL.
		addContact("Alice Smith, Jr.", "+1 555 0100", Phone.TYPE_MOBILE, "alice@example.com", "1 Main St");
		addContact("Bob Jones", "+1 555 0200", Phone.TYPE_HOME, null, null);
		// This contact has no name, yet the selection loop calls equals on its display name and
		// its e-mail is expected in the card. The fetch must therefore give it a non-null name,
		// and it stays selected.
		addContact(null, null, 0, "nameless@example.com", null);
		host.connect();
		// The null listener means this test does not wait for the backup list here.
		ContactManager mgr = new ContactManager(null, "Contacts");

		assertEquals(3, fetch(mgr));
		// Contacts come grouped in lists keyed by a group label, so selection walks every group.
		for (ArrayList<Contact> group : mgr.getContactData().values())
			for (Contact contact : group)
				contact.setSelected(!contact.getDisplayName().equals("Bob Jones"));
		// Two of the three contacts are selected, and backUp asserts that exactly that many were
		// written.
		File uploaded = backUp(mgr);

		String card = new String(Files.readAllBytes(new File(backupFolder, uploaded.getName()).toPath()),
				StandardCharsets.UTF_8);
		assertTrue(card, card.contains("FN:Alice Smith\\, Jr.\r\n") && card.contains("TEL;TYPE=CELL:+1 555 0100\r\n")
				&& card.contains("ADR;TYPE=HOME:;;1 Main St;;;;\r\n")
				&& card.contains("EMAIL;TYPE=INTERNET,HOME:nameless@example.com\r\n"));
		assertFalse(card.contains("Bob"));
		mgr.saveLastBackupDate();
		assertNotNull(mgr.getLastBackupInfo());
		// A fresh listing after the upload must report the uploaded file as the most recent
		// backup.
		FileEntry listed = loadBackups().getMostRecentContactBackup().getFileEntry();
		assertEquals(uploaded.getName(), listed.getDisplayName() + listed.getExtension());
	}

	@Test
	public void backsUpAContactJoinedFromTwoRawContactsOnce() throws Exception
	{
		long first = addContact("Dana", "555 1000", Phone.TYPE_MOBILE, null, null);
		ContentValues joined = new ContentValues();
		joined.put(RawContacts.CONTACT_ID, first);
		// The second raw contact takes the first one's id as its CONTACT_ID, so the provider joins
		// them and the fetch counts one contact.
		insert(ContentUris.parseId(resolver.insert(RawContacts.CONTENT_URI, joined)), StructuredName.CONTENT_ITEM_TYPE, "Dana", null);
		host.connect();
		ContactManager mgr = new ContactManager(null, "Contacts");

		assertEquals(1, fetch(mgr));
		mgr.selectAllContacts();
		// backUp checks that the one contact is written once.
		backUp(mgr);
	}

	@Test
	public void aPausedBackupUploadResumesWhereItStopped() throws Exception
	{
		host.connect();
		byte[] data = new byte[1024 * 1024];
		new Random(3).nextBytes(data);
		File vcf = folder.newFile("Backup_big.vcf");
		Files.write(vcf.toPath(), data);
		UploadTask[] task = { null };
		// 0 means running, 1 paused, 2 succeeded, -1 failed.
		int[] state = { 0 };
		IUploadTaskHandler handler = new IUploadTaskHandler()
		{
			// The user pauses at the first progress report.
			public void uploadUpdate(long progress) { if (state[0] == 0) { state[0] = 1; task[0].pause(); } }
			public void uploadFailed(boolean card, String path) { state[0] = -1; }
			public void uploadSuccess(String path) { state[0] = 2; }
			public void uploadFailedDiskFull(String path) { state[0] = -1; }
		};
		// No target name and no slash after the folder: the resume point is read from /Contacts/Backup_big.vcf.
		task[0] = new UploadTask(handler, vcf.getPath(), "/Contacts", true);
		task[0].execute(WearableSDK.getInstance().getCurrentDevice());
		// Waits for the pause, or for an early success or failure, to change the state.
		assertTrue(host.waitFor(() -> state[0] != 0, 20000));
		// A non-null result means the task found a resume point and carried on.
		assertNotNull("resume point", task[0].resume());
		assertTrue(host.waitFor(() -> state[0] == 2, 20000));
		assertArrayEquals(data, Files.readAllBytes(new File(backupFolder, vcf.getName()).toPath()));
		// The paused task and the resumed one each let the auto backup run again.
		Field holds = AutoBackupManager.class.getDeclaredField("_sdkPauseCount");
		holds.setAccessible(true);
		Object backup = WearableSDK.getInstance().getCurrentDevice().getAutoBackupManager();
		assertTrue(host.waitFor(() -> { try { return holds.getInt(backup) == 0; } catch (IllegalAccessException e) { return false; } }, 5000));

		// A task paused before it starts has nothing to resume, and resume() says so at once.
		UploadTask idle = new UploadTask(handler, vcf.getPath(), "/Contacts/", true);
		idle.pause();
		// Runs resume on a daemon thread with a 5 s join. If resume blocked, the test would fail
		// on isAlive instead of hanging.
		Thread resume = new Thread(idle::resume);
		resume.setDaemon(true);
		resume.start();
		resume.join(5000);
		assertFalse(resume.isAlive());
	}

	@Test
	public void restoresTheContactsThePhoneLacks() throws Exception
	{
		addContact("Alice Smith, Jr.", "+1 555 0100", Phone.TYPE_MOBILE, "alice@example.com", "1 Main St");
		// Carol's raw id is kept so she can be deleted after the backup.
		long carol = addContact("Carol", "+1 555 0300", Phone.TYPE_WORK, null, "2 Elm St");
		host.connect();
		ContactManager mgr = new ContactManager(null, "Contacts");
		fetch(mgr);
		mgr.selectAllContacts();
		backUp(mgr);
		// With Carol gone, the restore should add only her and skip Alice.
		resolver.delete(ContentUris.withAppendedId(RawContacts.CONTENT_URI, carol), null, null);

		FileEntry entry = loadBackups().getMostRecentContactBackup().getFileEntry();
		File local = new File(host.app.getCacheDir(), "restore.vcf");
		boolean[] downloaded = { false };
		new DownloadTask(new IDownloadTaskHandler()
		{
			public void downloadUpdate(long progress) {}
			public void downloadFailed(String path) {}
			public void downloadSuccess(String path) { downloaded[0] = true; }
		}, local.getPath(), entry.getFullUrl(false, true), entry.getPath(), entry.getLastModifiedDate().getTime(),
				entry.getContentLength()).execute(WearableSDK.getInstance().getCurrentDevice());
		assertTrue(host.waitFor(() -> downloaded[0], 20000));
		// Slots are total, restored, skipped. A total of -1 marks failure, and 0 means no callback
		// yet.
		int[] counts = new int[3];
		new ContactRestoreTask(new IContactRestoreTaskHandler()
		{
			public void contactRestoreProgress(int phase, int current, int total) {}
			public void contactRestoreSuccessful(int total, int restored, int skipped) { counts[0] = total; counts[1] = restored; counts[2] = skipped; }
			public void contactRestoreFailed() { counts[0] = -1; }
		}, host.app, local).execute(mgr);

		assertTrue(host.waitFor(() -> counts[0] != 0, 20000));
		// The file holds 2 cards: Carol is restored and Alice is skipped.
		assertEquals("[2, 1, 1]", Arrays.toString(counts));
		assertEquals("[Alice Smith, Jr., Carol]", rows(StructuredName.CONTENT_ITEM_TYPE));
		assertEquals("[+1 555 0100/2, +1 555 0300/3]", rows(Phone.CONTENT_ITEM_TYPE));
		assertEquals("[1 Main St/1, 2 Elm St/1]", rows(StructuredPostal.CONTENT_ITEM_TYPE));
	}

	@Test
	public void restoreRetriesA21FileWithTheV21Parser() throws Exception
	{
		// Nothing is connected: doContactRestore runs on this thread and returns whether it
		// succeeded.
		ContactManager mgr = new ContactManager(null, "Contacts");

		// N:Doe;Jane must be stored as "Jane Doe", and TEL;CELL must be stored as type 2.
		assertTrue(mgr.doContactRestore(host.app, file("BEGIN:VCARD", "VERSION:2.1", "N:Doe;Jane;;;",
				"TEL;CELL:555-1234", "END:VCARD"), PROGRESS));
		assertEquals("[1, 1, 0]", counts(mgr));
		assertEquals("[Jane Doe]", rows(StructuredName.CONTENT_ITEM_TYPE));
		assertEquals("[555-1234/2]", rows(Phone.CONTENT_ITEM_TYPE));
		// Neither parser reads 4.0: the restore fails and inserts nothing.
		assertFalse(mgr.doContactRestore(host.app, file("BEGIN:VCARD", "VERSION:4.0", "FN:Max", "END:VCARD"), PROGRESS));
		assertEquals("[Jane Doe]", rows(StructuredName.CONTENT_ITEM_TYPE));
	}

	@Test
	public void restoreSkipsOnlyContactsThePhoneHasWithTheSameData() throws Exception
	{
		// This address is one string, while the first card splits it into street and city. That
		// card is still skipped, so the match accepts the split.
		addContact("Dana", "555 1000", Phone.TYPE_MOBILE, "dana@example.com", "1 Main St Springfield");
		addContact("42 Club", "555 4200", Phone.TYPE_WORK, null, null);
		ContactManager mgr = new ContactManager(null, "Contacts");
		File backup = file("BEGIN:VCARD", "VERSION:3.0", "FN:Dana", "TEL;TYPE=CELL:555 1000",
				"EMAIL;TYPE=INTERNET,HOME:dana@example.com", "ADR;TYPE=HOME:;;1 Main St;Springfield;;;", "END:VCARD",
				// same number, other type: restored
				"BEGIN:VCARD", "VERSION:3.0", "FN:Dana", "TEL;TYPE=WORK:555 1000",
				"EMAIL;TYPE=INTERNET,HOME:dana@example.com", "END:VCARD",
				// no address while the phone's Dana has one: skipped
				"BEGIN:VCARD", "VERSION:3.0", "FN:Dana", "TEL;TYPE=CELL:555 1000",
				"EMAIL;TYPE=INTERNET,HOME:dana@example.com", "END:VCARD",
				// names compare case and all: restored
				"BEGIN:VCARD", "VERSION:3.0", "FN:dana", "TEL;TYPE=CELL:555 1000",
				"EMAIL;TYPE=INTERNET,HOME:dana@example.com", "END:VCARD",
				// a name starting with a digit is found in the "#" group: skipped
				"BEGIN:VCARD", "VERSION:3.0", "FN:42 Club", "TEL;TYPE=WORK:555 4200", "END:VCARD");

		assertTrue(mgr.doContactRestore(host.app, backup, PROGRESS));
		// Of 5 cards, the second and fourth are restored and the other three are skipped.
		assertEquals("[5, 2, 3]", counts(mgr));
		// The restored contacts are stored so that the same backup finds all of them again.
		assertTrue(mgr.doContactRestore(host.app, backup, PROGRESS));
		assertEquals("[5, 0, 5]", counts(mgr));
	}

	@Test
	public void showsThePhotoOfTheListedContact() throws Exception
	{
		// Two raw contacts joined into one contact: one brings the photo, the other the name.
		long first = ContentUris.parseId(resolver.insert(RawContacts.CONTENT_URI, new ContentValues()));
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", png);
		ContentValues photo = new ContentValues();
		photo.put(Data.RAW_CONTACT_ID, first);
		photo.put(Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE);
		photo.put(Photo.PHOTO, png.toByteArray());
		resolver.insert(Data.CONTENT_URI, photo);
		ContentValues joined = new ContentValues();
		joined.put(RawContacts.CONTACT_ID, first);
		insert(ContentUris.parseId(resolver.insert(RawContacts.CONTENT_URI, joined)), StructuredName.CONTENT_ITEM_TYPE, "Cara", null);
		ContactManager mgr = new ContactManager(null, "Contacts");

		mgr.doFetchContacts(host.app, PROGRESS);
		// "Cara" falls in group "C", and her photo has to be found through the other raw contact
		// of the same contact.
		Bitmap bitmap = mgr.getImageForContact(host.app, mgr.getContactData().get("C").get(0));

		assertNotNull(bitmap);
		assertEquals(3, bitmap.getWidth());
	}

	/**
	 * Never asks to stop, so the blocking restore and fetch calls run to the end.
	 */
	private static final IContactProgressHandler PROGRESS = new IContactProgressHandler()
	{
		public boolean shouldContinue() { return true; }
		public void reportContactProgress(int phase, int current, int total) {}
	};

	private ContactManager loadBackups()
	{
		boolean[] loaded = { false };
		// The listener sets the flag once the backup listing finishes, and the manager is returned
		// only after that.
		ContactManager mgr = new ContactManager(() -> loaded[0] = true, "Contacts");
		assertTrue(host.waitFor(() -> loaded[0], 20000));
		return mgr;
	}

	private int fetch(ContactManager mgr)
	{
		// -1 means still running, and -2 means the fetch failed.
		int[] total = { -1 };
		new ContactFetchTask(new IContactFetchTaskHandler()
		{
			public void contactFetchProgress(int current, int totalItems) {}
			public void contactFetchSuccessful(int count) { total[0] = count; }
			public void contactFetchFailed() { total[0] = -2; }
		}, host.app).execute(mgr);
		assertTrue(host.waitFor(() -> total[0] != -1, 20000));
		return total[0];
	}

	/** Writes the selected contacts to a .vcf, uploads it to /Contacts/ and returns the local file. */
	private File backUp(ContactManager mgr)
	{
		File[] vcf = { null };
		int[] count = { -1 };
		new ContactBackupTask(new IContactBackupTaskHandler()
		{
			public void contactBackupProgress(int current, int total) {}
			public void contactBackupSuccessful(int written, File file) { count[0] = written; vcf[0] = file; }
			public void contactBackupFailed() { count[0] = -2; }
		}, host.app, mgr.getSelectedContacts()).execute(mgr);
		assertTrue(host.waitFor(() -> count[0] != -1, 20000));
		// Written must equal the selected count. For a contact joined from two raw contacts, that
		// means it is written once, not twice.
		assertEquals("contacts written", mgr.getSelectedContacts().size(), count[0]);
		boolean[] uploaded = { false };
		new UploadTask(new IUploadTaskHandler()
		{
			public void uploadUpdate(long progress) {}
			public void uploadFailed(boolean card, String path) {}
			public void uploadSuccess(String path) { uploaded[0] = true; }
			public void uploadFailedDiskFull(String path) {}
		}, vcf[0].getPath(), "/Contacts/", true).execute(WearableSDK.getInstance().getCurrentDevice());
		assertTrue("upload", host.waitFor(() -> uploaded[0], 20000));
		return vcf[0];
	}

	/** Adds a phone contact as the contacts app would; null fields are left out. */
	private long addContact(String name, String number, int phoneType, String email, String address)
	{
		long raw = ContentUris.parseId(resolver.insert(RawContacts.CONTENT_URI, new ContentValues()));
		// The name row is inserted even when the name is null.
		insert(raw, StructuredName.CONTENT_ITEM_TYPE, name, null);
		if (number != null)
			insert(raw, Phone.CONTENT_ITEM_TYPE, number, phoneType);
		if (email != null)
			insert(raw, Email.CONTENT_ITEM_TYPE, email, Email.TYPE_HOME);
		if (address != null)
			insert(raw, StructuredPostal.CONTENT_ITEM_TYPE, address, StructuredPostal.TYPE_HOME);
		return raw;
	}

	/**
	 * data2 is boxed so that callers can pass null for rows that have no type.
	 */
	private void insert(long raw, String mimeType, String data1, Integer data2)
	{
		ContentValues values = new ContentValues();
		values.put(Data.RAW_CONTACT_ID, raw);
		values.put(Data.MIMETYPE, mimeType);
		values.put(Data.DATA1, data1);
		values.put(Data.DATA2, data2);
		if (StructuredPostal.CONTENT_ITEM_TYPE.equals(mimeType))
			values.put(StructuredPostal.STREET, data1);
		resolver.insert(Data.CONTENT_URI, values);
	}

	/** data1 (and data2 when set) of the rows of one kind, sorted. */
	private String rows(String mimeType)
	{
		List<String> rows = new ArrayList<String>();
		try (Cursor cursor = resolver.query(Data.CONTENT_URI, new String[] { Data.DATA1, Data.DATA2 },
				Data.MIMETYPE + " = ?", new String[] { mimeType }, Data.DATA1))
		{
			while (cursor.moveToNext())
				rows.add(cursor.getString(0) + (StructuredName.CONTENT_ITEM_TYPE.equals(mimeType) ? "" : "/" + cursor.getString(1)));
		}
		return rows.toString();
	}

	private File file(String... lines) throws Exception
	{
		File file = folder.newFile();
		// Lines are joined with CRLF and the file ends with one, as vCard files do.
		Files.write(file.toPath(), (String.join("\r\n", lines) + "\r\n").getBytes(StandardCharsets.UTF_8));
		return file;
	}

	private static String counts(ContactManager mgr)
	{
		// The order total, restored, skipped matches the arguments of contactRestoreSuccessful.
		return Arrays.toString(new int[] { mgr.getRestoredTotal(), mgr.getRestoredRestored(), mgr.getRestoredSkipped() });
	}
}

/*
 * Drives the app's file operations end to end under Robolectric, then checks the files in the
 * temporary folder that serves as the device's storage, or in the phone's external storage. Each
 * test connects through AndroidHost and works the real activities: it builds their menus, taps
 * list rows and presses dialog buttons. A screen that another one opens is taken with host.next,
 * and a picker's result goes back with host.returnResult, so the taps in the picker must come
 * between those two calls. Results that arrive later are polled for with host.waitFor, and dialogs
 * are found by their message text rather than by the order they appear in. Rows are found by the
 * text their views show.
 */
package com.AlraRel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;
import com.android.internal.view.menu.MenuItemImpl;
import com.AlraRel.ui.activities.FileEntryActivity;
import com.AlraRel.ui.activities.FilePickerActivity;
import com.AlraRel.ui.activities.MainActivity;
import com.AlraRel.ui.activities.MovePickerActivity;
import com.AlraRel.ui.activities.StartActivity;
import com.lorberia.sdk.data.Device;
import com.lorberia.sdk.data.FileEntry;
import com.lorberia.sdk.impl.WearableSDK;
import com.lorberia.sdk.tasks.CopyTask;
import com.lorberia.sdk.tasks.ICopyTaskHandler;
import com.lorberia.standin.AndroidHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import javax.imageio.ImageIO;

/**
 * The file jobs through the app's own screens, tasks and SDK against the stand-in device: upload
 * (picked and shared files), copy and open, delete, rename, move (with a folder made in the move
 * picker), create a folder, the same on a selection, thumbnails, and a read-only or full card; and
 * a copy on the device through the SDK's CopyTask, as a program using the SDK runs it. Each checks
 * the stand-in's folder or the phone's folder afterwards.
 */
@RunWith(RobolectricTestRunner.class)
public class FileJobTest
{
	/**
	 * A fresh root for each test, given to AndroidHost in setUp as the device's storage, so every
	 * test starts with notes.txt and Documents/readme.txt.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Set up anew for each test and stopped in tearDown.
	 */
	private AndroidHost host;
	/**
	 * Where uploads are picked from and where downloads land; tests create the files and folders
	 * they need here.
	 */
	private File phone;

	@Before
	public void setUp() throws Exception
	{
		// The root listing asserted in createsAFolderAndRefusesNamesTheCardCannotHold relies on
		// these two entries being the only ones.
		Files.write(folder.newFile("notes.txt").toPath(), "device notes".getBytes(StandardCharsets.UTF_8));
		Files.write(new File(folder.newFolder("Documents"), "readme.txt").toPath(), "read me".getBytes(StandardCharsets.UTF_8));
		host = new AndroidHost(folder.getRoot());
		// Made with mkdirs so that phoneFile can write here and the file picker can list it.
		phone = Environment.getExternalStorageDirectory();
		phone.mkdirs();
		// The phone's storage has room for downloads (StatFs has no figures of its own here).
		ShadowStatFs.registerStats(phone, 100000, 100000, 100000);
	}

	@After
	public void tearDown()
	{
		// Lets the screens finish drawing (menus read the current device) before the next test.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// Stopped only after the idle above, so screen work still queued has already run.
		host.stop();
	}

	@Test
	public void uploadsAPhoneFilePickedInTheFilePicker() throws Exception
	{
		File local = phoneFile("holiday.txt", "phone text");
		MainActivity main = host.connect();

		// Upload opens a FilePickerActivity; pick follows it and returns the chosen phone file to
		// main.
		clickMenu(main, R.string.menuUpload);
		pick(main, local.getName());

		// The file on the device is read only after its row shows in the listing.
		assertTrue(host.waitFor(() -> shows(main, "holiday.txt"), 30000));
		assertEquals("phone text", read(new File(folder.getRoot(), "holiday.txt")));
	}

	@Test
	public void uploadsAFileSharedToTheApp() throws Exception
	{
		File local = phoneFile("shared.txt", "shared text");
		// A file URI in ACTION_VIEW, the way another app hands a file to StartActivity.
		StartActivity start = host.start(StartActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.fromFile(local)).setClass(host.app, StartActivity.class));
		MainActivity main = host.pick(start, host.picker(start));

		// The app tells where to go with the file; Upload then takes it instead of the picker.
		click(awaitDialog(R.string.saveToAlraRelMessage));
		clickMenu(main, R.string.menuUpload);

		assertTrue(host.waitFor(() -> shows(main, "shared.txt"), 30000));
		assertEquals("shared text", read(new File(folder.getRoot(), "shared.txt")));
	}

	@Test
	public void copiesADeviceFileToThePhoneFolderChosenInThePicker() throws Exception
	{
		// The folder must exist before the picker lists phone storage, because pick finds it by
		// its row text.
		File chosen = new File(phone, "Saved");
		chosen.mkdir();
		MainActivity main = host.connect();

		contextMenu(main, "notes.txt", R.string.contextMenuCopy);
		pick(main, "Saved");

		// The copied file is read only after the completion dialog shows.
		awaitDialog(R.string.downloadCompleteMessage);
		assertEquals("device notes", read(new File(chosen, "notes.txt")));
	}

	@Test
	public void opensADeviceFileFromATemporaryDownloadInAViewer() throws Exception
	{
		// A viewer for text on the phone, so the app offers to open the file.
		ComponentName viewer = new ComponentName("org.example.viewer", "org.example.viewer.View");
		shadowOf(host.app.getPackageManager()).addActivityIfNotPresent(viewer);
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addDataScheme("file");
		filter.addDataType("text/plain");
		shadowOf(host.app.getPackageManager()).addIntentFilterForActivity(viewer, filter);
		MainActivity main = host.connect();

		ListView list = (ListView) main.findViewById(R.id.main_list_view);
		// A plain tap on a file row, not a long press, is what asks to open it.
		list.getAdapter().getView(position(list, "notes.txt"), null, list).performClick();

		// A one-element array lets the lambda hand the started intent out.
		Intent[] started = new Intent[1];
		assertTrue(host.waitFor(() -> (started[0] = shadowOf(main).getNextStartedActivity()) != null, 30000));
		assertEquals(Intent.ACTION_CHOOSER, started[0].getAction());
		// The chooser carries the view intent in EXTRA_INTENT; that intent's path points at the
		// downloaded copy, whose content must match the device file.
		Intent view = started[0].getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("device notes", read(new File(view.getData().getPath())));
	}

	@Test
	public void deletesAFileFromItsInfoScreenAfterConfirmation() throws Exception
	{
		MainActivity main = host.connect();
		contextMenu(main, "notes.txt", R.string.contextMenuInfo);
		// The info item starts FileEntryActivity, which host.next picks up.
		FileEntryActivity info = (FileEntryActivity) host.next(main);

		clickMenu(info, R.string.delete);
		click(awaitDialog(R.string.deleteFileMessage));

		// The info screen finishing marks that the delete is done; only then is the file's absence
		// checked.
		assertTrue(host.waitFor(info::isFinishing, 20000));
		assertFalse(new File(folder.getRoot(), "notes.txt").exists());
	}

	@Test
	public void deletesAFolderWithItsContentAfterConfirmation() throws Exception
	{
		MainActivity main = host.connect();
		contextMenu(main, "Documents", R.string.contextMenuDeleteDirectory);
		AlertDialog confirm = awaitDialog(R.string.deleteDirectoryMessage);
		// Cancelling must leave the folder in place; the second round repeats the menu and
		// confirms.
		confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertTrue(new File(folder.getRoot(), "Documents").exists());

		contextMenu(main, "Documents", R.string.contextMenuDeleteDirectory);
		click(awaitDialog(R.string.deleteDirectoryMessage));

		assertTrue(host.waitFor(() -> !shows(main, "Documents"), 20000));
		assertFalse(new File(folder.getRoot(), "Documents").exists());
	}

	@Test
	public void renamesAFileInItsFolder() throws Exception
	{
		MainActivity main = host.connect();
		contextMenu(main, "notes.txt", R.string.contextMenuRenameFile);

		enterName("renamed.txt");

		assertTrue(host.waitFor(() -> shows(main, "renamed.txt"), 20000));
		assertFalse(new File(folder.getRoot(), "notes.txt").exists());
		assertEquals("device notes", read(new File(folder.getRoot(), "renamed.txt")));
	}

	@Test
	public void movesAFileIntoAFolderCreatedInTheMovePicker() throws Exception
	{
		MainActivity main = host.connect();
		contextMenu(main, "notes.txt", R.string.contextMenuInfo);
		FileEntryActivity info = (FileEntryActivity) host.next(main);

		clickMenu(info, R.string.move);
		MovePickerActivity picker = (MovePickerActivity) host.next(info);
		// The picker is used only after it has listed the device root, which it shows with
		// Documents in it.
		assertTrue(host.waitFor(() -> shows(picker, "Documents"), 20000));
		clickMenu(picker, R.string.menuCreate);
		enterName("Archive");
		View move = picker.findViewById(R.id.moveButton);
		assertTrue(host.waitFor(move::isEnabled, 20000));
		move.performClick();
		// The picker's result goes back to the info screen, which carries out the move.
		host.returnResult(picker, info);

		assertTrue(host.waitFor(info::isFinishing, 20000));
		assertFalse(new File(folder.getRoot(), "notes.txt").exists());
		assertEquals("device notes", read(new File(folder.getRoot(), "Archive/notes.txt")));
	}

	@Test
	public void createsAFolderAndRefusesNamesTheCardCannotHold() throws Exception
	{
		MainActivity main = host.connect();

		// A name FAT32 cannot hold, then an empty one: each is refused and the prompt comes back.
		for (String refused : new String[] { "a:b", "" })
		{
			clickMenu(main, R.string.menuCreate);
			enterName(refused);
			click(awaitDialog(R.string.createFolderErrorMessage));
			// The latest dialog is the name prompt shown again; cancelling it readies the loop for
			// the next name.
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		}
		// Sorted sets compare the entries whatever order list() gives, showing that neither
		// refused name made a folder.
		assertEquals(new TreeSet<String>(Arrays.asList("Documents", "notes.txt")), new TreeSet<String>(Arrays.asList(folder.getRoot().list())));

		clickMenu(main, R.string.menuCreate);
		enterName("Photos");

		assertTrue(host.waitFor(() -> shows(main, "Photos"), 20000));
		assertTrue(new File(folder.getRoot(), "Photos").isDirectory());
	}

	@Test
	public void selectedItemsAreMovedDownloadedAndDeletedTogether() throws Exception
	{
		Files.write(folder.newFile("more.txt").toPath(), "more".getBytes(StandardCharsets.UTF_8));
		folder.newFolder("Target");
		MainActivity main = host.connect();

		// Move notes.txt and Documents into Target, chosen in the move picker.
		select(main, "notes.txt", "Documents");
		// The select bar's move button opens the move picker for every selected row.
		main.findViewById(R.id.main_select_move).performClick();
		MovePickerActivity picker = (MovePickerActivity) host.next(main);
		assertTrue(host.waitFor(() -> shows(picker, "Target"), 20000));
		ListView folders = (ListView) picker.findViewById(R.id.move_list_view);
		// Tapping the Target row makes it the destination of the move.
		folders.getAdapter().getView(position(folders, "Target"), null, folders).performClick();
		View move = picker.findViewById(R.id.moveButton);
		assertTrue(host.waitFor(move::isEnabled, 20000));
		move.performClick();
		host.returnResult(picker, main);
		// Select mode ends once the batch is done, so the files are checked after it closes.
		assertTrue(host.waitFor(() -> !selecting(main), 20000));
		assertTrue(new File(folder.getRoot(), "Target/Documents/readme.txt").exists());
		assertTrue(new File(folder.getRoot(), "Target/notes.txt").exists());

		// Download more.txt to the phone; the folder selected with it is left out.
		new File(phone, "Download").mkdir();
		select(main, "more.txt", "Target");
		main.findViewById(R.id.main_select_download).performClick();
		pick(main, "Download");
		// The count in the message is "1 file": only the file is downloaded.
		awaitDialog(main.getString(R.string.downloadMultiCompleteMessage, "1 file"));
		assertEquals("more", read(new File(phone, "Download/more.txt")));
		// A single entry shows that Target, though selected, was not copied down.
		assertEquals(1, new File(phone, "Download").list().length);

		// Delete both after confirmation.
		select(main, "more.txt", "Target");
		main.findViewById(R.id.main_select_delete).performClick();
		// The message counts folders and files separately, as "1 folder and 1 file".
		click(awaitDialog(main.getString(R.string.deleteSelectMessage, "1 folder and 1 file")));
		assertTrue(host.waitFor(() -> !selecting(main), 20000));
		// The root is empty because notes.txt and Documents already went into Target.
		assertEquals(0, folder.getRoot().list().length);
	}

	@Test
	public void batchDeleteThatFailsPartwayDropsTheItemsDeleted() throws Exception
	{
		File gone = folder.newFile("gone.txt");
		MainActivity main = host.connect();

		// gone.txt leaves the device after it is listed, so its delete fails after notes.txt's.
		select(main, "notes.txt", "gone.txt");
		// Removed after select has tapped its row, so the app still lists it.
		gone.delete();
		main.findViewById(R.id.main_select_delete).performClick();
		// The dialog still counts two files, since the listing holds gone.txt.
		click(awaitDialog(main.getString(R.string.deleteSelectMessage, "2 files")));
		assertTrue(host.waitFor(() -> !selecting(main), 20000));
		// notes.txt was deleted before the failure and must leave the listing even though the
		// batch did not finish.
		assertFalse(shows(main, "notes.txt"));
	}

	@Test
	public void showsThePicturesExifThumbnailInTheListing() throws Exception
	{
		Files.write(folder.getRoot().toPath().resolve("photo.jpg"), exifJpeg());
		// As on a phone, data that is no picture decodes to nothing.
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		MainActivity main = host.connect();
		ListView list = (ListView) main.findViewById(R.id.main_list_view);

		assertTrue(host.waitFor(() -> {
			// getChildAt takes an index among the rows on screen, so the adapter position is
			// offset by the first visible one; a row off screen gives null and the wait goes on.
			View row = list.getChildAt(position(list, "photo.jpg") - list.getFirstVisiblePosition());
			ImageView thumbnail = row == null ? null : (ImageView) row.findViewById(R.id.thumbnail);
			return thumbnail != null && thumbnail.getVisibility() == View.VISIBLE && thumbnail.getDrawable() != null;
		}, 30000));
	}

	@Test
	public void readOnlyAndFullCardsAreReported() throws Exception
	{
		File local = phoneFile("big.txt", "too much");
		MainActivity main = host.connect();

		// The card flags on host.device are switched between uploads, so each attempt meets one
		// condition.
		host.device.cardReadOnly = true;
		clickMenu(main, R.string.menuUpload);
		pick(main, local.getName());
		click(awaitDialog(R.string.cardCheckReadOnly));

		host.device.cardReadOnly = false;
		host.device.cardFull = true;
		clickMenu(main, R.string.menuUpload);
		pick(main, local.getName());
		click(awaitDialog(R.string.uploadNoSpaceMessage));

		// Neither refused upload left a file on the device.
		assertFalse(new File(folder.getRoot(), "big.txt").exists());
	}

	@Test
	public void sdkCopyTaskCopiesAFileAndAFolderOnTheDevice() throws Exception
	{
		folder.newFolder("Archive");
		host.connect();
		// The SDK's current device is available only after host.connect.
		Device device = WearableSDK.getInstance().getCurrentDevice();
		// The root listing supplies the FileEntry objects that CopyTask copies.
		List<FileEntry> entries = device.getHardwareManager().doGetFileList("/");

		for (String name : new String[] { "notes.txt", "Documents" })
			assertEquals("copied " + name, copy(device, entry(entries, name), "/Archive/"));
		assertEquals("device notes", read(new File(folder.getRoot(), "Archive/notes.txt")));
		assertEquals("read me", read(new File(folder.getRoot(), "Archive/Documents/readme.txt")));
		// The originals remain, so the task copies rather than moves.
		assertEquals("device notes", read(new File(folder.getRoot(), "notes.txt")));
		assertEquals("read me", read(new File(folder.getRoot(), "Documents/readme.txt")));

		// The device refuses the copy on a read-only card: a card issue, and no copy.
		host.device.cardReadOnly = true;
		// The card issue flag reaches copyFailed and is spelled out in the outcome text.
		assertEquals("failed notes.txt, card issue", copy(device, entry(entries, "notes.txt"), "/Documents/"));
		assertFalse(new File(folder.getRoot(), "Documents/notes.txt").exists());
	}

	// ---------------------------------------------------------------------------------------

	/** Runs a CopyTask of the entry into the device folder and tells how it ended. */
	private String copy(Device device, FileEntry entry, String target)
	{
		// Stays null until one of the handler's callbacks runs; the wait below polls for it.
		String[] outcome = new String[1];
		new CopyTask(new ICopyTaskHandler()
		{
			@Override
			public void copySuccessful(FileEntry newEntry)
			{
				// The name is rebuilt as display name plus extension, the same join that entry
				// matches on.
				outcome[0] = "copied " + newEntry.getDisplayName() + newEntry.getExtension();
			}

			@Override
			public void copyFailed(boolean cardIssue, FileEntry failed)
			{
				outcome[0] = "failed " + failed.getDisplayName() + failed.getExtension() + (cardIssue ? ", card issue" : "");
			}
		}, entry, target).execute(device);
		assertTrue(host.waitFor(() -> outcome[0] != null, 20000));
		return outcome[0];
	}

	/**
	 * Finds the listed entry whose display name and extension together equal the name; a missing
	 * one fails the test with that name.
	 */
	private static FileEntry entry(List<FileEntry> entries, String name)
	{
		for (FileEntry entry : entries)
		{
			if (name.equals(entry.getDisplayName() + entry.getExtension()))
				return entry;
		}
		throw new AssertionError("no entry " + name);
	}

	/** In the FilePickerActivity the activity opened, taps the row with the name, then Select. */
	private void pick(Activity parent, String name)
	{
		FilePickerActivity picker = (FilePickerActivity) host.next(parent);
		ListView list = picker.getListView();
		int position = position(list, name);
		// The row's position serves as both position and id of the item click, which marks the row
		// as chosen before Select is pressed.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		picker.findViewById(R.id.fdButtonSelect).performClick();
		// Hands the picker's result to the activity that opened it.
		host.returnResult(picker, parent);
	}

	/** Long-presses the row with the name and picks the context menu's item. */
	private static void contextMenu(MainActivity main, String name, int title)
	{
		ListView list = (ListView) main.findViewById(R.id.main_list_view);
		// The context menu below gets no menu info, so this long press is all that tells main
		// which row is meant.
		list.getAdapter().getView(position(list, name), null, list).performLongClick();
		ContextMenuBuilder menu = new ContextMenuBuilder(main);
		main.onCreateContextMenu(menu, list, null);
		main.onContextItemSelected(item(menu, main.getString(title)));
		// Runs the work the menu item posted before the test goes on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens the activity's options menu and taps the item with the title. */
	private static void clickMenu(Activity activity, int title)
	{
		MenuBuilder menu = new MenuBuilder(activity);
		activity.onCreateOptionsMenu(menu);
		// invoke returns true when the item is handled, so an unhandled item fails here, while a
		// missing title gives null and a NullPointerException.
		assertTrue(((MenuItemImpl) item(menu, activity.getString(title))).invoke());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Searches depth first through submenus and returns the first item whose title matches, or
	 * null.
	 */
	private static MenuItem item(Menu menu, String title)
	{
		for (int i = 0; i < menu.size(); i++)
		{
			MenuItem item = menu.getItem(i);
			MenuItem found = title.equals(String.valueOf(item.getTitle())) ? item
					: item.hasSubMenu() ? item(item.getSubMenu(), title) : null;
			if (found != null)
				return found;
		}
		return null;
	}

	/** Types the name into the name prompt showing and confirms it. */
	private static void enterName(String name)
	{
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		View view = shadowOf(prompt).getView();
		((EditText) (view instanceof EditText ? view : view.findViewById(R.id.nameField))).setText(name);
		// The positive button confirms the name.
		click(prompt);
	}

	/** Enters select mode and taps the rows with the names. */
	private static void select(MainActivity main, String... names)
	{
		// The select menu item puts main into select mode before the rows are tapped.
		clickMenu(main, R.string.menuSelect);
		ListView list = (ListView) main.findViewById(R.id.main_list_view);
		for (String name : names)
			list.getAdapter().getView(position(list, name), null, list).performClick();
	}

	private static boolean selecting(MainActivity main)
	{
		// The select bar shows only while select mode is on.
		return main.findViewById(R.id.selectBar).getVisibility() == View.VISIBLE;
	}

	private AlertDialog awaitDialog(int message)
	{
		return awaitDialog(host.app.getString(message));
	}

	/** Waits until a dialog with the message shows (a progress box may show over it). */
	private AlertDialog awaitDialog(String text)
	{
		AlertDialog[] found = new AlertDialog[1];
		assertTrue("dialog: " + text, host.waitFor(() -> {
			// The loop goes past a match, so the last matching dialog in the shown list wins;
			// isShowing skips dismissed dialogs that stay in that list.
			for (Dialog dialog : ShadowDialog.getShownDialogs())
			{
				// String.valueOf turns a dialog with no message into "null", so such a dialog
				// matches no real text.
				if (dialog instanceof AlertDialog && dialog.isShowing() && text.equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage())))
					found[0] = (AlertDialog) dialog;
			}
			return found[0] != null;
		}, 30000));
		return found[0];
	}

	private static void click(AlertDialog dialog)
	{
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs what the button posted, so the next step sees its effect.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The position of the list's row that shows the name. */
	private static int position(AbsListView list, String name)
	{
		// getView with a null convertView builds a fresh row view for each position; a match needs
		// the whole text of one TextView to equal the name.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
		{
			if (texts(list.getAdapter().getView(i, null, list)).contains(name))
				return i;
		}
		throw new AssertionError("no row " + name);
	}

	/**
	 * Collects the text of the view and of all its descendants, depth first.
	 */
	private static List<String> texts(View view)
	{
		List<String> texts = new ArrayList<String>();
		if (view instanceof TextView)
			texts.add(String.valueOf(((TextView) view).getText()));
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
			texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
		return texts;
	}

	private static boolean shows(Activity activity, String name)
	{
		// The newline makes the match end where the name ends, so Photos is not found in a line
		// reading Photos2.
		return AndroidHost.screenText(activity).contains(name + "\n");
	}

	private File phoneFile(String name, String text) throws Exception
	{
		File file = new File(phone, name);
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	private static String read(File file) throws Exception
	{
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	/**
	 * A picture whose Exif header holds a 320x240 JPEG thumbnail, followed by data that is no
	 * picture, so nothing but the thumbnail can be decoded from it.
	 */
	private static byte[] exifJpeg() throws Exception
	{
		// A blank 320x240 image, encoded as JPEG, becomes the embedded thumbnail.
		BufferedImage image = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
		ByteArrayOutputStream thumb = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", thumb);
		// Big-endian TIFF: header, IFD0 (orientation 1), IFD1 (thumbnail offset and length), thumbnail.
		ByteBuffer tiff = ByteBuffer.allocate(56 + thumb.size());
		// "MM" marks big-endian byte order, 42 is the TIFF magic number, and IFD0 starts at offset
		// 8.
		tiff.put((byte) 'M').put((byte) 'M').putShort((short) 42).putInt(8);
		// A single entry: tag 0x0112 orientation, type 3 SHORT, count 1; a SHORT sits left-aligned
		// in the four-byte value field, hence 1 << 16; IFD1 follows at 8 + 18 = 26.
		tiff.putShort((short) 1).putShort((short) 0x0112).putShort((short) 3).putInt(1).putInt(1 << 16).putInt(26);
		// IFD1 has two entries; tag 0x0201, type 4 LONG, gives the thumbnail's offset, 26 + 30 =
		// 56.
		tiff.putShort((short) 2).putShort((short) 0x0201).putShort((short) 4).putInt(1).putInt(56);
		// Tag 0x0202 gives the thumbnail's length; the trailing 0 ends the chain of IFDs.
		tiff.putShort((short) 0x0202).putShort((short) 4).putInt(1).putInt(thumb.size()).putInt(0);
		tiff.put(thumb.toByteArray());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The APP1 length counts its own two bytes, the six of "Exif\0\0" and the TIFF block, but
		// not the marker; it is written in two bytes, so the segment must stay below 65536 bytes.
		int length = 2 + 6 + tiff.capacity();
		// The JPEG start marker FFD8 and the APP1 marker FFE1, followed by the segment length,
		// high byte first.
		out.write(new byte[] { (byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE1, (byte) (length >> 8), (byte) length });
		out.write("Exif\0\0".getBytes(StandardCharsets.US_ASCII));
		out.write(tiff.array());
		// Zero bytes after the segment: the rest of the file decodes to no picture, so only the
		// thumbnail can produce a drawable.
		out.write(new byte[4000]);
		return out.toByteArray();
	}
}

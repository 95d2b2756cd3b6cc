/*
 * Drives the app's picture screens under Robolectric against a device that AndroidHost serves from
 * a temporary folder, so each test checks its results as plain files: the folder the device lists
 * and the phone's Pictures/AlraRel directory. Each test writes files into the folder and connects
 * to get MainActivity. It then walks the screens by tapping list rows, menu items and buttons, and
 * takes each activity the app starts with host.next. Loading, uploading and copying finish
 * asynchronously, so the helpers shownPicture and closeMessage poll through host.waitFor instead
 * of checking once. setUp builds a fresh host for every test and tearDown stops it.
 */
package com.AlraRel;

import static com.lorberia.sdk.data.image.ExifRulesTest.jpeg;
import static com.lorberia.sdk.data.image.ExifRulesTest.withExif;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.net.nsd.NsdManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.AlraRel.ui.AlraRelGallery;
import com.AlraRel.ui.PictureGalleryAdapter;
import com.AlraRel.ui.activities.AlraRelPickerActivity;
import com.AlraRel.ui.activities.MainActivity;
import com.AlraRel.ui.activities.PictureExportActivity;
import com.AlraRel.ui.activities.PictureExportPickerActivity;
import com.AlraRel.ui.activities.PictureExportTabsActivity;
import com.AlraRel.ui.activities.PictureImportActivity;
import com.AlraRel.ui.activities.PictureImportTabsActivity;
import com.AlraRel.ui.activities.PicturesActivity;
import com.AlraRel.ui.activities.StartActivity;
import com.android.internal.view.menu.MenuBuilder;
import com.lorberia.sdk.data.FileEntry;
import com.lorberia.sdk.tasks.FileListTask;
import com.lorberia.standin.AndroidHost;
import com.lorberia.standin.MediaStoreStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowTabHost;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The picture jobs through the app's own screens against the stand-in device: view a picture and
 * page through its folder, upload phone pictures and videos to a device folder, copy device
 * pictures to the phone.
 */
@RunWith(RobolectricTestRunner.class)
public class PictureJobTest
{
	/**
	 * Root of the device's storage: files written here appear in the device listing, and uploads
	 * from the phone land here.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Built anew in setUp over the folder; supplies connect, next, start, waitFor and
	 * returnResult, and the app context used for content resolvers and strings.
	 */
	private AndroidHost host;

	@Before
	public void setUp() throws IOException
	{
		host = new AndroidHost(folder.getRoot());
		// The phone has room for what it copies.
		ShadowStatFs.registerStats("/", 1000000, 1000000, 1000000);
	}

	@After
	public void tearDown()
	{
		// Ends the host that setUp started; each test builds its own.
		host.stop();
	}

	@Test
	public void viewShowsThePictureTurnedByExifPagesThroughTheFolderAndCopiesItToThePhone() throws Exception
	{
		// Three pictures and a text file. Tapping b.jpg opens position 1 and next stops after
		// c.jpg at position 2, so notes.txt is not among the pages.
		write("a.jpg", jpeg(40, 30));
		// withExif gives the 40x30 JPEG orientation 6, a quarter turn, so the viewer must show it
		// 30 wide and 40 high.
		write("b.jpg", withExif(jpeg(40, 30), 6, null, false));
		write("c.jpg", jpeg(48, 36));
		write("notes.txt", "not a picture".getBytes("UTF-8"));
		MainActivity main = host.connect();

		tapFile(main, "b.jpg");
		// Tapping b.jpg opens the viewer at position 1, its index among the folder's pictures.
		PicturesActivity pictures = (PicturesActivity) host.next(main);
		Bitmap shown = shownPicture(pictures, 1);
		assertEquals("turned by EXIF orientation 6", 30, shown.getWidth());
		assertEquals(40, shown.getHeight());
		assertEquals("b.jpg", text(pictures, R.id.pictureText));

		pictures.findViewById(R.id.nextButton).performClick();
		// c.jpg carries no EXIF, so its width of 48 shows unturned.
		assertEquals(48, shownPicture(pictures, 2).getWidth());
		assertEquals("c.jpg", text(pictures, R.id.pictureText));
		assertFalse("last picture of the folder", pictures.findViewById(R.id.nextButton).isEnabled());

		pictures.findViewById(R.id.prevButton).performClick();
		// Waiting at each step makes sure the gallery has settled on position 1 before the next
		// click moves it to 0.
		shownPicture(pictures, 1);
		pictures.findViewById(R.id.prevButton).performClick();
		shownPicture(pictures, 0);
		assertEquals("a.jpg", text(pictures, R.id.pictureText));

		// The shown picture, copied to the phone from the viewer.
		pictures.findViewById(R.id.importButton).performClick();
		// The viewer's import button opens the export screen for the picture now shown, which is
		// a.jpg.
		PictureExportActivity export = (PictureExportActivity) host.next(pictures);
		export.findViewById(R.id.exportButton).performClick();
		// The copy finishes with this message; it is tapped before the result code and the copied
		// bytes are checked.
		closeMessage(R.string.photoDownloadCompleteTitle);
		assertEquals(Activity.RESULT_OK, shadowOf(export).getResultCode());
		// Byte comparison: the copy must arrive unchanged under Pictures/AlraRel.
		assertArrayEquals(read(new File(folder.getRoot(), "a.jpg")), read(new File(phonePictures(), "a.jpg")));
	}

	@Test
	public void viewShowsAPictureNextToOneWithoutADate() throws Exception
	{
		write("a.jpg", jpeg(40, 30));
		write("b.jpg", jpeg(48, 36));
		MainActivity main = host.connect();
		// The listing holds b.jpg without a modification date.
		List<FileEntry> entries = FileListTask.cachedFileEntriesForPath("/");
		// Entry names are display name plus extension, so b.jpg is matched by joining the two.
		for (FileEntry entry : entries)
			if ("b.jpg".equals(entry.getDisplayName() + entry.getExtension()))
				entry.setLastModifiedDate((String) null);
		// Writes the changed list back to the cache under the same path, so the viewer reads the
		// entry without a date.
		FileListTask.updateCachedFileEntriesForPath("/", entries);

		tapFile(main, "a.jpg");
		PicturesActivity pictures = (PicturesActivity) host.next(main);
		// a.jpg showing at position 0 proves that the neighbour's null date does not stop the
		// viewer.
		assertEquals(40, shownPicture(pictures, 0).getWidth());
	}

	@Test
	public void importUploadsTheSelectedPhonePicturesAndVideoToTheDeviceFolder() throws Exception
	{
		// Holiday starts empty, so after the tap MainActivity shows its empty label.
		new File(folder.getRoot(), "Holiday").mkdir();
		// Registers MediaStoreStandIn under the MediaStore authority, so the rows inserted by
		// phonePicture and phoneVideo and the app's picture queries reach one provider.
		Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
		File camera = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
		// Widths 41, 42 and 43 make the three files' bytes differ, so each byte comparison below
		// can tell them apart.
		File[] taken = { phonePicture(camera, "IMG_1.jpg", 41, "2024-05-01 10:00:00"), phonePicture(camera, "IMG_2.jpg", 42, "2024-05-02 11:30:00"),
				phonePicture(camera, "IMG_3.jpg", 43, "2024-05-03 12:45:10") };
		File video = phoneVideo(camera, "VID_1.mp4", "2024-05-04 09:15:00");
		MainActivity main = host.connect();
		tapFile(main, "Holiday");
		assertTrue(host.waitFor(() -> main.findViewById(R.id.emptyLabel).getVisibility() == View.VISIBLE, 20000));

		// tapMenu looks only inside submenus, so this title has to be a submenu item.
		tapMenu(main, "Upload photos to drive");
		PictureImportTabsActivity tabs = (PictureImportTabsActivity) host.next(main);
		// The tab screen opens on its first tab; openTab starts that tab's activity by hand.
		PictureImportActivity phone = (PictureImportActivity) openTab(tabs);
		AdapterView<?> grid = (AdapterView<?>) phone.findViewById(R.id.pictureImportGrid);
		// Three cells: the three pictures. The video is not in this grid.
		assertTrue(host.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 3, 20000));
		assertFalse("nothing selected yet", phone.findViewById(R.id.importButton).isEnabled());

		// Cells 0 and 2 are selected; the checks below expect the content of IMG_1 and IMG_3
		// uploaded and nothing else.
		grid.getAdapter().getView(0, null, grid).performClick();
		grid.getAdapter().getView(2, null, grid).performClick();
		assertTrue(phone.findViewById(R.id.importButton).isEnabled());
		// With no cached listing of Holiday the upload lists it first.
		for (File blob : host.app.getCacheDir().listFiles())
			blob.delete();
		phone.findViewById(R.id.importButton).performClick();
		closeMessage(R.string.photoUploadCompleteTitle);

		File holiday = new File(folder.getRoot(), "Holiday");
		// Two files, each named after its modification time in the form yyyy-MM-dd_HH-mm-ss, so
		// the time phonePicture set becomes the upload's name.
		assertEquals(2, holiday.list().length);
		assertArrayEquals(read(taken[0]), read(new File(holiday, "2024-05-01_10-00-00.jpg")));
		assertArrayEquals(read(taken[2]), read(new File(holiday, "2024-05-03_12-45-10.jpg")));

		// The Movies tab lists the phone's video alone.
		tabs.getTabHost().setCurrentTabByTag("Movies");
		PictureImportActivity movies = (PictureImportActivity) openTab(tabs);
		AdapterView<?> movieGrid = (AdapterView<?>) movies.findViewById(R.id.pictureImportGrid);
		assertTrue(host.waitFor(() -> movieGrid.getAdapter() != null && movieGrid.getAdapter().getCount() == 1, 20000));
		// The phone has no thumbnail for the video: its cell shows the movie icon.
		assertTrue("the movie icon shown", host.waitFor(() -> {
			ImageView thumb = (ImageView) movieGrid.getAdapter().getView(0, null, movieGrid).findViewById(R.id.thumbImage);
			return thumb.getDrawable() != null && shadowOf(thumb.getDrawable()).getCreatedFromResId() == R.drawable.movie;
		}, 20000));

		movieGrid.getAdapter().getView(0, null, movieGrid).performClick();
		movies.findViewById(R.id.importButton).performClick();
		closeMessage(R.string.movieUploadCompleteTitle);

		// Three files now: the two pictures and the video, named from its time with its .mp4
		// extension kept.
		assertEquals(3, holiday.list().length);
		assertArrayEquals(read(video), read(new File(holiday, "2024-05-04_09-15-00.mp4")));
	}

	@Test
	public void exportCopiesTheSelectedDevicePicturesToThePhone() throws Exception
	{
		// Widths 48, 56 and 64 make the pictures' bytes differ, so the byte checks tell them
		// apart.
		File trip = new File(folder.getRoot(), "Trip");
		trip.mkdir();
		Files.write(new File(trip, "x.jpg").toPath(), jpeg(48, 32));
		Files.write(new File(trip, "y.jpg").toPath(), jpeg(56, 32));
		Files.write(new File(trip, "z.jpg").toPath(), jpeg(64, 32));
		MainActivity main = host.connect();
		tapFile(main, "Trip");
		// The grid's count is checked right after the menu opens, so the folder listing has to be
		// loaded first.
		assertTrue(host.waitFor(() -> files(main).size() == 3, 20000));

		tapMenu(main, "Copy photos to phone");
		PictureExportTabsActivity tabs = (PictureExportTabsActivity) host.next(main);
		PictureExportPickerActivity picker = (PictureExportPickerActivity) openTab(tabs);
		AdapterView<?> grid = (AdapterView<?>) picker.findViewById(R.id.pictureExportGrid);
		assertEquals(3, grid.getAdapter().getCount());
		assertTrue("the device's thumbnails shown", host.waitFor(() -> {
			for (int i = 0; i < 3; i++)
				if (((ImageView) grid.getAdapter().getView(i, null, grid).findViewById(R.id.thumbImage)).getDrawable() == null)
					return false;
			return true;
		}, 20000));
		assertFalse("nothing selected yet", picker.findViewById(R.id.exportButton).isEnabled());

		grid.getAdapter().getView(0, null, grid).performClick();
		grid.getAdapter().getView(2, null, grid).performClick();
		picker.findViewById(R.id.exportButton).performClick();
		// The picker opens the export screen for its selection, and the copy runs from there.
		PictureExportActivity export = (PictureExportActivity) host.next(picker);
		export.findViewById(R.id.exportButton).performClick();
		closeMessage(R.string.photoDownloadCompleteTitle);
		// Hands the export screen's result to the picker, which finishes on it.
		host.returnResult(export, picker);
		assertTrue("the picker closes after the copy", picker.isFinishing());

		// Only x.jpg and z.jpg, cells 0 and 2, reach the phone, and unchanged.
		assertEquals(2, phonePictures().list().length);
		assertArrayEquals(read(new File(trip, "x.jpg")), read(new File(phonePictures(), "x.jpg")));
		assertArrayEquals(read(new File(trip, "z.jpg")), read(new File(phonePictures(), "z.jpg")));
	}

	/** A picture the phone's camera took at the given time, with its MediaStore row. */
	private File phonePicture(File dir, String name, int width, String taken) throws Exception
	{
		// mkdirs does nothing when the folder already exists, so repeated calls share Camera.
		dir.mkdirs();
		File file = new File(dir, name);
		Files.write(file.toPath(), jpeg(width, 30));
		// The taken time is stored as the file's modification time, which the upload turns into
		// the file name.
		file.setLastModified(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(taken).getTime());
		ContentValues row = new ContentValues();
		row.put(MediaStore.Images.ImageColumns.DATA, file.getAbsolutePath());
		// Orientation 0, so the picture is not turned.
		row.put(MediaStore.Images.ImageColumns.ORIENTATION, 0);
		// Without this row the file would not be found through MediaStore and would not appear in
		// the import grid.
		host.app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
		return file;
	}

	/** A video the phone's camera took at the given time, with its MediaStore row. */
	private File phoneVideo(File dir, String name, String taken) throws Exception
	{
		dir.mkdirs();
		File file = new File(dir, name);
		// 30000 random bytes, not a playable video, so the phone has no thumbnail for it; seed 1
		// gives the same bytes on every run.
		byte[] data = new byte[30000];
		new Random(1).nextBytes(data);
		Files.write(file.toPath(), data);
		file.setLastModified(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(taken).getTime());
		ContentValues row = new ContentValues();
		row.put(MediaStore.Video.VideoColumns.DATA, file.getAbsolutePath());
		host.app.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, row);
		return file;
	}

	private static File phonePictures()
	{
		// Where copies to the phone land: the AlraRel folder inside the public Pictures directory.
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "AlraRel");
	}

	private void write(String name, byte[] data) throws IOException
	{
		Files.write(new File(folder.getRoot(), name).toPath(), data);
	}

	private static byte[] read(File file) throws IOException
	{
		// A missing file fails here with its path instead of an IOException from the read.
		assertTrue(file + " exists", file.isFile());
		return Files.readAllBytes(file.toPath());
	}

	private static List<String> files(MainActivity main)
	{
		AbsListView list = (AbsListView) main.findViewById(R.id.main_list_view);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
		{
			// Null items are skipped; names are display name plus extension, the form tapFile and
			// the tests match on.
			FileEntry entry = (FileEntry) list.getAdapter().getItem(i);
			if (entry != null)
			{
				names.add(entry.getDisplayName() + entry.getExtension());
			}
		}
		return names;
	}

	/** Taps the row of the file or folder in MainActivity's list. */
	private static void tapFile(MainActivity main, String name)
	{
		AbsListView list = (AbsListView) main.findViewById(R.id.main_list_view);
		// indexOf gives -1 for a name not listed, which the assert turns into a failure naming the
		// file.
		int position = files(main).indexOf(name);
		assertTrue(name + " listed", position >= 0);
		// getView with no recycled view builds the row, and clicking it runs the row's click
		// handling.
		list.getAdapter().getView(position, null, list).performClick();
	}

	/** Builds the options menu as the window would, opens its submenus and taps the item with the given title. */
	private static void tapMenu(Activity activity, String title)
	{
		// A MenuBuilder takes the place of the window's menu, and onCreateOptionsMenu fills it as
		// the app would.
		Menu menu = new MenuBuilder(activity);
		activity.onCreateOptionsMenu(menu);
		// Only items inside submenus are searched; a top-level item with the title is never found
		// and ends in the AssertionError.
		for (int i = 0; i < menu.size(); i++)
		{
			Menu sub = menu.getItem(i).getSubMenu();
			for (int j = 0; sub != null && j < sub.size(); j++)
			{
				if (title.equals(String.valueOf(sub.getItem(j).getTitle())))
				{
					// performIdentifierAction runs the item's action; the assert requires that the
					// action was handled.
					assertTrue(sub.performIdentifierAction(sub.getItem(j).getItemId(), 0));
					return;
				}
			}
		}
		throw new AssertionError("no menu item " + title);
	}

	/**
	 * Starts the activity of the tab a tab screen opens on, as its TabHost would: Robolectric's
	 * TabHost only keeps the tab specs.
	 */
	private Activity openTab(TabActivity tabs) throws ClassNotFoundException
	{
		// The shadow of the TabHost keeps the current tab's spec, whose content intent names the
		// activity class to start.
		ShadowTabHost.ShadowTabSpec tab = Shadow.extract(shadowOf(tabs.getTabHost()).getCurrentTabSpec());
		Intent intent = tab.getContentAsIntent();
		// Starting the class with the tab's own intent passes its extras on to the activity.
		return host.start(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
	}

	/** Waits until the gallery shows the picture at the position, and returns it. */
	private Bitmap shownPicture(PicturesActivity pictures, int position)
	{
		AlraRelGallery gallery = (AlraRelGallery) pictures.findViewById(R.id.picture);
		// The one-element array lets the lambda keep the bitmap found across polls.
		Bitmap[] shown = new Bitmap[1];
		assertTrue("picture " + position + " shown", host.waitFor(() -> {
			PictureGalleryAdapter adapter = (PictureGalleryAdapter) gallery.getAdapter();
			PictureGalleryAdapter.PictureViewHolder holder = adapter == null ? null : adapter.getHolderAt(position);
			// All four must hold: the gallery selected this position, its holder exists, its image
			// is visible and holds a BitmapDrawable; any other drawable keeps the poll waiting.
			if (gallery.getSelectedItemPosition() == position && holder != null && holder.image.getVisibility() == View.VISIBLE
					&& holder.image.getDrawable() instanceof BitmapDrawable)
			{
				shown[0] = ((BitmapDrawable) holder.image.getDrawable()).getBitmap();
			}
			return shown[0] != null;
		}, 20000));
		return shown[0];
	}

	private static String text(Activity activity, int id)
	{
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Waits for the message with the given title and taps its button. */
	private void closeMessage(int title)
	{
		// The title is resolved to text once, since the dialog's title is compared as a string.
		String expected = host.app.getString(title);
		assertTrue(expected, host.waitFor(() -> {
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			// Only the latest dialog is checked, so an older dialog with the same title no longer
			// counts once another is shown.
			return dialog != null && dialog.isShowing() && expected.equals(String.valueOf(shadowOf(dialog).getTitle()));
		}, 30000));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling the main looper lets the button's handling run before the test goes on.
		shadowOf(Looper.getMainLooper()).idle();
	}
}

package com.AlraRel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.net.nsd.NsdManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.AlraRel.ui.activities.AlraRelPickerActivity;
import com.AlraRel.ui.activities.MainActivity;
import com.AlraRel.ui.activities.StartActivity;
import com.android.internal.view.menu.MenuBuilder;
import com.android.internal.view.menu.MenuItemImpl;
import com.AlraRel.ui.backup.BackupActivity;
import com.lorberia.sdk.IAutoBackupManager;
import com.lorberia.sdk.data.AutoBackupErrorState;
import com.lorberia.sdk.data.AutoBackupState;
import com.lorberia.sdk.impl.WearableSDK;
import com.lorberia.sdk.services.BackgroundTransferService;
import com.lorberia.sdk.services.Connectivity;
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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowViewConfiguration;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/** Job: automatic photo and video backup through BackupActivity, and the boot receiver. */
@RunWith(RobolectricTestRunner.class)
public class BackupJobTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private AndroidHost host;
	private final List<byte[]> pictures = new ArrayList<byte[]>();

	@Before
	public void setUp() throws Exception
	{
		host = new AndroidHost(folder.newFolder("card"));
		// Robolectric has no media provider: the phone's pictures and their MediaStore rows are put in place here.
		Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
		File camera = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
		camera.mkdirs();
		for (int i = 0; i < 2; i++)
		{
			byte[] data = new byte[40000 + 20000 * i];
			new Random(i).nextBytes(data);
			File picture = new File(camera, "IMG_000" + i + ".jpg");
			Files.write(picture.toPath(), data);
			picture.setLastModified(1700000000000L + 60000L * i);
			pictures.add(data);
			ContentValues row = new ContentValues();
			row.put(MediaStore.Images.Media.DATA, picture.getAbsolutePath());
			row.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, "Camera");
			row.put(MediaStore.Images.Media.ORIENTATION, 0);
			host.app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
		}
	}

	@After
	public void tearDown()
	{
		ShadowViewConfiguration.setHasPermanentMenuKey(true);
		host.stop();
	}

	@Test
	public void backupCopiesPhonePicturesAndVideoToTheirDeviceFolders() throws Exception
	{
		byte[] video = phoneVideo("VID_0000.mp4", 1700000300000L);
		BackupActivity backup = turnOnBackup(true);
		IAutoBackupManager manager = manager();
		// The phone's clock runs on: the manager finishes 500 ms after the last transfer.
		assertTrue(host.waitFor(() -> { passTime(100); return manager.getBackupState() == AutoBackupState.ABS_Complete; }, 60000));

		File target = new File(folder.getRoot(), "card" + manager.getTargetPath());
		assertEquals(2, target.listFiles().length);
		File photos = new File(target, manager.getPhotosPath());
		assertEquals(2, landed(photos));
		assertEquals(2, photos.listFiles().length);
		File videos = new File(target, manager.getVideosPath());
		assertEquals(1, videos.listFiles().length);
		assertArrayEquals(video, Files.readAllBytes(videos.listFiles()[0].toPath()));
		assertTrue(AndroidHost.screenText(backup).contains(backup.getString(R.string.backup_status_complete)));
	}

	@Test
	public void cardFullDuringBackupEndsInCardFullError() throws Exception
	{
		BackupActivity backup = turnOnBackup();
		File target = new File(folder.getRoot(), "card" + manager().getTargetPath());
		// The card fills up once the first picture is on it: the second PUT gets 507.
		stepUntil(() -> landed(target) == 1, 60000);
		host.device.cardFull = true;
		assertTrue(host.waitFor(() -> manager().getBackupState() == AutoBackupState.ABS_Error, 30000));

		assertEquals(AutoBackupErrorState.ABES_TransferCardNoSpace, manager().getBackupErrorState());
		assertEquals(1, target.listFiles().length);
		assertTrue(AndroidHost.screenText(backup).contains(backup.getString(R.string.backup_status_error_transfer_no_space)));
	}

	@Test
	public void bootStartsConnectivityAndTransferServices()
	{
		shadowOf(host.app).clearStartedServices();
		host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(Connectivity.class.getName(), shadowOf(host.app).getNextStartedService().getComponent().getClassName());
		assertEquals(BackgroundTransferService.class.getName(), shadowOf(host.app).getNextStartedService().getComponent().getClassName());
		assertNull(shadowOf(host.app).getNextStartedService());
	}

	/** Connects, opens Backup from MainActivity's menu and turns backup on as a user would. */
	private BackupActivity turnOnBackup()
	{
		return turnOnBackup(false);
	}

	/**
	 * Connects, opens Backup from MainActivity's menu and turns backup on as a user would, first
	 * turning on Separate photos and videos when asked.
	 */
	private BackupActivity turnOnBackup(boolean separateFolders)
	{
		MainActivity main = host.connect();
		// The backup manager reads its stored settings 2 s after the device connected.
		passTime(3000);
		// A phone without a menu key, which shows Backup in the overflow menu.
		ShadowViewConfiguration.setHasPermanentMenuKey(false);
		Menu menu = new MenuBuilder(main);
		main.onCreateOptionsMenu(menu);
		assertTrue(tap(menu, main.getString(R.string.menuBackup)));
		BackupActivity backup = (BackupActivity) host.next(main);

		ListView settings = (ListView) backup.findViewById(android.R.id.list);
		if (separateFolders)
		{
			tapSwitch(settings, backup.getString(R.string.settings_device_backup_folders_enable_title));
			assertEquals("Videos", manager().getVideosPath());
		}
		tapSwitch(settings, backup.getString(R.string.settings_device_backup_enable_title));
		assertTrue(manager().isAutoSyncEnabled());
		return backup;
	}

	/** Taps the switch of the settings row with the given title. */
	private static void tapSwitch(ListView settings, String title)
	{
		for (int i = 0; i < settings.getAdapter().getCount(); i++)
		{
			View row = settings.getAdapter().getView(i, null, settings);
			TextView rowTitle = (TextView) row.findViewById(android.R.id.title);
			if (rowTitle != null && title.equals(rowTitle.getText().toString()))
			{
				row.findViewById(R.id.rightSwitch).performClick();
				return;
			}
		}
		throw new AssertionError("no setting " + title);
	}

	/** A video the phone's camera took at the given time, with its MediaStore row; returns its bytes. */
	private byte[] phoneVideo(String name, long taken) throws Exception
	{
		byte[] data = new byte[30000];
		new Random(7).nextBytes(data);
		File video = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera/" + name);
		Files.write(video.toPath(), data);
		video.setLastModified(taken);
		ContentValues row = new ContentValues();
		row.put(MediaStore.Video.Media.DATA, video.getAbsolutePath());
		row.put(MediaStore.Video.Media.BUCKET_DISPLAY_NAME, "Camera");
		host.app.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, row);
		return data;
	}

	private static boolean tap(Menu menu, String title)
	{
		for (int i = 0; i < menu.size(); i++)
		{
			MenuItem item = menu.getItem(i);
			if (title.equals(String.valueOf(item.getTitle())))
			{
				((MenuItemImpl) item).invoke();
				return true;
			}
			if (item.hasSubMenu() && tap(item.getSubMenu(), title))
				return true;
		}
		return false;
	}

	private static IAutoBackupManager manager()
	{
		return WearableSDK.getInstance().getCurrentDevice().getAutoBackupManager();
	}

	/** The phone's pictures found whole in the folder. */
	private int landed(File target) throws Exception
	{
		int count = 0;
		File[] files = target.listFiles();
		for (File file : files == null ? new File[0] : files)
		{
			byte[] data = Files.readAllBytes(file.toPath());
			for (byte[] picture : pictures)
				if (Arrays.equals(picture, data))
					count++;
		}
		return count;
	}

	/** Lets time pass on the phone's clock, running what falls due. */
	private static void passTime(long millis)
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Runs the main looper one task at a time until the condition holds. */
	private static void stepUntil(Check condition, long millis) throws Exception
	{
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		long end = System.currentTimeMillis() + millis;
		while (!condition.holds())
		{
			assertTrue("timed out", System.currentTimeMillis() < end);
			if (looper.isIdle())
				Thread.sleep(2);
			else
				looper.runOneTask();
		}
	}

	private interface Check
	{
		boolean holds() throws Exception;
	}
}

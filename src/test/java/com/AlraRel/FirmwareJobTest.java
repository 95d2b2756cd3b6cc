package com.AlraRel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.nsd.NsdManager;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;

import com.AlraRel.ui.activities.AlraRelPickerActivity;
import com.AlraRel.ui.activities.MainActivity;
import com.AlraRel.ui.activities.StartActivity;
import com.lorberia.sdk.data.Device;
import com.lorberia.sdk.impl.AutoBackupManager;
import com.lorberia.sdk.impl.WearableSDK;
import com.lorberia.standin.AndroidHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The firmware update job: offered by MainActivity's firmware check and confirmed by the user,
 * started by a .df2 file shared to the app, or run by itself after connecting. The stand-in device
 * stores what it receives: the file routes in its folder, the settings route in firmwareImage.
 */
@RunWith(RobolectricTestRunner.class)
public class FirmwareJobTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private AndroidHost host;

	@Before
	public void setUp() throws IOException
	{
		folder.newFile("notes.txt");
		host = new AndroidHost(folder.getRoot());
	}

	@After
	public void tearDown()
	{
		host.stop();
	}

	@Test
	public void manualUpdateSendsTheModelsImageThenReloadsTheDevice() throws Exception
	{
		setDevice("A03S", "A03S", 2000, 1);
		MainActivity main = host.connect();
		AutoBackupManager backup = (AutoBackupManager) WearableSDK.getInstance().getCurrentDevice().getAutoBackupManager();

		// The firmware check offers the update; the user confirms it.
		click(lastDialog(R.string.firmwareAutoUpdate));
		File sent = new File(folder.getRoot(), "wfd.df3");
		click(awaitDialog(R.string.firmwareUpdateCompletePart1));
		assertArrayEquals(image(com.lorberia.sdk.R.raw.wfd2050s), Files.readAllBytes(sent.toPath()));
		// The finished update leaves no SDK operation holding the photo backup paused.
		assertEquals(0, sdkOperations(backup));

		// The second part tells to restart the drive; OK reloads the device and its root folder.
		click(lastDialog(R.string.firmwareUpdateCompletePart2));
		assertTrue(host.waitFor(() -> AndroidHost.screenText(main).contains("wfd.df3"), 20000));
		assertFalse(app().isUpdatingFirmware());
	}

	@Test
	public void sharedDf2FileIsSentAsFirmware() throws Exception
	{
		setDevice("A02S", "A02S", 1000, 1);
		File shared = folder.newFile("update.df2");
		Files.write(shared.toPath(), "my firmware".getBytes("UTF-8"));

		host.connect(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(shared)));

		// No firmware check runs for a shared file; the app asks what to do with it.
		click(lastDialog(R.string.firmwareUploadFileMessage));
		click(awaitDialog(R.string.firmwareUpdateCompletePart1));
		assertEquals("my firmware", new String(Files.readAllBytes(new File(folder.getRoot(), "AIRST.DF2").toPath()), "UTF-8"));
	}

	@Test
	public void automaticUpdateRunsAfterConnecting() throws Exception
	{
		setDevice("A03S", "A03E", 2049, 2);
		host.connect();

		// Three seconds after connecting, with WearableAutoUpdate on by default.
		awaitLater(() -> host.device.firmwareImage != null);
		assertArrayEquals(image(com.lorberia.sdk.R.raw.wfd2050e), host.device.firmwareImage);
	}

	@Test
	public void imageAndThresholdPerModelAndBuild() throws Exception
	{
		host.connect();
		Device device = WearableSDK.getInstance().getCurrentDevice();
		Object[][] cases = {
				// model, build model, last build that is offered an update, image
				{ "A02S", "A02S", 1104, com.lorberia.sdk.R.raw.wfd1105 },
				{ "A02S", "A02E", 1104, com.lorberia.sdk.R.raw.wfd1105e },
				{ "A03S", "A03S", 2049, com.lorberia.sdk.R.raw.wfd2050s },
				{ "A03S", "A03E", 2049, com.lorberia.sdk.R.raw.wfd2050e } };
		for (Object[] c : cases)
		{
			String name = c[0] + "/" + c[1];
			setDevice((String) c[0], (String) c[1], (Integer) c[2], 1);
			assertTrue(name, reload(device).hasFirmwareUpdate());
			try (InputStream in = device.firmwareStream())
			{
				assertArrayEquals(name, image((Integer) c[3]), in.readAllBytes());
			}
			assertEquals(name, image((Integer) c[3]).length, device.firmwareSize());
			host.device.numericVersion = (Integer) c[2] + 1;
			assertFalse(name, reload(device).hasFirmwareUpdate());
		}

		// No update for a model the app has no image for, a device without the feature (builds
		// below 563 that do not report it), a full card or a missing card.
		setDevice("A02", "A02", 600, 1);
		assertFalse(reload(device).hasFirmwareUpdate());
		setDevice("A02S", "A02S", 562, 0);
		assertFalse(reload(device).hasFirmwareUpdate());
		setDevice("A02S", "A02S", 563, 0);
		assertTrue(reload(device).hasFirmwareUpdate());
		host.device.cardFull = true;
		assertFalse(reload(device).hasFirmwareUpdate());
		host.device.cardFull = false;
		host.device.cardMounted = false;
		assertFalse(reload(device).hasFirmwareUpdate());
	}

	@Test
	public void automaticUpdateNeedsTheSettingAndFeatureVersionTwo() throws Exception
	{
		setDevice("A03S", "A03S", 2000, 2);
		WearableSDK.getInstance().setAutomaticallyUpdateFirmware(false);
		host.connect();
		later(4000);
		assertFalse(host.waitFor(() -> host.device.firmwareImage != null, 2000));
		Device device = WearableSDK.getInstance().getCurrentDevice();
		boolean[] result = { true };
		host.device.featureFirmwareUpdate = 1;
		reload(device).automaticallyUpdateFirmware(done -> result[0] = done);
		assertFalse(result[0]);

		// Turning the setting on updates the connected device at once.
		host.device.featureFirmwareUpdate = 2;
		reload(device);
		WearableSDK.getInstance().setAutomaticallyUpdateFirmware(true);
		awaitLater(() -> host.device.firmwareImage != null);
	}

	@Test
	public void imageRejectedByTheDeviceFailsTheUpdate() throws Exception
	{
		// A full card answers the image with 507: the update fails and nothing stays on the card.
		setDevice("A02S", "A02S", 1000, 1);
		host.device.cardFull = true;
		File shared = folder.newFile("update.df2");
		host.connect(new Intent(Intent.ACTION_VIEW, Uri.fromFile(shared)));
		click(lastDialog(R.string.firmwareUploadFileMessage));
		awaitDialog(R.string.firmwareUpdateError);
		assertFalse(app().isUpdatingFirmware());
		assertFalse(new File(folder.getRoot(), "AIRST.DF2").exists());
	}

	@Test
	public void readOnlyCardStopsBothUpdates() throws Exception
	{
		setDevice("A03S", "A03S", 2000, 2);
		host.device.cardReadOnly = true;
		host.connect();

		// The offered update stops at the card check; the automatic one fails on the card.
		click(lastDialog(R.string.firmwareAutoUpdate));
		awaitDialog(R.string.cardCheckReadOnly);
		later(4000);
		assertFalse(host.waitFor(() -> host.device.firmwareImage != null, 2000));
	}

	// Helpers

	private void setDevice(String model, String buildModel, int build, int feature)
	{
		host.device.model = model;
		host.device.buildModel = buildModel;
		host.device.numericVersion = build;
		host.device.featureFirmwareUpdate = feature;
	}

	private static Device reload(Device device)
	{
		device.getHardwareManager().getSettings(true);
		return device;
	}

	/** How many SDK operations hold the photo backup paused. */
	private static int sdkOperations(AutoBackupManager backup) throws ReflectiveOperationException
	{
		Field count = AutoBackupManager.class.getDeclaredField("_sdkPauseCount");
		count.setAccessible(true);
		return count.getInt(backup);
	}

	private IAlraRelApplication app()
	{
		return (IAlraRelApplication) host.app;
	}

	private byte[] image(int id) throws IOException
	{
		try (InputStream in = host.app.getResources().openRawResource(id))
		{
			return in.readAllBytes();
		}
	}

	private static String messageOf(AlertDialog dialog)
	{
		return dialog == null ? "" : String.valueOf(shadowOf(dialog).getMessage());
	}

	private AlertDialog lastDialog(int message)
	{
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(host.app.getString(message), messageOf(dialog));
		return dialog;
	}

	/** Lets time pass (tasks post delayed results) until the dialog with this message shows. */
	private AlertDialog awaitDialog(int message) throws InterruptedException
	{
		String text = host.app.getString(message);
		awaitLater(() -> messageOf(ShadowAlertDialog.getLatestAlertDialog()).equals(text));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void click(AlertDialog dialog)
	{
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void later(long millis)
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Advances the main looper's clock in small steps while background work runs, up to 30 s. */
	private static void awaitLater(BooleanSupplier condition) throws InterruptedException
	{
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean())
		{
			assertTrue("timed out", System.currentTimeMillis() < end);
			later(250);
			Thread.sleep(50);
		}
	}
}

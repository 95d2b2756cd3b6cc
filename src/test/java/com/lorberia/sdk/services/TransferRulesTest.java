/*
 * Drives BackgroundTransferService through its AIDL binder. setUp has AndroidHost register the
 * service, binds to it, and idles the main looper so the binder arrives. Each test queues items
 * with beginItemTransfer, addItem and commitItemTransfer. It then polls the service's item list
 * through item() until a state holds, waiting with host.waitFor or with stepUntil. The
 * StandInDevice serves the card folder, so each transfer is checked by comparing the phone file
 * with the card file byte for byte.
 */
package com.lorberia.sdk.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;

import com.lorberia.sdk.data.background.BackgroundTransferItem;
import com.lorberia.sdk.services.aidl.BackgroundTransferServiceInterface;
import com.lorberia.standin.AndroidHost;
import com.lorberia.standin.StandInDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

/** The background transfer service's rules, driven through its AIDL interface as the SDK's proxy drives it. */
@RunWith(RobolectricTestRunner.class)
public class TransferRulesTest
{
	/** The stand-in's serial D0:E4:0B:FC:00:01 in the form SettingsManager reports it. */
	private static final String SERIAL = "D2:E4:0B:FC:00:01";
	/**
	 * Items are queued and fetched under this name, and hasError takes it too, so item() sees only
	 * the items this class queued.
	 */
	private static final String APP = "rules";
	/** What the backup queues with: the device takes PUTs with Content-Range. */
	private static final int PUT_RESUME = 0x80;
	/** A download goes on from the length of the phone's file. */
	private static final int RESUME = 0x10;
	/**
	 * A prefix, not a full action: firstProgress appends PROGRESS, KEY and PROGRESS_BYTES to build
	 * the extra names it reads.
	 */
	private static final String PROGRESS = "com.lorberia.sdk.services.BackgroundTransferService.action.";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private AndroidHost host;
	private StandInDevice returned;
	private File card;
	private BackgroundTransferServiceInterface bts;

	@Before
	public void setUp() throws Exception
	{
		// The device serves this folder. Backup exists from the start, so PUTs to /files/Backup
		// succeed, while Later is created only partway through the retry test.
		card = folder.newFolder("card");
		new File(card, "Backup").mkdir();
		host = new AndroidHost(card);
		// An array, so the anonymous connection can store the binder; it stays null until the
		// looper delivers onServiceConnected.
		IBinder[] bound = new IBinder[1];
		host.app.bindService(new Intent(host.app, BackgroundTransferService.class), new ServiceConnection()
		{
			@Override
			public void onServiceConnected(ComponentName name, IBinder service)
			{
				bound[0] = service;
			}

			@Override
			public void onServiceDisconnected(ComponentName name)
			{
			}
		}, Context.BIND_AUTO_CREATE);
		// Without this idle, onServiceConnected has not run yet and asInterface would be handed
		// null.
		shadowOf(Looper.getMainLooper()).idle();
		bts = BackgroundTransferServiceInterface.Stub.asInterface(bound[0]);
	}

	@After
	public void tearDown()
	{
		host.stop();
		// Only the device-gone test sets returned, so the other tests leave it null.
		if (returned != null)
			returned.stop();
	}

	@Test
	public void deviceGoneMidPutWaitsForDeviceThenResumesWithContentRange() throws Exception
	{
		// 24 << 20 is 25,165,824 bytes, so the PUT is still running when its first bytes reach the
		// card.
		File source = queue("big.bin", 24 << 20, "/files/Backup/big.bin");
		File target = new File(card, "Backup/big.bin");
		String address = host.device.getHost();
		int port = host.device.getPort();
		// stepUntil runs one looper task at a time, so the device can be stopped while the target
		// is only partly written.
		stepUntil(() -> target.length() > 0);
		host.device.stop();

		assertTrue(host.waitFor(() -> item(source).isWaitingForDevice(), 30000));
		long part = target.length();
		assertTrue(part > 0 && part < source.length());

		// Same address, port and card, so the new device already holds the partial file from the
		// first attempt.
		returned = new StandInDevice(card, address, port);
		// Broadcasts sent before foundDevice are counted here and skipped by firstProgress, so
		// only the resumed attempt's progress is read.
		int sent = shadowOf(host.app).getBroadcastIntents().size();
		bts.foundDevice(SERIAL, address, port);
		assertTrue(host.waitFor(() -> item(source).isCompleted(), 30000));
		assertArrayEquals(Files.readAllBytes(source.toPath()), Files.readAllBytes(target.toPath()));
		// The resumed PUT starts where the device's part ends.
		assertEquals(part, firstProgress(item(source).getKey(), sent));
		NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals("Backup complete", shadowOf(notifications).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TEXT));
	}

	@Test
	public void failedPutEndsInErrorAndRetryCompletesIt() throws Exception
	{
		// No Later folder on the card: both PUT attempts get 409.
		File source = queue("later.jpg", 100000, "/files/Later/later.jpg");
		assertTrue(host.waitFor(() -> item(source).isError(), 30000));
		// 109 while this app has an item in error; once the retry completes, hasError gives -1.
		assertEquals(109, bts.hasError(APP));

		new File(card, "Later").mkdir();
		long key = item(source).getKey();
		// retry returns true here; on the completed item below it returns false.
		assertTrue(bts.retry(key));
		assertTrue(host.waitFor(() -> item(source).isCompleted(), 30000));
		assertArrayEquals(Files.readAllBytes(source.toPath()), Files.readAllBytes(new File(card, "Later/later.jpg").toPath()));
		assertEquals(-1, bts.hasError(APP));
		assertFalse(bts.retry(key));
	}

	@Test
	public void pauseResumeAndCancel() throws Exception
	{
		File big = queue("big.bin", 24 << 20, "/files/Backup/big.bin");
		File target = new File(card, "Backup/big.bin");
		stepUntil(() -> target.length() > 0);
		long key = item(big).getKey();
		assertTrue(bts.pause(key));
		assertTrue(host.waitFor(() -> item(big).isPauseCompletedTransfer(), 30000));
		long copied = item(big).getCopiedSize();
		// A copied size strictly between 0 and the file length shows the pause took effect
		// mid-transfer.
		assertTrue(copied > 0 && copied < big.length());

		// Paused before it started, then cancelled: it never reaches the card.
		File small = queue("small.bin", 1000, "/files/Backup/small.bin");
		long smallKey = item(small).getKey();
		assertTrue(bts.pause(smallKey));
		// Checked at once, with no wait: pausing a queued item that has not started takes effect
		// immediately.
		assertTrue(item(small).isPauseCompletedTransfer());
		assertTrue(bts.cancel(smallKey));
		// cancel removes the record, so item() finds nothing.
		assertNull(item(small));

		assertTrue(bts.resume(key));
		assertTrue(host.waitFor(() -> item(big).isCompleted(), 60000));
		assertArrayEquals(Files.readAllBytes(big.toPath()), Files.readAllBytes(target.toPath()));
		assertFalse(new File(card, "Backup/small.bin").exists());
		// A completed item can no longer be cancelled.
		assertFalse(bts.cancel(key));
	}

	@Test
	public void resumedDownloadAppendsFromTheLocalLength() throws Exception
	{
		byte[] data = new byte[300000];
		new Random(1).nextBytes(data);
		Files.write(new File(card, "Backup/x.bin").toPath(), data);
		File dest = new File(folder.getRoot(), "x.bin");
		// The phone already holds the first 100,000 of 300,000 bytes. With RESUME the download
		// goes on from there, and the final file equals all of data only if the other 200,000
		// bytes are appended.
		Files.write(dest.toPath(), Arrays.copyOf(data, 100000));
		File remote = new File("/Backup/x.bin");
		// The phone has room for the download.
		ShadowStatFs.registerStats(folder.getRoot(), 100000, 100000, 100000);
		BackgroundTransferItem item = BackgroundTransferItem.CreateCopyFromRequest(SERIAL, "StandIn", host.device.getHost(),
				host.device.getPort(), "0001", "CARD", remote.getPath(), data.length, new Date(), dest.getPath(), 0, RESUME);
		assertTrue(bts.beginItemTransfer());
		assertTrue(bts.addItem(item, null, null, APP, "cache****0****__LOCAL__"));
		assertTrue(bts.commitItemTransfer());
		// For a download the item's source is the remote path, so item() is given remote.
		assertTrue(host.waitFor(() -> item(remote).isCompleted(), 30000));
		assertArrayEquals(data, Files.readAllBytes(dest.toPath()));
	}

	@Test
	public void existingTargetIsKeptAndTheCopyTakesTheNextNumber() throws Exception
	{
		Files.write(new File(card, "Backup/IMG_0.jpg").toPath(), new byte[10]);
		File source = queue("IMG_0.jpg", 1000, "/files/Backup/IMG_0.jpg");
		assertTrue(host.waitFor(() -> item(source).isCompleted(), 30000));
		// The existing 10-byte IMG_0.jpg stays as it is, and the new copy is written as IMG_1.jpg.
		assertArrayEquals(Files.readAllBytes(source.toPath()), Files.readAllBytes(new File(card, "Backup/IMG_1.jpg").toPath()));
		assertEquals(10, new File(card, "Backup/IMG_0.jpg").length());
	}

	/** Queues a new phone file for the card in one batch, as BackgroundTransferProxy.queueCopyToDevice does. */
	private File queue(String name, int size, String dest) throws Exception
	{
		byte[] data = new byte[size];
		// Seeded with the size, so files of different sizes get different contents, and a rerun
		// produces the same bytes.
		new Random(size).nextBytes(data);
		File source = new File(folder.getRoot(), name);
		Files.write(source.toPath(), data);
		BackgroundTransferItem item = BackgroundTransferItem.CreateCopyToRequest(SERIAL, "StandIn", host.device.getHost(),
				host.device.getPort(), "0001", "CARD", source.getPath(), dest, 0, PUT_RESUME);
		assertTrue(bts.beginItemTransfer());
		assertTrue(bts.addItem(item, null, null, APP, "cache****0****__LOCAL__"));
		assertTrue(bts.commitItemTransfer());
		return source;
	}

	/** The service's record of the item from this source, or null. */
	private BackgroundTransferItem item(File source)
	{
		try
		{
			BackgroundTransferItem found = null;
			// beginFetch opens a handle. fetch yields items until null, and endFetch closes the
			// handle. If several items share a source, the last one wins.
			int fetch = bts.beginFetch(APP, true);
			for (BackgroundTransferItem item; (item = bts.fetch(fetch)) != null;)
				if (item.getSource().equals(source.getPath()))
					found = item;
			bts.endFetch(fetch);
			return found;
		}
		catch (Exception e)
		{
			// The fetch calls may throw checked exceptions; wrapping them lets item() be called
			// inside the BooleanSupplier lambdas.
			throw new IllegalStateException(e);
		}
	}

	/** The bytes of the first progress broadcast for the item among those sent after the given count. */
	private long firstProgress(long key, int after)
	{
		List<Intent> sent = shadowOf(host.app).getBroadcastIntents();
		// Starts at index after, so earlier broadcasts are skipped. It returns -1 when no progress
		// broadcast for the key follows.
		for (Intent intent : sent.subList(after, sent.size()))
			if (intent.hasExtra(PROGRESS + "PROGRESS") && intent.getLongExtra(PROGRESS + "KEY", -1) == key)
				return intent.getLongExtra(PROGRESS + "PROGRESS_BYTES", -1);
		return -1;
	}

	/**
	 * Runs the main looper one task at a time until the condition holds, so the test can act while
	 * a transfer is under way.
	 */
	private static void stepUntil(BooleanSupplier condition) throws InterruptedException
	{
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		// Gives up after 30 seconds of wall time.
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean())
		{
			assertTrue("timed out", System.currentTimeMillis() < end);
			// When the looper has nothing queued, sleeping gives worker threads time to post the
			// next task; otherwise exactly one task runs, and the condition is checked again.
			if (looper.isIdle())
				Thread.sleep(1);
			else
				looper.runOneTask();
		}
	}
}

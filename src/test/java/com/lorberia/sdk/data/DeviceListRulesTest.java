package com.lorberia.sdk.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;

import com.lorberia.sdk.impl.SettingsManager;
import com.lorberia.sdk.impl.WearableSDK;
import com.lorberia.standin.StandInDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The rules the connection jobs rest on: how the device list merges the access-point ("D") and
 * home-network ("S") sightings the Connectivity service reports and ages what it no longer sees,
 * and how the settings' card and client elements are read.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceListRulesTest
{
	private static final String AP = "D\tStandIn\tD0:E4:0B:FC:00:01\t-40\tWFS_WPA2";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private StandInDevice device;
	private String home;
	private SmartDeviceList list;

	@Before
	public void setUp() throws Exception
	{
		device = new StandInDevice(folder.getRoot(), "127.0.0.2", 0);
		home = "S\tStandIn\t127.0.0.2\t" + device.getPort();
		// Nothing binds the Connectivity service here, so only the reports below reach the list.
		WearableSDK.getInstance().getConnectivityProxy().addDeviceListHandler(deviceList -> list = deviceList, true);
	}

	@After
	public void tearDown()
	{
		device.stop();
	}

	@Test
	public void sightingsOfOneDeviceMergeIntoOneEntry()
	{
		report(AP, home, "S\tLoopback\t127.0.0.1\t80");
		Device merged = only();
		assertEquals("StandIn", merged.getName());
		assertTrue(merged.isApModeSupported() && merged.isHomeNetworkSupported());

		// The home sighting's settings give its MAC; the entry stays the one device.
		waitFor(() -> merged.getHomeNetworkDevice().hasMAC());
		assertEquals("D2:E4:0B:FC:00:01", merged.getHomeNetworkDevice().getMAC());
		assertSame(merged, only());

		// Later reports of either sighting alone are merged into it.
		report(home);
		report(AP);
		assertSame(merged, only());
		assertTrue(merged.isApModeSupported() && merged.isHomeNetworkSupported());
	}

	@Test
	public void unseenSightingsAndDevicesAgeOut()
	{
		report(AP, home);
		Device seen = only();
		waitFor(() -> seen.getHomeNetworkDevice().hasMAC());

		// An access point seen in every other report stays.
		for (int i = 0; i < 20; i++)
		{
			report(home);
			report(AP, home);
		}
		assertTrue(seen.isApModeSupported());

		// The home sighting goes after 16 reports without it.
		for (int i = 0; i < 15; i++)
			report(AP);
		assertTrue(seen.isHomeNetworkSupported());
		report(AP);
		assertFalse(seen.isHomeNetworkSupported());
		assertTrue(seen.isApModeSupported());

		// The device goes after 64 reports without it.
		for (int i = 0; i < 63; i++)
			report();
		assertSame(seen, only());
		report();
		assertEquals(0, list.size());
	}

	@Test
	public void settingsReadCardsAndHomeNetworkClient()
	{
		String mounted = "<card status=\"mounted\" format=\"exFAT\" label=\"CARD\" serial=\"0001\" path=\"/files\" free=\"1000\" total=\"4000\" blocksize=\"512\"/>";
		SettingsManager settings = settings(2050, mounted + "<card status=\"none\"/>",
				"<client ssid=\"Tom%2BJerry+Net\" status=\"connected\" ip=\"192.168.1.20\"/>");
		assertEquals(1, settings.getNumberOfCards());
		CardInfo card = settings.getCard(0);
		assertEquals(CardStatus.CS_Mounted, card.getStatus());
		assertEquals(CardFormat.CF_EXFAT, card.getFormat());
		assertEquals(1000, card.getFree());
		assertEquals(3000, card.getUsed());
		assertEquals(512, card.getBlockSize());
		assertTrue(card.hasReadOnlyFlag() && !card.isReadOnly());
		assertFalse(settings.getUSBMode());
		assertEquals("Tom+Jerry Net", settings.getHomeNetworkStatus().getSSID());
		assertTrue(settings.getHomeNetworkStatus().isConnected());
		assertEquals("192.168.1.20", settings.getHomeNetworkStatus().getIP());

		// A card that is not mounted is read-only; a client without an address gives no status.
		settings = settings(2050, mounted.replace("mounted", "unformatted"), "<client ssid=\"Home\" status=\"connecting\" ip=\"0.0.0.0\"/>");
		assertTrue(settings.getCard(0).isReadOnly());
		assertNull(settings.getHomeNetworkStatus());

		// No card means USB mode from firmware 2009 on; before 914 there is no read-only flag.
		assertTrue(settings(2050, "<card status=\"none\"/>", "").getUSBMode());
		settings = settings(900, "<card status=\"none\"/>", "");
		assertEquals(0, settings.getNumberOfCards());
		assertFalse(settings.getUSBMode());
		assertFalse(settings(900, mounted, "").getCard(0).hasReadOnlyFlag());
	}

	@Test
	public void settingsWithAStoredErrorWithoutDateAndTheirFeaturesGoThroughAParcel()
	{
		// Before firmware 2009 the stored error has no date.
		SettingsManager settings = settings(1000, "<card status=\"none\"/>", "<storederror description=\"Boom\" file=\"a.c\" line=\"7\"/>");
		Parcel parcel = Parcel.obtain();
		settings.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		SettingsManager copy = SettingsManager.CREATOR.createFromParcel(parcel);
		assertEquals("Boom", copy.getLastError().getDescription());
		// The features go through as well: from firmware 563 on, firmware update is one of them.
		assertTrue(copy.getFeatures().hasFWUpdate());
	}

	@Test
	public void settingsWithoutAModelTakeItFromTheMac()
	{
		SettingsManager settings = new SettingsManager("<settings><ssid>StandIn</ssid><version>v</version><numericversion>2050</numericversion>"
				+ "<model></model><serial>D0:E4:0B:FC:00:01</serial></settings>");
		assertEquals("A03S", settings.getModelName());
	}

	private static SettingsManager settings(int version, String cards, String client)
	{
		return new SettingsManager("<settings><ssid>StandIn</ssid><version>v</version><numericversion>" + version
				+ "</numericversion><model>A03S</model><buildmodel>A03S</buildmodel><serial>D0:E4:0B:FC:00:01</serial>"
				+ client + cards + "<appversion><android>0</android></appversion></settings>");
	}

	// A scan report of the Connectivity service, as ConnectivityProxy receives it.
	private static void report(String... sightings)
	{
		Intent update = new Intent("com.lorberia.sdk.services.Connectivity.action.WIFI_UPDATE");
		update.putStringArrayListExtra("com.lorberia.sdk.services.Connectivity.WIFI_DATA", new ArrayList<String>(Arrays.asList(sightings)));
		RuntimeEnvironment.getApplication().sendBroadcast(update);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Device only()
	{
		List<Device> devices = list.getDeviceResults(false, null);
		assertEquals(1, devices.size());
		return devices.get(0);
	}

	private static void waitFor(java.util.function.BooleanSupplier condition)
	{
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end)
		{
			shadowOf(Looper.getMainLooper()).idle();
			try
			{
				Thread.sleep(50);
			}
			catch (InterruptedException e)
			{
				return;
			}
		}
		assertTrue(condition.getAsBoolean());
	}
}

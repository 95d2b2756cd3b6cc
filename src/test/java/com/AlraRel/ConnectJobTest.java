package com.AlraRel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.nsd.NsdManager;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.Preference;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;
import com.AlraRel.ui.activities.AlraRelPickerActivity;
import com.AlraRel.ui.activities.MainActivity;
import com.AlraRel.ui.activities.StartActivity;
import com.AlraRel.ui.activities.settings.ListViewSettingsActivity;
import com.lorberia.sdk.data.BatteryState;
import com.lorberia.sdk.data.Device;
import com.lorberia.sdk.data.FileEntry;
import com.lorberia.sdk.impl.WearableSDK;
import com.lorberia.standin.AndroidHost;
import com.lorberia.standin.StandInDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowScanResult;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The connection jobs through the app's own screens and the SDK against the stand-in device:
 * finding and connecting on the home network and in direct (access point) mode, browsing,
 * device monitoring, switching and disconnecting, and a wrong home-network password.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectJobTest
{
	/**
	 * Identity of the direct-mode access point: placed in the scan result, then expected back as
	 * the joined network, the typed password and the device's MAC.
	 */
	private static final String AP_SSID = "StandIn";
	private static final String AP_BSSID = "D0:E4:0B:FC:00:01";
	private static final String AP_PASSWORD = "standin-key";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private AndroidHost host;
	/**
	 * Set only by connectDirect, so tearDown stops it only when not null.
	 */
	private StandInDevice apDevice;

	@Before
	public void setUp() throws Exception
	{
		// Music/ holds a.txt (20 bytes), b.txt (5 bytes) and Sub/; the root big.txt and small.txt.
		File music = folder.newFolder("Music");
		new File(music, "Sub").mkdir();
		Files.write(new File(music, "a.txt").toPath(), new byte[20]);
		Files.write(new File(music, "b.txt").toPath(), new byte[5]);
		Files.write(folder.newFile("big.txt").toPath(), new byte[300]);
		Files.write(folder.newFile("small.txt").toPath(), new byte[3]);
		host = new AndroidHost(folder.getRoot());
		// The picker scans only with the location permission; StartActivity asks for the rest.
		shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
	}

	@After
	public void tearDown()
	{
		host.stop();
		if (apDevice != null)
			apDevice.stop();
	}

	@Test
	public void homeNetworkDeviceIsListedConnectedAndBrowsedInTheChosenOrder()
	{
		StartActivity start = host.launch();
		AlraRelPickerActivity picker = picker(start);
		// Position 1 is where the found drive shows; picker() has already waited for more than two
		// rows with an item there.
		Device listed = (Device) ((ListView) picker.findViewById(R.id.deviceList)).getAdapter().getItem(1);
		assertEquals(AndroidHost.DEVICE_NAME, listed.getName());
		// The home-network drive's MAC, which differs from the access point's BSSID checked in
		// direct mode.
		assertEquals("D2:E4:0B:FC:00:01", listed.getMAC());

		MainActivity main = host.pick(start, picker);
		assertShows(main, "Music", "big.txt", "small.txt");
		tap(main, "Music");
		assertShows(main, "Sub", "a.txt", "b.txt");
		main.onBackPressed();
		assertShows(main, "Music", "big.txt", "small.txt");

		// Sort options: by size, descending, folders not first.
		clickMenu(main, R.string.menuSortOptions);
		// host.next hands over the activity that main started, here the sort options screen.
		ListViewSettingsActivity options = (ListViewSettingsActivity) host.next(main);
		choose(options, "sortPref", "size");
		choose(options, "sortDirectionPref", "descending");
		choose(options, "foldersPref", false);
		// The new order shows only after the next listing is loaded, hence tapping into Music
		// again.
		options.finish();

		tap(main, "Music");
		// Size descending puts a.txt (20 bytes) before b.txt (5 bytes); with folders not first,
		// Sub comes last, as Music does at the root after big.txt (300) and small.txt (3).
		assertShows(main, "a.txt", "b.txt", "Sub");
		main.onBackPressed();
		assertShows(main, "big.txt", "small.txt", "Music");
	}

	@Test
	public void directModeJoinsTheAccessPointWithItsPasswordAndListsTheRoot() throws Exception
	{
		MainActivity main = connectDirect();

		// Index 0 is the network the app set up for the access point.
		WifiConfiguration joined = wifi().getConfiguredNetworks().get(0);
		// WifiConfiguration keeps the SSID and pre-shared key wrapped in double quotes.
		assertEquals("\"" + AP_SSID + "\"", joined.SSID);
		assertEquals("\"" + AP_PASSWORD + "\"", joined.preSharedKey);
		Device device = WearableSDK.getInstance().getCurrentDevice();
		assertFalse(device.isConnectedViaHomeNetwork());
		assertEquals(AP_BSSID, device.getMAC());
		assertShows(main, "Music", "big.txt", "small.txt");
	}

	@Test
	public void monitoringFollowsBatteryUsbModeAndCard()
	{
		MainActivity main = connectHome();
		TextView empty = (TextView) main.findViewById(R.id.emptyLabel);
		AbsListView files = (AbsListView) main.findViewById(R.id.main_list_view);

		// With firmware 2009 and later a drive without a card is in USB mode.
		host.device.batteryStatus = "low";
		host.device.cardMounted = false;
		poll(() -> empty.getVisibility() == View.VISIBLE);
		assertEquals(main.getString(R.string.cardCheckSDUSB), empty.getText().toString());
		assertEquals(View.GONE, files.getVisibility());
		assertEquals(BatteryState.BS_Low, WearableSDK.getInstance().getCurrentDevice().getDeviceSettings().getBattery().getBatteryState());

		host.device.cardMounted = true;
		poll(() -> files.getVisibility() == View.VISIBLE);

		// Older firmware reports the card taken out, and put back.
		host.device.numericVersion = 1100;
		host.device.cardMounted = false;
		poll(() -> empty.getVisibility() == View.VISIBLE);
		assertEquals(main.getString(R.string.cardCheckNoSD), empty.getText().toString());
		host.device.cardMounted = true;
		poll(() -> files.getVisibility() == View.VISIBLE);
		assertShows(main, "Music", "big.txt", "small.txt");
	}

	@Test
	public void switchMenuReturnsToThePickerWhichConnectsAgain()
	{
		MainActivity main = connectHome();
		clickMenu(main, R.string.menuSwitchAlraRel);
		assertTrue(main.isFinishing());

		Activity start = host.next(main);
		// StartActivity is reopened with SHOW_AP_LIST "1", so it goes straight to the picker.
		assertEquals("1", start.getIntent().getStringExtra("SHOW_AP_LIST"));
		AlraRelPickerActivity picker = picker((StartActivity) start);
		assertShows(host.pick((StartActivity) start, picker), "Music", "big.txt", "small.txt");
	}

	@Test
	public void tappingTheConnectedNotificationDisconnectsTheDirectDevice() throws Exception
	{
		connectDirect();
		NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification id 43 is the one the app posts while connected.
		Notification connected = shadowOf(notifications).getNotification(43);
		connected.contentIntent.send();
		// Sending the PendingIntent only queues the start; idling delivers it.
		shadowOf(Looper.getMainLooper()).idle();

		Intent leave = shadowOf(host.app).getNextStartedActivity();
		// The flag "2" makes StartActivity disconnect and finish, which the asserts below check:
		// no current device, no configured network left, no notification.
		assertEquals("2", leave.getStringExtra("flag"));
		StartActivity start = host.start(StartActivity.class, leave);
		assertTrue(start.isFinishing());
		assertNull(WearableSDK.getInstance().getCurrentDevice());
		assertTrue(wifi().getConfiguredNetworks().isEmpty());
		assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
	}

	@Test
	public void wrongHomeNetworkPasswordIsAskedForAgain()
	{
		// The drive logs in with realm = its SSID, which is the name it announces.
		host.device.ssid = AndroidHost.DEVICE_NAME;
		// The drive now rejects any other password, so connecting first needs a password typed in
		// the dialog.
		host.device.setHomePassword("right-password");
		StartActivity start = host.launch();
		AlraRelPickerActivity picker = picker(start);
		ListView list = (ListView) picker.findViewById(R.id.deviceList);
		list.getAdapter().getView(1, null, list).performClick();
		// A click on row 1 makes the picker finish with its choice, which returnResult hands to
		// StartActivity.
		assertTrue(host.waitFor(picker::isFinishing, 20000));
		host.returnResult(picker, start);

		AlertDialog asked = dialog(R.string.homeNetworkPasswordTitle);
		enterPassword(asked, "wrong-password");
		AlertDialog askedAgain = dialog(R.string.homeNetworkPasswordTitle);
		// A rejected password brings a new dialog, and nothing is started until the right one is
		// entered.
		assertNotSame(asked, askedAgain);
		assertNull(shadowOf(start).peekNextStartedActivity());

		enterPassword(askedAgain, "right-password");
		assertShows(awaitMain(start), "Music", "big.txt", "small.txt");
	}

	// Direct mode: the drive's access point is in the scan, the user picks it, confirms the
	// direct-link warning and types the Wi-Fi password; the phone joins the network the app set up.
	private MainActivity connectDirect() throws Exception
	{
		// alrarel. is this machine by the JVM hosts file (jdk.net.hosts.file, src/test/resources/alrarel.hosts).
		apDevice = new StandInDevice(folder.getRoot(), InetAddress.getByName("alrarel.").getHostAddress(), 80);
		// One WPA2 network at -40 dBm on 2437 MHz (channel 6), the only scan result the picker
		// sees.
		shadowOf(wifi()).setScanResults(Collections.singletonList(
				ShadowScanResult.newInstance(AP_SSID, AP_BSSID, "[WPA2-PSK-CCMP][ESS]", -40, 2437)));

		StartActivity start = host.launch();
		AlraRelPickerActivity picker = (AlraRelPickerActivity) host.next(start);
		ListView list = (ListView) picker.findViewById(R.id.deviceList);
		// While the phone is on a home network the picker waits eight scans (5 s apart) for the
		// drive to show up there before it offers the access point.
		assertTrue(host.waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
			// Row 1 is read only once more than two rows exist.
			Device listed = list.getAdapter().getCount() > 2 ? (Device) list.getAdapter().getItem(1) : null;
			return listed != null && !listed.isWaitingForHomeNetwork();
		}, 20000));
		assertEquals(AP_SSID, ((Device) list.getAdapter().getItem(1)).getName());
		list.getAdapter().getView(1, null, list).performClick();
		// Direct mode first warns about the direct link; confirming goes on to connect.
		dialog(R.string.directConnectWarningTitle).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(host.waitFor(picker::isFinishing, 20000));
		// backFrom, not a bare returnResult, so StartActivity is also paused and resumed as after
		// a real picker.
		backFrom(picker, start);

		// The Wi-Fi password dialog carries this message string as its title.
		enterPassword(dialog(R.string.deviceSettingsGeneralPasswordMessage), AP_PASSWORD);
		// Robolectric's WifiManager joins the network the app enabled on its reconnect() (SSID,
		// DHCP); the host completes the association with the access point.
		assertTrue(host.waitFor(() -> wifi().getDhcpInfo() != null, 20000));
		WifiInfo info = wifi().getConnectionInfo();
		// A BSSID plus COMPLETED supplicant state makes the phone look associated with the drive's
		// access point.
		shadowOf(info).setBSSID(AP_BSSID);
		shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
		shadowOf(wifi()).setConnectionInfo(info);
		return awaitMain(start);
	}

	// The showing dialog with this title, the newest first.
	private AlertDialog dialog(int title)
	{
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		// Walking from the end returns the newest match; dismissed dialogs stay in the list, so
		// isShowing is checked.
		for (int i = shown.size() - 1; i >= 0; i--)
		{
			if (shown.get(i) instanceof AlertDialog && shown.get(i).isShowing()
					&& host.app.getString(title).equals(String.valueOf(shadowOf((AlertDialog) shown.get(i)).getTitle())))
				return (AlertDialog) shown.get(i);
		}
		throw new AssertionError("no dialog " + host.app.getString(title));
	}

	// As AndroidHost.picker, but announces the drive only once the picker's discovery runs:
	// AndroidHost.announce fails on a service type nobody browses yet.
	private AlraRelPickerActivity picker(StartActivity start)
	{
		AlraRelPickerActivity picker = (AlraRelPickerActivity) host.next(start);
		NsdManager nsd = (NsdManager) host.app.getSystemService(Context.NSD_SERVICE);
		// Announcing before a listener for _http._tcp is registered fails, so this wait comes
		// first.
		assertTrue(host.waitFor(() -> shadowOf(nsd).getDiscoveryListeners("_http._tcp") != null, 20000));
		ListView list = (ListView) picker.findViewById(R.id.deviceList);
		// The announcement is repeated each round until the drive appears in the list.
		assertTrue(host.waitFor(() -> { host.announce(); return list.getAdapter().getCount() > 2 && list.getAdapter().getItem(1) != null; }, 20000));
		return picker;
	}

	private MainActivity connectHome()
	{
		StartActivity start = host.launch();
		return host.pick(start, picker(start));
	}

	private WifiManager wifi()
	{
		return (WifiManager) host.app.getSystemService(Context.WIFI_SERVICE);
	}

	// AndroidHost hands the result on but leaves the lifecycle alone; as Android does, the finished
	// picker is paused and StartActivity, covered by it, gets its result and is resumed.
	private void backFrom(Activity picker, Activity start)
	{
		Instrumentation lifecycle = new Instrumentation();
		lifecycle.callActivityOnPause(picker);
		// The picker pauses before StartActivity, as when the finished picker leaves.
		lifecycle.callActivityOnPause(start);
		host.returnResult(picker, start);
		lifecycle.callActivityOnResume(start);
	}

	private MainActivity awaitMain(StartActivity start)
	{
		Activity[] main = new Activity[1];
		// A one-element array carries the activity out of the lambda, which cannot assign a local.
		assertTrue("MainActivity started", host.waitFor(() -> (main[0] = host.next(start)) != null, 40000));
		AbsListView files = (AbsListView) main[0].findViewById(R.id.main_list_view);
		// MainActivity counts as ready only once its first listing has arrived.
		assertTrue(host.waitFor(() -> files.getCount() > 0, 20000));
		return (MainActivity) main[0];
	}

	private void enterPassword(AlertDialog dialog, String password)
	{
		((EditText) dialog.findViewById(R.id.passwordField)).setText(password);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs what the OK click queued, such as the login attempt or the next dialog.
		shadowOf(Looper.getMainLooper()).idle();
	}

	// Lets monitoring intervals pass until the screen follows the drive's state.
	private void poll(BooleanSupplier shown)
	{
		// Each round lets 15 s pass on the main looper, enough for a monitoring interval, until
		// the screen matches.
		assertTrue(host.waitFor(() -> { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15)); return shown.getAsBoolean(); }, 20000));
	}

	private static List<String> names(MainActivity main)
	{
		AbsListView files = (AbsListView) main.findViewById(R.id.main_list_view);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < files.getAdapter().getCount(); i++)
		{
			String path = ((FileEntry) files.getAdapter().getItem(i)).getPath();
			// The name is the last path segment; a path with no slash gives lastIndexOf -1 and so
			// the whole path.
			names.add(path.substring(path.lastIndexOf('/') + 1));
		}
		return names;
	}

	private void assertShows(MainActivity main, String... expected)
	{
		// The wait's outcome is ignored; the assertEquals after it reports the listing actually
		// shown.
		host.waitFor(() -> names(main).equals(Arrays.asList(expected)), 20000);
		assertEquals(Arrays.asList(expected), names(main));
	}

	private void tap(MainActivity main, String name)
	{
		AbsListView files = (AbsListView) main.findViewById(R.id.main_list_view);
		int index = names(main).indexOf(name);
		// A missing name gives index -1, so the lookup fails here.
		files.getAdapter().getView(index, null, files).performClick();
	}

	private static void choose(ListViewSettingsActivity options, String key, Object value)
	{
		Preference preference = options.findPreference(key);
		// Calls the change listener directly, as choosing in the list would; true means the value
		// was accepted.
		assertTrue(key, preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value));
	}

	private static void clickMenu(Activity activity, int title)
	{
		MenuBuilder menu = new MenuBuilder(activity);
		// The menu is built the same way the activity builds its own options menu, then searched
		// by title.
		activity.onCreateOptionsMenu(menu);
		if (!click(menu, activity.getString(title)))
			fail("no menu item " + activity.getString(title));
	}

	private static boolean click(MenuBuilder menu, String title)
	{
		for (int i = 0; i < menu.size(); i++)
		{
			MenuItem item = menu.getItem(i);
			if (title.equals(String.valueOf(item.getTitle())))
				return menu.performItemAction(item, 0);
			// Items placed under a submenu, such as an overflow, are searched as well.
			if (item.hasSubMenu() && click((MenuBuilder) item.getSubMenu(), title))
				return true;
		}
		return false;
	}
}

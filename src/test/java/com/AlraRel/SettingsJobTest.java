/*
 * Checks the device settings jobs end to end: each test connects to a StandInDevice through
 * AndroidHost, opens screens by invoking menu items and preference click listeners, feeds values
 * through preference change listeners and dialog fields, then reads the device's fields to see
 * that the change arrived. The field top tracks the activity in front so tearDown can pause it,
 * and show and back pause and resume activities by hand because the host leaves that to the test.
 * Almost every wait goes through until, which advances the main looper 250 ms per poll so the
 * app's timers fire and the device's replies are handled.
 */
package com.AlraRel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Context;
import android.content.DialogInterface;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.AlraRel.ui.activities.AlraRelPickerActivity;
import com.AlraRel.ui.activities.HiddenNetworkActivity;
import com.AlraRel.ui.activities.MainActivity;
import com.AlraRel.ui.activities.NetworkPickerActivity;
import com.AlraRel.ui.activities.StartActivity;
import com.lorberia.sdk.PBKDF2.PBKDF2;
import com.lorberia.sdk.data.Device;
import com.lorberia.sdk.data.HomeNetworkInfo;
import com.lorberia.sdk.data.SecurityModel;
import com.lorberia.sdk.impl.WearableSDK;
import com.lorberia.standin.AndroidHost;
import com.lorberia.standin.StandInDevice;
import com.android.internal.view.menu.MenuBuilder;
import com.android.internal.view.menu.MenuItemImpl;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowScanResult;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The device-settings jobs through the app's settings screens and the SDK against the stand-in
 * device: each change must reach the device, which the stand-in's state shows.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * BSSID that the WiFi scan reports for the drive's access point and that the join copies into
	 * the connection info.
	 */
	private static final String AP_BSSID = "D0:E4:0B:FC:00:01";
	/**
	 * Access-point password for the direct connection; the app keeps it and reuses it later for
	 * the home-network login.
	 */
	private static final String AP_PASSWORD = "standin-key";

	private AndroidHost host;
	/** The activity in front, paused at the end so that none of its timers outlives the test. */
	private Activity top;
	/**
	 * Normally host.device; connectDirect replaces it with its own device, which tearDown then
	 * stops separately.
	 */
	private StandInDevice device;

	@Before
	public void setUp() throws Exception
	{
		host = new AndroidHost(folder.getRoot());
		device = host.device;
	}

	@After
	public void tearDown()
	{
		// Pausing the front activity first stops its timers before the host shuts down.
		if (top != null)
			new Instrumentation().callActivityOnPause(top);
		host.stop();
		// Only a device connectDirect made differs from host.device and needs its own stop.
		if (device != host.device)
			device.stop();
	}

	@Test
	public void settingsScreenShowsTheRefreshedDevice()
	{
		MainActivity main = host.connect();
		// Set after connecting, so the settings screen must read the device again to show the low
		// battery.
		device.batteryStatus = "low";
		PreferenceActivity settings = openSettings(main);
		assertTrue(until(() -> main.getString(R.string.batteryLow).equals(String.valueOf(settings.findPreference("batteryPref").getSummary()))));
		assertEquals("StandIn", settings.findPreference("deviceGroup").getTitle().toString());
	}

	@Test
	public void generalSettingsRenameTheOpenDeviceAndSetItsPowerSaving()
	{
		PreferenceActivity general = open(openSettings(host.connect()), "generalPref");

		// The empty name and the too-long name are both refused with the change-name dialog; only
		// the third name reaches the device.
		change(general, "namePref", "");
		ok(dialog(R.string.deviceSettingsGeneralChangeName));
		change(general, "namePref", "A name that is much too long for it");
		ok(dialog(R.string.deviceSettingsGeneralChangeName));
		change(general, "namePref", "Travel Drive");
		ok(dialog(R.string.settingsSave));
		assertEquals("Travel Drive", device.ssid);
		// A new name is posted without restart=allowed.
		assertEquals(0, device.restarts);

		// The value is passed as a string, and the device keeps the number 30.
		change(general, "timerPref", "30");
		ok(dialog(R.string.settingsSave));
		assertEquals(30, device.timeout);
	}

	@Test
	public void generalSettingsTurnWifiSecurityOnAndOff()
	{
		PreferenceActivity general = open(openSettings(host.connect()), "generalPref");

		// Turning security on asks for a password; "short" is refused and the same dialog comes
		// back for a second try.
		change(general, "securePref", true);
		enter(dialog(R.string.deviceSettingsGeneralPasswordTitle), "short");
		ok(dialog(R.string.deviceSettingsGeneralPasswordTitle));
		enter(dialog(R.string.deviceSettingsGeneralPasswordTitle), "travel-key");
		ok(dialog(R.string.settingsSave));
		assertEquals("wpa", device.security);
		// The device keeps the PBKDF2 key derived from the password and the current name, not the
		// password itself.
		assertEquals(wpaKey("travel-key", "StandIn"), device.wifiKey);
		assertEquals("all", device.auth);
		assertEquals(SecurityModel.generateAuthHash("StandIn", "travel-key", false), device.authHash);
		// Turning security on restarts the device once, unlike the rename before it.
		assertEquals(1, device.restarts);

		// The app knows the password now, so a new name needs none and takes the key along.
		change(general, "namePref", "Travel Drive");
		ok(dialog(R.string.settingsSave));
		assertEquals("Travel Drive", device.ssid);
		// The key depends on the name too, so a rename sends a new key derived from the new name.
		assertEquals(wpaKey("travel-key", "Travel Drive"), device.wifiKey);
		assertEquals(SecurityModel.generateAuthHash("Travel Drive", "travel-key", false), device.authHash);

		change(general, "securePref", false);
		ok(dialog(R.string.settingsSave));
		assertEquals("none", device.security);
		assertNull(device.wifiKey);
		assertEquals("none", device.auth);
	}

	@Test
	public void generalSettingsRenameAsksForTheWifiPasswordTheAppDoesNotKnow()
	{
		// The device is secured with a key the app never learned, so a rename must first ask for
		// the password.
		device.security = "wpa2";
		device.wifiKey = wpaKey("drive-secret", "StandIn");
		PreferenceActivity general = open(openSettings(host.connect()), "generalPref");

		change(general, "namePref", "Travel Drive");
		ok(dialog(R.string.deviceSettingsGeneralChangeName));
		enter(dialog(R.string.deviceSettingsGeneralPasswordTitle), "drive-secret");
		ok(dialog(R.string.settingsSave));
		assertEquals("Travel Drive", device.ssid);
		assertEquals(wpaKey("drive-secret", "Travel Drive"), device.wifiKey);
	}

	@Test
	public void advancedSettingsTurnTheAccessPointOffAndChangeTheChannel()
	{
		// The advanced screen sits under the connectivity screen.
		PreferenceActivity advanced = open(open(openSettings(host.connect()), "connectivityPref"), "advancedPref");

		change(advanced, "apPref", false);
		ok(dialog(R.string.settingsSave));
		assertFalse(device.ap);

		change(advanced, "channelPref", "11");
		ok(dialog(R.string.settingsSave));
		assertEquals(11, device.channel);
	}

	@Test
	public void aboutScreensShowFirmwareSerialLicenceStoredErrorAndCard() throws Exception
	{
		// The error fields, the licence file and the full card feed the summaries on the about and
		// storage screens.
		device.errorDescription = "Card write failed";
		device.errorFile = "sdcard.c";
		device.errorLine = 212;
		device.errorTime = 1700000000L;
		device.licenseFile = folder.newFile("licenses.txt");
		Files.write(device.licenseFile.toPath(), "Stand-in firmware licences".getBytes(StandardCharsets.UTF_8));
		device.cardFull = true;
		PreferenceActivity about = open(openSettings(host.connect()), "aboutPref");

		assertTrue(until(() -> String.valueOf(about.findPreference("licensePref").getSummary()).endsWith("Stand-in firmware licences")));
		assertEquals("4.1.0 (2050S) (2050)", about.findPreference("firmwareVersionPref").getSummary().toString());
		assertEquals("D2:E4:0B:FC:00:01", about.findPreference("serialPref").getSummary().toString());
		// The last-error summary joins the description and "(file:line)", then a newline and the
		// time.
		assertTrue(about.findPreference("lastErrorPref").getSummary().toString().startsWith("Card write failed (sdcard.c:212)\n2050 "));

		PreferenceActivity card = open(about, "storagePref");
		assertTrue(until(() -> card.findPreference("labelPref").getSummary() != null));
		assertEquals("CARD", card.findPreference("labelPref").getSummary().toString());
		assertEquals("FAT32", card.findPreference("formatPref").getSummary().toString());
		// A full card shows 0B free.
		assertEquals("0B", card.findPreference("freePref").getSummary().toString());
		// Capacity comes from the folder's total space, formatted by the app's own formatSize.
		assertEquals(AlraRelApplication.formatSize(folder.getRoot().getTotalSpace()), card.findPreference("capacityPref").getSummary().toString());
	}

	@Test
	public void homeNetworksAreListedSecuredScannedAddedConnectedAndRemoved() throws Exception
	{
		// Home networks are tested over the direct connection, with the phone on the drive's own
		// access point.
		MainActivity main = connectDirect();
		// sidelink starts off; opening the home screen must turn it on, which is checked below.
		device.sidelink = false;
		device.savedNetworks.add(new StandInDevice.Network("Office", "wpa2", 50));
		device.scanResults.add(new StandInDevice.Network("Home Net", "wpa2", 40));
		device.scanResults.add(new StandInDevice.Network("Cafe", "none", 60));
		PreferenceActivity connectivity = open(openSettings(main), "connectivityPref");
		// The drive is still joining Office, so its lists answer "locked" for a few reads.
		device.clientSsid = "Office";
		device.clientStatus = "connecting";
		// connectingReads is how many list reads the device answers "locked" before the screen
		// sees Office.
		device.connectingReads = 5;
		PreferenceActivity home = open(connectivity, "homePref");

		assertTrue(until(() -> device.sidelink));
		assertTrue(until(() -> rows(home).equals(Arrays.asList("Office"))));

		// Home-network login, with the WiFi password the app keeps.
		change(home, "securePref", true);
		ok(dialog(R.string.settingsSave));
		// The login hash is made from the device name and AP_PASSWORD, the password the app kept
		// from connectDirect.
		assertEquals(SecurityModel.generateAuthHash("StandIn", AP_PASSWORD, false), device.authHash);
		change(home, "securePref", false);
		ok(dialog(R.string.settingsSave));
		assertEquals("none", device.auth);

		// Scan (the first poll answers "scanning"), pick a network and give its password.
		pick(home, "Home Net");
		// A password that is too short gets the bad-password dialog, then the password dialog
		// returns.
		enter(dialog(R.string.deviceSettingsConnectivityHomePassTitle), "short");
		ok(dialog(R.string.deviceSettingsConnectivityHomeBadPassTitle));
		enter(dialog(R.string.deviceSettingsConnectivityHomePassTitle), "home-net-key");
		// Joining it drops the drive's link to Office, which the app warns about first.
		ok(dialog(R.string.deviceSettingsConnectivityHomeLostConnectionTitle));
		ok(dialog(R.string.deviceSettingsConnectivityHomeNetworksCompleteTitle));
		// The new network is the second saved entry, after Office.
		StandInDevice.Network added = device.savedNetworks.get(1);
		assertEquals("Home Net", added.name);
		assertEquals("wpa", added.security);
		// Saved as wpa with a key derived from its password and name, the same derivation as the
		// device's own WiFi key.
		assertEquals(wpaKey("home-net-key", "Home Net"), added.password);
		assertEquals("Home Net", device.clientSsid);
		assertEquals("connected", device.clientStatus);

		// Tapping a row and confirming deletes that network, leaving Home Net.
		tapRow(home, "Office");
		assertTrue(until(() -> rows(home).equals(Arrays.asList("Home Net"))));
		assertEquals(1, device.savedNetworks.size());
		// A network the drive has dropped meanwhile ("notfound") leaves the list reloaded.
		device.savedNetworks.clear();
		tapRow(home, "Home Net");
		assertTrue(until(() -> rows(home).isEmpty()));

		// No screen turns home-network mode off; the SDK does.
		WearableSDK.getInstance().getCurrentDevice().disableHomeNetworkMode(null);
		assertTrue(until(() -> !device.sidelink));
	}

	@Test
	public void hiddenNetworksAreCheckedRefusedWhenTheListIsFullSavedAndTakenAsDuplicates() throws Exception
	{
		MainActivity main = connectDirect();
		// One saved network with room for one makes the drive's list full.
		device.savedNetworks.add(new StandInDevice.Network("Office", "wpa2", 50));
		device.maxSavedNetworks = 1;
		PreferenceActivity home = open(open(openSettings(main), "connectivityPref"), "homePref");
		assertTrue(until(() -> rows(home).equals(Arrays.asList("Office"))));

		// The drive's list holds one network, so it refuses another ("full").
		addHidden(home, "Garage", R.id.radio0, "");
		ok(dialog(R.string.deviceSettingsConnectivityHomeNetworksFullTitle));
		assertEquals(1, device.savedNetworks.size());

		// Room for a second network lets the next hidden network through.
		device.maxSavedNetworks = 2;
		NetworkPickerActivity picker = open(home, "networkPref");
		HiddenNetworkActivity hidden = other(picker);
		// "not a key" is refused as a WEP key with an error dialog, and the hidden screen stays
		// open.
		type(hidden, "Attic", R.id.radio2, "not a key");
		ok(dialog(R.string.deviceSettingsConnectivityHomeNetworkAddHidden));
		assertFalse(hidden.isFinishing());
		type(hidden, "Attic", R.id.radio2, "attic-wep-key");
		added(hidden, picker, home);
		ok(dialog(R.string.deviceSettingsConnectivityHomeNetworksCompleteTitle));
		assertEquals("wep", device.savedNetworks.get(1).security);
		assertEquals("attic-wep-key", device.savedNetworks.get(1).password);
		assertEquals("Attic", device.clientSsid);

		// Office is saved already: the drive answers "duplicate", which the app takes as saved.
		// Whether it warns of the lost link first depends on whether it read the list since the
		// drive joined Attic.
		addHidden(home, "Office", R.id.radio1, "office-key");
		// showing returns null instead of waiting, so the warning is tapped only when it is
		// present.
		AlertDialog warning = showing(host.app.getString(R.string.deviceSettingsConnectivityHomeLostConnectionTitle));
		if (warning != null)
			ok(warning);
		ok(dialog(R.string.deviceSettingsConnectivityHomeNetworksCompleteTitle));
		// Still two entries: the duplicate adds nothing.
		assertEquals(2, device.savedNetworks.size());
		assertEquals("Office", device.clientSsid);
		assertEquals("connected", device.clientStatus);
	}

	// Helpers: the user's taps.

	private HiddenNetworkActivity other(NetworkPickerActivity picker)
	{
		ListView list = picker.getListView();
		// The last row of the picker is the entry that opens the hidden-network screen.
		list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).performClick();
		return show(picker);
	}

	private static void type(HiddenNetworkActivity hidden, String ssid, int security, String password)
	{
		((TextView) hidden.findViewById(R.id.ssidName)).setText(ssid);
		((RadioGroup) hidden.findViewById(R.id.securityGroup)).check(security);
		((TextView) hidden.findViewById(R.id.passwordText)).setText(password);
		// Saving finishes the screen only when the entries are accepted; idling lets its handling
		// and dialogs run.
		hidden.findViewById(R.id.saveButton).performClick();
		idle();
	}

	private void addHidden(PreferenceActivity home, String ssid, int security, String password)
	{
		NetworkPickerActivity picker = open(home, "networkPref");
		HiddenNetworkActivity hidden = other(picker);
		type(hidden, ssid, security, password);
		added(hidden, picker, home);
	}

	/** Hands the hidden network back through the picker to the home-network screen. */
	private void added(HiddenNetworkActivity hidden, NetworkPickerActivity picker, PreferenceActivity home)
	{
		back(hidden, picker);
		back(picker, home);
	}

	/**
	 * Shows the activity that the given one started, pausing the one below as Android does (the
	 * host leaves that to its caller).
	 */
	@SuppressWarnings("unchecked")
	private <T extends Activity> T show(Activity from)
	{
		// The one below is paused first, then the started activity becomes the new top.
		new Instrumentation().callActivityOnPause(from);
		top = host.next(from);
		return (T) top;
	}

	/** Returns from a finished activity: it pauses, the one below gets the result and resumes. */
	private void back(Activity child, Activity parent)
	{
		// A child that is not finishing has no result to return, so this fails early.
		assertTrue(child.isFinishing());
		new Instrumentation().callActivityOnPause(child);
		host.returnResult(child, parent);
		// The parent resumes after it has the result, and top moves back to it.
		new Instrumentation().callActivityOnResume(parent);
		top = parent;
		idle();
	}

	/** Connects in direct mode: the phone joins the drive's own access point, found in the WiFi scan. */
	private MainActivity connectDirect() throws Exception
	{
		// The app finds the drive's access point at the name "alrarel." on port 80.
		device = new StandInDevice(folder.getRoot(), InetAddress.getByName("alrarel.").getHostAddress(), 80);
		device.security = "wpa2";
		device.wifiKey = wpaKey(AP_PASSWORD, "StandIn");
		// Location permissions let the app read the WiFi scan results set next.
		shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
		WifiManager wifi = (WifiManager) host.app.getSystemService(Context.WIFI_SERVICE);
		shadowOf(wifi).setScanResults(Collections.singletonList(
				ShadowScanResult.newInstance("StandIn", AP_BSSID, "[WPA2-PSK-CCMP][ESS]", -40, 2437)));

		StartActivity start = host.launch();
		AlraRelPickerActivity picker = show(start);
		ListView list = (ListView) picker.findViewById(R.id.deviceList);
		// While the phone is on a network the picker gives the drive some scans to show up there.
		assertTrue(until(() -> list.getAdapter().getCount() > 2 && list.getAdapter().getItem(1) != null
				&& !((Device) list.getAdapter().getItem(1)).isWaitingForHomeNetwork()));
		list.getAdapter().getView(1, null, list).performClick();
		// A direct connection is confirmed through a warning first.
		ok(dialog(R.string.directConnectWarningTitle));
		assertTrue(until(picker::isFinishing));
		back(picker, start);
		// The app asks for the access-point password after the picker returns.
		enter(dialog(R.string.deviceSettingsGeneralPasswordMessage), AP_PASSWORD);
		// The phone joins the network the app set up. Robolectric's reconnect() on the service's
		// thread rewrites the connection info, so the join is applied until the app moves on.
		Activity[] main = new Activity[1];
		assertTrue(until(() -> {
			if (shadowOf(wifi).getLastEnabledNetwork() != null)
			{
				WifiInfo joined = wifi.getConnectionInfo();
				shadowOf(joined).setSSID("StandIn");
				shadowOf(joined).setBSSID(AP_BSSID);
				shadowOf(joined).setNetworkId(shadowOf(wifi).getLastEnabledNetwork().first);
				shadowOf(joined).setSupplicantState(SupplicantState.COMPLETED);
			}
			// Keeps applying the join until the host reports the activity started after start,
			// which is MainActivity.
			return (main[0] = host.next(start)) != null;
		}));
		return (MainActivity) main[0];
	}

	/** Opens the network picker, waits for the scan to list the network and taps it. */
	private void pick(PreferenceActivity home, String name)
	{
		NetworkPickerActivity picker = open(home, "networkPref");
		ListView list = picker.getListView();
		int[] row = new int[1];
		// The loop leaves row[0] at the matching index when the lambda returns true.
		assertTrue(name, until(() -> {
			for (row[0] = 0; row[0] < list.getAdapter().getCount(); row[0]++)
			{
				HomeNetworkInfo network = (HomeNetworkInfo) list.getAdapter().getItem(row[0]);
				if (network != null && network.getName().equals(name))
					return true;
			}
			return false;
		}));
		list.getAdapter().getView(row[0], null, list).performClick();
		// Tapping the network finishes the picker, whose result goes back to the home screen.
		back(picker, home);
	}

	/** The names in the rows of saved (preferred) networks. */
	private static List<String> rows(PreferenceActivity home)
	{
		List<String> names = new ArrayList<String>();
		// Rows are keyed preferred0Pref, preferred1Pref and so on; the list's size is the next
		// index to try, and the loop stops at the first missing key.
		for (Preference row; (row = home.findPreference("preferred" + names.size() + "Pref")) != null; )
			names.add(String.valueOf(row.getTitle()));
		return names;
	}

	private void tapRow(PreferenceActivity home, String name)
	{
		assertTrue(name, until(() -> rows(home).contains(name)));
		// A row's index in rows is the number in its key.
		Preference row = home.findPreference("preferred" + rows(home).indexOf(name) + "Pref");
		row.getOnPreferenceClickListener().onPreferenceClick(row);
		ok(dialog(R.string.deviceSettingsConnectivityHomeDeleteConnectionTitle));
	}

	private PreferenceActivity openSettings(MainActivity main)
	{
		Menu menu = new MenuBuilder(main);
		main.onCreateOptionsMenu(menu);
		// Settings must be a submenu leaf; click searches submenus depth-first and invokes only
		// leaf items with a matching title.
		assertTrue(click(menu, main.getString(R.string.menuSettings)));
		return show(main);
	}

	private static boolean click(Menu menu, String title)
	{
		for (int i = 0; i < menu.size(); i++)
		{
			MenuItem item = menu.getItem(i);
			if (item.hasSubMenu() && click(item.getSubMenu(), title))
				return true;
			if (!item.hasSubMenu() && title.equals(String.valueOf(item.getTitle())))
			{
				((MenuItemImpl) item).invoke();
				return true;
			}
		}
		return false;
	}

	private <T extends Activity> T open(PreferenceActivity from, String key)
	{
		// Waits for the preference and its click listener, since a screen may add its preferences
		// only after loading.
		assertTrue(until(() -> from.findPreference(key) != null && from.findPreference(key).getOnPreferenceClickListener() != null));
		Preference preference = from.findPreference(key);
		preference.getOnPreferenceClickListener().onPreferenceClick(preference);
		return show(from);
	}

	private void change(PreferenceActivity screen, String key, Object value)
	{
		assertTrue(key, until(() -> screen.findPreference(key) != null && screen.findPreference(key).getOnPreferenceChangeListener() != null));
		Preference preference = screen.findPreference(key);
		// The listener is called directly, so the value goes through the app's handling without
		// being stored by the preference itself.
		preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value);
		idle();
	}

	private AlertDialog dialog(int title)
	{
		String text = host.app.getString(title);
		AlertDialog[] shown = new AlertDialog[1];
		// The array cell carries the dialog found out of the lambda.
		assertTrue("dialog " + text, until(() -> (shown[0] = showing(text)) != null));
		return shown[0];
	}

	private static AlertDialog showing(String title)
	{
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		// Searches newest first, so a dialog shown again with the same title wins over older ones.
		for (int i = dialogs.size() - 1; i >= 0; i--)
		{
			Dialog dialog = dialogs.get(i);
			if (dialog instanceof AlertDialog && dialog.isShowing() && title.equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle())))
				return (AlertDialog) dialog;
		}
		return null;
	}

	private static void ok(AlertDialog dialog)
	{
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	private void enter(AlertDialog dialog, String password)
	{
		((EditText) dialog.findViewById(R.id.passwordField)).setText(password);
		ok(dialog);
	}

	/** Lets the app's timers run and its requests come back until the condition holds. */
	private boolean until(BooleanSupplier condition)
	{
		// Each poll advances the main looper 250 ms before testing, for up to 30 s in all.
		return host.waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
			return condition.getAsBoolean();
		}, 30000);
	}

	private static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String wpaKey(String password, String ssid)
	{
		// ISO-8859-1 maps each key byte to one char, so the string can be compared with the key
		// the device stores.
		return new String(PBKDF2.generateKey(password, ssid), StandardCharsets.ISO_8859_1);
	}
}

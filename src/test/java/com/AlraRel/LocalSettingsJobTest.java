package com.AlraRel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.net.nsd.NsdManager;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.SwitchPreference;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;
import com.android.internal.view.menu.MenuItemImpl;
import com.AlraRel.data.ClientSettingsManager;
import com.AlraRel.data.DirectoryItem;
import com.AlraRel.data.IClientSettingsManager;
import com.AlraRel.data.LastDevice;
import com.AlraRel.ui.activities.AlraRelPickerActivity;
import com.AlraRel.ui.activities.MainActivity;
import com.AlraRel.ui.activities.StartActivity;
import com.AlraRel.ui.activities.help.HelpBrowserHomeActivity;
import com.AlraRel.ui.activities.help.HelpResetActivity;
import com.AlraRel.ui.activities.help.HelpResetChangedActivity;
import com.AlraRel.ui.activities.settings.DebugSettingsActivity;
import com.AlraRel.ui.activities.settings.DeviceSettingsActivity;
import com.AlraRel.ui.activities.settings.LocalAdvancedSettingsActivity;
import com.AlraRel.ui.activities.settings.LocalSettingsActivity;
import com.lorberia.sdk.impl.WearableSDK;
import com.lorberia.standin.AndroidHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Stack;

/**
 * The app's own settings screens, driven as a user would through their preferences: local settings
 * (version, EULA, legal, the hidden debug switch), advanced (cache, forgetting drives, reset), list
 * view options as MainActivity then shows the listing, debug options, and the help screens.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalSettingsJobTest
{
	/**
	 * Serves both as the last device's address and as the key of its Wi-Fi password, so the forget
	 * step can be checked on both.
	 */
	private static final String MAC = "D0:E4:0B:FC:00:01";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private AndroidHost host;

	@Before
	public void setUp() throws Exception
	{
		// Built before each test on that test's own folder.
		host = new AndroidHost(folder.getRoot());
	}

	@After
	public void tearDown()
	{
		// Runs after every test, including failed ones, so the host is stopped before the next
		// test builds its own.
		host.stop();
	}

	@Test
	public void localSettingsShowVersionEulaAndLegalAndTheTenthVersionTapTurnsOnDebugMode()
	{
		LocalSettingsActivity local = host.start(LocalSettingsActivity.class, new Intent());
		// The summary joins name and code, e.g. name "2.0" and code 15 give "2.0 (15)".
		assertEquals(app().getAppVersionName() + " (" + app().getAppVersionCode() + ")",
				String.valueOf(local.findPreference("versionPref").getSummary()));
		// Without an internet connection the web links can't be chosen.
		assertFalse(local.findPreference("twitterPref").isSelectable());
		assertNull(local.findPreference("facebookPref").getOnPreferenceClickListener());

		// tap returns the screen the preference opened; text reads one TextView from it.
		assertEquals(host.app.getString(R.string.eulaText), text(tap(local, "eulaPref"), R.id.eulaText));
		assertEquals("Legal notices.\n\nDrive SDK version " + WearableSDK.getSDKVersion() + ".",
				text(tap(local, "legalPref"), R.id.legalText));

		// Nine taps must not be enough; the tenth turns debug mode on and shows a toast.
		for (int i = 0; i < 9; i++)
			tap(local, "versionPref");
		assertFalse(settings().isDebugMode());
		tap(local, "versionPref");
		assertTrue(settings().isDebugMode());
		assertEquals(host.app.getString(R.string.debugEnabled), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void advancedSettingsClearTheCacheForgetDrivesAndResetMessages() throws Exception
	{
		// Seeds every value the advanced screen should clear or reset, so each later check starts
		// from a changed state.
		settings().setLastDevice(new LastDevice("StandIn", MAC, 4));
		settings().setWifiPassword(MAC, "standin-key");
		settings().setShowDevicePickerPopup(false);
		settings().setShowWifiConnectMessage(false);
		settings().setShowDirectLinkConnectionWarning(false);
		// A 1500-byte file in the cache, so the cache summary must read formatSize(1500).
		File cached = new File(host.app.getCacheDir(), "thumbs/picture.bin");
		cached.getParentFile().mkdirs();
		Files.write(cached.toPath(), new byte[1500]);

		LocalAdvancedSettingsActivity advanced = host.start(LocalAdvancedSettingsActivity.class, new Intent());
		assertNull("debug entries are hidden out of debug mode", advanced.findPreference("debugGroup"));
		Preference cache = advanced.findPreference("cachePref");
		// The size appears only after a wait, so it is polled for up to 10 s.
		assertTrue(host.waitFor(() -> AlraRelApplication.formatSize(1500).equals(String.valueOf(cache.getSummary())), 10000));

		tap(advanced, "cacheClearPref");
		// The confirmation dialog signals the end of clearing; only then are the file and summary
		// checked.
		assertTrue(host.waitFor(() -> message().equals(host.app.getString(R.string.settingsCacheClearedMessage)), 10000));
		assertFalse(cached.exists());
		assertEquals(AlraRelApplication.formatSize(0), String.valueOf(cache.getSummary()));

		// Forgetting must drop the last device and the Wi-Fi password stored under its address.
		tap(advanced, "forgetPref");
		assertEquals(host.app.getString(R.string.settingsForgetMessage), message());
		assertNull(settings().getLastDevice());
		assertNull(settings().getWifiPassword(MAC));

		// Reset turns all three "don't show again" flags back to true.
		tap(advanced, "resetPref");
		assertEquals(host.app.getString(R.string.settingsResetMessage), message());
		assertTrue(settings().getShowDevicePickerPopup());
		assertTrue(settings().getShowWifiConnectMessage());
		assertTrue(settings().getShowDirectLinkConnectionWarning());
	}

	@Test
	public void listViewOptionsOrderAndNameTheFilesMainActivityLists() throws Exception
	{
		folder.newFolder("Sub");
		folder.newFile("a.txt");
		folder.newFile("b.doc");
		folder.newFile("c.zip");
		MainActivity main = host.connect();
		// Before any option changes, the folder comes first and the files follow by name.
		assertEquals(Arrays.asList("Sub", "a.txt", "b.doc", "c.zip"), names(main));

		// Sort by extension, descending, folders among the files, extensions hidden.
		new Instrumentation().callActivityOnPause(main);
		PreferenceActivity options = (PreferenceActivity) clickMenu(main, R.string.menuSortOptions);
		choose(options, "sortPref", "extension");
		choose(options, "sortDirectionPref", "descending");
		choose(options, "foldersPref", false);
		choose(options, "extensionsPref", true);
		assertEquals(host.app.getString(R.string.settingsListSortExtension), String.valueOf(options.findPreference("sortPref").getSummary()));
		options.onBackPressed();
		// Hands the options screen's result back to MainActivity, as Android would on back.
		host.returnResult(options, main);
		new Instrumentation().callActivityOnResume(main);

		assertEquals("extension", settings().getSorted());
		assertFalse(settings().getSortAscending());
		assertFalse(settings().getFoldersFirst());
		assertTrue(settings().getHideExtensions());
		// Extensions descending are zip, txt, doc, giving c, a, b; extensions are hidden, so names
		// lose ".zip" and the rest.
		List<String> expected = Arrays.asList("Sub", "c", "a", "b");
		// The wait's result is ignored; the assert below reports the actual list on failure.
		host.waitFor(() -> names(main).equals(expected), 20000);
		assertEquals(expected, names(main));
	}

	@Test
	public void debugSwitchesAreStoredAndReadBackAndDebugModeCanBeTurnedOff()
	{
		// The debug entry only exists in debug mode, so it is turned on before the screen opens.
		settings().setDebugMode(true);
		LocalAdvancedSettingsActivity advanced = host.start(LocalAdvancedSettingsActivity.class, new Intent());
		PreferenceActivity debug = (DebugSettingsActivity) tap(advanced, "debugPref");

		// Extra logging stays disabled until logging is switched on.
		assertFalse("extra logging needs logging", debug.findPreference("extraLoggingPref").isEnabled());
		choose(debug, "loggingPref", true);
		assertTrue(debug.findPreference("extraLoggingPref").isEnabled());
		choose(debug, "extraLoggingPref", true);
		choose(debug, "videoHWPref", false);
		choose(debug, "videoHWAPref", false);
		choose(debug, "videoHudPref", true);

		// What the app reads on its next start, and the switches as the screen shows them again.
		IClientSettingsManager stored = new ClientSettingsManager(host.app, "AlraRel", 22);
		assertTrue(stored.isLogging() && stored.isExtraLogging() && stored.isVideoHUD());
		assertFalse(stored.isVideoHW() || stored.isVideoHWA());
		DebugSettingsActivity again = host.start(DebugSettingsActivity.class, new Intent());
		assertTrue(((SwitchPreference) again.findPreference("extraLoggingPref")).isChecked());
		assertFalse(((SwitchPreference) again.findPreference("videoHWPref")).isChecked());

		// Turning debug mode off closes the screen and also turns logging off.
		tap(again, "disablePref");
		assertTrue(again.isFinishing());
		assertFalse(settings().isDebugMode());
		assertFalse("logging follows debug mode", settings().isLogging());
	}

	@Test
	public void localDirectoryStackIsStoredAndReadBack()
	{
		Stack<DirectoryItem> items = new Stack<DirectoryItem>();
		items.push(new DirectoryItem("/"));
		items.push(new DirectoryItem("/Music"));
		settings().setAppStateLocalDirectoryItems(items);

		Stack<DirectoryItem> stored = new ClientSettingsManager(host.app, "AlraRel", 22).getAppStateLocalDirectoryItems();
		assertEquals(2, stored.size());
		// The stored path gains a trailing slash: "/Music" reads back as "/Music/".
		assertEquals("/Music/", stored.peek().getPath());
	}

	@Test
	public void helpScreensOpenFromLocalAndDeviceSettingsAndShowTheirText()
	{
		LocalSettingsActivity local = host.start(LocalSettingsActivity.class, new Intent());
		PreferenceActivity help = (PreferenceActivity) tap(local, "helpPref");
		// Each row holds the expected text's resource, then the keys tapped in order from the help
		// screen.
		Object[][] screens = {
				{ R.string.helpWirelessDirectText, "wirelessPref", "directPref" },
				{ R.string.helpWirelessHomeSetupText, "wirelessPref", "homePref", "setupPref" },
				{ R.string.helpWirelessHomeOperationText, "wirelessPref", "homePref", "operationPref" },
				{ R.string.helpMemoryCardsText, "memoryPref" },
				{ R.string.helpBatteryChargingText, "batteryPref" },
				{ R.string.helpUSBOperationText, "usbPref" },
				{ R.string.helpBrowserDirectText, "browserPref", "directPref" },
				{ R.string.helpBrowserHomeTextNoDevice, "browserPref", "homePref" },
				{ R.string.helpResetNotChangedText, "resetPref", "notChangedPref" },
				{ R.string.helpResetChangedText, "resetPref", "changedPref" },
				{ R.string.helpResetDoText, "resetPref", "doResetPref" } };
		for (Object[] screen : screens)
		{
			// Every row starts again from the help screen, e.g. the second taps wirelessPref,
			// homePref, setupPref.
			Activity shown = help;
			for (int i = 1; i < screen.length; i++)
				shown = tap((PreferenceActivity) shown, (String) screen[i]);
			String expected = host.app.getString((Integer) screen[0]);
			assertTrue(expected, AndroidHost.screenText(shown).contains(expected));
		}

		// From the device's settings, browser access on the home network names the device's address.
		PreferenceActivity settingsScreen = (DeviceSettingsActivity) clickMenu(host.connect(), R.string.menuSettings);
		help = (PreferenceActivity) tap(settingsScreen, "helpPref");
		Activity home = tap((PreferenceActivity) tap(help, "browserPref"), "homePref");
		assertTrue(home instanceof HelpBrowserHomeActivity);
		assertTrue(AndroidHost.screenText(home).contains(host.app.getString(R.string.helpBrowserHomeTextDevice,
				"http://" + host.device.getHost() + "/files/")));
	}

	@Test
	public void backFromAHelpScreenLeavesTheScreenBelowItCurrent()
	{
		// Reset opens Changed, then the user presses back: Reset restarts before Changed stops.
		ActivityController<HelpResetActivity> reset = Robolectric.buildActivity(HelpResetActivity.class).setup();
		reset.pause();
		ActivityController<HelpResetChangedActivity> changed = Robolectric.buildActivity(HelpResetChangedActivity.class).setup();
		reset.stop();
		// With Reset stopped, Changed is current.
		assertSame(changed.get(), app().getCurrentActivity());
		changed.pause();
		reset.restart().resume();
		changed.stop().destroy();
		// Changed stopping and being destroyed afterwards must not replace or clear Reset as the
		// current activity.
		assertSame(reset.get(), app().getCurrentActivity());
	}

	// Helpers

	private IAlraRelApplication app()
	{
		return (IAlraRelApplication) host.app;
	}

	private IClientSettingsManager settings()
	{
		return app().getClientSettings();
	}

	/** Taps a preference as a user would and returns the screen it opened, if any. */
	private Activity tap(PreferenceActivity screen, String key)
	{
		Preference preference = screen.findPreference(key);
		assertNotNull(key, preference);
		// Fails for a hidden, disabled or unselectable preference before anything is tapped.
		assertTrue(key, preference.isEnabled() && preference.isSelectable());
		// Calls the click listener directly, so a tapped key must have one (a null listener
		// throws) and the listener must report it handled the tap.
		assertTrue(key, preference.getOnPreferenceClickListener().onPreferenceClick(preference));
		// Runs the work the click posted, such as starting the next screen, before asking the host
		// for it.
		shadowOf(Looper.getMainLooper()).idle();
		return host.next(screen);
	}

	/** Changes a list or switch preference as a user would. */
	private static void choose(PreferenceActivity screen, String key, Object value)
	{
		Preference preference = screen.findPreference(key);
		// Calls the change listener directly, as the preference would on a user change; the test
		// fails if the listener rejects the value.
		assertTrue(key, preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value));
	}

	private static String text(Activity activity, int id)
	{
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static String message()
	{
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// An empty string when no dialog has been shown, so comparisons fail instead of throwing.
		return dialog == null ? "" : String.valueOf(shadowOf(dialog).getMessage());
	}

	/** The names MainActivity shows, in its order. */
	private static List<String> names(MainActivity main)
	{
		AbsListView files = (AbsListView) main.findViewById(R.id.main_list_view);
		List<String> names = new ArrayList<String>();
		// Builds each row through the adapter and reads its shown name, so hidden extensions are
		// absent here too.
		for (int i = 0; i < files.getAdapter().getCount(); i++)
		{
			View row = files.getAdapter().getView(i, null, files);
			names.add(((TextView) row.findViewById(R.id.fileName)).getText().toString());
		}
		return names;
	}

	/** Opens the options menu item with this title and returns the screen it started. */
	private Activity clickMenu(Activity activity, int title)
	{
		// A fresh menu filled by the activity's own onCreateOptionsMenu, searched by the title
		// string.
		Menu menu = new MenuBuilder(activity);
		activity.onCreateOptionsMenu(menu);
		assertTrue(click(menu, activity.getString(title)));
		// Returns whatever activity the menu action started.
		return host.next(activity);
	}

	private static boolean click(Menu menu, String title)
	{
		// Depth-first over items and their submenus; the first item whose title matches is
		// invoked.
		for (int i = 0; i < menu.size(); i++)
		{
			MenuItem item = menu.getItem(i);
			if (title.equals(String.valueOf(item.getTitle())))
			{
				((MenuItemImpl) item).invoke();
				return true;
			}
			if (item.hasSubMenu() && click(item.getSubMenu(), title))
				return true;
		}
		// No item matched at this level or below, which makes clickMenu's assert fail.
		return false;
	}
}

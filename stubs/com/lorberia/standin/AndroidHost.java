package com.lorberia.standin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.AlraRel.R;
import com.AlraRel.services.AudioService;
import com.AlraRel.ui.activities.AlraRelPickerActivity;
import com.AlraRel.ui.activities.MainActivity;
import com.AlraRel.ui.activities.StartActivity;
import com.lorberia.sdk.services.BackgroundTransferService;
import com.lorberia.sdk.services.Connectivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Stand-in for the part of the Android host that Robolectric leaves to its caller: the phone is on
 * a WiFi network, the SDK's and the app's services are created and their binders handed to
 * bindService as Android would, the home network's service discovery answers with the stand-in
 * device, and activities that the app starts are started. It replaces no class of the project.
 */
public class AndroidHost
{
	/** The name the stand-in announces itself under on the home network. */
	public static final String DEVICE_NAME = "AlraRel-StandIn";

	private static final String REQUEST_PERMISSIONS = "android.content.pm.action.REQUEST_PERMISSIONS";
	private static final String PERMISSION_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
	private static final String PERMISSION_RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS";

	public final StandInDevice device;
	public final Application app;
	private final List<ActivityController<?>> _controllers = new ArrayList<ActivityController<?>>();

	public AndroidHost(File folder) throws IOException
	{
		app = RuntimeEnvironment.getApplication();
		device = new StandInDevice(folder, "127.0.0.2", 0);
		// The phone grants the normal permissions at install, and the user has allowed the others
		// before (the app asks once per process); WRITE_SETTINGS stays with the system settings.
		for (String permission : shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).requestedPermissions)
		{
			if (!Manifest.permission.WRITE_SETTINGS.equals(permission))
			{
				shadowOf(app).grantPermissions(permission);
			}
		}

		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

		// On a phone the services are there from the start; here the app's first bind (in its
		// onCreate) came before them, so its proxies bind again on their next call, often from a
		// worker thread that uses the answer at once: connect those binds without a looper turn.
		shadowOf(app).setBindServiceCallsOnServiceConnectedDirectly(true);
		List<ActivityManager.RunningServiceInfo> running = new ArrayList<ActivityManager.RunningServiceInfo>();
		running.add(bind(Connectivity.class));
		running.add(bind(BackgroundTransferService.class));
		running.add(bind(AudioService.class));
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(running);
	}

	private ActivityManager.RunningServiceInfo bind(Class<? extends Service> serviceClass)
	{
		ComponentName name = new ComponentName(app.getPackageName(), serviceClass.getName());
		Intent intent = new Intent().setComponent(name);
		Service service = Robolectric.buildService(serviceClass, intent).create().get();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, name, service.onBind(intent));
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, serviceClass), name, service.onBind(intent));
		ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
		info.service = name;
		return info;
	}

	/** Answers each running discovery for HTTP services with the stand-in device. */
	public void announce()
	{
		NsdManager nsd = (NsdManager) app.getSystemService(Context.NSD_SERVICE);
		List<NsdManager.DiscoveryListener> listeners = shadowOf(nsd).getDiscoveryListeners("_http._tcp");
		if (listeners == null)
		{
			// The discovery starts on the service's own thread; until then there is nobody to answer.
			return;
		}
		for (NsdManager.DiscoveryListener listener : listeners)
		{
			NsdServiceInfo found = new NsdServiceInfo();
			found.setServiceName(DEVICE_NAME);
			found.setServiceType("_http._tcp");
			listener.onServiceFound(found);
			for (NsdManager.ResolveListener resolver : shadowOf(nsd).getResolveListeners(found))
			{
				NsdServiceInfo resolved = new NsdServiceInfo();
				resolved.setServiceName(DEVICE_NAME);
				resolved.setServiceType("_http._tcp");
				try
				{
					resolved.setHost(InetAddress.getByName(device.getHost()));
				}
				catch (IOException e)
				{
					throw new IllegalStateException(e);
				}
				resolved.setPort(device.getPort());
				resolver.onServiceResolved(resolved);
			}
		}
	}

	/** Starts the app from the launcher, as a user tapping its icon. */
	public StartActivity launch()
	{
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, StartActivity.class);
		return start(StartActivity.class, launch);
	}

	/** The picker that StartActivity opens, once it lists the stand-in device. */
	public AlraRelPickerActivity picker(StartActivity start)
	{
		AlraRelPickerActivity picker = (AlraRelPickerActivity) next(start);
		if (!waitFor(() -> { announce(); return devicePosition(picker) > 0; }, 60000))
		{
			throw new IllegalStateException("the picker did not list the stand-in device");
		}
		return picker;
	}

	/** The row of the first device in the picker's list (after the help row and a last-device row), or -1. */
	private static int devicePosition(AlraRelPickerActivity picker)
	{
		ListView list = (ListView) picker.findViewById(R.id.deviceList);
		for (int i = 1; i < list.getAdapter().getCount(); i++)
		{
			if (list.getAdapter().getItem(i) != null)
			{
				return i;
			}
		}
		return -1;
	}

	/** Taps the first device in the picker and returns MainActivity once it lists the device's root folder. */
	public MainActivity pick(StartActivity start, AlraRelPickerActivity picker)
	{
		ListView list = (ListView) picker.findViewById(R.id.deviceList);
		list.getAdapter().getView(devicePosition(picker), null, list).performClick();
		waitFor(picker::isFinishing, 20000);
		returnResult(picker, start);
		Activity[] main = new Activity[1];
		if (!waitFor(() -> (main[0] = next(start)) != null, 60000))
		{
			throw new IllegalStateException("StartActivity did not open MainActivity");
		}
		AbsListView files = (AbsListView) main[0].findViewById(R.id.main_list_view);
		waitFor(() -> files.getCount() > 0, 20000);
		return (MainActivity) main[0];
	}

	/** Launches the app and connects to the stand-in device as a user would. */
	public MainActivity connect()
	{
		return connect(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
	}

	/** Starts the app with the given intent (a launch, or a file shared to it) and connects. */
	public MainActivity connect(Intent intent)
	{
		StartActivity start = start(StartActivity.class, intent.setClass(app, StartActivity.class));
		return pick(start, picker(start));
	}

	/** Creates, starts and resumes an activity as the launcher or another activity would. */
	public <T extends Activity> T start(Class<T> activityClass, Intent intent)
	{
		ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
		_controllers.add(controller);
		return controller.get();
	}

	/**
	 * Starts the activity that the given one asked for last, or returns null when it asked for
	 * none. A permission request on the way is answered as a user who allows it.
	 */
	@SuppressWarnings("unchecked")
	public Activity next(Activity from)
	{
		Intent intent;
		while ((intent = shadowOf(from).getNextStartedActivity()) != null && REQUEST_PERMISSIONS.equals(intent.getAction()))
		{
			String[] names = intent.getStringArrayExtra(PERMISSION_NAMES);
			shadowOf(app).grantPermissions(names);
			Intent result = new Intent().putExtra(PERMISSION_NAMES, names).putExtra(PERMISSION_RESULTS, new int[names.length]);
			shadowOf(from).receiveResult(intent, Activity.RESULT_OK, result);
			shadowOf(Looper.getMainLooper()).idle();
		}
		if (intent == null)
		{
			return null;
		}
		try
		{
			return start((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent);
		}
		catch (ClassNotFoundException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/** Hands the result of a finished activity to the activity that started it for a result. */
	public void returnResult(Activity child, Activity parent)
	{
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper and waits until the condition holds, up to the given time. */
	public boolean waitFor(BooleanSupplier condition, long millis)
	{
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end)
		{
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
			{
				return true;
			}
			try
			{
				Thread.sleep(50);
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
				return false;
			}
		}
		return condition.getAsBoolean();
	}

	/** The visible text of an activity's views, one line per text view. */
	public static String screenText(Activity activity)
	{
		StringBuilder text = new StringBuilder();
		collect(activity.getWindow().getDecorView(), text);
		return text.toString();
	}

	private static void collect(View view, StringBuilder text)
	{
		if (view.getVisibility() != View.VISIBLE)
		{
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
		{
			text.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof AdapterView && ((AdapterView<?>) view).getAdapter() != null)
		{
			AdapterView<?> list = (AdapterView<?>) view;
			for (int i = 0; i < list.getAdapter().getCount(); i++)
			{
				collect(list.getAdapter().getView(i, null, list), text);
			}
		}
		else if (view instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				collect(((ViewGroup) view).getChildAt(i), text);
			}
		}
	}

	/** Closes the app as a user leaving it would (its activities paused and destroyed), then the stand-in. */
	public void stop()
	{
		for (int i = _controllers.size() - 1; i >= 0; i--)
		{
			try
			{
				_controllers.get(i).pause().stop().destroy();
			}
			catch (RuntimeException e)
			{
				// Already paused or finished by the app or the test.
			}
		}
		device.stop();
	}
}

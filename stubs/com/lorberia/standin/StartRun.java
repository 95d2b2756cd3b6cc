package com.lorberia.standin;

import android.app.Activity;

import com.AlraRel.ui.activities.AlraRelPickerActivity;
import com.AlraRel.ui.activities.MainActivity;
import com.AlraRel.ui.activities.StartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * The start command (see README): runs the app in Robolectric, its host here, against the
 * stand-in device serving stubs/folder, plays the user's part (allows the permissions, taps the
 * device in the picker) and prints each screen's visible text as the app moves on.
 */
@RunWith(RobolectricTestRunner.class)
public class StartRun
{
	@Test
	public void run() throws Exception
	{
		AndroidHost host = new AndroidHost(new File(System.getProperty("standin.folder", "stubs/folder")));
		try
		{
			StartActivity start = host.launch();
			AlraRelPickerActivity picker = host.picker(start);
			print("Picker", picker);
			MainActivity main = host.pick(start, picker);
			print("Device root folder", main);
		}
		finally
		{
			host.stop();
		}
	}

	private static void print(String title, Activity activity)
	{
		System.out.println("=== " + title + " (" + activity.getClass().getSimpleName() + ")");
		System.out.print(AndroidHost.screenText(activity));
	}
}

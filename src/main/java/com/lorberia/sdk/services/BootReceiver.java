/*
 * Starts the connectivity and background transfer services whenever this receiver gets a
 * broadcast, logging each attempt and its outcome.
 */
package com.lorberia.sdk.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BootReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		Log.d("WearableSDK", "BootReceiver::onReceive() - Starting Wearable Connectivity service on boot.");

		// Each start has its own try block, so a failure to start the connectivity service is
		// logged and the background transfer service is still attempted.
		try
		{
			context.startService( new Intent(context.getApplicationContext(), Connectivity.class));
			Log.d("WearableSDK", "BootReceiver::onReceive() - Starting Wearable Connectivity service started.");
		}
		catch (Exception ex)
		{
			Log.e("WearableSDK", "BootReceiver::onReceive() - Error Starting Wearable Connectivity service on boot:" + ex);
		}

		Log.d("WearableSDK", "BootReceiver::onReceive() - Starting Wearable Background Transfer service on boot.");

		try
		{
			context.startService( new Intent(context.getApplicationContext(), BackgroundTransferService.class));
			Log.d("WearableSDK", "BootReceiver::onReceive() - Starting Wearable Background Transfer service started.");
		}
		catch (Exception ex)
		{
			Log.e("WearableSDK", "BootReceiver::onReceive() - Error Starting Wearable Background Transfer service on boot:" + ex);
		}
	}
}

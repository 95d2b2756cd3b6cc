/*
 * Fetches /settings.xml over plain HTTP from the item's host and port on the background thread and
 * parses it into a SettingsManager. The result is kept only when its MAC address matches the
 * item's serial, ignoring case. onPostExecute then calls settingsSuccess with it, or
 * settingsFailed when it is null. _item is set in doInBackground and read by both callbacks.
 */
package com.lorberia.sdk.tasks.background;

import android.os.AsyncTask;

import com.lorberia.sdk.ISettingsManager;
import com.lorberia.sdk.data.background.BackgroundTransferItem;
import com.lorberia.sdk.impl.SettingsManager;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;

public class BackgroundSettingsTask extends AsyncTask<BackgroundTransferItem, Void, ISettingsManager>
{
	private IBackgroundSettingsTaskHandler _handler = null;
	private BackgroundTransferItem _item = null;

	public BackgroundSettingsTask(IBackgroundSettingsTaskHandler handler)
	{
		_handler = handler;
	}
	
	@Override
	protected void onPostExecute(ISettingsManager result)
	{
		if (result != null)
		{
			fireSuccess(result);
		}
		else
		{
			fireFail();
		}
	}
	
	private synchronized void fireSuccess(ISettingsManager settings)
	{
		if (_handler != null) { _handler.settingsSuccess(_item, settings); }
	}
	
	private synchronized void fireFail()
	{
		if (_handler != null) { _handler.settingsFailed(_item); }
	}
	
	@Override
	protected ISettingsManager doInBackground(BackgroundTransferItem ... params)
	{
		BackgroundTransferItem item = params[0];
		// Stored so the callbacks on the main thread can hand the same item back; it stays null
		// until the task runs.
		_item = item;
		
		try
		{
			String path = String.format(Locale.US, "http://%s:%d%s", 
					item.getHost(),
					item.getPort(),
					"/settings.xml");			
			URL url = new URL(BackgroundTaskHelper.encodeUrl(path));
			URLConnection uc = url.openConnection();
			

			BufferedInputStream reader = new BufferedInputStream(uc.getInputStream());

			ByteArrayOutputStream total = new ByteArrayOutputStream();

			byte[] contents = new byte[1024];

			int bytesRead = 0;

			try
			{
				while((bytesRead = reader.read(contents)) != -1)
				{
					total.write(contents, 0, bytesRead);
				}
			}
			finally
			{
				reader.close();
			}
			
			// Decodes the bytes with the platform default charset.
			String settings = total.toString();
			
			if(settings != null)
			{
				SettingsManager mgr = new SettingsManager(settings);	
				// only accept settings from the device this item belongs to
				if (mgr.getMACAddress() == null || mgr.getMACAddress().equalsIgnoreCase(_item.getSerial()) == false)
				{
					mgr = null;
				}
				
				return mgr;
			}
		}
		catch (IOException e)
		{
		}
		
		return null;
	}
}

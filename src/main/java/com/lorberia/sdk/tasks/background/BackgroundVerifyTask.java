/*
 * Checks an uploaded file by downloading item.getDest() from the item's host and comparing it
 * block by block with the local source. Both sides start at the optional offset, through a Range
 * header for the remote copy and a channel position for the local file. Credentials from the
 * handler go through WearableAuth.tryAuth, which may return a different connection. Any difference
 * in content or length marks VERIFY_ERROR. Progress goes to the handler about every 100 KB, and
 * onPostExecute reports verifySuccess or verifyFailed.
 */
package com.lorberia.sdk.tasks.background;

import android.os.AsyncTask;
import android.util.Log;

import com.lorberia.sdk.WearableConstants;
import com.lorberia.sdk.connection.WearableAuth;
import com.lorberia.sdk.data.background.AuthData;
import com.lorberia.sdk.data.background.BackgroundTransferItem;
import com.lorberia.sdk.tasks.IProgressUpdate;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.Locale;

public class BackgroundVerifyTask extends AsyncTask<BackgroundTransferItem, Void, Boolean> implements IProgressUpdate
{
	private IBackgroundVerifyTaskHandler _handler = null;
	private BackgroundTransferItem _item = null;
	
	private long _offset = 0;
	private long _bytesTransferred = 0;
	/**
	 * Compared byte count, not counting _offset, at the last progress report.
	 */
	private long _lastReported = 0;

	public BackgroundVerifyTask(IBackgroundVerifyTaskHandler handler)
	{
		_handler = handler;
	}

	public BackgroundVerifyTask(IBackgroundVerifyTaskHandler handler, long offset)
	{
		_handler = handler;
		_offset = offset;
	}

	@Override
	protected void onPostExecute(Boolean result)
	{
		if (result)
		{
			fireSuccess();
		}
		else
		{
			fireFail();
		}
	}

	private synchronized void fireSuccess()
	{
		if (_handler != null) { _handler.verifySuccess(_item); }
	}

	private synchronized void fireFail()
	{
		if (_handler != null) { _handler.verifyFailed(_item, isCancelled()); }
	}

	@Override
	protected Boolean doInBackground(BackgroundTransferItem ... params)
	{
		final BackgroundTransferItem item = params[0];
        _item = item;
		Boolean outcome;

		final String urlString = String.format(Locale.US, "http://%s:%d%s", _item.getHost(), _item.getPort(), item.getDest());
		final String url = BackgroundTaskHelper.encodeUrl(urlString);
		FileInputStream fs = null;
		BufferedInputStream stream = null;
		try
		{
			final URL uri = new URL(url);

			URLConnection uc = uri.openConnection();
			if(_offset != 0)
			{
				// For example, offset 4096 asks for "bytes=4096-", everything from that byte to
				// the end.
				uc.setRequestProperty("Range", "bytes=" + _offset + "-");
			}

			final AuthData auth = (_handler != null) ? _handler.authForItem(_item) : null;

			if(auth != null)
			{
				final WearableAuth wearableAuth = new WearableAuth();
				// The cast holds because the URL is built with the http scheme.
				final URLConnection wuc = wearableAuth.tryAuth((HttpURLConnection) uc, auth.getUser(), auth.getPass());
				// The Range header was set on the old connection, so a new connection from tryAuth
				// needs it again.
				if(_offset != 0 && wuc != uc)
				{
					wuc.setRequestProperty("Range", "bytes=" + _offset + "-");
				}

				uc = wuc;
			}

			final File fx = new File(item.getSource());
			fs = new FileInputStream(fx);
			if (_offset != 0)
			{
				fs.getChannel().position(_offset);
			}
			
			// compare the remote file against the local one block by block
			stream = new BufferedInputStream(uc.getInputStream());

			byte[] data   = new byte[16384];
			byte[] cmp    = new byte[16384];
			
			long total = 0;

			int bytesRead;

			while( (bytesRead = stream.read(data)) != -1)
			{
				// Reads the same count from the local file; a shorter read, such as at the end of
				// a shorter local file, counts as a mismatch.
				final int readBytes = fs.read(cmp, 0, bytesRead);
				if (readBytes != bytesRead)
				{
					fs.close();
					stream.close();
					item.makeError(WearableConstants.BTS_FILE_STATUS_ERROR_VERIFY_ERROR);
					return false;
				}

				// Comparing the whole 16384-byte arrays is the same as comparing the first
				// bytesRead bytes: both start zeroed, and every earlier pass left them fully
				// equal, so the stale tails always match.
				if(!Arrays.equals(data, cmp))
				{
					fs.close();
					stream.close();
					item.makeError(WearableConstants.BTS_FILE_STATUS_ERROR_VERIFY_ERROR);
					return false;
				}

				total += bytesRead;
				// The check runs once the compared bytes pass 102400 since the last report, so
				// cancellation is noticed only at these points.
				if (total - _lastReported > 1024 * 100) // report progress every 100K
				{
					_lastReported = total;

					// check for cancel and cleanup
					if (isCancelled())
					{
						fs.close();
						stream.close();
						// A cancelled task never runs onPostExecute, so the failure is reported
						// here.
						fireFail();
						return false;
					}

					updateProgress(total);
				}
			}

			// Once the remote stream has ended, any extra local byte means the remote copy is
			// shorter.
			if (fs.read() != -1)
			{
				item.makeError(WearableConstants.BTS_FILE_STATUS_ERROR_VERIFY_ERROR);
				return false;
			}

			fs.close();
			stream.close();
			return true;
		}
		catch(FileNotFoundException e)
		{
			Log.d("WearableBTS", "BackgroundVerifyTask::doInBackground() - Error opening: " + item.getSource());
			item.makeError(WearableConstants.BTS_FILE_STATUS_ERROR_SOURCE_MISSING);
			outcome = false;
		}
		catch(MalformedURLException e)
		{
			_item.makeError(WearableConstants.BTS_FILE_STATUS_ERROR_SOURCE_READ_ERROR);
			outcome = false;
		}
		catch(IOException e)
		{
			_item.makeError(WearableConstants.BTS_FILE_STATUS_ERROR_SOURCE_READ_ERROR);
			outcome = false;
		}
		finally
		{
			try { if (fs != null) { fs.close(); } } catch (IOException e) { }
			try { if (stream != null) { stream.close(); } } catch (IOException e) { }
		}

		// Only the catch blocks reach this line.
		return outcome;
	}

	@Override
	public void updateProgress(long bytes)
	{
		if (_handler != null)
		{
			_bytesTransferred = _offset + bytes;
			_handler.verifyProgress(_item, _bytesTransferred);
		}
	}

	@Override
	public void diskFull() { }
	
	public long getTransferredSize()
	{
		return _bytesTransferred;
	}

	public long getItemKey()
	{
		return (_item == null) ? -1 : _item.getKey(); 
	}	
}

/*
 * Plays a playlist of audio items with one MediaPlayer inside an Android bound service, driven by
 * calls through the binder stub. Clients add items and then call playFile, skip, pause, stop or
 * seek. playSong prepares the player asynchronously, and its completion listener calls next, which
 * moves the position according to the repeat-once, repeat-all and shuffle flags. _currentPosition
 * indexes _shuffledSongs when shuffle is on and _songs otherwise, so every lookup picks its list
 * by that flag. Phone calls, audio focus changes and device connection changes pause, stop or tear
 * down playback, and a ten-second timer records the playing item's progress.
 */
package com.AlraRel.services;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.DeadObjectException;
import android.os.IBinder;
import android.os.RemoteException;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.AlraRel.AlraRelApplication;
import com.AlraRel.AlraRelConstants;
import com.AlraRel.IAlraRelApplication;
import com.AlraRel.data.AudioItem;
import com.AlraRel.services.aidl.AudioServiceInterface;
import com.lorberia.sdk.IConnectionNotificationHandler;
import com.lorberia.sdk.data.AudioMetadataTag;
import com.lorberia.sdk.impl.ConnectivityProxy;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class AudioService extends Service implements IConnectionNotificationHandler, AudioManager.OnAudioFocusChangeListener 
{
	/**
	 * The single player for every item. Focus loss, kill, destroy and error resets release it and
	 * set it to null, and playSong creates a new one when it finds null.
	 */
	private MediaPlayer _audioPlayer;
	/**
	 * Items in the order clients added them. The index a client passes to playFile refers to this
	 * list.
	 */
	private List<AudioItem> _songs;
	/**
	 * Same items as _songs, reordered by applyShuffle. addSongPlaylist fills both lists together
	 * so they keep the same size, which applyShuffle needs because it overwrites slots with set.
	 */
	private List<AudioItem> _shuffledSongs;
	/**
	 * Index of the current item in _shuffledSongs while shuffle is on, in _songs otherwise. It is
	 * -1 after kill or a permanent focus loss.
	 */
	private int _currentPosition;
	/**
	 * Milliseconds to seek to after the next prepare finishes. preSeek sets it and onPrepared
	 * zeroes it after use, so zero means no seek.
	 */
	private int _preSeekPosition = 0;
	/**
	 * Counts error resets since the last successful prepare.
	 */
	private int _retryCount = 0;

	/**
	 * Kept in a field so onDestroy can unregister the same instance.
	 */
	private PhoneStateListener _phoneStateListener = null;
	
	/**
	 * True from playSong until onPrepared runs. The completion listener ignores completions while
	 * it is set, so a player that is still preparing does not advance the playlist.
	 */
	private boolean _starting = false;
	/**
	 * True after a client stop, so the next play prepares the player again before starting.
	 */
	private boolean _stopped = false;
	/**
	 * Held while an item prepares, and released in onPrepared, on a player error or on an
	 * IOException.
	 */
	private WifiManager.WifiLock _wifiLock = null;
	private ConnectivityProxy _connectivity = null;
	/**
	 * Saves the playing item's position every ten seconds.
	 */
	private Timer _posTimer = null;
	
	private boolean _repeatOnce = false;
	private boolean _repeatAll = false;
	private boolean _shuffle = false;
	/**
	 * Set when a call or a transient focus loss pauses playback, so the matching idle state or
	 * focus gain resumes only playback that was paused this way.
	 */
	private boolean _wasPlaying = false;
	
	@Override
	public void onCreate() 
	{
		super.onCreate();
		
		_audioPlayer = new MediaPlayer();
		_songs = new ArrayList<AudioItem>();
		_shuffledSongs = new ArrayList<AudioItem>();
		
		// Raises the priority of the thread running onCreate.
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
		
		_connectivity = new ConnectivityProxy();
		// Registers for connectionStatusChanged, which stops playback when the device disconnects.
		_connectivity.addHandler(this);
		
		// Pauses on ringing or off-hook and resumes on idle. The item's position is saved before
		// pausing.
		_phoneStateListener = new PhoneStateListener() 
		{
			public void onCallStateChanged(int state, String incomingNumber) 
			{
				// With no player there is nothing to pause or resume, so the resume flag is
				// cleared.
				if (_audioPlayer == null)
				{
					_wasPlaying = false;
					
					super.onCallStateChanged(state, incomingNumber);
				}
				else
				{
					if (state == TelephonyManager.CALL_STATE_RINGING) 
					{
						if(_audioPlayer.isPlaying())
						{
							_wasPlaying = true;

							try
							{
								// A position outside the list only logs here, and the pause below
								// still happens.
								AudioItem currentItem = _shuffle ? _shuffledSongs.get(_currentPosition) : _songs.get(_currentPosition);
								currentItem.updatePosition(_audioPlayer.getCurrentPosition());
							}
							catch(Exception ex)
							{
								Log.e("AlraRel", "AudioService::onCallStateChanged() - Exception getting current audio item --> " + ex);
							}
							
							_audioPlayer.pause();
						}
						else
						{
							_wasPlaying = false;
						}
					} 
					else if (state == TelephonyManager.CALL_STATE_IDLE) 
					{
						// Example: ringing while playing sets the flag and pauses. Off-hook then
						// finds the player paused and leaves the flag alone. Idle restarts
						// playback and clears the flag.
						if(_wasPlaying)
						{
							_audioPlayer.start();
							_wasPlaying = false;
						}
					}
					else if (state == TelephonyManager.CALL_STATE_OFFHOOK) 
					{
						if(_audioPlayer.isPlaying())
						{
							_wasPlaying = true;

							try
							{
								AudioItem currentItem = _shuffle ? _shuffledSongs.get(_currentPosition) : _songs.get(_currentPosition);
								currentItem.updatePosition(_audioPlayer.getCurrentPosition());
							}
							catch(Exception ex)
							{
								Log.e("AlraRel", "AudioService::onCallStateChanged() - Exception getting current audio item --> " + ex);
							}
							
							_audioPlayer.pause();
						}
						// Not playing here: a pause made while ringing keeps its resume flag.
					}
					
					super.onCallStateChanged(state, incomingNumber);
				}
			}
		};

		TelephonyManager mgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (mgr != null) 
		{
			Log.d("WearableSDK", "AudioService::onCreate() - Registering phone status listener");
			
			mgr.listen(_phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
		} 
		else 
		{
			Log.e("WearableSDK", "AudioService::onCreate() - Error registering phone status listener");
		}
		
		setupTimer();
		
		// Focus is requested once at creation. A refusal is only logged, and playback still
		// proceeds.
		AudioManager am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
	    int result = am.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
	    if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
	    {
	    	Log.d("WearableSDK", "AudioService::onCreate() - Playback focus granted");
	    }
	    else
	    {
	    	Log.e("WearableSDK", "AudioService::onCreate() - Error getting playback focus");
	    }
	}
	
	/**
	 * A transient loss pauses and remembers, a gain resumes, and a permanent loss tears everything
	 * down the same way kill does. Other focus codes have no effect.
	 */
	public void onAudioFocusChange(int focusChange) 
	{
		if(_audioPlayer == null)
		{
			_wasPlaying = false;
		}
		else
		{
		    if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) 
		    {
		    	if(_audioPlayer.isPlaying())
				{
					_wasPlaying = true;

					try
					{
						AudioItem currentItem = _shuffle ? _shuffledSongs.get(_currentPosition) : _songs.get(_currentPosition);
						currentItem.updatePosition(_audioPlayer.getCurrentPosition());
					}
					catch(Exception ex)
					{
						Log.e("AlraRel", "AudioService::onCallStateChanged() - Exception getting current audio item --> " + ex);
					}
					
					_audioPlayer.pause();
				}
				else
				{
					_wasPlaying = false;
				}
		    } 
		    else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) 
		    {
		    	if(_wasPlaying)
				{
					_audioPlayer.start();
					_wasPlaying = false;
				}
		    } 
		    else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) 
		    {
		    	IAlraRelApplication _app = AlraRelApplication.getApplication();
				if (_app != null)
				{
					_app.cancelAudioNotification(false);
				}
				
				if (_audioPlayer != null)
				{
					_audioPlayer.stop();
					_audioPlayer.release();
					_audioPlayer = null;
				
					AudioManager am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
					am.abandonAudioFocus(this);
				}
				
				if(_songs != null)
				{
					_songs.clear();
				}
				
				if(_shuffledSongs != null)
				{
					_shuffledSongs.clear();
				}
				
				// -1 means there is no current item. play and pause check the range before
				// building a notification, so they skip it in this state.
				_currentPosition = -1;	
		    }
		}
	}
	
	/**
	 * Unregisters the phone listener, cancels the timer, drops the connectivity handler and the
	 * wifi lock, then saves the position and releases the player.
	 */
	@Override
	public void onDestroy() 
	{
		TelephonyManager mgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (mgr != null) 
		{
			mgr.listen(_phoneStateListener, PhoneStateListener.LISTEN_NONE);
		}
		
		stopTimer();
		
		_connectivity.removeHandler(this);
		
		releaseWifiLock();
		
		if (_audioPlayer != null)
		{
			try
			{
				if(_audioPlayer.isPlaying())
				{
					AudioItem currentItem = _shuffle ? _shuffledSongs.get(_currentPosition) : _songs.get(_currentPosition);
					currentItem.updatePosition(_audioPlayer.getCurrentPosition());
				}
			}
			catch(Exception ex)
			{
				Log.e("AlraRel", "AudioService::onDestroy() - Exception getting current audio item --> " + ex);
			}
			
			_audioPlayer.stop();
			_audioPlayer.release();
			_audioPlayer = null;
		
			AudioManager am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
			am.abandonAudioFocus(this);
		}
		
		IAlraRelApplication _app = AlraRelApplication.getApplication();
		if (_app != null)
		{
			_app.cancelAudioNotification(false);
		}
	}

	/**
	 * Cancels any earlier timer, then schedules a task whose first run and every later run come
	 * ten seconds apart (10 * 1000 ms). The task runs on the Timer's own thread, and an exception
	 * from a bad position is only logged.
	 */
	private void setupTimer()
	{
		if(_posTimer != null)
		{
			stopTimer();
		}
		
		// Synchronizing on the service keeps creating the timer and cancelling it from
		// overlapping.
		synchronized(this)
		{
			_posTimer = new Timer();
			
			_posTimer.schedule(new TimerTask() 
			{
				@Override
				public void run() 
				{
					if(_audioPlayer != null)
					{
						try
						{
							if(_audioPlayer.isPlaying())
							{
								AudioItem currentItem = _shuffle ? _shuffledSongs.get(_currentPosition) : _songs.get(_currentPosition);
								currentItem.updatePosition(_audioPlayer.getCurrentPosition());
							}
						}
						catch(Exception ex)
						{
							Log.e("AlraRel", "AudioService::setupTimer() - Exception getting current audio item --> " + ex);
						}
					}
				}
				
			}, 10 * 1000, 10 * 1000);
		}
	}

	private void stopTimer()
	{
		if(_posTimer != null)
		{
			synchronized(this)
			{
				_posTimer.cancel();
				_posTimer = null;
			}
		}
	}
	
	/**
	 * On disconnect this saves the position, stops the player and cancels the notification with
	 * true. On reconnect it only saves the position of a playing item.
	 */
	private void update(boolean isConnected) 
	{
		if (!isConnected) 
		{
			IAlraRelApplication _app = AlraRelApplication.getApplication();

			if(_audioPlayer != null && _audioPlayer.isPlaying())
			{
				AudioItem currentItem = _shuffle ? _shuffledSongs.get(_currentPosition) : _songs.get(_currentPosition);
				currentItem.updatePosition(_audioPlayer.getCurrentPosition());

				_audioPlayer.stop();
				// A stopped player must be prepared again before it can start, so play checks this
				// flag and calls prepareAsync.
				_stopped = true;
			}
			
			if (_app != null)
			{
				_app.cancelAudioNotification(true);
			}
		}
		else
		{
			try
			{
				if(_audioPlayer.isPlaying())
				{
					AudioItem currentItem = _shuffle ? _shuffledSongs.get(_currentPosition) : _songs.get(_currentPosition);
					currentItem.updatePosition(_audioPlayer.getCurrentPosition());
				}
			}
			catch(Exception ex)
			{
				Log.e("AlraRel", "AudioService::update() - Exception getting current audio item --> " + ex);
			}
		}
	}

	/**
	 * Builds the display name from tags as "title - album - artist", leaving out empty parts. For
	 * example, title "Song", no album and artist "Band" gives "Song - Band". Without a title it
	 * uses the URL-decoded file name from the item's path.
	 */
	public String getCurrentFileName() 
	{
		AudioItem currentItem = _shuffle ? _shuffledSongs.get(_currentPosition) : _songs.get(_currentPosition);
		AudioMetadataTag tag = currentItem.getAudioMetadataTag(true);

		if (tag != null) 
		{
			String title = tag.getTitle();
			String album = tag.getAlbum();
			String artist = tag.getArtist();
			
			String name = "";
	
			if (title != null && title.length() > 0)
			{
				name += title;
			
				if (album != null && album.length() > 0)
				{
					name += " - " + album;
				}
			
				if (artist != null && artist.length() > 0)
				{
					name += " - " + artist;
				}
				
				return name;
			}
		}
		
		String currentFile = currentItem.getPath();
		if (currentFile == null) 
		{
			return "";
		}
		
		File file = new File(currentFile);
		try 
		{
			// A plus sign is changed to %2B first, so URLDecoder keeps it as a plus instead of
			// turning it into a space. For example, "a+b%20c.mp3" becomes "a+b c.mp3".
			return URLDecoder.decode(file.getName().replace("+", "%2B"), "UTF-8");
		} 
		catch (UnsupportedEncodingException e) 
		{
			Log.e("WearableSDK", "AudioService::getCurrentFileName() - Unsupported encoding exception --> " + e);
		}
		catch (IllegalArgumentException e)
		{
			Log.e("WearableSDK", "AudioService::getCurrentFileName() - Invalid escape in file name --> " + e);
			// A malformed escape, such as a lone '%', makes decode throw, so the raw file name is
			// returned.
			return file.getName();
		}
		
		// Reached only after an UnsupportedEncodingException.
		return "";
	}
	
	/**
	 * Creates and acquires the lock only when none is held. A second call while the lock is held
	 * only logs. API 12 and later use the high-performance wifi mode.
	 */
	@SuppressLint("InlinedApi")
	private void getWifiLock() 
	{
		if (_wifiLock != null) 
		{
			Log.e("WearableSDK", "AudioService::getWifiLock() - Call to getWifiLock() but lock is already held.");
		} 
		else 
		{
			WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
			
			if (Build.VERSION.SDK_INT >= 12) 
			{
				_wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "AlraRel Audio Service");
			} 
			else 
			{
				_wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "AlraRel Audio Service");
			}
			
			_wifiLock.acquire();
			
			Log.d("WearableSDK", "AudioService::getWifiLock() - Wifi locked for audio.");
		}
	}

	private void releaseWifiLock() 
	{
		if (_wifiLock != null) 
		{
			_wifiLock.release();
			_wifiLock = null;
			
			Log.d("WearableSDK", "AudioService::releaseWifiLock() - Wifi unlocked.");
		}
	}

	/**
	 * Called from the error listener. It releases the player, abandons focus and counts the
	 * failure. A new player and focus request are made here only once the count passes three.
	 * Before that the field stays null until playSong creates a player.
	 */
	private void resetAudioPlayer()
	{
		if (_audioPlayer != null)
		{
			_audioPlayer.release();
			_audioPlayer = null;
		
			AudioManager am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
			am.abandonAudioFocus(this);
		}

		_retryCount++;
			
		if(_retryCount > 3)
		{
			_audioPlayer = new MediaPlayer();
			
			AudioManager am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		    int result = am.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
		    if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
		    {
		    	Log.d("WearableSDK", "AudioService::resetAudioPlayer() - Playback focus granted");
		    }
		    else
		    {
		    	Log.e("WearableSDK", "AudioService::resetAudioPlayer() - Error getting playback focus");
		    }
		}
	}
	
	/**
	 * Steps run in order: reset, data source, listeners, then prepareAsync. onPrepared starts
	 * playback, releases the wifi lock, clears _starting and the retry count, and applies any
	 * pre-seek.
	 */
	private void playSong(AudioItem file) 
	{
		try 
		{
			getWifiLock();
			
			_starting = true;
			
			if(_audioPlayer == null)
			{
				_audioPlayer = new MediaPlayer();
				
				AudioManager am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
			    int result = am.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
			    if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
			    {
			    	Log.d("WearableSDK", "AudioService::playSong() - Playback focus granted");
			    }
			    else
			    {
			    	Log.e("WearableSDK", "AudioService::playSong() - Error getting playback focus");
			    }
			}
			
			final IAlraRelApplication _app = AlraRelApplication.getApplication();
			if(_app != null)
			{
				// The notification title comes from getCurrentFileName, which reads
				// _currentPosition, so callers set the position before calling this.
				_app.createAudioNotification(AlraRelConstants.AUDIO_PLAY_ICON, getCurrentFileName());
			}
			
			// reset returns the player to its idle state, so setDataSource is accepted whether the
			// player was playing, stopped or new.
			_audioPlayer.reset();
			_stopped = false;
			_audioPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			_audioPlayer.setLooping(false);
			_audioPlayer.setDataSource(file.getPath());
			
			_audioPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() 
			{
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) 
				{
					Log.e("WearableSDK", "AudioService::playSong() - Error Playing Audio: " + what + ", " + extra);

					releaseWifiLock();

					resetAudioPlayer();
					
					// Returning true marks the error as handled, so MediaPlayer does not also call
					// the completion listener.
					return true;
				}
			});
			
			_audioPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() 
			{
				public void onPrepared(MediaPlayer mp) 
				{
					mp.start();
					
					releaseWifiLock();

					_starting = false;
					
					_retryCount = 0;
					
					// The seek is made after start, so playback begins from the stored offset.
					if(_preSeekPosition != 0)
					{
						mp.seekTo(_preSeekPosition);
						_preSeekPosition = 0;
					}
				}
			});

			_audioPlayer.prepareAsync();
			
			_audioPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
			{
				public void onCompletion(MediaPlayer mp)
				{
					if(!_starting && _audioPlayer != null)
					{
						// At the last index playback continues only if a repeat flag is set.
						// Otherwise the notification is cancelled and playback ends.
						if(_currentPosition == _songs.size()-1)
						{
							if(_repeatAll || _repeatOnce)
							{
								next();
							}
							else
							{
								if (_app != null)
								{
									_app.cancelAudioNotification(false);
								}
							}
						}
						else
						{
							next();
						}
					}
				}

			});

			_audioPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() 
			{				
				@Override
				public void onBufferingUpdate(MediaPlayer mp, int percent) 
				{
					// Refreshes the notification as buffering progresses while playing.
					if(mp.isPlaying() && _app != null)
					{
						_app.createAudioNotification(AlraRelConstants.AUDIO_PLAY_ICON, getCurrentFileName());
					}
				}
			});
		}
		catch (IOException e) 
		{
			Log.e("WearableSDK", "AudioService::playSong() - Error playing: " + file.getPath() + " --> " + e.toString());
			releaseWifiLock();
		}
	}
	
	/**
	 * Clears the finished item's saved position, then picks the following item. Repeat-once
	 * replays the same position. Example with three items: position 1 moves to 2. Position 2 wraps
	 * to 0 with repeat-all, and without it the notification is cancelled and nothing plays.
	 */
	private void next() 
	{
		try
		{
			AudioItem currentItem = _shuffle ? _shuffledSongs.get(_currentPosition) : _songs.get(_currentPosition);
			currentItem.clearPosition();
		}
		catch(Exception ex)
		{
			Log.e("AlraRel", "AudioService::next() - Exception getting current audio item --> " + ex);
		}
		
		if (_repeatOnce) 
		{
			if (_shuffle) 
			{
				playSong(_shuffledSongs.get(_currentPosition));
			} 
			else 
			{
				playSong(_songs.get(_currentPosition));
			}
		} 
		else 
		{
			if (_currentPosition == _songs.size() - 1) 
			{
				if (!_repeatAll) 
				{
					IAlraRelApplication _app = AlraRelApplication.getApplication();
					if (_app != null)
					{
						_app.cancelAudioNotification(false);
					}
					return;
				} 
				else 
				{
					if (_shuffle) 
					{
						// Builds a new shuffled round and tries to keep the item that just
						// finished from coming first.
						applyShuffle(true);
					}
					_currentPosition = 0;
				}
			} 
			else 
			{
				_currentPosition++;
			}
		
			if (_shuffle)
			{
				playSong(_shuffledSongs.get(_currentPosition));
			}
			else 
			{
				playSong(_songs.get(_currentPosition));
			}
		}
	}

	/**
	 * Steps back one item when the current item has played less than three seconds or fullReset is
	 * set. Otherwise it restarts the current item, and it does the same when there is no player
	 * and fullReset is false.
	 */
	private void prev(boolean fullReset) 
	{
		try
		{
			AudioItem currentItem = _shuffle ? _shuffledSongs.get(_currentPosition) : _songs.get(_currentPosition);
			currentItem.clearPosition();
		}
		catch(Exception ex)
		{
			Log.e("AlraRel", "AudioService::prev() - Exception getting current audio item --> " + ex);
		}
		
		if ((_audioPlayer != null && _audioPlayer.getCurrentPosition() < 3000) || fullReset) // 3 seconds
		{
			// Repeat-once adds one so that the decrement below replays the same item.
			if (_repeatOnce)
			{
				_currentPosition++;
			}
		
			if (_repeatAll && _currentPosition == 0)
			{	
				// With repeat-all, position 0 becomes the list size, so the decrement lands on the
				// last item. For example, four items give position 3.
				_currentPosition = _songs.size();	
			}
		
			if (_currentPosition == 0)
			{
				// Without repeat-all the first item restarts instead of stepping before it.
				_currentPosition = 1;
			}
		
			if (_shuffle)
			{
				playSong(_shuffledSongs.get(--_currentPosition));
			}
			else
			{
				playSong(_songs.get(--_currentPosition));
			}
		}
		else
		{
			if (_shuffle)
			{
				playSong(_shuffledSongs.get(_currentPosition));
			}
			else
			{
				playSong(_songs.get(_currentPosition));
			}
		}
	}
	
	/**
	 * Shuffles a copy of _songs with Fisher–Yates, writes it into _shuffledSongs and sets the
	 * position to 0. With false (shuffle turned on), the current item from _songs is removed from
	 * the copy and placed in slot 0, so it keeps playing. With true (repeat-all wrap), the
	 * finished item is read from _shuffledSongs, and if it comes up first again, the first and
	 * last slots are swapped.
	 */
	private void applyShuffle(boolean fitNextToLast) 
	{
		AudioItem nextItem = null;
		AudioItem currentItem = null;
		int i;

		try
		{
			currentItem = fitNextToLast ? _shuffledSongs.get(_currentPosition) : _songs.get(_currentPosition);
		}
		catch(Exception ex)
		{
			Log.e("AlraRel", "AudioService::applyShuffle() - Exception getting current audio item --> " + ex);
		}
		
		ArrayList<AudioItem> itemsToShuffle = new ArrayList<AudioItem>();
		
		for (i = 0; i < _songs.size(); i++) 
		{
			itemsToShuffle.add(_songs.get(i));
		}
		
		if (!fitNextToLast && currentItem != null) 
		{
			itemsToShuffle.remove(currentItem);
		}
		
		Random rnd = new Random();
		// Each step swaps slot i with a random slot from 0 to i, so every order is equally likely.
		// With three items, i=2 picks from 0..2, then i=1 picks from 0..1.
		for (i = itemsToShuffle.size() - 1; i > 0; i--) 
		{
			int index = rnd.nextInt(i + 1);

			nextItem = itemsToShuffle.get(index);
			itemsToShuffle.set(index, itemsToShuffle.get(i));
			itemsToShuffle.set(i, nextItem);
		}
		
		boolean putFirst = (!fitNextToLast && currentItem != null);

		if(putFirst)
		{
			_shuffledSongs.set(0, currentItem);
		}
		
		for (i = 0; i < itemsToShuffle.size(); i++) 
		{
			// The offset is one when slot 0 already holds the current item.
			_shuffledSongs.set((putFirst ? i+1 : i), itemsToShuffle.get(i));
		}

		_currentPosition = 0;
		
		if(_shuffledSongs.size() > 1)
		{
			nextItem = null;
			
			try
			{
				nextItem = _shuffledSongs.get(fitNextToLast ? 0 : 1);
			}
			catch(Exception ex)
			{
				Log.e("AlraRel", "AudioService::applyShuffle() - Exception getting current audio item --> " + ex);
			}
			
			if (nextItem != null && currentItem != null && nextItem.equals(currentItem) && _songs.size() > 1) 
			{
				AudioItem temp = _shuffledSongs.get(0);
				_shuffledSongs.set(0, _shuffledSongs.get(_songs.size() - 1));
				_shuffledSongs.set(_songs.size() - 1, temp);
			}
		}
	}
	
	private final AudioServiceInterface.Stub _binder = new AudioServiceInterface.Stub() 
	{
		@Override
		public void playFile(int index) throws DeadObjectException 
		{
			try 
			{
				// The index refers to _songs. Under shuffle, the position becomes the slot where
				// that item sits in the shuffled order, found by equals.
				_currentPosition = _shuffle ? _shuffledSongs.indexOf(_songs.get(index)) : index;
				playSong(_songs.get(index));
			} 
			catch (IndexOutOfBoundsException e) 
			{
				Log.e("WearableSDK", "AudioService::playFile() - Song index out of bounds " + e.getMessage());
			}
		}
		
		@Override
		public void addSongPlaylist(String song, String path, String posKey, long size, long lastModified) throws DeadObjectException 
		{					
			// The item is appended to both lists so they stay the same size. The shuffled order
			// gets the new item at its end until the next applyShuffle.
			AudioItem item = new AudioItem(song, path, posKey, size, lastModified);
			_songs.add(item);
			_shuffledSongs.add(item);
		}

		@Override
		public void clearPlaylist() throws DeadObjectException 
		{
			_songs.clear();
			_shuffledSongs.clear();
		}
		
		@Override
		public void skipBack(boolean fullReset) throws DeadObjectException 
		{
			prev(fullReset);
		}

		@Override
		public void skipForward() throws DeadObjectException 
		{
			next();
		}

		@Override
		public void play() throws DeadObjectException 
		{
			IAlraRelApplication _app = AlraRelApplication.getApplication();
			if (_app != null && _currentPosition >= 0 && _currentPosition < _songs.size())
			{
				_app.createAudioNotification(AlraRelConstants.AUDIO_PLAY_ICON, getCurrentFileName());
			}
			
			if(_audioPlayer != null)
			{
				// After a stop the player must be prepared again. The onPrepared listener set by
				// playSong then starts it. Otherwise start resumes a paused player.
				if(_stopped)
				{
					_stopped = false;
					_audioPlayer.prepareAsync();
				}
				else
				{
					_audioPlayer.start();
				}
			}
		}

		@Override
		public void pause() throws DeadObjectException 
		{
			IAlraRelApplication _app = AlraRelApplication.getApplication();
			if (_app != null && _currentPosition >= 0 && _currentPosition < _songs.size())
			{
				_app.createAudioNotification(AlraRelConstants.AUDIO_PAUSE_ICON, getCurrentFileName());
			}
			
			if(_audioPlayer != null)
			{
				_audioPlayer.pause();
			}
		}

		// Keeps the player and the lists, so play can resume the same item after preparing again.
		@Override
		public void stop() throws DeadObjectException 
		{
			IAlraRelApplication _app = AlraRelApplication.getApplication();
			if (_app != null)
			{
				_app.cancelAudioNotification(false);
			}
			
			if(_audioPlayer != null)
			{
				_audioPlayer.stop();
				_stopped = true;
			}
		}

		// Ends playback the same way a permanent focus loss does: player released, focus
		// abandoned, lists emptied and position set to -1.
		@Override
		public void kill() throws DeadObjectException 
		{
			IAlraRelApplication _app = AlraRelApplication.getApplication();
			if (_app != null)
			{
				_app.cancelAudioNotification(false);
			}
			
			if(_audioPlayer != null)
			{
				_audioPlayer.stop();
				_audioPlayer.release();
				_audioPlayer = null;
			
				AudioManager am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
				am.abandonAudioFocus(AudioService.this);
			}
			
			if(_songs != null)
			{
				_songs.clear();
			}
			
			if(_shuffledSongs != null)
			{
				_shuffledSongs.clear();
			}
			
			_currentPosition = -1;	
		}

		@Override
		public boolean isPlaying() throws DeadObjectException 
		{
			return _audioPlayer != null && _audioPlayer.isPlaying();
		}

		@Override
		public boolean isFinished() throws DeadObjectException 
		{
			// True only when nothing is playing, the position is -1 and the list is empty, as
			// after kill or a permanent focus loss.
			return (_audioPlayer == null || !_audioPlayer.isPlaying()) && _currentPosition == -1 && _songs.isEmpty();
		}
		
		@Override
		public int getShuffledIndex() throws DeadObjectException
		{
			// The raw position, an index into whichever list is active.
			return _currentPosition;
		}
		
		// Maps the position to its index in _songs, which is -1 if the item is not found. On an
		// exception it returns the position unchanged.
		@Override
		public int getUnShuffledIndex() throws DeadObjectException
		{
			int unShuffledIndex = _currentPosition;

			if(_shuffle)
			{
				try
				{
					AudioItem item = _shuffledSongs.get(_currentPosition);
					unShuffledIndex = _songs.indexOf(item);
				}
				catch(Exception ex)
				{
					// falls back to the current position
				}
			}
			
			return unShuffledIndex;
		}
		
		@Override
		public int getNextUnShuffledIndex() throws RemoteException
		{
			try
			{
				if (_shuffle)
				{
					if(_currentPosition + 1 < _shuffledSongs.size())
					{
						AudioItem item = _shuffledSongs.get(_currentPosition + 1);
						return _songs.indexOf(item);
					}
				}
				else
				{
					if(_currentPosition + 1 < _songs.size())
					{
						return _currentPosition + 1;
					}
				}
			}
			catch(Exception ex)
			{
				Log.e("AlraRel", "AudioService::getNextUnShuffledIndex() - Exception getting current audio item --> " + ex);
			}

			return -1;
		}
		
		@Override
		public int getPrevUnShuffledIndex() throws RemoteException
		{
			try
			{
				if (_shuffle)
				{
					if(_currentPosition - 1 >= 0)
					{
						AudioItem item = _shuffledSongs.get(_currentPosition - 1);
						return _songs.indexOf(item);
					}
				}
				else
				{
					if(_currentPosition - 1 >= 0)
					{
						return _currentPosition - 1;
					}
				}
			}
			catch(Exception ex)
			{
				Log.e("AlraRel", "AudioService::getPrevUnShuffledIndex() - Exception getting current audio item --> " + ex);
			}

			return -1;
		}
		
		@Override
		public void doNext() throws RemoteException
		{
			next();
		}

		@Override
		public void doPrevious(boolean fullReset) throws RemoteException
		{
			prev(fullReset);
		}

		@Override
		public int getDuration() throws RemoteException 
		{
			if(_audioPlayer == null)
			{
				return 0;
			}
			
			// Returns a duration only while playing or once the position is above zero. Otherwise
			// it returns 0.
			if(_audioPlayer.isPlaying() || _audioPlayer.getCurrentPosition() > 0)
			{
				return _audioPlayer.getDuration();
			}

			return 0;
		}
		
		@Override
		public int getCurrentPosition() throws RemoteException 
		{
			if(_audioPlayer == null)
			{
				return -1;
			}
			
			return _audioPlayer.getCurrentPosition();
		}

		@Override
		public void seek(int position) throws RemoteException 
		{
			if(_audioPlayer != null)
			{
				_audioPlayer.seekTo(position);
			}
		}
		
		// Stored for the next onPrepared. No seek happens now.
		@Override
		public void preSeek(int position) throws RemoteException
		{
			_preSeekPosition = position;
		}

		@Override
		public String getCurrentSongPath() throws RemoteException 
		{
			return _shuffle ? _shuffledSongs.get(_currentPosition).getPath() : _songs.get(_currentPosition).getPath();
		}

		@Override
		public void setRepeatOnce(boolean val) throws RemoteException 
		{
			_repeatOnce = val;
		}

		@Override
		public void setRepeatAll(boolean val) throws RemoteException 
		{
			_repeatAll = val;
		}

		// Turning shuffle on builds a new order with the current item first at position 0. Turning
		// it off converts the position back to an index in _songs. For example, order [C, A, B] at
		// position 0 becomes the index of C in _songs.
		@Override
		public void setShuffle(boolean val) throws RemoteException 
		{
			_shuffle = val;
			
			if(_songs != null && _songs.size() != 0)
			{
				if(_shuffle)
				{
					applyShuffle(false);
				}
				else
				{
					if (_currentPosition >= 0)
					{
						AudioItem currentItem = _shuffledSongs.get(_currentPosition);
						_currentPosition = _songs.indexOf(currentItem);
					}
				}
			}
		}

		@Override
		public boolean getRepeatOnce() throws RemoteException 
		{
			return _repeatOnce;
		}

		@Override
		public boolean getRepeatAll() throws RemoteException 
		{
			return _repeatAll;
		}

		@Override
		public boolean getShuffle() throws RemoteException 
		{
			return _shuffle;
		}
	};

	@Override
	public IBinder onBind(Intent intent) 
	{
		return _binder;
	}

	/**
	 * A disconnect stops playback, and a reconnect only saves the position. The timeout and auth
	 * flags are not used here.
	 */
	@Override
	public void connectionStatusChanged(boolean isConnectedToDevice, boolean isTimeout, boolean isAuthError) 
	{
		update(isConnectedToDevice);
	}
}

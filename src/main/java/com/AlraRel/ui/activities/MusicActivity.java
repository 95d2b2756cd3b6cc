package com.AlraRel.ui.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.util.SparseArray;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.AlraRel.AlraRelApplication;
import com.AlraRel.IAlraRelApplication;
import com.AlraRel.R;
import com.AlraRel.data.PeakColorUtils;
import com.AlraRel.services.AudioService;
import com.AlraRel.services.aidl.AudioServiceInterface;
import com.AlraRel.ui.ConnectivityHelper;
import com.AlraRel.ui.IConnectivityHandler;
import com.AlraRel.ui.IGestureHandler;
import com.AlraRel.ui.TouchHandler;
import com.lorberia.sdk.data.AudioMetadataTag;
import com.lorberia.sdk.data.Device;
import com.lorberia.sdk.data.FileEntry;
import com.lorberia.sdk.data.ThumbnailScaleType;
import com.lorberia.sdk.impl.WearableSDK;
import com.lorberia.sdk.tasks.AudioMetadataTask;
import com.lorberia.sdk.tasks.FileListTask;
import com.lorberia.sdk.tasks.IAudioMetadataTaskHandler;
import com.lorberia.sdk.tasks.IFileListTaskHandler;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class MusicActivity extends Activity implements IGestureHandler,
													IFileListTaskHandler,
													IConnectivityHandler,
													IAudioMetadataTaskHandler
{
	/**
	 * Lock guarding the song index state.
	 */
	private final Object _indexLock = new Object();

	/**
	 * Reference to the currently connected service.
	 */
	private AudioServiceInterface _audioService;

	/**
	 * The connection to the audio service.
	 */
	private ServiceConnection _connection;

	/**
	 * A collection of audio files that can be played.
	 */
	private ArrayList<FileEntry> _songs;

	/**
	 * Metadata associated with a collection of file entries.
	 */
	private SparseArray<AudioMetadataTag> _tags;
	
	/**
	 * Duration of the last played song.
	 */
	private int _currentSongDuration = 0;

	/**
	 * The timer used to update the progress of the song. Static so that
	 * a single timer is shared across activity instances.
	 */
	private static Timer _updateTimer;

	/**
	 * Whether or not the audio is seekable.
	 */
	private boolean _seekable = false;

	/**
	 * Our connectivity helper.
	 */
	private ConnectivityHelper _connectivity = null;

	/**
	 * Are we in the initial creation of the activity?
	 */
	private boolean _creating = false;

	/**
	 * Reference to our current metadata task.
	 */
	private AudioMetadataTask _audioMetadataTask = null;

	/**
	 * Reference to our default image.
	 */
	private Bitmap _defaultImage = null;
	
	/**
	 * The last index we fetched metadata for.
	 */
	private int _lastMetadataIndexFetched = -1;

	/**
	 * Whether or not we are using a thumbnail for the current audio track.
	 */
	private boolean _usedThumbnail = false;
	
	/**
	 * Whether or not we are using the default image for the current audio track.
	 */
	private boolean _usingDefaultImage = false;

	/**
	 * Whether or not to shuffle the playback.
	 */
	private boolean _shuffle = false;

	/**
	 * Whether or not to repeat the current song.
	 */
	private boolean _repeatOnce = false;

	/**
	 * Whether or not to repeat the entire playlist.
	 */
	private boolean _repeatAll = false;

	/**
	 * The last image used for the audio image.
	 */
	private Bitmap _lastImage = null;

	/**
	 * Keep track of the last tag used for the animated change.
	 */
	private AudioMetadataTag _lastTag = null;

	/**
	 * Called when the activity is started.
	 *
	 * @param savedInstanceState Saved state information.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		int orientation = getResources().getConfiguration().orientation;
		switch(orientation)
		{
			case Configuration.ORIENTATION_LANDSCAPE:
			{
				setContentView(R.layout.music_land);
				break;
			}
			default:
			{
				setContentView(R.layout.music);
				break;
			}
		}

		// Set before binding, so the first resumeCore call leaves the initial update to
		// initService.
		_creating = true;
		bindService();

		setupDefaultImage();

		Log.d("AlraRel", "MusicActivity::onCreate() - Initialized.");
		setupHandlers();

		_connectivity = new ConnectivityHelper((IAlraRelApplication) getApplication(), this, this);
		((IAlraRelApplication)getApplication()).setCurrentActivity(this);
		determineMediaAbilities();

		//Make sure we are prepared to fetch the metadata when it comes in.
		IAlraRelApplication application = (IAlraRelApplication)getApplication();
		FileEntry fe = application.getCurrentFileEntry();

		if(fe != null)
		{
			AudioMetadataTag tag =
					application.getClientSettings().getAudioMetadataFromCache(fe, false);

			// A metadata fetch starts when the cached tag is missing or has no image.
			if(tag == null || tag.getImage() == null)
			{
				_audioMetadataTask =
						new AudioMetadataTask(this, fe, ThumbnailScaleType.TST_CenterCrop);
				_audioMetadataTask.execute(WearableSDK.getInstance().getCurrentDevice());
			}
		}
	}

	@Override
	public void onStop()
	{
		IAlraRelApplication app = (IAlraRelApplication)getApplication();
		// Only this screen's own registration is cleared; the next screen may already hold it.
		if (app.getCurrentActivity() == this)
			app.setCurrentActivity(null);
		System.gc();
		super.onStop();
	}

	@Override
	public void onRestart()
	{
		super.onRestart();
		IAlraRelApplication application = (IAlraRelApplication)getApplication();
		application.setCurrentActivity(this);
	}
	
	/** 
	 * Bind to the audio service.
	 */
	private void bindService()
	{
		try
		{
			try
			{
				// Any previous connection is dropped before rebinding, so a retry does not hold
				// two connections.
				if(_connection != null)
					getApplicationContext().unbindService(_connection);
			}
			catch(RuntimeException ex) {
				Log.e("AlraRel", "MusicActivity::bindService() - Error unbinding audio service --> " + ex);
			}
			_connection = new ServiceConnection()
			{
				@Override
				public void onServiceConnected(ComponentName name, IBinder service) {
					_audioService = AudioServiceInterface.Stub.asInterface(service);
					initService();
				}

				@Override
				public void onServiceDisconnected(ComponentName name) {
					// Other methods call _audioService directly and depend on their catch blocks
					// while it is null.
					_audioService = null;
				}
			};

			Intent intent = new Intent(this, AudioService.class);
			// The service is started as well as bound, so it keeps running after this activity
			// unbinds.
			getApplicationContext().startService(intent);
			if (!getApplicationContext().bindService(intent, _connection, BIND_AUTO_CREATE)) {
				Log.e("AlraRel", "MusicActivity::bindService() - Error binding audio service");
			}
		}
		catch(Exception e)
		{
			Log.e("AlraRel", "MusicActivity::bindService() - Error binding audio service --> " + e);
		}
	}

	/**
	 * Opens and sets up the default image.
	 */
	private void setupDefaultImage()
	{
		try
		{
			// In portrait the image is scaled to the screen width, reduced by 40 on screens no
			// taller than 600. The height is that width times the source's width/height ratio. For
			// example, a 480x800 screen and a 256x256 source give 480x480.
			_defaultImage =
					BitmapFactory.decodeResource(getResources(), R.drawable.music);

			if(_defaultImage != null)
			{
				Bitmap temp = null;

				WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
				Display display = wm.getDefaultDisplay();
				if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
				{
					int screenWidth = display.getWidth();
					if(display.getHeight() <= 600)
						screenWidth -= 40;
					float w = _defaultImage.getWidth();
					float h = _defaultImage.getHeight();
					float ratio = w/h;
					int height = (int)((float)screenWidth * ratio);

					temp = Bitmap.createScaledBitmap(_defaultImage, screenWidth, height, false);
					// Only the scaled copy is kept, so the original is recycled.
					_defaultImage.recycle();
					_defaultImage = temp;
				}
				else
				{
					// In landscape the height is the screen height minus the progress bar, minus a
					// further 150 on screens wider than 600 (otherwise 100). For example, 720 - 30
					// - 150 = 540, so a square source becomes 540x540.
					int screenHeight = display.getHeight();
					screenHeight -= getProgressBar().getHeight();
					if(display.getWidth() > 600)
						screenHeight -= 150;
					else
						screenHeight -= 100;

					float w = _defaultImage.getWidth();
					float h = _defaultImage.getHeight();
					float ratio = w/h;
					int width = (int)((float)screenHeight * ratio);

					temp = Bitmap.createScaledBitmap(_defaultImage, width, screenHeight, false);
					_defaultImage.recycle();
					_defaultImage = temp;
				}

				// The image view is sized to the default image, so every later image is laid out
				// in the same box.
				ViewGroup.LayoutParams lp = getAudioImage().getLayoutParams();
				lp.height = _defaultImage.getHeight();
				lp.width = _defaultImage.getWidth();
				
				getAudioImage().setLayoutParams(lp);
			}
		}
		catch(OutOfMemoryError ex)
		{
			// On running out of memory there is no default image. makeImageFit then returns images
			// unscaled.
			Log.e("AlraRel", "MusicActivity::setupDefaultImage() - Error opening default audio image");
			_defaultImage = null;
		}
	}
	
	/**
	 * Orientation changes are handled here without recreating the activity. The layout is
	 * reinflated, and every view state is restored from the fields. The cached image and tag are
	 * cleared so the art is drawn again on the new view, and listeners are reattached to the new
	 * buttons.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		int orientation = getResources().getConfiguration().orientation;
		switch(orientation)
		{
			case Configuration.ORIENTATION_LANDSCAPE:
			{
				setContentView(R.layout.music_land);
				break;
			}
			default:
			{
				setContentView(R.layout.music);
				break;
			}
		}

		setupDefaultImage();
		
		getPlayButton().setBackgroundColor(0);
		getPreviousButton().setBackgroundColor(0);
		getNextButton().setBackgroundColor(0);
		getShuffleButton().setBackgroundColor(0);
		getRepeatButton().setBackgroundColor(0);
		
		getProgressBar().setVisibility(_seekable ? View.VISIBLE : View.INVISIBLE);

		if(_repeatAll)
			getRepeatButton().setImageResource(R.drawable.repeat);
		else if(_repeatOnce)
			getRepeatButton().setImageResource(R.drawable.repeat_once);
		else
			getRepeatButton().setImageResource(R.drawable.repeat_dark);

		if(_shuffle)
			getShuffleButton().setImageResource(R.drawable.shuffle);
		else
			getShuffleButton().setImageResource(R.drawable.shuffle_dark);

		_lastImage = null;
		_lastTag = null;
		_usedThumbnail = false;
		_usingDefaultImage = false;
		updateState(true, false);
		setupHandlers();
	}

	private void determineMediaAbilities()
	{
		// Seeking is supported only from API level 9.
		_seekable = Build.VERSION.SDK_INT >= 9;

		Log.d("AlraRel", "MusicActivity::determineMediaAbilities() - Seekable support: " +
				(_seekable ? "YES" : "NO"));
	}
	
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		
		try
		{
			// Unbinding can fail if disconnected() has already unbound. That failure is logged.
			getApplicationContext().unbindService(_connection);
		}
		catch(RuntimeException e)
		{
			Log.e("AlraRel", "MusicActivity:onDestroy() - Error unbinding music service --> " + e);
		}
	}
	
	/*
	 * Gets the path to the current song being played.
	 */
	private String getCurrentPath()
	{
		try {
			String path = _audioService.getCurrentSongPath();
			
			if(path == null)
				return null;
			
			String[] components = path.split("/");
			path = "/";

			//Skip our context end point
			if(components.length > 4)
			{
				for(int i = 4; i < components.length - 1; ++i)
				{
					path += components[i];
					path += "/";
				}
			}
			
			Log.d("AlraRel", "MusicActivity::getCurrentPath() - Path is " + path);

			//Now URL decode the path
			try
			{
				// URL decoding turns escapes such as "%20" into characters and also turns '+' into
				// a space.
				path = URLDecoder.decode(path, "UTF-8");
			}
			catch(UnsupportedEncodingException e) {}
			
			return path;
		} catch (RemoteException e) {
			Log.d("AlraRel", "MusicActivity::getCurrentPath() - Error getting current path.");
			return null;
		}
	}
	
	/**
	 * Initializes the service.
	 */
	protected void initService()
	{
		// Runs on every service connection. There are three paths: returning from the notification
		// (extra "flag" equal to "1"), the service already playing, or a fresh start. The first
		// two adopt the service's modes and index. The fresh start resets the modes and rebuilds
		// the service playlist from the current directory.
		try
		{
			getPlayButton().setImageResource(R.drawable.play);
			getPlayButton().setBackgroundColor(0);
			getPreviousButton().setBackgroundColor(0);
			getNextButton().setBackgroundColor(0);
			getShuffleButton().setBackgroundColor(0);
			getRepeatButton().setBackgroundColor(0);

			// The collections are recreated on each connection, so a reconnect does not append
			// duplicate songs.
			_songs = new ArrayList<>();
			_tags = new SparseArray<>();

			synchronized(_indexLock)
			{
				IAlraRelApplication application = (IAlraRelApplication)getApplication();

				Intent intent = getIntent();
				Bundle b = intent.getExtras();
				if(b != null)
				{
					String value = b.getString("flag");
					if(value != null &&
						!value.equalsIgnoreCase("0") &&
						value.equalsIgnoreCase("1"))
					{
						Log.d("AlraRel", "MusicActivity::initService() - Returing from notification.");
						_repeatOnce = _audioService.getRepeatOnce();
						_repeatAll = _audioService.getRepeatAll();
						_shuffle = _audioService.getShuffle();

						if(_shuffle)
							getShuffleButton().setImageResource(R.drawable.shuffle);
						else
							getShuffleButton().setImageResource(R.drawable.shuffle_dark);

						if(_repeatAll)
							getRepeatButton().setImageResource(R.drawable.repeat);
						else if(_repeatOnce)
							getRepeatButton().setImageResource(R.drawable.repeat_once);
						else
							getRepeatButton().setImageResource(R.drawable.repeat_dark);

						application.setAudioIndex(_audioService.getShuffledIndex());
						
						String currentPath = getCurrentPath();
						if(currentPath != null)
						{
							List<FileEntry> cached = FileListTask.cachedFileEntriesForPath(currentPath);
							if(cached == null)
							{
								FileListTask flt = new FileListTask(this, currentPath, true, false);
								flt.execute(WearableSDK.getInstance().getCurrentDevice());
								// The UI update and the timer are deferred to fileListSuccessful
								// once the listing arrives.
								return;
							}
							else
							{
								//Sort like the user originally saw
								setSortingValues(cached,
										application.getClientSettings().getSorted(),
										application.getClientSettings().getSortAscending(),
										application.getClientSettings().getFoldersFirst());

								for(FileEntry entry : cached)
								{
									if(entry.isAudio())
										_songs.add(entry);
								}
							}
						}

						updateState(true, false);
						setupTimer();

						return;
					}
				}
				
				if(_audioService.isPlaying())
				{
					_repeatOnce = _audioService.getRepeatOnce();
					_repeatAll = _audioService.getRepeatAll();
					_shuffle = _audioService.getShuffle();

					if(_shuffle)
						getShuffleButton().setImageResource(R.drawable.shuffle);
					else
						getShuffleButton().setImageResource(R.drawable.shuffle_dark);

					if(_repeatAll)
						getRepeatButton().setImageResource(R.drawable.repeat);
					else if(_repeatOnce)
						getRepeatButton().setImageResource(R.drawable.repeat_once);
					else
						getRepeatButton().setImageResource(R.drawable.repeat_dark);

					application.setAudioIndex(_audioService.getShuffledIndex());
					
					String currentPath = getCurrentPath();
					if(currentPath != null)
					{
						List<FileEntry> cached = FileListTask.cachedFileEntriesForPath(currentPath);
						if(cached == null)
						{
							FileListTask flt = new FileListTask(this, currentPath, true, false);
							flt.execute(WearableSDK.getInstance().getCurrentDevice());
							return;
						}
						else
						{
							//Sort like the user originally saw
							setSortingValues(cached,
									application.getClientSettings().getSorted(),
									application.getClientSettings().getSortAscending(),
									application.getClientSettings().getFoldersFirst());

							for(FileEntry entry : cached)
							{
								if(entry.isAudio())
									_songs.add(entry);
							}
						}
					}

					updateState(true, false);
					setupTimer();
				}
				else
				{
					getProgressBar().setVisibility(_seekable ? View.VISIBLE : View.INVISIBLE);
					getProgressBar().setProgress(0);
					getProgressCurrentText().setText("00:00");
					getProgressRemainingText().setText("-00:00");
					
					_repeatOnce = false;
					_repeatAll = false;
					_shuffle = false;

					// The cleared modes are pushed to the service, so the UI and the service start
					// out in agreement.
					_audioService.setRepeatAll(_repeatAll);
					_audioService.setRepeatOnce(_repeatOnce);
					_audioService.setShuffle(_shuffle);

					if(_shuffle)
						getShuffleButton().setImageResource(R.drawable.shuffle);
					else
						getShuffleButton().setImageResource(R.drawable.shuffle_dark);

					if(_repeatAll)
						getRepeatButton().setImageResource(R.drawable.repeat);
					else if(_repeatOnce)
						getRepeatButton().setImageResource(R.drawable.repeat_once);
					else
						getRepeatButton().setImageResource(R.drawable.repeat_dark);

					_audioService.clearPlaylist();
					
					// If the current directory has no cached listing, both _songs and the service
					// playlist stay empty.
					List<FileEntry> cached = FileListTask.cachedFileEntriesForPath(application.getCurrentDirectory().getPath());
					if(cached != null)
					{
						//Sort like the user originally saw
						setSortingValues(cached,
								application.getClientSettings().getSorted(),
								application.getClientSettings().getSortAscending(),
								application.getClientSettings().getFoldersFirst());

						for(FileEntry resultEntry : cached)
						{
							if(resultEntry.isAudio())
							{
								_songs.add(resultEntry);

								// Saved positions are keyed by device MAC address + entry path +
								// content length, e.g. "<mac>" + "/music/a.mp3" + "4096" gives
								// "<mac>/music/a.mp34096". The same concatenation appears in
								// showContinueBox, saveAudioState, clearAudioState and the resume
								// check. All of them have to match, or saved positions are not
								// found.
								String posKey = WearableSDK.getInstance().getCurrentDevice().getDeviceSettings().getMACAddress() + resultEntry.getPath() + resultEntry.getContentLength();
								_audioService.addSongPlaylist(
									resultEntry.getFullUrl(true, true),
									resultEntry.getFullUrl(false, false),
									posKey,
									resultEntry.getContentLength(),
									resultEntry.getLastModifiedDate().getTime());
							}
						}
					}
					
					FileEntry initial;
					// An audio index of -1 means no song was chosen yet. The tapped file entry is
					// looked up instead, and indexOf gives -1 if it is not in the list.
					if(application.getAudioIndex() == -1)
					{
						initial = application.getCurrentFileEntry();
						application.setAudioIndex(_songs.indexOf(initial));
					}
					else
					{
						initial = _songs.get(application.getAudioIndex());
					}
					
					if(application.getAudioIndex() == -1)
					{
						Log.e("AlraRel", "MusicActivity::onResult() - Can't find starting song.");
						// With no starting song found, playback begins at the first song and no
						// resume prompt is shown.
						application.setAudioIndex(0);
					}
					else
					{
						//Determine if we're going to do the "would you like to resume?" message
						int position = 0;
						try
						{
							position = application.getClientSettings().getAudioPosition(
									WearableSDK.getInstance().getCurrentDevice().getDeviceSettings().getMACAddress() +
									initial.getPath() + initial.getContentLength());
						}
						catch(Exception ex){Log.e("AlraRel", "MusicActivity::initService() - Error getting audio position: " + ex);}

						// The resume prompt appears only when a nonzero position was saved and
						// seeking is supported. The timer is stopped so its updates cannot
						// overwrite the stored index while the dialog is open.
						if(position != 0 && _seekable)
						{
							stopTimer();
							
							updateState(true, true);
							showContinueBox(application.getAudioIndex(), position);
							return;
						}
					}

					playSongAtIndex(application.getAudioIndex());
					setupTimer();
				}
			}
		}
		catch(DeadObjectException ex)
		{
			// Any failure while talking to the service closes the activity.
			Log.e("AlraRel", "MusicActivity::onResume() - DeadObjectException caused " +
					"when talking to audio service: " + ex.toString());
			finish();
		}
		catch(RemoteException e)
		{
			Log.e("AlraRel", "MusicActivity::onResume() - RemoteException caused " +
					"when talking to audio service: " + e.toString());
			finish();
		}
		catch(Exception e)
		{
			Log.e("AlraRel", "MusicActivity::onResume() - Exception caused " +
					"when talking to audio service: " + e.toString());
			finish();
		}
	}

	/**
	 * Utility method to sort a list of file entries.
	 *
	 * @param sortedEntries The list of entries to sort.
	 * @param sorted        The sorting to use.
	 * @param ascending     Whether or not to sort in ascending order.
	 * @param foldersFirst  Whether or not to keep all folders before files.
	 */
	private void setSortingValues(List<FileEntry> sortedEntries, final String sorted, final boolean ascending, final boolean foldersFirst)
	{
		try
		{
			Collections.sort(sortedEntries, new Comparator<FileEntry>()
			{
				final Collator _collator = Collator.getInstance();

				@Override
				public int compare(FileEntry lhs, FileEntry rhs)
				{
					// The folder check returns before the ascending flag is applied, so folders
					// stay first even in descending order.
					if(foldersFirst)
					{
						if(lhs.isDirectory() && !rhs.isDirectory())
						{
							return -1;
						}
						else if(!lhs.isDirectory() && rhs.isDirectory())
						{
							return 1;
						}
					}

					int result = 0;

					if(sorted.equals("name"))
					{
						String leftName = lhs.getDisplayName() + lhs.getExtension();
						String rightName = rhs.getDisplayName() + rhs.getExtension();

						result = _collator.compare(leftName, rightName);
					}
					else if(sorted.equals("extension"))
					{
						String leftExt = lhs.getExtension() + lhs.getDisplayName();
						String rightExt = rhs.getExtension() + rhs.getDisplayName();

						result = _collator.compare(leftExt, rightExt);
					}
					else if(sorted.equals("date"))
					{
						// An entry with no modification date sorts before every dated entry.
						if(lhs.getLastModifiedDate() != null && rhs.getLastModifiedDate() != null)
							result = lhs.getLastModifiedDate().compareTo(rhs.getLastModifiedDate());
						else if(lhs.getLastModifiedDate() != null)
							result = 1;
						else if(rhs.getLastModifiedDate() != null)
							result = -1;
					}
					else //"size"
					{
						if(lhs.isDirectory() && rhs.isDirectory())
						{
							String leftName = lhs.getDisplayName() + lhs.getExtension();
							String rightName = rhs.getDisplayName() + rhs.getExtension();

							result = _collator.compare(leftName, rightName);
						}
						else
						{
							long leftSize = lhs.getContentLength();
							long rightSize = rhs.getContentLength();

							result = ((Long) leftSize).compareTo(rightSize);
						}
					}

					if(!ascending)
						result *= -1;

					return result;
				}
			});
		}
		catch(Exception e)
		{
			// A sort failure is logged, and the list is used in whatever order it was left.
			Log.d("WearableSDK", "MusicActivity::setSortingValues() -- Exception sorting directory entries " + e.toString());
		}
	}

	/**
	 * Shows the continue box if we need to ask the user whether or not to resume the song.
	 *
	 * @param index The index of the song.
	 * @param position The position in the song.
	 */
	private void showContinueBox(final int index, final int position)
	{
		try
		{
			IAlraRelApplication application = (IAlraRelApplication)getApplication();
			FileEntry initial = _songs.get(index);
			// The saved position is cleared before asking, so the prompt is shown at most once per
			// save. The key uses the song at the given index, the same one the position was read for.
			application.getClientSettings().clearAudioPosition(
					WearableSDK.getInstance().getCurrentDevice().getDeviceSettings().getMACAddress() +
					initial.getPath() + initial.getContentLength());
		}
		catch(Exception ex){Log.e("AlraRel", "MusicActivity::showContinueBox() - Error clearing audio position: " + ex);}
		
		final AlertDialog ad = new AlertDialog.Builder(this).create();
		
		// The dialog cannot be dismissed without choosing, so exactly one button handler runs.
		ad.setCancelable(false);
		ad.setCanceledOnTouchOutside(false);
		ad.setIcon(android.R.drawable.ic_dialog_info);
		ad.setTitle(getResources().getString(R.string.audioResumeTitle));
		ad.setMessage(getResources().getString(R.string.audioResumeMessage));
		
		ad.setButton(DialogInterface.BUTTON_POSITIVE, 
				getResources().getString(R.string.audioResume), new DialogInterface.OnClickListener()
		{
			final int _songIndex = index;
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
				// The work is posted to run after the dialog has been dismissed.
				new Handler().post(new Runnable() 
				{
					@Override
					public void run() 
					{
						try
						{
							// The position is set before playback starts, so the song begins at
							// the saved point.
							_audioService.preSeek(position);
						}
						catch (RemoteException e) 
						{
							Log.e("AlraRel", "MusicActivity::showContinueBox() - " +
									"Error seeking to: " + position + " --> " + e);
						}
						
						playSongAtIndex(_songIndex);
						updateState(true, true);
						setupTimer();
					}
				});
			}
		});
		
		ad.setButton(DialogInterface.BUTTON_NEGATIVE,
				getResources().getString(R.string.audioRestart), new DialogInterface.OnClickListener()
		{
			final int _songIndex = index;
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();			
				new Handler().post(new Runnable()
				{
					@Override
					public void run() 
					{
						playSongAtIndex(_songIndex);
						setupTimer();
					}
				});
			}
		});

		try
		{
			ad.show();
		}
		catch(WindowManager.BadTokenException ex)
		{
			Log.e("AlraRel", "MusicActivity::showContinueBox() - Bad window handle showing dialog -->" + ex);
		}
	}

	/**
	 * Sets up the timer for updating state.
	 */
	private void setupTimer()
	{
		// The timer is static and shared across instances. The previous one is always cancelled
		// first, so only one ticks at a time.
		if(_updateTimer != null)
			stopTimer();
		
		//Setup timer
		synchronized(this)
		{
			_updateTimer = new Timer();
			// Ticks every 1000 ms after an initial 1000 ms delay, on the Timer's own thread. The
			// update is posted to the UI thread because it touches views.
			_updateTimer.schedule(new TimerTask()
			{
				@Override
				public void run() 
				{
					MusicActivity.this.runOnUiThread(new Runnable()
					{
						@Override
						public void run() 
						{
							updateState(false, false);
						}
					});
				}
				
			}, 1000, 1000);
		}
	}
	
	/**
	 * Stops the timer for updating state.
	 */
	private void stopTimer()
	{
		if(_updateTimer != null)
		{
			synchronized(this)
			{
				_updateTimer.cancel();
				_updateTimer = null;
			}
		}
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		if(_connectivity != null)
		{
			_connectivity.onResume();
		}
	}

	@Override
	public void resumeCore(final boolean fromRetry)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// A retry rebinds the service. The first call after onCreate only clears
				// _creating, because initService updates the state once the service connects.
				if(fromRetry)
				{
					bindService();
					updateState(true, false);
					setupTimer();
				}
				else if(!_creating)
				{
					updateState(true, false);
					setupTimer();
				}
				else
				{
					_creating = false;
				}
			}
		});
	}
	
	@Override
	public void enteredUSBMode()
	{
	}
	
	@Override
	public void exitUSBMode()
	{
	}
	
	@Override
	public void cardRemoved()
	{
	}
	
	@Override
	public void cardInserted()
	{
	}
	
	@Override
	public void disconnected() 
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					stopTimer();
					
					if(_audioService != null)
					{
						// The position is read and saved before the service is stopped.
						saveAudioState();
						_audioService.stop();
						_audioService = null;
					}
					
					try
					{
						if(_connection != null)
							getApplicationContext().unbindService(_connection);
					}
					catch(RuntimeException ex) {
						Log.e("AlraRel", "MusicActivity::disconnected() - Error unbinding audio service --> " + ex);
					}
				}
				catch(RemoteException e)
				{
					Log.e("AlraRel", "MusicActivity::disconnected() - Error stopping audio.");
				}
			}
		});
	}
	
	@Override
	public void onPause()
	{
		if(_connectivity != null)
		{
			_connectivity.onPause();
		}
		
		//Stop the timer
		stopTimer();
		
		// The timer is stopped while paused. resumeCore restarts it.
		super.onPause();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		
		try
		{
			if(_audioService != null)
			{
				// The position is saved before the service is killed.
				saveAudioState();
				_audioService.kill();
			}
		}
		catch(Exception e)
		{
			Log.e("AlraRel", "MusicActivity::onBackPressed() - Error stopping audio.");
		}
	}
	
	/**
	 * Saves the current audio position to the saved preferences.
	 */
	private void saveAudioState()
	{
		try
		{
			// The unshuffled index is used because _songs is in playlist order.
			FileEntry currentEntry = _songs.get(_audioService.getUnShuffledIndex());
			int lastKnownPosition = _audioService.getCurrentPosition();
			IAlraRelApplication application = (IAlraRelApplication) getApplication();

			application.getClientSettings().saveAudioPosition(
					WearableSDK.getInstance().getCurrentDevice().getDeviceSettings().getMACAddress() +
					currentEntry.getPath() + currentEntry.getContentLength(), lastKnownPosition);
		}
		catch(RemoteException e)
		{
			Log.e("AlraRel", "MusicActivity::saveAudioState() - Error saving audio state.");
		}
		catch(Exception ex)
		{
			Log.e("AlraRel", "MusicActivity::saveAudioState() - " +
					"Error saving audio state: " + ex);
		}
	}
	
	/**
	 * Clears the current audio position from the saved preferences.
	 */
	private void clearAudioState()
	{
		try
		{
			FileEntry currentEntry = _songs.get(_audioService.getUnShuffledIndex());
			IAlraRelApplication application = (IAlraRelApplication) getApplication();

			application.getClientSettings().clearAudioPosition(
					WearableSDK.getInstance().getCurrentDevice().getDeviceSettings().getMACAddress() +
					currentEntry.getPath() + currentEntry.getContentLength());
		}
		catch(RemoteException e)
		{
			Log.e("AlraRel", "MusicActivity::saveAudioState() - Error clearing audio state.");
		}
		catch(Exception ex)
		{
			Log.e("AlraRel", "MusicActivity::saveAudioState() - " +
					"Error clearing audio state: " + ex);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch(item.getItemId())
		{
			case android.R.id.home:
				goToRoot();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Goes to the root of the Air Stash path and returns to the main activity.
	 */
	private void goToRoot()
	{
		IAlraRelApplication application = (IAlraRelApplication)getApplication();
		// Directories are popped until the path is the root "/".
		while(!application.getCurrentDirectory().getPath().equals("/"))
			application.popCurrentDirectory();

		//Take us back to the top of the stack
		Intent upIntent = new Intent(this, MainActivity.class);
		// CLEAR_TOP returns to an existing MainActivity and removes the activities above it.
		upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(upIntent);
		finish();
	}

	/**
	 * Returns the play button ui control.
	 *
	 * @return Returns the play button control.
	 */
	private ImageButton getPlayButton()
	{
		return (ImageButton)findViewById(R.id.playButton);
	}

	/**
	 * Returns the previous button ui control.
	 *
	 * @return Returns the previous button control.
	 */
	private ImageButton getPreviousButton()
	{
		return (ImageButton)findViewById(R.id.prevButton);
	}

	/**
	 * Returns the next button ui control.
	 *
	 * @return Returns the next button control.
	 */
	private ImageButton getNextButton()
	{
		return (ImageButton)findViewById(R.id.nextButton);
	}

	/**
	 * Returns the repeat button ui control.
	 *
	 * @return Returns the repeat button control.
	 */
	private ImageButton getRepeatButton()
	{
		return (ImageButton)findViewById(R.id.repeatButton);
	}

	/**
	 * Returns the shuffle button ui control.
	 *
	 * @return Returns the shuffle button control.
	 */
	private ImageButton getShuffleButton()
	{
		return (ImageButton)findViewById(R.id.shuffleButton);
	}
	
	/**
	 * Returns the progress current text ui control.
	 *
	 * @return Returns the progress current text control.
	 */
	private TextView getProgressCurrentText()
	{
		return (TextView)findViewById(R.id.progressCurrentText);
	}
	
	/**
	 * Returns the progress remaining text ui control.
	 *
	 * @return Returns the progress remaining text control.
	 */
	private TextView getProgressRemainingText()
	{
		return (TextView)findViewById(R.id.progressRemainingText);
	}
	
	/**
	 * Returns the progress bar ui control.
	 *
	 * @return Returns the progress bar control.
	 */
	private SeekBar getProgressBar()
	{
		return (SeekBar)findViewById(R.id.progressBar);
	}

	/**
	 * Returns the audio track ui control.
	 *
	 * @return Returns the audio track ui control.
	 */
	private TextView getAudioTitle()
	{
		return (TextView)findViewById(R.id.audioName);
	}

	/**
	 * Returns the audio album ui control.
	 *
	 * @return Returns the audio album ui control.
	 */
	private TextView getAudioAlbum()
	{
		return (TextView)findViewById(R.id.audioAlbum);
	}

	/**
	 * Returns the audio artist ui control.
	 *
	 * @return Returns the audio artist ui control.
	 */
	private TextView getAudioArtist()
	{
		return (TextView)findViewById(R.id.audioArtist);
	}

	/**
	 * Returns the audio track year ui control.
	 *
	 * @return Returns the audio track year ui control.
	 */
	private TextView getAudioYear()
	{
		return (TextView)findViewById(R.id.audioYear);
	}

	/**
	 * Returns the audio image ui control.
	 *
	 * @return Returns the audio image ui control.
	 */
	private ImageView getAudioImage()
	{
		return (ImageView)findViewById(R.id.audioImage);
	}

	/**
	 * Plays the song at the given index of the playlist.
	 *
	 * @param index The index of a song to play from the playlist.
	 */
	private void playSongAtIndex(int index)
	{
		//Tell the service to play the selected file
		try
		{
			_audioService.playFile(index);
		}
		catch(RemoteException e)
		{
			Log.e("AlraRel", "MusicActivity::playSongAtIndex() - Error communicating with audio service"
					+ e.toString());
		}
		catch(Exception e)
		{
			Log.e("AlraRel", "MusicActivity::playSongAtIndex() - Error playing song - " + e.toString());
		}
		
		updateState(true, false);
	}

	/**
	 * Method fired when the play/pause button is pressed.
	 */
	private void handlePlayPause()
	{
		//Play/pause the file
		try
		{
			//Are we currently playing?
			if(_audioService.isPlaying())
			{
				// Pausing saves the position. Playing clears it, so a later launch does not prompt
				// to resume a song that was continued.
				saveAudioState();
				_audioService.pause();
				getPlayButton().setImageResource(R.drawable.play);
			}
			else
			{
				clearAudioState();
				_audioService.play();
				getPlayButton().setImageResource(R.drawable.pause);
			}
		}
		catch(RemoteException e)
		{
			Log.e("AlraRel", "MusicActivity::handlePlayPause() - Remote exception talking to audio service.");
		}
		catch(Exception e)
		{
			Log.e("AlraRel", "MusicActivity::handlePlayPause() - Error pausing/playing song - " + e.toString());
		}
	}

	/**
	 * Sets up the button and touch event handlers.
	 */
	private void setupHandlers()
	{
		getAudioImage().setEnabled(true);
		getAudioImage().setClickable(true);
		getAudioImage().setOnTouchListener(new TouchHandler(this, this));

		getPlayButton().setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				MusicActivity.this.handlePlayPause();
			}
		});

		getPreviousButton().setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				goPrevious();
			}
		});

		getNextButton().setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				goNext();
			}
		});

		getShuffleButton().setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				handleShuffleButton();
			}
		});

		getRepeatButton().setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				handleRepeatButton();
			}
		});
	}

	/**
	 * At most one of _repeatOnce and _repeatAll is true after every change. Both flags are sent to
	 * the service each time.
	 */
	private void handleRepeatButton()
	{
		/*
		 * If we are repeating all, go to just repeat once
		 * If repeating once, go to no repeat
		 * No repeat should flow to repeat all
		 */
		if(_repeatOnce || _repeatAll)
		{
			if(_repeatAll)
			{
				_repeatAll = false;
				_repeatOnce = true;
			}
			else
			{
				_repeatOnce = false;
				_repeatAll = false;
			}
		}
		else
		{
			_repeatOnce = false;
			_repeatAll = true;
		}
		
		if(_repeatAll)
			getRepeatButton().setImageResource(R.drawable.repeat);
		else if(_repeatOnce)
			getRepeatButton().setImageResource(R.drawable.repeat_once);
		else
			getRepeatButton().setImageResource(R.drawable.repeat_dark);
		
		try
		{
			_audioService.setRepeatAll(_repeatAll);
			_audioService.setRepeatOnce(_repeatOnce);
		}
		catch(RemoteException e)
		{
			Log.e("AlraRel", "MusicActivity::handleRepeatButton() - Error communicating with audio service"
					+ e.toString());
		}
		catch(Exception e)
		{
			Log.e("AlraRel", "MusicActivity::handleRepeatButton() - Error setting repeat");
		}
		
		updateState(true, false);
	}
	
	/**
	 * Listener that fires when the shuffle button is clicked.
	 */
	private void handleShuffleButton()
	{
		//Toggle the shuffle
		_shuffle = !_shuffle;
		
		//Update the image
		if(_shuffle)
			getShuffleButton().setImageResource(R.drawable.shuffle);
		else
			getShuffleButton().setImageResource(R.drawable.shuffle_dark);

		try
		{
			_audioService.setShuffle(_shuffle);
		}
		catch(RemoteException e)
		{
			Log.e("AlraRel", "MusicActivity::handleRepeatButton() - Error communicating with audio service"
					+ e.toString());
		}
		catch(Exception e)
		{
			Log.e("AlraRel", "MusicActivity::handleRepeatButton() - Error setting shuffle");
		}
		
		updateState(true, false);
	}

	@Override
	public void onLeftSwipe()
	{
		synchronized(this)
		{
			try
			{
				clearAudioState();
				_audioService.doPrevious(true);
			}
			catch(RemoteException e)
			{
				Log.e("AlraRel", "MusicActivity::onLeftSwipe() - Remote exception - " + e.toString());
			}
			catch(Exception e)
			{
				Log.e("AlraRel", "MusicActivity::onLeftSwipe() - Error going previous - " + e.toString());
			}
		}
	}

	@Override
	public void onRightSwipe()
	{
		synchronized(this)
		{
			synchronized(this)
			{
				try
				{
					clearAudioState();
					_audioService.doNext();
				}
				catch(RemoteException e)
				{
					Log.e("AlraRel", "MusicActivity::onRightSwipe() - Remote exception - " + e.toString());
				}
				catch(Exception e)
				{
					Log.e("AlraRel", "MusicActivity::onRightSwipe() - Error going next - " + e.toString());
				}
			}
		}
	}
	
	/*
	 * Causes the service to skip back one song in the playlist.
	 */
	private void goPrevious()
	{
		synchronized(this)
		{
			synchronized(this)
			{
				try
				{
					clearAudioState();
					_audioService.skipBack(false);
				}
				catch(RemoteException e)
				{
					Log.e("AlraRel", "MusicActivity::goPrevious() - Remote exception - " + e.toString());
				}
				catch(Exception e)
				{
					Log.e("AlraRel", "MusicActivity::goPrevious() - Error switching to previous song - " + e.toString());
				}
			}
		}
	}

	/*
	 * Causes the service to skip to the next song in the playlist.
	 */
	private void goNext()
	{
		synchronized(this)
		{
			synchronized(this)
			{
				try
				{
					clearAudioState();
					_audioService.skipForward();
				}
				catch(RemoteException e)
				{
					Log.e("AlraRel", "MusicActivity::goNext() - Remote exception - " + e.toString());
				}
				catch(Exception e)
				{
					Log.e("AlraRel", "MusicActivity::goNext() - Error switching to next song - " + e.toString());
				}
			}
		}
	}

	@Override
	public void onTap()
	{
		handlePlayPause();
	}

	/**
	 * Does the work of updating the UI element for player state.
	 *
	 * @param forceUpdate Whether or not to force update the state of the player.
	 * @param fromLaunch Whether or not to use the stored index instead of the service's index.
	 */
	private void updateState(boolean forceUpdate, boolean fromLaunch)
	{
		try
		{
			if(_audioService.isFinished())
			{
				finish();
			}
			else
			{
				//Wrap the whole thing in a synchronized block for safety
				synchronized(_indexLock)
				{
					boolean newIndex = false;

					int sIndex = _audioService.getShuffledIndex();
					int index = _audioService.getUnShuffledIndex();

					IAlraRelApplication application = (IAlraRelApplication)getApplication();
					
					// A forced update redraws the metadata even when the index is unchanged. A
					// timer tick redraws only when the service's shuffled index differs from the
					// one stored in the application.
					if(sIndex != application.getAudioIndex() || forceUpdate)
						newIndex = true;

					if(sIndex != application.getAudioIndex())
						_usedThumbnail = false;

					// On launch the stored application index is used for both the shuffled and the
					// unshuffled position, so the view shows the song chosen at start rather than
					// whatever the service reports.
					if(newIndex && fromLaunch)
					{
						sIndex = application.getAudioIndex();
						index = application.getAudioIndex();
					}
					
					// A timer tick stores the service's index in the application, so the next tick
					// sees no change and skips the metadata redraw.
					boolean hit = false;
					
					//Only store the service's index when the update isn't forced
					if(!forceUpdate)
						application.setAudioIndex(sIndex);

					if(newIndex)
					{
						// _songs is in playlist order, so the unshuffled index selects the entry.
						// _tags is keyed by that same index.
						FileEntry fe = _songs.get(index);

						AudioMetadataTag tag = _tags.get(index);
						// Tags are looked up in the local map first, then in the client settings
						// cache. A cache hit is kept so later ticks skip the settings lookup.
						if(tag == null)
						{
							tag = AlraRelApplication.getApplication().getClientSettings().getAudioMetadataFromCache(fe, false);
							if(tag != null)
							{
								_tags.put(index, tag);
							}
						}

						if(tag != null)
						{
							if(tag.isValid())
							{
								if(tag.getImage() != null)
								{
									PeakColorUtils analyzer = new PeakColorUtils(tag.getImage(), true);
									analyzer.analyze();
									int color = analyzer.getPrimaryColor();

									getAudioArtist().setTextColor(color);
									getAudioAlbum().setTextColor(color);
									getAudioYear().setTextColor(color);
								}

								String title = tag.getTitle().toUpperCase(Locale.getDefault());
								if(!getAudioTitle().getText().toString().equals(title))
								{
									getAudioTitle().setText(tag.getTitle().toUpperCase(Locale.getDefault()));
									getAudioTitle().setSelected(true);
								}

								if(tag.getArtist() == null || tag.getArtist().length() == 0)
									getAudioArtist().setVisibility(View.GONE);
								else
									getAudioArtist().setVisibility(View.VISIBLE);
								getAudioArtist().setText(tag.getArtist());

								if(tag.getAlbum() == null || tag.getAlbum().length() == 0)
									getAudioAlbum().setVisibility(View.GONE);
								else
									getAudioAlbum().setVisibility(View.VISIBLE);
								getAudioAlbum().setText(tag.getAlbum());

								if(tag.getYear() == null || tag.getYear().length() == 0)
									getAudioYear().setVisibility(View.GONE);
								else
									getAudioYear().setVisibility(View.VISIBLE);
								getAudioYear().setText(tag.getYear());

								if(tag.getImage() == null)
								{
									// _lastMetadataIndexFetched makes sure a fetch for an
									// image-less tag is started at most once per index. Later
									// ticks for the same index only fall back to the default image
									// once no task is running.
									if(_lastMetadataIndexFetched != index)
									{
										_lastMetadataIndexFetched = index;
										// Only one tracked metadata task runs at a time. A new one
										// starts only after audioMetadataSuccessful has cleared
										// the field.
										if(_audioMetadataTask == null)
										{
											_audioMetadataTask = new AudioMetadataTask(MusicActivity.this, fe, ThumbnailScaleType.TST_CenterCrop);
											_audioMetadataTask.execute(WearableSDK.getInstance().getCurrentDevice());
										}
										if(!fe.isUsingDefaultMusicImage() && fe.getThumbnail(_defaultImage.getWidth(), _defaultImage.getHeight(), ThumbnailScaleType.TST_CenterCrop) != null)
										{
											_usedThumbnail = true;
											animatedArtChange(makeImageFit(fe.getThumbnail(_defaultImage.getWidth(), _defaultImage.getHeight(), ThumbnailScaleType.TST_CenterCrop)), tag);
											_usingDefaultImage = false;
										}
										else
										{
											_usedThumbnail = false;
											animatedArtChange(_defaultImage, tag);
											_usingDefaultImage = true;
										}
									}
									else if(_audioMetadataTask == null)
									{
										_usedThumbnail = false;
										animatedArtChange(_defaultImage, tag);
										_usingDefaultImage = true;
									}
								}
								else
								{
									_usingDefaultImage = false;
									animatedArtChange(makeImageFit(tag.getImage()), tag);
									_usedThumbnail = false;
									// Once the current song has its image, the neighbouring songs'
									// metadata is fetched ahead of time.
									cacheNextPrevMetadata();
								}
								hit = true;
							}
							else if(_audioMetadataTask != null)
							{
								//We're currently fetching this tag. Use default song info
								resetMetadata();
								hit = true;
							}
						}
						else if(fe.isSupportedAudio())
						{
							//If we don't have a tag, and we support the file, get the metadata
							resetMetadata();
							hit = true;

							if(_audioMetadataTask == null)
							{
								_audioMetadataTask = new AudioMetadataTask(MusicActivity.this, fe, ThumbnailScaleType.TST_CenterCrop);
								// A placeholder tag built from the path marks this index as
								// requested while the task runs.
								_tags.put(index, new AudioMetadataTag(fe.getPath()));
								_audioMetadataTask.execute(WearableSDK.getInstance().getCurrentDevice());
							}

							if(!fe.isUsingDefaultMusicImage() && fe.getThumbnail(_defaultImage.getWidth(), _defaultImage.getHeight(), ThumbnailScaleType.TST_CenterCrop) != null)
							{
								_usedThumbnail = true;
								_usingDefaultImage = false;
								animatedArtChange(fe.getThumbnail(_defaultImage.getWidth(), _defaultImage.getHeight(), ThumbnailScaleType.TST_CenterCrop), tag);
							}
							else
							{
								_usedThumbnail = false;
								animatedArtChange(_defaultImage, tag);
								_usingDefaultImage = true;
							}
						}
						else
						{
							_usedThumbnail = false;
							animatedArtChange(_defaultImage, tag);
							_usingDefaultImage = true;
						}

						if(!hit)
						{
							resetMetadata(); //We can reset all metadata, as we've ruled out a tag
							getAudioTitle().setText(fe.getDisplayName().toUpperCase(Locale.getDefault()));
							_usedThumbnail = false;
						}

						//Determine whether or not we should enable the prev and next buttons
						if(application.getAudioIndex() == 0 && !_repeatOnce && !_repeatAll)
						{
							// Previous is disabled on the first song and Next on the last, unless
							// a repeat mode is on. Both checks use the application's shuffled
							// index.
							getPreviousButton().setEnabled(false);
							getPreviousButton().setClickable(false);
							getPreviousButton().setImageResource(R.drawable.prev_disabled);
						}
						else
						{
							getPreviousButton().setEnabled(true);
							getPreviousButton().setClickable(true);
							getPreviousButton().setImageResource(R.drawable.prev_enabled);
						}

						if(application.getAudioIndex() == _songs.size() - 1 && !_repeatOnce && !_repeatAll)
						{
							getNextButton().setEnabled(false);
							getNextButton().setClickable(false);
							getNextButton().setImageResource(R.drawable.next_disabled);
						}
						else
						{
							getNextButton().setEnabled(true);
							getNextButton().setClickable(true);
							getNextButton().setImageResource(R.drawable.next_enabled);
						}
					}
					
					//Set the play/pause button state
					boolean playing = _audioService.isPlaying();
					if(playing)
						getPlayButton().setImageResource(R.drawable.pause);
					else
						getPlayButton().setImageResource(R.drawable.play);

					setProgressControl(true);
					setProgressText();
				}
			}
		}
		catch(RemoteException e)
		{
			Log.e("AlraRel", "MusicActivity::updateState() - Remote exception - " + e.toString());
		}
		catch(Exception e)
		{
			Log.e("AlraRel", "MusicActivity::updateState() - Error updating audio state - " + e.toString());
		}
	}

	/**
	 * Fetches the metadata for the previous and next songs ahead of time.
	 */
	private void cacheNextPrevMetadata()
	{
		try
		{
			IAlraRelApplication application = (IAlraRelApplication)getApplication();
			//Previous
			int index = _audioService.getPrevUnShuffledIndex();
			// A previous or next index of -1 means there is no neighbour. Failures are ignored
			// because prefetching is optional.
			if(index != -1)
			{
				FileEntry fe = _songs.get(index);
				AudioMetadataTag tag = _tags.get(index);
				if(tag == null)
				{
					tag = AlraRelApplication.getApplication().getClientSettings().getAudioMetadataFromCache(fe, false);
					if(tag != null)
					{
						_tags.put(index, tag);
						if(tag.getImage() == null)
						{
							AudioMetadataTask task = new AudioMetadataTask(MusicActivity.this, fe, ThumbnailScaleType.TST_CenterCrop);
							task.execute(WearableSDK.getInstance().getCurrentDevice());
						}
					}
					else
					{
						AudioMetadataTask task = new AudioMetadataTask(MusicActivity.this, fe, ThumbnailScaleType.TST_CenterCrop);
						task.execute(WearableSDK.getInstance().getCurrentDevice());
						_tags.put(index, new AudioMetadataTag(fe.getPath()));
					}
				}
			}

			//Next
			index = _audioService.getNextUnShuffledIndex();
			if(index != -1)
			{
				FileEntry fe = _songs.get(index);
				AudioMetadataTag tag = _tags.get(index);
				if(tag == null)
				{
					tag = AlraRelApplication.getApplication().getClientSettings().getAudioMetadataFromCache(fe, false);
					if(tag != null)
					{
						_tags.put(index, tag);
						if(tag.getImage() == null)
						{
							AudioMetadataTask task = new AudioMetadataTask(MusicActivity.this, fe, ThumbnailScaleType.TST_CenterCrop);
							task.execute(WearableSDK.getInstance().getCurrentDevice());
						}
					}
					else
					{
						AudioMetadataTask task = new AudioMetadataTask(MusicActivity.this, fe, ThumbnailScaleType.TST_CenterCrop);
						task.execute(WearableSDK.getInstance().getCurrentDevice());
						_tags.put(index, new AudioMetadataTag(fe.getPath()));
					}
				}
			}
		}
		catch(Exception e){}
	}

	/**
	 * Makes the bitmap we're displaying fit in the bounds of our default image.
	 *
	 * @param source The bitmap to fit.
	 * @return Returns a new bitmap that has been resized to fit, or the source if there is no default image.
	 */
	private Bitmap makeImageFit(Bitmap source)
	{
		Bitmap temp = source;
		// A null source stays null. Without a default image the source is returned unchanged.
		if(source == null)
			temp = null;
		else if(_defaultImage != null)
		{
			if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
			{
				int width = _defaultImage.getWidth();
				float w = source.getWidth();
				float h = source.getHeight();
				float ratio = h / w;
				int height = (int)((float)width * ratio);

				temp = Bitmap.createScaledBitmap(source, width, height, false);
			}
			else
			{
				int height = _defaultImage.getHeight();
				float w = source.getWidth();
				float h = source.getHeight();
				float ratio = w / h;
				int width = (int)((float)height * ratio);

				temp = Bitmap.createScaledBitmap(source, width, height, false);
			}
		}

		return temp;
	}

	/**
	 * Clears the displayed metadata and restores the default text colors.
	 */
	private void resetMetadata()
	{
		getAudioTitle().setText("");
		getAudioArtist().setText("");
		// -1 is the ARGB value 0xFFFFFFFF, which is opaque white.
		getAudioArtist().setTextColor(-1);
		getAudioAlbum().setText("");
		getAudioAlbum().setTextColor(-1);
		getAudioYear().setText("");
		getAudioYear().setTextColor(-1);

		// The image view is cleared only when the default image is not the one showing.
		if(!_usingDefaultImage)
			getAudioImage().setImageBitmap(null);
	}

	/**
	 * Updates the progress bar with the current song position.
	 *
	 * @param indexChanged Whether or not to refresh the duration and seek handling.
	 */
	private void setProgressControl(boolean indexChanged)
	{
		int pos;
		try
		{
			pos = _audioService.getCurrentPosition();
		}
		catch(RemoteException e)
		{
			Log.d("AlraRel", "MusicActivity::setProgressControl() - Error getting position: " + e.toString());
			return;
		}

		if(indexChanged)
		{
			try
			{
				_currentSongDuration = _audioService.getDuration();
			}
			catch(RemoteException e)
			{
				Log.d("AlraRel", "MusicActivity::setProgressControl() - Error getting duration: " + e.toString());
				_currentSongDuration = 0;
				return;
			}

			if(!_seekable)
				return;

			// The listener and maximum are refreshed on each call because updateState always
			// passes true. Without seek support the bar is never moved.
			getProgressBar().setMax(_currentSongDuration);
			getProgressBar().setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser)
				{
					// Only user drags seek. The programmatic setProgress on each tick does not
					// feed back into the service.
					if(fromUser)
					{
						try
						{
							_audioService.seek(progress);
						}
						catch(RemoteException e)
						{
							Log.d("AlraRel", "MusicActivity::onProgressChanged() - Error seeking: " + e.toString());
						}
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {}
			});
		}

		getProgressBar().setProgress(pos);
	}

	/**
	 * Updates the elapsed and remaining time labels.
	 */
	private void setProgressText()
	{
		int pos;
		try
		{
			pos = _audioService.getCurrentPosition();
		}
		catch(RemoteException e)
		{
			Log.d("AlraRel", "MusicActivity::setProgressText() - Invalid service or text " + e.toString());
			getProgressCurrentText().setText("00:00");
			getProgressRemainingText().setText("-00:00");
			return;
		}

		// Worked example: a duration of 3,725,000 ms with pos 65,000 gives "00:01:05" and
		// "-01:01:00". A duration of 245,000 ms with the same pos gives "01:05" and "-03:00". The
		// hour field is shown on both labels only when the total duration reaches one hour.
		int left = _currentSongDuration - pos;
		int durationHour = (int)(_currentSongDuration / 3600000L);
		int leftHour = (int)(left / 3600000L);
		int leftMin = (int)(left % 3600000L / 60000L);
		int leftSec = (int)(left % 60000L / 1000L);
		int currentHour = (int)(pos / 3600000L);
		int currentMin = (int)(pos % 3600000L / 60000L);
		int currentSec = (int)(pos % 60000L / 1000L);

		if(durationHour > 0)
		{
			getProgressCurrentText().setText(String.format("%02d:%02d:%02d", currentHour, currentMin, currentSec));
			getProgressRemainingText().setText(String.format("-%02d:%02d:%02d", leftHour, leftMin, leftSec));
		}
		else
		{
			getProgressCurrentText().setText(String.format("%02d:%02d", currentMin, currentSec));
			getProgressRemainingText().setText(String.format("-%02d:%02d", leftMin, leftSec));
		}
	}

	@Override
	public void fileListCachedEntries(List<FileEntry> entries, boolean isCurrent) {}

	@Override
	public void fileListSuccessful(List<FileEntry> entries, boolean isCurrent)
	{
		//Sort like the user originally saw
		IAlraRelApplication application = (IAlraRelApplication)getApplication();
		setSortingValues(entries,
				application.getClientSettings().getSorted(),
				application.getClientSettings().getSortAscending(),
				application.getClientSettings().getFoldersFirst());

		for(FileEntry fe : entries)
		{
			// Entries are appended to the list built in initService.
			if(fe.isAudio())
				_songs.add(fe);
		}

		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				updateState(true, false);
				setupTimer();
			}
		});
	}

	/**
	 * We could not list the current directory. Something is up with our location.
	 * Go back to the root.
	 */
	@Override
	public void fileListFailed(boolean isCurrent)
	{
		Log.e("AlraRel", "MusicActivity::fileListFailed() - Error loading entries.");
		Log.e("AlraRel", "MusicActivity::fileListFailed() - Switching to root.");
		// The listing for the current path could not be loaded, so navigation falls back to the
		// root.
		goToRoot();
	}

	/**
	 * Metadata task callback for a loaded metadata set.
	 *
	 * @param tag The loaded metadata.
	 */
	@Override
	public void audioMetadataSuccessful(AudioMetadataTag tag)
	{
		if(tag != null && tag.isValid())
		{
			for(FileEntry fe : _songs)
			{
				// Tags are matched to songs by case-insensitive full URL. Every matching entry
				// gets the tag, stored at the first index of an equal entry.
				if(fe.getFullUrl(false, false).compareToIgnoreCase(tag.getFilePath()) == 0)
				{
					_tags.put(_songs.indexOf(fe), tag);
				}
			}
		}

		// The tracked task is cleared here so the next updateState may start another fetch.
		if(_audioMetadataTask != null)
		{
			cacheNextPrevMetadata();
			_audioMetadataTask = null;
		}

		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				updateState(true, false);
			}
		});
	}

	@Override
	public void audioMetadataFailed(AudioMetadataTag tag)
	{
		//Failures are handled the same way as successes
		audioMetadataSuccessful(tag);
	}

	/**
	 * Smoothly changes from one album art picture to another.
	 *
	 * @param newImage The new album art image.
	 * @param tag The metadata belonging to the new image.
	 */
	private void animatedArtChange(final Bitmap newImage, final AudioMetadataTag tag)
	{
		// Nothing is done when the requested image is the one already shown. This keeps the
		// once-a-second timer from restarting the fade.
		if(_lastImage == null || _lastImage != newImage)
		{
			if(!_usedThumbnail ||
					newImage != _defaultImage)
			{
				//Thumbnail
				if(_usedThumbnail)
				{
					_lastImage = newImage;
					_lastTag = tag;
					getAudioImage().setImageBitmap(newImage);
				}
				//Animated change
				else if((!_usingDefaultImage || newImage != _defaultImage)
						&&
						(_lastTag == null || tag == null || !_lastTag.getFilePath().equals(tag.getFilePath())))
				{
					_lastImage = newImage;
					// _lastTag is left null for the default image, so the real art for the same
					// file still fades in later.
					if(_defaultImage == newImage)
						_lastTag = null;
					else
						_lastTag = tag;

					// The new bitmap is set only once the fade-out ends, and then the fade-in
					// starts.
					final Animation anim_out = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
					final Animation anim_in  = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);

					anim_out.setAnimationListener(new Animation.AnimationListener()
					{
						public void onAnimationEnd(Animation animation)
						{
							getAudioImage().setImageBitmap(newImage);
							anim_in.setAnimationListener(new Animation.AnimationListener()
							{
								public void onAnimationEnd(Animation animation) {}
								public void onAnimationRepeat(Animation animation) {}
								public void onAnimationStart(Animation animation) {}
							});

							getAudioImage().startAnimation(anim_in);
						}

						public void onAnimationRepeat(Animation animation) {}
						public void onAnimationStart(Animation animation) {}
					});

					getAudioImage().startAnimation(anim_out);
				}
			}
		}
	}
}

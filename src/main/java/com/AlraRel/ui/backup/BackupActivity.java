/*
 * Shows and controls automatic backup for the current device. The screen has a status strip with
 * text, overall and per-file progress and a pause/resume button, an OK button that starts or
 * cancels a one-off backup, and a preference screen for enabling auto-backup, splitting videos and
 * photos into folders, and picking a destination. The activity registers with the device's backup
 * manager in onResume and unregisters in onPause, and it posts state and per-file callbacks to the
 * UI thread. Each state change runs update(), which first settles mAllowChanges and the OK button
 * label, then refreshes the fragment, then maps the state to text, icon and progress through the
 * update overloads and updateUI. The nested fragment reads mAllowChanges and calls back into the
 * activity for warning dialogs and the destination picker, whose result onActivityResult turns
 * into a new target path ending in the device name.
 */
package com.AlraRel.ui.backup;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.AlraRel.AlraRelApplication;
import com.AlraRel.R;
import com.AlraRel.ui.activities.MovePickerActivity;
import com.lorberia.sdk.IAutoBackupCompleteHandler;
import com.lorberia.sdk.IAutoBackupManager;
import com.lorberia.sdk.IAutoBackupStateChangedHandler;
import com.lorberia.sdk.data.AutoBackupState;
import com.lorberia.sdk.impl.WearableSDK;

public class BackupActivity extends Activity implements IAutoBackupStateChangedHandler
{
	/**
	 * Placeholders that update() replaces inside status string resources. "{count}" becomes the
	 * 1-based number of the item being transferred and "{total}" becomes the total item count.
	 */
	private static final String	COUNT_FORMAT_TAG	= "{count}";
	private static final String	TOTAL_FORMAT_TAG	= "{total}";
	
	/**
	 * Current right-button mode and progress-bar mode, each holding one of the BUTTON_* or
	 * PROGRESS_* constants below; the update overloads set them and updateButton and
	 * updateProgress read them.
	 */
	private int					mButtonStatus		= BUTTON_HIDDEN;
	private int					mProgressStatus		= PROGRESS_HIDDEN;
	public static final int		BUTTON_HIDDEN		= 0;
	public static final int		BUTTON_PAUSE		= 1;
	public static final int		BUTTON_REFRESH		= 2;
	public static final int		PROGRESS_HIDDEN		= 0;
	public static final int		PROGRESS_VISIBLE	= 1;
	
	private Button				mOkButton			= null;
	/**
	 * Label last applied to the OK button: -1 before any call, 1 for the start label, 0 for the
	 * cancel label. It lets updateOKButton skip work when the state group has not changed, and the
	 * initial -1 makes the first call always apply.
	 */
	private int					mLastButtonState	= -1;
	/**
	 * Whether the destination may be edited; update() recomputes it from the manager state, and
	 * the fragment's updatePreferences reads it to enable or disable the destination preference.
	 */
	private boolean				mAllowChanges		= true;
	/**
	 * Kept so that update() and the picker result can refresh the fragment's destination summary.
	 */
	private BackupFragment		mFrag				= null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.backup_activity);
		
		// Views are cached here because the update and progress methods write to them on every
		// backup callback.
		mLeftView = (TextView) findViewById(R.id.leftSummary);
		mRightSummaryView = (TextView) findViewById(R.id.rightSummary);
		mRightButton = (ImageButton) findViewById(R.id.rightButton);
		mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
		
		mProgressBarFile = (ProgressBar) findViewById(R.id.progressBarFile);
		mLeftName = (TextView) findViewById(R.id.leftName);
		mRightSize = (TextView) findViewById(R.id.rightSize);
		
		RelativeLayout statusLayout = (RelativeLayout) findViewById(R.id.statusLayout);
		
		// A tap anywhere on the status strip toggles the backup: Running or Prepare pauses it,
		// Paused resumes it, and any other state ignores the tap. The right button below behaves
		// the same way.
		statusLayout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				IAutoBackupManager backupManager = WearableSDK.getInstance().getCurrentDevice().getAutoBackupManager();
				if (backupManager.getBackupState() == AutoBackupState.ABS_Running || backupManager.getBackupState() == AutoBackupState.ABS_Prepare)
				{
					backupManager.pauseBackup(null);
				}
				else if (backupManager.getBackupState() == AutoBackupState.ABS_Paused)
				{
					backupManager.resumeBackup();
				}
			}
		});
		
		mRightButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				IAutoBackupManager backupManager = WearableSDK.getInstance().getCurrentDevice().getAutoBackupManager();
				if (backupManager.getBackupState() == AutoBackupState.ABS_Running || backupManager.getBackupState() == AutoBackupState.ABS_Prepare)
				{
					backupManager.pauseBackup(null);
				}
				else if (backupManager.getBackupState() == AutoBackupState.ABS_Paused)
				{
					backupManager.resumeBackup();
				}
			}
		});
		
		mAllowChanges = true;
		
		String path = getString(R.string.backup_default_path);
		IAutoBackupManager mgr = WearableSDK.getInstance().getCurrentDevice().getAutoBackupManager();
		// Options and the default destination are only changed when no backup is running. When the
		// manager has no target path yet, the default folder from resources gets a trailing slash
		// if it lacks one and then the device name, so "Backups" becomes "Backups/Abc 10". The
		// existing video and photo subfolders are kept, and the result of the call is ignored.
		if (mgr.getBackupState() != AutoBackupState.ABS_Running)
		{
			mgr.updateBackupOptions(true, true, null);
			if (mgr.getTargetPath() == null)
			{
				if (!path.endsWith("/"))
					path = path + "/";
				path = path + getDeviceName();
				
				mgr.updateTargetPath(path, mgr.getVideosPath(), mgr.getPhotosPath(), new IAutoBackupCompleteHandler()
				{
					@Override
					public void autoBackupOperationComplete(boolean success)
					{
					}
				});
			}
		}
		
		mOkButton = (Button) findViewById(R.id.ok_button);
		if (null != mOkButton)
		{
			// The OK button's own label decides its action. While it reads the cancel text it
			// stops the backup; otherwise it starts a single backup, or shows a warning when no
			// destination is set. updateOKButton keeps that label in step with the backup state.
			mOkButton.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					IAutoBackupManager manager = WearableSDK.getInstance().getCurrentDevice().getAutoBackupManager();
					if (mOkButton.getText().toString().equals(getText(R.string.settings_device_backup_cancel_button_text)))
					{
						manager.stopBackup(null);
					}
					else
					{
						if (manager.getTargetPath() == null)
							complainAboutNoDestBackupNow();
						else
							manager.startBackupOnce();
					}
				}
			});
		}
		
		ViewGroup container = (ViewGroup) findViewById(R.id.activity_content);
		FragmentManager fm = this.getFragmentManager();
		// The fragment is looked up by tag first, so that after the activity is recreated the
		// fragment restored by the framework is reused instead of a second copy being added over
		// it.
		mFrag = (BackupFragment) fm.findFragmentByTag("FRAGMENT_TAG");
		if (mFrag == null)
		{
			mFrag = new BackupFragment();
			// The fragment is kept off the back stack, so Back leaves the activity rather than
			// removing the fragment.
			fm.beginTransaction().add(container.getId(), mFrag, "FRAGMENT_TAG").disallowAddToBackStack().commit();
		}
	}
	
	/**
	 * Builds the folder name appended to backup paths. When the model already begins with the
	 * manufacturer, only the capitalized model is used; otherwise both are joined. Manufacturer
	 * "abc" with model "abc 10" gives "Abc 10", and with model "Z5" gives "Abc Z5".
	 */
	private String getDeviceName()
	{
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		if (model.startsWith(manufacturer))
		{
			return capitalize(model);
		}
		else
		{
			return capitalize(manufacturer) + " " + model;
		}
	}
	
	/**
	 * Upper-cases only the first character and leaves the rest as is. Null or empty input returns
	 * "", and a string that already starts with an upper-case letter comes back unchanged.
	 */
	private String capitalize(String s)
	{
		if (s == null || s.length() == 0)
		{
			s = "";
		}
		else
		{
			char first = s.charAt(0);
			if (!Character.isUpperCase(first))
			{
				s = Character.toUpperCase(first) + s.substring(1);
			}
		}
		return s;
	}
	
	/**
	 * Shows a modal alert that only its OK button can close, because the back key and outside taps
	 * do not cancel it. Without a listener, the button simply dismisses the dialog.
	 */
	private void showMessageBox(final int icon, final int title, final String message, final DialogInterface.OnClickListener listener)
	{
		final AlertDialog ad = new AlertDialog.Builder(this).create();
		ad.setCancelable(false);
		ad.setCanceledOnTouchOutside(false);
		
		ad.setIcon(icon);
		ad.setTitle(getResources().getString(title));
		ad.setMessage(message);
		
		if (listener == null)
		{
			ad.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.okay), new DialogInterface.OnClickListener()
			{
				
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
				}
			});
		}
		else
		{
			ad.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.okay), listener);
		}
		
		// show() throws BadTokenException when the activity's window can no longer host a dialog,
		// for example while the activity is finishing. The error is logged, so the dialog is
		// dropped instead of crashing the app.
		try
		{
			ad.show();
		}
		catch (WindowManager.BadTokenException ex)
		{
			Log.e("AlraRel", "DeviceGeneralSettingsActivity::showMessageBox() - Bad window handle showing dialog -->" + ex);
		}
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		IAutoBackupManager mgr = WearableSDK.getInstance().getCurrentDevice().getAutoBackupManager();
		// Registration is paired with removal in onPause, so state callbacks only reach the
		// activity while it is in the foreground. The update() that follows catches up on any
		// change missed while paused.
		mgr.addBackupStateChangedHandler(this);
		update();
	}
	
	@Override
	public void onPause()
	{
		IAutoBackupManager mgr = WearableSDK.getInstance().getCurrentDevice().getAutoBackupManager();
		mgr.removeBackupStateChangedHandler(this);
		super.onPause();
	}
	
	@Override
	public void autoBackupStateUpdated(final IAutoBackupManager backupManager)
	{
		// Posted to the UI thread so that view changes happen there, whatever thread the manager
		// calls from.
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				update();
			}
		});
	}
	
	@Override
	public void autoBackupDetailedProgressChanged(final String path, final float percentDone, final long length)
	{
		// Per-file progress is posted to the UI thread for the same reason before it touches the
		// file row.
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				updateUIProgress(path, percentDone, length);
			}
		});
	}
	
	/**
	 * Overall counts are not used here; update() reads completed and total items from the manager
	 * on each state change.
	 */
	@Override
	public void autoBackupProgressChanged(int completedCount, int totalCount)
	{
	}
	
	/**
	 * Settings list shown below the status strip. It reads and writes backup settings directly
	 * through the manager and flips a switch back when the manager reports failure. It relies on
	 * the enclosing BackupActivity for dialogs and the destination picker, so it must be hosted by
	 * that activity.
	 */
	public static class BackupFragment extends PreferenceFragment
	{
		private BackupSwitchPreference		mSwitchPref			= null;
		private BackupSwitchPreference		mSplitPref			= null;
		private BackupPreference			mDestPref			= null;
		private BackupHeaderCenterPreference	mFooterPref			= null;
		
		@Override
		public void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.settings_backup);
			
			// Preferences are found by keys from string resources and cast to the custom types, so
			// the XML must declare those types under the same keys.
			mSwitchPref = (BackupSwitchPreference) findPreference(getString(R.string.settings_device_backup_enable_prefKey));
			mDestPref = (BackupPreference) findPreference(getString(R.string.settings_device_backup_dest_prefKey));
			mSplitPref = (BackupSwitchPreference) findPreference(getString(R.string.settings_device_backup_folders_enable_prefKey));
			mFooterPref = (BackupHeaderCenterPreference) findPreference(getString(R.string.settings_device_backup_footer_prefKey));
			final IAutoBackupManager mgr = WearableSDK.getInstance().getCurrentDevice().getAutoBackupManager();
			final BackupActivity activity = (BackupActivity) getActivity();
			
			// The split switch shows whether a videos subfolder is set: any non-empty videos path
			// counts as split.
			String vPath = mgr.getVideosPath();
			if (vPath != null && !vPath.isEmpty())
				mSplitPref.setSwitchChecked(true);
			else
				mSplitPref.setSwitchChecked(false);
			
			mSplitPref.setSwitchHandler(new CompoundButton.OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					// Turning split on sets "Videos" and "Photos" subfolders under the current
					// target; turning it off clears both to empty strings. The target itself is
					// unchanged, and if the manager reports failure the switch is set back.
					if (isChecked)
					{
						mgr.updateTargetPath(mgr.getTargetPath(), "Videos", "Photos", new IAutoBackupCompleteHandler()
						{
							@Override
							public void autoBackupOperationComplete(boolean success)
							{
								if (!success)
								{
									mSplitPref.setSwitchChecked(false);
								}
							}
						});
					}
					else
					{
						mgr.updateTargetPath(mgr.getTargetPath(), "", "", new IAutoBackupCompleteHandler()
						{
							@Override
							public void autoBackupOperationComplete(boolean success)
							{
								if (!success)
								{
									mSplitPref.setSwitchChecked(true);
								}
							}
						});
					}
				}
			});
			
			// The footer is shown only while auto-backup is enabled, so it is removed here when
			// backup is off; the switch handler adds or removes it again later.
			if (mgr.isAutoSyncEnabled())
			{
				mSwitchPref.setSwitchChecked(true);
			}
			else
			{
				mSwitchPref.setSwitchChecked(false);
				getPreferenceScreen().removePreference(mFooterPref);
			}
			
			mSwitchPref.setSwitchHandler(new CompoundButton.OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					// Enabling needs a destination. Without a target path the switch is turned
					// back off, a warning is shown, and the return skips the enable call.
					// Otherwise the footer is shown before the request is sent.
					if (!isChecked)
					{
						getPreferenceScreen().removePreference(mFooterPref);
					}
					else
					{
						if (mgr.getTargetPath() == null)
						{
							mSwitchPref.setSwitchChecked(false);
							activity.complainAboutNoDest();
							return;
						}
						else
							getPreferenceScreen().addPreference(mFooterPref);
					}
					
					if (isChecked)
					{
						// Auto-backup is enabled with the current target and subfolders. On
						// success a backup starts at once; on failure the switch is turned back
						// off. A failed disable sets the switch back on.
						mgr.enableAutoBackup(mgr.getTargetPath(), mgr.getVideosPath(), mgr.getPhotosPath(), new IAutoBackupCompleteHandler()
						{
							@Override
							public void autoBackupOperationComplete(boolean success)
							{
								if (!success)
									mSwitchPref.setSwitchChecked(false);
								else
									mgr.startBackup();
							}
						});
					}
					else
					{
						mgr.disableAutoBackup(new IAutoBackupCompleteHandler()
						{
							@Override
							public void autoBackupOperationComplete(boolean success)
							{
								if (!success)
									mSwitchPref.setSwitchChecked(true);
							}
						});
					}
				}
			});
			mDestPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
			{
				public boolean onPreferenceClick(Preference preference)
				{
					// The destination can only be picked when backup is disabled or the state is
					// Complete, Stopped or Error; in any other state a warning is shown instead.
					// The picker opens at the root, and its result returns through the activity's
					// onActivityResult. Returning true marks the click as handled.
					if (!mgr.isEnabled() || mgr.getBackupState() == AutoBackupState.ABS_Complete || mgr.getBackupState() == AutoBackupState.ABS_Stopped || mgr.getBackupState() == AutoBackupState.ABS_Error)
					{
						Intent intent = new Intent(activity, MovePickerActivity.class);
						intent.putExtra("BACKUP_DEST", true);
						intent.putExtra("START_PATH", "/");
						activity.startActivityForResult(intent, 7);
					}
					else
					{
						activity.complainAboutRunning();
					}
					return true;
				}
			});
			
			updatePreferences();
		}
		
		/**
		 * Strips the component found by lastPathComponent and keeps the trailing slash, so
		 * "/storage/Backups/Phone" gives "/storage/Backups/". Null gives "". A string with no
		 * slash, or one that ends in a slash, comes back unchanged because its last component is
		 * the whole string.
		 */
		private String removeLastPathComponent(String path)
		{
			if (path == null)
			{
				path = "";
			}
			else
			{
				String lp = lastPathComponent(path);
				if (lp.length() < path.length())
				{
					path = path.substring(0, path.length() - lp.length());
				}
			}
			return path;
		}
		
		/**
		 * Returns the text after the last slash. Null gives "". When there is no slash, or the
		 * slash is the final character, the whole input is returned, so "/storage/Backups/" stays
		 * as is.
		 */
		private String lastPathComponent(String path)
		{
			if (path == null)
			{
				path = "";
			}
			else
			{
				int index = path.lastIndexOf('/');
				if (index != -1 && index + 1 < path.length())
					path = path.substring(path.lastIndexOf('/') + 1);
			}
			return path;
		}
		
		/**
		 * The summary shows the folder that contains the target, without its outer slashes. For
		 * the target "/storage/Backups/Phone", removing the last component gives
		 * "/storage/Backups/", lastPathComponent keeps that whole because it ends in a slash, and
		 * trimming both slashes shows "storage/Backups". A null target shows an empty summary.
		 */
		public void updatePreferences()
		{
			IAutoBackupManager mgr = WearableSDK.getInstance().getCurrentDevice().getAutoBackupManager();
			BackupActivity activity = (BackupActivity) getActivity();
			// getActivity() returns null while the fragment is detached, and then nothing is
			// refreshed.
			if (activity != null)
			{
				String path = mgr.getTargetPath();
				String displayPart = lastPathComponent(removeLastPathComponent(path));
				if (displayPart.endsWith("/"))
					displayPart = displayPart.substring(0, displayPart.length() - 1);
				
				if (displayPart.startsWith("/"))
					displayPart = displayPart.substring(1);
					
				mDestPref.setSummary(displayPart);
				mDestPref.setEnabled(activity.mAllowChanges);
			}
		}
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
		{
			View view = super.onCreateView(inflater, container, savedInstanceState);
			if (view != null)
			{
				// Remove extra padding at top for header, and remove scrollbars.
				ListView list = (ListView) view.findViewById(android.R.id.list);
				list.setDividerHeight(2);
				list.setVerticalScrollBarEnabled(false);
				list.setPadding(0, 0, 0, 0);
			}
			return view;
		}
		
	}
	/**
	 * Shows only the given left text: the right summary, button and progress bar are hidden and
	 * progress is reset to 0.
	 */
	public void update(String leftText)
	{
		mLeftText = leftText;
		mRightSummaryText = null;
		mButtonStatus = BUTTON_HIDDEN;
		mProgressStatus = PROGRESS_HIDDEN;
		mProgress = 0;
		
		updateUI();
	}
	
	/**
	 * Full form, used for states that show progress. The values are stored in fields first and
	 * then applied together by updateUI.
	 */
	public void update(String leftText, String rightSummary, int buttonStatus, int progressStatus, int progress)
	{
		mLeftText = leftText;
		mRightSummaryText = rightSummary;
		mButtonStatus = buttonStatus;
		mProgressStatus = progressStatus;
		mProgress = progress;
		
		updateUI();
	}
	
	/**
	 * Each helper checks its view for null, so a call made before onCreate has bound the views
	 * changes nothing.
	 */
	private void updateUI()
	{
		updateButton();
		updateText();
		updateProgress();
	}
	
	/**
	 * A status value other than the three constants leaves the button as it was.
	 */
	private void updateButton()
	{
		if (null != mRightButton)
		{
			if (mButtonStatus == BUTTON_HIDDEN)
				mRightButton.setVisibility(View.INVISIBLE);
			else if (mButtonStatus == BUTTON_PAUSE)
			{
				mRightButton.setImageResource(R.drawable.pause);
				mRightButton.setVisibility(View.VISIBLE);
			}
			else if (mButtonStatus == BUTTON_REFRESH)
			{
				mRightButton.setImageResource(R.drawable.refresh);
				mRightButton.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * A null text hides its view with GONE, which removes it from the layout, whereas the button
	 * and the bar use INVISIBLE and keep their space.
	 */
	private void updateText()
	{
		if (mRightSummaryView != null)
		{
			if (mRightSummaryText == null)
				mRightSummaryView.setVisibility(View.GONE);
			else
			{
				mRightSummaryView.setText(mRightSummaryText);
				mRightSummaryView.setVisibility(View.VISIBLE);
			}
		}
		if (null != mLeftView)
		{
			if (null == mLeftText)
				mLeftView.setVisibility(View.GONE);
			else
			{
				mLeftView.setText(mLeftText);
				mLeftView.setVisibility(View.VISIBLE);
			}
		}
	}
	
	private void updateProgress()
	{
		if (null != mProgressBar)
		{
			if (mProgressStatus == PROGRESS_HIDDEN)
				mProgressBar.setVisibility(View.INVISIBLE);
			else if (mProgressStatus == PROGRESS_VISIBLE)
			{
				mProgressBar.setProgress(mProgress);
				mProgressBar.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * A null path hides the per-file row. Otherwise percentDone is scaled by 100 and truncated, so
	 * 0.456 shows 45 on the file bar, and the length is shown through the application's size
	 * formatter.
	 */
	private void updateUIProgress(String path, float percentDone, long length)
	{
		if (path == null)
		{
			mProgressBarFile.setVisibility(View.INVISIBLE);
			mLeftName.setVisibility(View.INVISIBLE);
			mRightSize.setVisibility(View.INVISIBLE);
		}
		else
		{
			mLeftName.setVisibility(View.VISIBLE);
			mRightSize.setVisibility(View.VISIBLE);
			mRightSize.setText(AlraRelApplication.formatSize(length));
			mLeftName.setText(path);
			mProgressBarFile.setProgress((int) (percentDone * 100));
			mProgressBarFile.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Overall percent for the main bar, stored by the update overloads and applied by
	 * updateProgress.
	 */
	private int					mProgress			= 0;
	
	private CharSequence		mLeftText			= null;
	private TextView			mLeftView			= null;
	private CharSequence		mRightSummaryText	= null;
	private TextView			mRightSummaryView	= null;
	private ImageButton			mRightButton		= null;
	private ProgressBar			mProgressBar		= null;
	
	/**
	 * Per-file row. autoBackupDetailedProgressChanged fills it, and update() hides it whenever the
	 * state is not Running.
	 */
	private ProgressBar			mProgressBarFile	= null;
	private TextView			mLeftName			= null;
	private TextView			mRightSize			= null;
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// The switch tests the result code, not the request code, so any RESULT_OK result is
		// treated as a picker result. The chosen folder gets a slash and the device name, as the
		// default path does in onCreate, and the choice is dropped while a backup is running. The
		// completion handler refreshes the summary whatever the outcome.
		switch (resultCode)
		{
			case RESULT_OK:
			{
				String newPath = data.getStringExtra("RESULT_PATH");
				IAutoBackupManager mgr = WearableSDK.getInstance().getCurrentDevice().getAutoBackupManager();
				if (mgr.getBackupState() != AutoBackupState.ABS_Running)
				{
					if (!newPath.endsWith("/"))
						newPath = newPath + "/";
					newPath = newPath + getDeviceName();
					mgr.updateTargetPath(newPath, mgr.getVideosPath(), mgr.getPhotosPath(), new IAutoBackupCompleteHandler()
					{
						@Override
						public void autoBackupOperationComplete(boolean success)
						{
							mFrag.updatePreferences();
						}
					});
				}
				break;
			}
			default:
				break;
		}
	}
	
	/**
	 * Runs on resume and on every state callback. The first switch sets the OK button label and,
	 * together with the line below, mAllowChanges. This must happen before updatePreferences, so
	 * that the destination preference's enabled state matches the new state. The second switch
	 * then sets the status text, button and progress.
	 */
	private void update()
	{
		
		IAutoBackupManager mgr = WearableSDK.getInstance().getCurrentDevice().getAutoBackupManager();
		// Changes are allowed when backup is disabled or Complete. The Stopped and Error cases
		// below also allow them.
		mAllowChanges = !mgr.isEnabled() || mgr.getBackupState() == AutoBackupState.ABS_Complete;
		
		// Any state other than Running hides the per-file row, because that row only describes a
		// file in transfer.
		if (mgr.getBackupState() != AutoBackupState.ABS_Running)
		{
			mProgressBarFile.setVisibility(View.INVISIBLE);
			mLeftName.setVisibility(View.INVISIBLE);
			mRightSize.setVisibility(View.INVISIBLE);
		}
		
		// true puts the start label on the OK button and false puts the cancel label. Every state
		// in which a backup is under way, waiting or being wound down gets the cancel label.
		switch (mgr.getBackupState())
		{
			// Disabled
			case ABS_Disabled:
				updateOKButton(true);
				break;
			// Stopping
			case ABS_Stopping:
				updateOKButton(false);
				break;
			// Stopped
			case ABS_Stopped:
				mAllowChanges = true;
				updateOKButton(true);
				break;
			// Prepare
			case ABS_Prepare:
				updateOKButton(false);
				break;
			// Running
			case ABS_Running:
				updateOKButton(false);
				break;
			// Pausing
			case ABS_Pausing:
				updateOKButton(false);
				break;
			// Paused
			case ABS_Paused:
				updateOKButton(true);
				break;
			// SDKPaused
			case ABS_SDKPaused:
				updateOKButton(false);
				break;
			// Waiting
			case ABS_Waiting:
				updateOKButton(false);
				break;
			// Battery Paused
			case ABS_BatteryPaused:
				updateOKButton(false);
				break;
			// Complete
			case ABS_Complete:
				updateOKButton(true);
				break;
			// No space available
			case ABS_NoSpace:
				updateOKButton(true);
				break;
			// No space on android device
			case ABS_NoSpaceAndroid:
				updateOKButton(true);
				break;
			// Error condition
			case ABS_Error:
				mAllowChanges = true;
				updateOKButton(true);
				break;
			// Finishing
			case ABS_Finishing:
				updateOKButton(false);
				break;
		}
		
		if (mFrag != null)
			mFrag.updatePreferences();
		
		switch (mgr.getBackupState())
		{
			// Disabled
			case ABS_Disabled:
				update(getString(R.string.backup_status_disabled));
				break;
			// Stopping
			case ABS_Stopping:
				update(getString(R.string.backup_status_stopping));
				break;
			// Stopped
			case ABS_Stopped:
			{
				update(getString(R.string.backup_status_stopped));
				break;
			}
			// Prepare
			case ABS_Prepare:
			{
				String text = getString(R.string.backup_status_preparing);
				update(text, null, BUTTON_PAUSE, PROGRESS_HIDDEN, 0);
				break;
			}
			// Running
			case ABS_Running:
			{
				// The singular or plural text is chosen by the total, then the placeholders are
				// filled. With 3 of 10 items done, the status shows item "4" of "10" and progress
				// (3/10)*100 = 30. The division is done in double, so a total of 0 gives NaN,
				// which casts to 0.
				String text;
				if (mgr.getTotalItems() == 1)
					text = getString(R.string.backup_status_running_single);
				else
					text = getString(R.string.backup_status_running_plural);
				String status = getString(R.string.backup_status_running_status);
				
				text = text.replace(COUNT_FORMAT_TAG, "" + mgr.getTotalItems());
				status = status.replace(COUNT_FORMAT_TAG, "" + (mgr.getCompletedItems() + 1));
				status = status.replace(TOTAL_FORMAT_TAG, "" + mgr.getTotalItems());
				int progress = (int) ((double) mgr.getCompletedItems() / (double) mgr.getTotalItems() * 100.0);
				update(text, status, BUTTON_PAUSE, PROGRESS_VISIBLE, progress);
				break;
			}
			// Pausing
			case ABS_Pausing:
				update(getString(R.string.backup_status_pausing));
				break;
			// Paused
			case ABS_Paused:
			{
				String text = getString(R.string.backup_status_paused);
				// With no items known, only the text and the refresh icon are shown; otherwise the
				// count and percent are computed as for Running. A tap on the strip or button
				// resumes from this state.
				if (mgr.getTotalItems() == 0)
				{
					update(text, null, BUTTON_REFRESH, PROGRESS_HIDDEN, 0);
				}
				else
				{
					String status = getString(R.string.backup_status_running_status);
					status = status.replace(COUNT_FORMAT_TAG, "" + (mgr.getCompletedItems() + 1));
					status = status.replace(TOTAL_FORMAT_TAG, "" + mgr.getTotalItems());
					int progress = (int) ((double) mgr.getCompletedItems() / (double) mgr.getTotalItems() * 100.0);
					update(text, status, BUTTON_REFRESH, PROGRESS_VISIBLE, progress);
				}
				break;
			}
			// SDK Paused
			case ABS_SDKPaused:
			{
				// Uses the waiting text with no button. A tap on the strip does nothing in this
				// state, since only Running, Prepare and Paused react to it.
				String text = getString(R.string.backup_status_waiting);
				if (mgr.getTotalItems() == 0)
				{
					update(text, null, BUTTON_HIDDEN, PROGRESS_HIDDEN, 0);
				}
				else
				{
					String status = getString(R.string.backup_status_running_status);
					status = status.replace(COUNT_FORMAT_TAG, "" + (mgr.getCompletedItems() + 1));
					status = status.replace(TOTAL_FORMAT_TAG, "" + mgr.getTotalItems());
					int progress = (int) ((double) mgr.getCompletedItems() / (double) mgr.getTotalItems() * 100.0);
					update(text, status, BUTTON_HIDDEN, PROGRESS_VISIBLE, progress);
				}
				break;
			}
			// Waiting
			case ABS_Waiting:
			{
				update(getString(R.string.backup_status_waiting));
				break;
			}
			// Battery Paused
			case ABS_BatteryPaused:
			{
				String text = getString(R.string.backup_status_battery);
				if (mgr.getTotalItems() == 0)
				{
					update(text, null, BUTTON_HIDDEN, PROGRESS_HIDDEN, 0);
				}
				else
				{
					String status = getString(R.string.backup_status_running_status);
					status = status.replace(COUNT_FORMAT_TAG, "" + (mgr.getCompletedItems() + 1));
					status = status.replace(TOTAL_FORMAT_TAG, "" + mgr.getTotalItems());
					int progress = (int) ((double) mgr.getCompletedItems() / (double) mgr.getTotalItems() * 100.0);
					update(text, status, BUTTON_HIDDEN, PROGRESS_VISIBLE, progress);
				}
				break;
			}
			// Complete
			case ABS_Complete:
			{
				update(getString(R.string.backup_status_complete));
				break;
			}
			// No space available
			case ABS_NoSpace:
			{
				update(getString(R.string.backup_status_no_space));
				break;
			}
			// No space on android device
			case ABS_NoSpaceAndroid:
			{
				update(getString(R.string.backup_status_no_space));
				break;
			}
			// Error condition
			case ABS_Error:
			{
				// Each error detail has its own message. A value not listed here matches no case,
				// so the strip keeps whatever it showed before.
				switch (mgr.getBackupErrorState())
				{
					case ABES_NoCard:
					{
						update(getString(R.string.backup_status_error_no_card));
						break;
					}
					case ABES_NoDevice:
					{
						update(getString(R.string.backup_status_error_no_device));
						break;
					}
					case ABES_None:
					{
						update(getString(R.string.backup_status_error_none));
						break;
					}
					case ABES_NoTargetPath:
					{
						update(getString(R.string.backup_status_error_no_target));
						break;
					}
					case ABES_TargetPathReadError:
					{
						update(getString(R.string.backup_status_error_target_read));
						break;
					}
					case ABES_TransferCardNoSpace:
					{
						update(getString(R.string.backup_status_error_transfer_no_space));
						break;
					}
					case ABES_TransferCardNotMounted:
					{
						update(getString(R.string.backup_status_error_transfer_no_mount));
						break;
					}
					case ABES_TransferCardReadOnly:
					{
						update(getString(R.string.backup_status_error_transfer_readonly));
						break;
					}
					case ABES_TransferError:
					{
						update(getString(R.string.backup_status_error_transfer_error));
						break;
					}
					case ABES_TransferNoCard:
					{
						update(getString(R.string.backup_status_error_transfer_no_card));
						break;
					}
					case ABES_TransferWrongCard:
					{
						update(getString(R.string.backup_status_error_transfer_wrong_card));
						break;
					}
					case ABES_DeviceStateChanged:
					{
						update(getString(R.string.backup_status_error_transfer_wrong_device));
						break;
					}
				}
				break;
			}
			// Finishing
			case ABS_Finishing:
			{
				update(getString(R.string.backup_status_finishing));
				break;
			}
		}
	}
	
	/**
	 * Returns early when the requested label is already shown; otherwise it sets the label. The OK
	 * button's click listener compares that label against the cancel text to choose between
	 * stopping and starting.
	 */
	private void updateOKButton(boolean allowOk)
	{
		if ((allowOk && mLastButtonState == 1) || (!allowOk && mLastButtonState == 0))
			return;
		
		if (allowOk)
		{
			mLastButtonState = 1;
			mOkButton.setEnabled(true);
			mOkButton.setText(R.string.settings_device_backup_button_text);
		}
		else
		{
			mLastButtonState = 0;
			mOkButton.setEnabled(true);
			mOkButton.setText(R.string.settings_device_backup_cancel_button_text);
		}
	}
	
	/**
	 * Warning shown by the OK button when a one-off backup is requested without a destination.
	 */
	private void complainAboutNoDestBackupNow()
	{
		String msg = getResources().getString(R.string.backup_error_no_dest_now);
		
		showMessageBox(android.R.drawable.ic_dialog_alert, R.string.debugBackup, msg, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				dialog.dismiss();
			}
		});
	}
	/**
	 * Warning the fragment shows when auto-backup is switched on without a destination.
	 */
	private void complainAboutNoDest()
	{
		String msg = getResources().getString(R.string.backup_error_no_dest);
		
		showMessageBox(android.R.drawable.ic_dialog_alert, R.string.debugBackup, msg, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				dialog.dismiss();
			}
		});
	}
	
	/**
	 * Warning the fragment shows when the destination is tapped while a backup is active.
	 */
	private void complainAboutRunning()
	{
		String msg = getResources().getString(R.string.backup_error_running);
		
		showMessageBox(android.R.drawable.ic_dialog_alert, R.string.debugBackup, msg, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				dialog.dismiss();
			}
		});
	}
}

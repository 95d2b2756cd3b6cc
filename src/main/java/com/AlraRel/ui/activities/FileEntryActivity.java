package com.AlraRel.ui.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.AlraRel.AlraRelApplication;
import com.AlraRel.AlraRelConstants;
import com.AlraRel.IAlraRelApplication;
import com.AlraRel.R;
import com.AlraRel.ui.ConnectivityHelper;
import com.AlraRel.ui.IConnectivityHandler;
import com.lorberia.sdk.ISettingsManager;
import com.lorberia.sdk.data.CardFormat;
import com.lorberia.sdk.data.CardInfo;
import com.lorberia.sdk.data.Device;
import com.lorberia.sdk.data.FileEntry;
import com.lorberia.sdk.impl.WearableSDK;
import com.lorberia.sdk.tasks.DeleteTask;
import com.lorberia.sdk.tasks.DownloadTask;
import com.lorberia.sdk.tasks.FileListTask;
import com.lorberia.sdk.tasks.IDeleteTaskHandler;
import com.lorberia.sdk.tasks.IDownloadTaskHandler;
import com.lorberia.sdk.tasks.IMoveRenameTaskHandler;
import com.lorberia.sdk.tasks.MoveRenameTask;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Shows size, video duration and bitrate, and dates for the application's current FileEntry. It
 * offers save, delete, rename and move as menu actions and receives the callbacks of the tasks it
 * starts.
 */
public class FileEntryActivity extends Activity implements IDeleteTaskHandler,
                                                           IDownloadTaskHandler, IConnectivityHandler, IMoveRenameTaskHandler {

   /**
    * Formatter for last changed and created dates.
    */
   @SuppressLint("SimpleDateFormat")
   private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd h:mm a");

   /**
    * The file or directory entry for which extra details are being displayed.
    */
   private FileEntry _entry = null;

   /**
    * ProgressDialog object containing text warning the user that
    * their file is being saved from the SD card, to the device.
    */
   private ProgressDialog _saveBox = null;

   /**
    * Task used to download a file from the SD card.
    */
   private DownloadTask _downloadTask = null;

   /**
    * Connection to the media scanner service, indicating newly saved files.
    */
   private MediaScannerConnection _mediaScanner = null;

   /**
    * Instance of the connectivity helper utility class.
    */
   private ConnectivityHelper _connectivity;

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.file_entry);
      // The scanner has no client callback. It is connected in onResume and disconnected in
      // onPause, and downloadSuccess only scans while it is connected.
      _mediaScanner = new MediaScannerConnection(this, null);
      Log.d("AlraRel", "FileEntryActivity::onCreate() - Initialized.");
      IAlraRelApplication app = (IAlraRelApplication) getApplication();
      // The application tracks the visible activity. It is cleared in onStop and set again in
      // onRestart.
      app.setCurrentActivity(this);
      _entry = app.getCurrentFileEntry();
      // Without a current entry there is nothing to show. _connectivity then stays null, which is
      // why onPause and onResume check it.
      if(_entry == null) {
         finish();
      } else {
         setTitle(_entry.getDisplayName() + _entry.getExtension());
         if(_entry.isDirectory()) {
            getSizeLabel().setVisibility(View.GONE);
            getSizeValue().setVisibility(View.GONE);
         } else {
            getSizeLabel().setText(R.string.fileEntrySize);
            // Byte count grouped for the default locale, for example 1234567 as "1,234,567" in
            // English locales.
            NumberFormat format = NumberFormat.getIntegerInstance(Locale.getDefault());
            getSizeValue().setText(format.format(_entry.getContentLength()));
         }
         // Both duration and bitrate must be positive for the video rows to show; otherwise all
         // four rows are hidden.
         if(_entry.isSupportedVideo() && (_entry.getVideoBitrate() > 0) && (_entry.getVideoDuration() > 0)) {
            getVideoDurationLabel().setText(R.string.videoDuration);
            String videoDuration;
            long duration = _entry.getVideoDuration();
            // Duration is in milliseconds and is split into hours, minutes and seconds; for
            // example 3,725,000 ms is 1 h, 2 min and 5 s and shows as "1:02:05".
            int seconds = (int)(duration / 1000) % 60;
            int minutes = (int)((duration / (1000 * 60)) % 60);
            int hours = (int)((duration / (1000 * 60 * 60)) % 24);
            // Leading units are dropped when zero: 3,725,000 ms shows as "1:02:05", 125,000 ms as
            // "2:05" and 7,000 ms as "0:07".
            if(hours > 0) {
               videoDuration = String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
            } else {
               if(minutes > 0) {
                  videoDuration = String.format(Locale.US, "%d:%02d", minutes, seconds);
               } else {
                  videoDuration = String.format(Locale.US, "0:%02d", seconds);
               }
            }
            getVideoDurationValue().setText(videoDuration);
            getVideoBitrateLabel().setText(R.string.VideoBitrate);
            NumberFormat format = NumberFormat.getIntegerInstance(Locale.getDefault());
            // The bitrate is divided by 1000 and cast to int before grouping in the default
            // locale, so 2,500,000 becomes "2,500 kbps" in English locales.
            String videoBitrate = format.format((int)(_entry.getVideoBitrate() / 1000)) + " kbps";
            getVideoBitrateValue().setText(videoBitrate);
         } else {
            getVideoDurationLabel().setVisibility(View.GONE);
            getVideoDurationValue().setVisibility(View.GONE);
            getVideoBitrateLabel().setVisibility(View.GONE);
            getVideoBitrateValue().setVisibility(View.GONE);
         }
         getLastChangedLabel().setText(R.string.fileEntryLastChanged);
         getCreatedLabel().setText(R.string.fileEntryCreated);
         // The last-changed date is formatted directly and never gets the version-dependent time
         // zone conversion that dateToString applies to the creation date.
         if(_entry.getLastModifiedDate() != null) {
            getLastChangedValue().setText(dateFormat.format(_entry.getLastModifiedDate()));
         } else {
            getLastChangedValue().setText("");
         }
         getCreatedValue().setText(dateToString(_entry.getCreationDate()));
         _connectivity = new ConnectivityHelper((IAlraRelApplication) getApplication(), this, this);
      }
   }

   @Override
   public void onStop() {
      IAlraRelApplication app = (IAlraRelApplication) getApplication();
      // Only this screen's own registration is cleared; the next screen may already hold it.
      if (app.getCurrentActivity() == this)
         app.setCurrentActivity(null);
      System.gc();
      super.onStop();
   }

   @Override
   public void onRestart() {
      super.onRestart();
      IAlraRelApplication app = (IAlraRelApplication) getApplication();
      app.setCurrentActivity(this);

   }

   @Override
   protected void onPause() {
      if(_connectivity != null) {
         _connectivity.onPause();
      }
      // Hiding the dialog sets _saveBox to null, so later progress updates are ignored. A running
      // download is not cancelled by pausing.
      hideSaveDialog();
      _mediaScanner.disconnect();
      super.onPause();
   }

   @Override
   protected void onResume() {
      super.onResume();
      _mediaScanner.connect();
      if(_connectivity != null) {
         _connectivity.onResume();
      }
   }

   /**
    * The connectivity callbacks below take no action; this screen's content is only built in
    * onCreate.
    */
   @Override
   public void resumeCore(boolean fromReconnect) {
      /* Nothing to do here. */
   }

   @Override
   public void enteredUSBMode() {
      /* Nothing to do here. */
   }

   @Override
   public void exitUSBMode() {
      /* Nothing to do here. */
   }

   @Override
   public void cardRemoved() {
      /* Nothing to do here. */
   }

   @Override
   public void cardInserted() {
      /* Nothing to do here. */
   }

   @Override
   public void disconnected() {
      /* Nothing to do here. */
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean returnValue;
      switch (item.getItemId()) {
         case android.R.id.home:
            goToRoot();
            returnValue = true;
            break;
         default:
            returnValue = super.onOptionsItemSelected(item);
            break;
      }
      return returnValue;
   }

   /**
    * Removes any paths after the root from the current directory, and
    * returns to the root screen.
    */
   private void goToRoot() {
      IAlraRelApplication app = (IAlraRelApplication) getApplication();
      // Directories are popped until the path is "/", so MainActivity shows the root. CLEAR_TOP
      // closes the activities stacked above an existing MainActivity.
      while(!app.getCurrentDirectory().getPath().equals("/")) {
         app.popCurrentDirectory();
      }
      Intent mainIntent = new Intent(this, MainActivity.class);
      mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      startActivity(mainIntent);
   }

   /**
    * Checks the current device's features, to determine if it supports move/rename.
    *
    * @return True if current device supports move/rename, otherwise false.
    */
   private boolean supportsMoveRename() {
      return (WearableSDK.getInstance().getCurrentDevice().getDeviceSettings().getFeatures().hasMoveRename());
   }

   @SuppressLint("NewApi")
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      // Save is only offered for files. Delete depends on the version code, and rename and move
      // appear together when the device reports the move/rename feature.
      if(!_entry.isDirectory()) {
         MenuItem saveItem = menu.add(1, 1, 1, getResources().getString(R.string.menuSave));
         saveItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
               doSave();
               return true;
            }
         });
         saveItem.setIcon(android.R.drawable.ic_menu_save);
         // setShowAsAction exists only from API 11, so older versions get plain menu entries.
         if(Build.VERSION.SDK_INT >= 11) {
            saveItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
         }
      }
      if(supportsDelete()) {
         MenuItem deleteItem = menu.add(1, 2, 2, getResources().getString(R.string.delete));
         deleteItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
               doDelete();
               return true;
            }
         });
         deleteItem.setIcon(android.R.drawable.ic_menu_delete);
         if(Build.VERSION.SDK_INT >= 11) {
            deleteItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
         }
      }
      if(supportsMoveRename()) {
         MenuItem renameItem = menu.add(1, 3, 3, getResources().getString(R.string.rename));
         renameItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
               doItemRename();
               return true;
            }
         });
         if(Build.VERSION.SDK_INT >= 11) {
            // Rename and move always stay in the overflow menu.
            renameItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
         }
         MenuItem moveItem = menu.add(1, 4, 4, getResources().getString(R.string.move));
         moveItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
               doItemMove();
               return true;
            }
         });
         if(Build.VERSION.SDK_INT >= 11) {
            moveItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
         }

      }
      return true;
   }

   /**
    * The move picker reads the entry from the application's selected items as a single-element
    * list. It starts in the current directory, and request code 7 routes its result to
    * completeMove.
    */
   public void doItemMove(){
      IAlraRelApplication app = (IAlraRelApplication) getApplication();
      ArrayList<FileEntry> fe = new ArrayList<FileEntry>();
      fe.add(_entry);
      app.setSelectedItems(fe);
      Intent intent = new Intent(getBaseContext(), com.AlraRel.ui.activities.MovePickerActivity.class);
      intent.putExtra("START_PATH", app.getCurrentDirectory().getPath());
      startActivityForResult(intent, 7);
   }

   public void doItemRename(){
      getNewFileName(_entry);
   }

   /**
    * Converts the supplied <code>date</code> to the date string that should be displayed
    * using the built-in date and time formats.  If the supplied <code>date</code> is
    * <code>null</code>, then an empty string is returned.
    *
    * @param date The <code>Date</code> object to be converted to a string.
    *
    * @return Date string that should be presented to the user.
    */
   private String dateToString(Date date) {
      Date usedDate;
      // Creation dates go through AlraRelApplication.getDateInTimeZone only for device version
      // code 580 or higher; for lower codes the date is formatted unchanged. A null date gives an
      // empty string either way.
      boolean adjustTimezone = ((WearableSDK.getInstance().getCurrentDevice().getDeviceSettings().getVersionCode() >= AlraRelConstants.BUILD_SUPPORTS_REAL_GMT_DATES) ? true : false);
      if(date != null) {
         if(adjustTimezone) {
            usedDate = AlraRelApplication.getDateInTimeZone(date);
         } else {
            usedDate = date;
         }

         return (dateFormat.format(usedDate));
      } else {
         return ("");
      }
   }

   /**
    * Fetches the TextView object associated with the file size label.
    *
    * @return TextView object for the size label.
    */
   private TextView getSizeLabel() {
      return ((TextView) findViewById(R.id.sizeLabel));
   }

   /**
    * Fetches the TextView object associated with the file size value.
    *
    * @return TextView object for the size value.
    */
   private TextView getSizeValue() {
      return ((TextView) findViewById(R.id.sizeValue));
   }

   /**
    * Fetches the TextView object associated with the last changed label.
    *
    * @return TextView object for the last changed label.
    */
   private TextView getLastChangedLabel() {
      return ((TextView) findViewById(R.id.lastChangedLabel));
   }

   /**
    * Fetches the TextView object associated with the last changed value.
    *
    * @return TextView object for the last changed value.
    */
   private TextView getLastChangedValue() {
      return ((TextView) findViewById(R.id.lastChangedValue));
   }

   /**
    * Fetches the TextView object associated with the created label.
    *
    * @return TextView object for the created label.
    */
   private TextView getCreatedLabel() {
      return ((TextView) findViewById(R.id.createdLabel));
   }

   /**
    * Fetches the TextView object associated with the created value.
    *
    * @return TextView object for the created value.
    */
   private TextView getCreatedValue() {
      return ((TextView) findViewById(R.id.createdValue));
   }

   /**
    * Fetches the TextView object associated with the video duration label.
    *
    * @return TextView object for the video duration label.
    */
   private TextView getVideoDurationLabel() {
      return ((TextView) findViewById(R.id.durationLabel));
   }

   /**
    * Fetches the TextView object associated with the video duration value.
    *
    * @return TextView object for the video duration value.
    */
   private TextView getVideoDurationValue() {
      return ((TextView) findViewById(R.id.durationValue));
   }

   /**
    * Fetches the TextView object associated with the video bitrate label.
    *
    * @return TextView object for the video bitrate label.
    */
   private TextView getVideoBitrateLabel() {
      return ((TextView) findViewById(R.id.bitrateLabel));
   }

   /**
    * Fetches the TextView object associated with the video bitrate value.
    *
    * @return TextView object for the video bitrate value.
    */
   private TextView getVideoBitrateValue() {
      return ((TextView) findViewById(R.id.bitrateValue));
   }

   /**
    * Prompts the user to confirm deleting the selected entry.
    */
   private void doDelete() {
      // Not cancelable by back or outside touch; only the positive button starts the deletion.
      AlertDialog ad = new AlertDialog.Builder(this).create();
      ad.setCancelable(false);
      ad.setCanceledOnTouchOutside(false);
      ad.setIcon(android.R.drawable.ic_dialog_alert);
      ad.setTitle(getResources().getString(R.string.delete));
      ad.setMessage(getResources().getString(_entry.isDirectory() ? R.string.deleteDirectoryMessage : R.string.deleteFileMessage));
      ad.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {

         @Override
         public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
         }
      });
      ad.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.delete), new DialogInterface.OnClickListener() {

         @Override
         public void onClick(DialogInterface dialog, int which) {
            deleteEntry();
            dialog.dismiss();
         }
      });
      // BadTokenException means the window is gone; the dialog is then skipped and only logged.
      try {
         ad.show();
      } catch (WindowManager.BadTokenException ex) {
         Log.e("AlraRel", "FileEntryActivity::doDelete() - Bad window handle showing dialog -->" + ex);
      }
   }

   /**
    * Determines if the current device supports delete (based on the current
    * device's version code).
    *
    * @return True if delete is supported, and false otherwise.
    */
   private boolean supportsDelete() {
      // Delete stays allowed unless the version code is below the threshold for the entry's kind.
      boolean returnValue = true;
      int version = WearableSDK.getInstance().getCurrentDevice().getDeviceSettings().getVersionCode();

      /* Delete Support:
       *
       * Directories - version code 580 and greater
       * Files       - version code 192 and greater
       */
      if(_entry.isDirectory()) {
         if(version < AlraRelConstants.BUILD_SUPPORTS_DELETE_DIR) {
            returnValue = false;
         }
      } else {
         if(version < AlraRelConstants.BUILD_SUPPORTS_DELETE_FILE) {
            returnValue = false;
         }
      }
      return(returnValue);
   }
   /**
    * Launches the task used to delete the selected item.
    */
   private void deleteEntry() {
      DeleteTask delTask = new DeleteTask(this, _entry, true);
      delTask.execute(WearableSDK.getInstance().getCurrentDevice());
   }

   @Override
   public void deleteSuccessful(FileEntry entry) {
      IAlraRelApplication app = (IAlraRelApplication) getApplication();
      // The deleted entry is removed from the cached listing of the current directory and the list
      // is stored back, so the directory view does not show it again from cache.
      List<FileEntry> cachedEntries = FileListTask.cachedFileEntriesForPath(app.getCurrentDirectory().getPath());
      if(cachedEntries != null) {
         cachedEntries.remove(_entry);
         FileListTask.updateCachedFileEntriesForPath(app.getCurrentDirectory().getPath(), cachedEntries);
      }
      finish();
   }

   @Override
   public void deleteFailed(boolean cardIssue, FileEntry entry) {
      AlertDialog ad = new AlertDialog.Builder(this).create();
      ad.setCancelable(false);
      ad.setCanceledOnTouchOutside(false);
      ad.setIcon(android.R.drawable.ic_dialog_alert);
      ad.setTitle(getResources().getString(R.string.delete));
      ad.setMessage(getResources().getString(entry.isDirectory() ? R.string.deleteFailedDirectoryMessage : R.string.deleteFailedFileMessage));
      ad.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.okay), new DialogInterface.OnClickListener() {

         @Override
         public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
         }
      });
      try {
         ad.show();
      } catch (WindowManager.BadTokenException ex) {
         Log.e("AlraRel", "FileEntryActivity::deleteFailed() - Bad window handle showing dialog -->" + ex);
      }
   }

   /**
    * Clear the keep-screen-on flag and dismiss the download progress dialog.
    */
   private void hideSaveDialog() {
      if(_saveBox != null) {
         try {
            // This clears the keep-screen-on flag set in showSaveDialog. dismiss can throw
            // IllegalArgumentException when the window is already detached. _saveBox is reset in
            // every case so a later save builds a new dialog.
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            _saveBox.dismiss();
         } catch (IllegalArgumentException e) {
            Log.e("AlraRel", "FileEntryActivity::hideSaveBox() - Exception closing save progress box: " + e.toString());
         }
         _saveBox = null;
      }
   }

   /**
    * Shows the file copy progress dialog, keeping the screen on
    * while it is shown.
    */
   @SuppressLint("NewApi")
   private void showSaveDialog() {
      // Only one save dialog exists at a time; a second call while one is showing does nothing.
      if(_saveBox == null) {
         _saveBox = new ProgressDialog(this);
         _saveBox.setTitle(R.string.pleaseWait);
         _saveBox.setMessage(getResources().getString(R.string.saving));
         _saveBox.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
         // The bar counts kilobytes: 5,242,880 bytes gives a maximum of 5120. downloadUpdate also
         // divides by 1024, so progress and maximum use the same unit.
         _saveBox.setMax((int) (_entry.getContentLength() / 1024));
         _saveBox.setProgress(0);
         // Back cancels the dialog, which also cancels the running DownloadTask and drops the
         // screen-on flag.
         _saveBox.setCancelable(true);
         _saveBox.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
               getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
               cancelSave();
               _saveBox = null;
            }
         });
         _saveBox.setCanceledOnTouchOutside(false);
         try {
            _saveBox.show();
            if(Build.VERSION.SDK_INT >= 11) {
               // This call needs API 11 and is made after show(). The grouped pattern renders, for
               // example, "2,048/5,120 KB". A NullPointerException here is caught and logged, so
               // the dialog stays up with its default number format.
               _saveBox.setProgressNumberFormat("%,1d/%,2d KB");
            }
         } catch (WindowManager.BadTokenException ex) {
            Log.e("AlraRel", "FileEntryActivity::showSaveDialog() - Bad window handle showing dialog -->" + ex);
         } catch (NullPointerException ex) {
            Log.e("AlraRel", "FileEntryActivity::showSaveDialog() - Error setting dialog format -->" + ex);
         }
         // The screen is kept on while the download runs; hideSaveDialog and the cancel listener
         // clear it.
         getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      }
   }

   /**
    * Opens the <code>FilePickerActivity</code>, allowing the user to navigate
    * the local device's file system, and choose a location to store the transferred
    * file.
    */
   private void doSave() {
      Intent intent = new Intent(getBaseContext(), FilePickerActivity.class);
      // The save picker starts at the external storage root and may return a directory. Request
      // code 1 routes its result to saveFile.
      intent.putExtra("START_PATH", Environment.getExternalStorageDirectory().getPath());
      intent.putExtra("CAN_SELECT_DIR", true);
      startActivityForResult(intent, 1);
   }

   /**
    * Cancel the <code>DownloadTask</code> which is running, resulting in the
    * file download stopping.
    */
   private void cancelSave() {
      if(_downloadTask != null) {
         _downloadTask.cancel(true);
      }
   }

   /**
    * Handles the result of the save location picker, starting a new
    * <code>DownloadTask</code> to save the file, or of the move destination
    * picker, starting the move.
    */
   @Override
   public synchronized void onActivityResult(int requestCode, int resultCode, Intent data) {
      // Any result other than RESULT_OK is ignored. Request code 1 comes from doSave and code 7
      // from doItemMove.
      if(resultCode == Activity.RESULT_OK) {
         if(requestCode == 1) {
            /* Extract name of item selected from the <code>FilePickerActivity</code>. */
            IAlraRelApplication app = (IAlraRelApplication) getApplication();
            // A save needs exactly one selected location. The shared selection is cleared
            // afterwards whether or not a save started.
            if((app.getSelectedFiles() != null) && (app.getSelectedFiles().size() == 1)) {
               /* Use the path from the <code>FilePickerActivity</code> in the <code>DownloadTask</code>
                * call, which will copy the file into the directory selected.
                */
               String filePath = app.getSelectedFiles().get(0).getPath();
               /* Download the file selected. */
               saveFile(filePath);
            }
            /* Reset the values stored in the application object. */
            app.setSelectedFiles(null);
         }else if (requestCode == 7) {
            /* Done using entry. */
            ((IAlraRelApplication) getApplication()).setSelectedItems(null);
            // RESULT_PATH from the move picker is the destination passed to MoveRenameTask.
            String newPath = data.getStringExtra("RESULT_PATH");
            completeMove(newPath);
         }
      }
   }

   /**
    * Indicates that the application should download the selected file.
    * The <code>DownloadTask</code> object is initialized, and launched.
    *
    * @param path Path on the local device to store the downloaded file.
    */
   @SuppressLint("NewApi")
   private void saveFile(String path) {
      Log.d("AlraRel", "FileEntryActivity::saveFile() - " + path);
      // The picker returns a directory, so a separator is ensured before the name is appended. For
      // example, "/a" becomes "/a/" followed by the display name and extension.
      if(!path.endsWith("/")) {
         path += "/";
      }
      path += _entry.getDisplayName();
      path += _entry.getExtension();
      _downloadTask = new DownloadTask(this, path, _entry.getFullUrl(false, true), _entry.getPath(),
                    (_entry.getLastModifiedDate() != null) ? _entry.getLastModifiedDate().getTime() : System.currentTimeMillis(),
                    _entry.getContentLength());
      // Space is checked before the task runs. On failure the task is discarded unexecuted and no
      // progress dialog appears.
      if(!_downloadTask.hasEnoughSpace()) {
         showNoSpaceDialog();
         _downloadTask = null;
      } else {
         _downloadTask.execute(WearableSDK.getInstance().getCurrentDevice());
         showSaveDialog();
      }
   }

   @Override
   public void downloadUpdate(final long bytes) {
      // Progress may arrive off the UI thread, so the dialog is only touched inside runOnUiThread.
      runOnUiThread(new Runnable() {
         @Override
         public void run() {
            if(_saveBox != null) {
               // Bytes are converted to kilobytes to match the maximum set in showSaveDialog. A
               // null _saveBox means the dialog was cancelled or hidden, and the update is then
               // dropped.
               _saveBox.setProgress((int)  (bytes / 1024));
            }
         }
      });
   }

   @Override
   public void downloadSuccess(String localPath) {
      hideSaveDialog();
      /* We want the <code>MediaStore</code> to scan the file we downloaded. */
      if(_mediaScanner.isConnected())
         _mediaScanner.scanFile(localPath, null);
      // Clearing the task makes cancelSave a no-op once the download has finished.
      _downloadTask = null;
   }

   @Override
   public void downloadFailed(String localPath) {
      hideSaveDialog();
      showMessageBox(R.string.fileSaveTitle,  R.string.fileSaveErrorMessage, null);
      _downloadTask = null;
   }

   /**
    * Shows a non-cancellable dialog box using the specified title and message IDs.
    * If no <code>DialogInterface.OnClickListener</code> callback is supplied, then a
    * default button, which simply dismisses the dialog, will be used.
    *
    * @param titleId Resource ID of the string to be used for the title.
    * @param messageId Resource ID of the string to be used for the message.
    * @param clickListener Listener to be executed when the dialog's button is clicked.
    */
   private void showMessageBox(int titleId, int messageId, DialogInterface.OnClickListener clickListener) {
      AlertDialog ad = new AlertDialog.Builder(this).create();
      ad.setCancelable(false);
      ad.setCanceledOnTouchOutside(false);
      ad.setIcon(android.R.drawable.ic_dialog_alert);
      ad.setTitle(getResources().getString(titleId));
      ad.setMessage(getResources().getString(messageId));
      if(clickListener == null) {
         ad.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.okay), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
               dialog.dismiss();
            }
         });
      } else {
         ad.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.okay), clickListener);
      }
      try {
         ad.show();
      } catch (WindowManager.BadTokenException ex) {
         Log.e("AlraRel", "FileEntryActivity::showMessageBox() - Bad window handle showing dialog -->" + ex);
      }
   }

   /**
    * Indicates to the user that the <code>DownloadTask</code> failed because
    * they local device didn't have enough space to copy the file.
    */
   private void showNoSpaceDialog() {
      AlertDialog ad = new AlertDialog.Builder(this).create();
      ad.setCancelable(false);
      ad.setCanceledOnTouchOutside(false);
      ad.setIcon(android.R.drawable.ic_dialog_alert);
      ad.setTitle(getResources().getString(R.string.downloadNoSpaceTitle));
      ad.setMessage(getResources().getString(R.string.downloadNoSpaceMessage));
      ad.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.dismiss), new DialogInterface.OnClickListener() {

         @Override
         public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
         }
      });
      try {
         ad.show();
      } catch (WindowManager.BadTokenException ex) {
         Log.e("AlraRel", "FileEntryActivity::showNoSpaceDialog() - Bad window handle showing dialog -->" + ex);
      }
   }

   /**
    * Apply the current move operation.
    *
    * @param newPath The destination path.
    */
   private void completeMove(String newPath) {
      // The picker's RESULT_PATH has no trailing slash and MoveRenameTask appends the name to it.
      if(!newPath.endsWith("/")) {
         newPath += "/";
      }
      // The last argument is true here for a move; the rename in getNewFileName passes false.
      MoveRenameTask task = new MoveRenameTask(FileEntryActivity.this, _entry, newPath, true);
      task.execute(WearableSDK.getInstance().getCurrentDevice());
   }

   /**
    * Fetches the <code>CardFormat</code> currently being used by the <code>Device</code>.
    *
    * @return <code>CardFormat</code> of the device.
    */
   private CardFormat getCurrentCardFormat() {
      // Each missing level (device, settings manager, or card in slot 0) yields CF_Unknown instead
      // of a format.
      Device device;
      ISettingsManager settingsManager;
      CardInfo card;
      CardFormat returnFormat;
      device = WearableSDK.getInstance().getCurrentDevice();
      if(device == null) {
         returnFormat = CardFormat.CF_Unknown;
      } else {
         settingsManager = device.getDeviceSettings();
         if(settingsManager == null) {
            returnFormat = CardFormat.CF_Unknown;
         } else {
            card = settingsManager.getCard(0);
            if(card == null) {
               returnFormat = CardFormat.CF_Unknown;
            } else {
               returnFormat = card.getFormat();
            }
         }
      }
      return(returnFormat);
   }

   /**
    * Prompt the user for a new file name for the selected entry.
    *
    * @param entry <code>FileEntry</code> to be renamed.
    */
   private void getNewFileName(final FileEntry entry) {
      AlertDialog.Builder alert = new AlertDialog.Builder(this);
      LayoutInflater factory = LayoutInflater.from(this);
      View renameLayout = factory.inflate(R.layout.rename_alert, null);
      final EditText input = (EditText) renameLayout.findViewById(R.id.nameField);
      alert.setView(renameLayout);
      if(entry.isDirectory()) {
         alert.setTitle(R.string.renameDialogTitleDirectory);
         alert.setMessage(R.string.renameDialogMessageDirectory);
      } else {
         alert.setTitle(R.string.renameDialogTitleFile);
         alert.setMessage(R.string.renameDialogMessageFile);
      }
      /* Single line text input, without suggestions. */
      input.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_CLASS_TEXT);
      // The field is prefilled with the full current name, display name plus extension, which is
      // the same form the duplicate check compares against.
      input.setText(entry.getDisplayName() + entry.getExtension());
      alert.setPositiveButton(R.string.rename, new DialogInterface.OnClickListener() {

         @Override
         public void onClick(DialogInterface dialog, int whichButton) {
            // The keyboard is forced open before the dialog is shown, so both buttons hide it
            // before dismissing.
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
            /* Remove the dialog from the screen. */
            dialog.dismiss();
            String value = input.getText().toString();
            // An empty name and a name rejected for the card's format both go to showBadName,
            // which reopens this prompt for the same entry.
            if(value.length() == 0) {
               /* Inform the user that a zero length names aren't allowed. */
               showBadName(entry, value);
            } else if(!CardInfo.isValidNameForFormat(value, getCurrentCardFormat())) {
               showBadName(entry, value);
            } else {
               Device device = WearableSDK.getInstance().getCurrentDevice();
               IAlraRelApplication app = (IAlraRelApplication)getApplication();
               // The rename task is only started when a device with a hardware manager is present;
               // otherwise the dialog closes and nothing happens.
               if((device != null) && (device.getHardwareManager() != null)) {
                  /* Determine if the value is a duplicate by examining the entire list of cached
                   * entries that match the current directory path, and compare each display
                   * name plus extension to the supplied value.
                   */
                  List<FileEntry> entries = FileListTask.cachedFileEntriesForPath(app.getCurrentDirectory().getPath());
                  // Names are compared exactly with equals against the cached listing of the
                  // current directory. If the entry itself is in that list, submitting its
                  // unchanged name is reported as already existing. With no cached listing, no
                  // duplicate check is made.
                  if(entries != null) {
                     String fileName;
                     for(FileEntry ex : entries) {
                        fileName = ex.getDisplayName() + ex.getExtension();
                        if(fileName.equals(value)) {
                           showAlreadyExists(entry, value);
                           return;
                        }
                     }
                  }
                  /* Rename the selected item. */
                  MoveRenameTask task = new MoveRenameTask(FileEntryActivity.this, entry, value, false);
                  task.execute(device);
               }
            }
         }
      });
      alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

         @Override
         public void onClick(DialogInterface dialog, int whichButton) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
            dialog.dismiss();
         }
      });
      InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
      // SHOW_FORCED toggles the soft keyboard open together with the rename dialog; the button
      // handlers above close it again.
      imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
      alert.show();
   }

   /**
    * A request has been made to rename a file using a name that matches another
    * file in the same directory.
    *
    * @param entry <code>FileEntry</code> being rename.
    */
   private void showAlreadyExists(final FileEntry entry, String newName) {
      AlertDialog ad = new AlertDialog.Builder(this).create();
      ad.setCancelable(false);
      ad.setIcon(android.R.drawable.ic_dialog_alert);
      if(entry.isDirectory()) {
         ad.setTitle(getResources().getString(R.string.renameDialogDuplicateNameTitleDirectory));
      } else {
         ad.setTitle(getResources().getString(R.string.renameDialogDuplicateNameTitleFile));
      }
      ad.setMessage(getResources().getString(R.string.renameDialogDuplicateNameMessage, newName));
      ad.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.okay), new DialogInterface.OnClickListener() {

         // Confirming reopens the rename prompt for the same entry so another name can be entered.
         @Override
         public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            getNewFileName(entry);
         }
      });
      try {
         ad.show();
      } catch (WindowManager.BadTokenException ex) {
         Log.e("AlraRel", "MainActivity::showAlreadyExists() - Bad window handle showing dialog -->" + ex);
      }
   }

   /**
    * A request has been made to rename a file using a name that is empty or
    * not valid for the card's format.
    *
    * @param entry <code>FileEntry</code> being rename.
    */
   private void showBadName(final FileEntry entry, String newName) {
      AlertDialog ad = new AlertDialog.Builder(this).create();
      ad.setCancelable(false);
      ad.setIcon(android.R.drawable.ic_dialog_alert);
      if(entry.isDirectory()) {
         ad.setTitle(getResources().getString(R.string.renameDialogBadNameTitleDirectory));
      } else {
         ad.setTitle(getResources().getString(R.string.renameDialogBadNameTitleFile));
      }
      ad.setMessage(getResources().getString(R.string.renameDialogBadNameMessage, newName));
      ad.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.okay), new DialogInterface.OnClickListener() {

         @Override
         public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            getNewFileName(entry);
         }
      });
      try {
         ad.show();
      } catch (WindowManager.BadTokenException ex) {
         Log.e("AlraRel", "MainActivity::showBadName() - Bad window handle showing dialog -->" + ex);
      }
   }

   /**
    * Notify the user that a move or rename operation failed.
    *
    * @param entry <code>FileEntry</code> being moved or renamed.
    * @param move True if move, or false if rename of entry.
    */
   private void showMoveRenameFailed(final FileEntry entry, boolean move) {
      AlertDialog ad = new AlertDialog.Builder(this).create();
      ad.setCancelable(false);
      ad.setIcon(android.R.drawable.ic_dialog_alert);
      if(entry.isDirectory()) {
         if(move) {
            ad.setTitle(getResources().getString(R.string.moveDialogErrorTitleDirectory));
         } else {
            ad.setTitle(getResources().getString(R.string.renameDialogErrorTitleDirectory));
         }
      } else {
         if(move) {
            ad.setTitle(getResources().getString(R.string.moveDialogErrorTitleFile));
         } else {
            ad.setTitle(getResources().getString(R.string.renameDialogErrorTitleFile));
         }
      }
      if(move) {
         ad.setMessage(getResources().getString(R.string.moveDialogErrorMessage));
      } else {
         ad.setMessage(getResources().getString(R.string.renameDialogErrorMessage));
      }
      ad.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.okay), new DialogInterface.OnClickListener() {

         @Override
         public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
         }
      });
      try {
         ad.show();
      } catch (WindowManager.BadTokenException ex) {
         Log.e("AlraRel", "MainActivity::showMoveRenameFailed() - Bad window handle showing dialog -->" + ex);
      }
   }

   /**
    * The screen closes after a move or rename.
    */
   @Override
   public void moveRenameSuccessful(FileEntry entry, boolean wasMove) {
      finish();
   }

   @Override
   public void moveRenameFailed(boolean cardError, FileEntry entry, boolean wasMove) {
      showMoveRenameFailed(entry, wasMove);
   }
}

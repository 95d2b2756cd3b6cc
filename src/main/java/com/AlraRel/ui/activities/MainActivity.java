/*
 * Shows the file system of the connected wearable in a list or a grid, and runs the file
 * operations on it: browsing folders, opening media, downloading, uploading, renaming, moving,
 * deleting, creating folders and updating firmware. Device work runs through SDK tasks whose
 * results come back to this activity through the handler interfaces it implements. Those callbacks
 * edit the per-path entry cache kept by FileListTask, and the view is then redrawn from that cache
 * rather than from the callback arguments. Navigation state (the directory stack, the current
 * entry, files picked on other screens) lives on the application object, so screens started for a
 * result read and write it there. Multi-item save, move and delete walk _selectedItems one item at
 * a time through _selectedIndex, each completion starting the next item.
 */
package com.AlraRel.ui.activities;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat;
import android.text.InputType;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.AlraRel.AlraRelApplication;
import com.AlraRel.AlraRelConstants;
import com.AlraRel.IAlraRelApplication;
import com.AlraRel.R;
import com.AlraRel.data.DirectoryItem;
import com.AlraRel.data.ICardValidationHandler;
import com.AlraRel.data.PathItem;
import com.AlraRel.player.thumbnails.AlraRelVideoThumbnailer;
import com.AlraRel.ui.CardValidator;
import com.AlraRel.ui.ConnectivityHelper;
import com.AlraRel.ui.FileGridAdapter;
import com.AlraRel.ui.FileListAdapter;
import com.AlraRel.ui.IConnectivityHandler;
import com.AlraRel.ui.IFileAdapterHandler;
import com.AlraRel.ui.activities.settings.DeviceSettingsActivity;
import com.AlraRel.ui.activities.settings.ListViewSettingsActivity;
import com.AlraRel.ui.backup.BackupActivity;
import com.lorberia.sdk.IAutoBackupCompleteHandler;
import com.lorberia.sdk.ISettingsManager;
import com.lorberia.sdk.data.CardFormat;
import com.lorberia.sdk.data.CardInfo;
import com.lorberia.sdk.data.CardStatus;
import com.lorberia.sdk.data.Device;
import com.lorberia.sdk.data.DeviceTypes;
import com.lorberia.sdk.data.FileEntry;
import com.lorberia.sdk.data.ThumbnailScaleType;
import com.lorberia.sdk.impl.WearableSDK;
import com.lorberia.sdk.tasks.CreateDirectoryTask;
import com.lorberia.sdk.tasks.DeleteTask;
import com.lorberia.sdk.tasks.DeviceThumbnailTask;
import com.lorberia.sdk.tasks.DownloadTask;
import com.lorberia.sdk.tasks.FileListTask;
import com.lorberia.sdk.tasks.FirmwareUpdateTask;
import com.lorberia.sdk.tasks.ICreateDirectoryTaskHandler;
import com.lorberia.sdk.tasks.IDeleteTaskHandler;
import com.lorberia.sdk.tasks.IDownloadTaskHandler;
import com.lorberia.sdk.tasks.IFileListTaskHandler;
import com.lorberia.sdk.tasks.IFirmwareTaskHandler;
import com.lorberia.sdk.tasks.IMoveRenameTaskHandler;
import com.lorberia.sdk.tasks.ISettingsTaskHandler;
import com.lorberia.sdk.tasks.IThumbnailHandler;
import com.lorberia.sdk.tasks.IUploadTaskHandler;
import com.lorberia.sdk.tasks.MoveRenameTask;
import com.lorberia.sdk.tasks.SettingsTask;
import com.lorberia.sdk.tasks.UploadTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Main activity for displaying a wearable's file system to the user.
 */
public class MainActivity extends Activity implements
        IFirmwareTaskHandler,
        IFileListTaskHandler,
        ICreateDirectoryTaskHandler,
        IUploadTaskHandler,
        IDownloadTaskHandler,
        IDeleteTaskHandler,
        IConnectivityHandler,
        IThumbnailHandler,
        IFileAdapterHandler,
        IMoveRenameTaskHandler
{
    /** The local temporary file of the last download. */
    private String _localTempFile;

    /** The dialog to show while the firmware is updating. */
    private ProgressDialog _firmwareUpdateBox = null;

    /** The dialog to show when uploading. */
    private ProgressDialog _uploadBox = null;

    /** The dialog to show when loading data from the device. */
    private ProgressDialog _loadingData = null;

    /** The dialog to show when saving a downloaded file to the device. */
    private ProgressDialog _saveBox = null;

    /** The dialog to show when deleting items on the device. */
    private ProgressDialog _deleteBox = null;

    /** The dialog to show when moving items to a different location on the device. */
    private ProgressDialog _moveBox = null;

    /** The dialog to show when saving settings. */
    private ProgressDialog _savingSettingsBox = null;

    /**
     * Adapter behind whichever of the grid or list view is showing; switchViewType replaces it
     * with a new instance of the other adapter class, so a held reference goes stale after a view
     * switch.
     */
    private FileListAdapter _adapter = null;

    /** The name entered in the directory create dialog box. */
    private String _lastDirName = "";

    /** The file entry object that is currently being downloaded. */
    private FileEntry _downloadingEntry = null;

    /** The asynchronous download task. */
    private DownloadTask _downloadTask = null;

    /** The asynchronous upload task. */
    private UploadTask _uploadTask = null;

    /** Queue of paths to load. */
    private final ArrayList<PathItem> _pathQueue = new ArrayList<>();

    /** The task to load the list of contents from a directory on the Wearable. */
    private FileListTask _fileTask = null;

    /** Flag whether the current file is being saved. */
    private boolean _isSavingFile = false;

    /** The connectivity handler for this activity. */
    private ConnectivityHelper _connectivity = null;

    /** The task to load thumbnails. */
    private DeviceThumbnailTask _thumbnailTask = null;

    /** Flag whether the current view is set to icons or details. */
    private boolean _gridView = false;

    /**
     * Connected in onResume and disconnected in onPause; downloaded files are handed to it for
     * scanning only while it reports itself connected, so files saved while it is down are not
     * scanned.
     */
    private MediaScannerConnection _mediaScanner = null;

    /**
     * Card validator for the upload being prepared, kept in a field so its own validation callback
     * can ask it whether each file is acceptable; it is set back to null once that check has been
     * made.
     */
    private CardValidator _validator = null;

    /**
     * Files of a multi-file upload, non-null only while a batch runs; uploadSuccess uses that null
     * check to tell a batch from a single upload, and every failure path resets it to null.
     */
    private ArrayList<File> _filesToUpload = null;

    /**
     * Index into _filesToUpload of the file being sent; uploadFiles sets it to -1 because
     * uploadNextFile increments it before use, and the batch ends when it equals the list size.
     */
    private int _fileUploadIndex = 0;

    /**
     * True while the user is picking several items; taps, long presses, the menu, the title and
     * the delete callbacks all branch on it to choose the single-item or the multi-item path.
     */
    private boolean _selectMode = false;

    /**
     * Bar holding the move, delete and download buttons; updateForSelection shows it in select
     * mode and hides it otherwise.
     */
    private LinearLayout _selectButtons = null;

    /**
     * Move button; hidden in onCreate when the device lacks move and rename support, and enabled
     * by updateForSelection whenever at least one item is selected.
     */
    private Button _moveButton = null;

    /**
     * Delete button; enabled only when the selection is non-empty and at least one selected item
     * passes the firmware delete check in supportsDelete.
     */
    private Button _deleteButton = null;

    /**
     * Download button; enabled only when at least one plain file is selected, since
     * doDownloadMulti drops folders from the selection before saving.
     */
    private Button _downloadButton = null;

    /**
     * Position in _selectedItems of the item a multi save, move or delete chain is working on;
     * each chain resets it to -1 and its next-item method increments it before reading, so the
     * first item used is index 0.
     */
    private int _selectedIndex = -1;

    /**
     * Items chosen in select mode; toggleSelect makes it a new empty list on entry and null on
     * exit, so code that reads it checks _selectMode first.
     */
    private ArrayList<FileEntry> _selectedItems = null;

    /*
    ########################################################################################
    ## Paths and keys
    ########################################################################################
    */

    public static final String SHOW_AP_LIST = "SHOW_AP_LIST";

    /*
    ########################################################################################
    ## Activity lifecycle
    ########################################################################################
    */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout holds a list view, a grid view and an empty-folder label; only one of the two
        // collections is made visible below, and the label covers the no-entries and card-error
        // states.
        setContentView(R.layout.main);

        Log.d("AlraRel", "MainActivity::onCreate() - Initialized.");

        // The application object carries the navigation state shared between screens: current
        // directory stack, current file entry, selected files and items, and the external file
        // this app was opened with.
        IAlraRelApplication app = (IAlraRelApplication) getApplication();

        // Registering as the current activity lets the application reach this screen; onStop
        // clears the registration only if it still points here, and onRestart sets it again.
        app.setCurrentActivity(this);

        // Create the media scan tool.
        _mediaScanner = new MediaScannerConnection(this, null);

        /*
        ################################################################################
        ## If we don't have a device provisioned, go back to the AP list.
        ################################################################################
        */

        final Device device = WearableSDK.getInstance().getCurrentDevice();
        // Without a current device or client settings nothing below can work, so the screen hands
        // back to the device picker, clearing the screens above it, and returns before any view
        // set-up touches the device.
        if (device == null || app.getClientSettings() == null) {
            // Go back to the device picker.
            Intent intent = new Intent();
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.setClass(MainActivity.this, StartActivity.class);
            MainActivity.this.startActivity(intent);
            MainActivity.this.finish();
            return;
        }

        /*
        ################################################################################
        ## Make sure we are not being opened from an external application.
        ################################################################################
        */
        else if (app.getIntentFile() == null) {
            // Proceed with a firmware check if we have not done it yet.
            if (!app.didFirmwareCheck()) {
                // If the firmware check sent us back to the device picker, stop.
                if (!doFirmwareCheck()) {
                    // doFirmwareCheck returns false only when the device settings were missing and
                    // it has already started the device picker and finished this screen, so
                    // onCreate must stop here.
                    return;
                }

                // If the client check sent us back to the device picker, stop.
                if (!doClientAppCheck()) {
                    // Same contract as the firmware check: false means the picker was started
                    // because the settings were missing; a too-old app version only shows a
                    // warning and still returns true.
                    return;
                }
            }
        }

        // Read once for the adapter constructor; updateFileList applies the current value again on
        // every redraw, so changes made on the list settings screen still take effect.
        final boolean hideExtensions = app.getClientSettings().getHideExtensions();
        // Column count follows the screen width in pixels (see getNumColumnsForDevice) and is
        // recomputed in onConfigurationChanged after rotation.
        getGridView().setNumColumns(getNumColumnsForDevice());

        // Set up the adapter.
        _gridView = app.getClientSettings().getViewType();
        // The saved view type picks which collection receives the adapter and the context-menu
        // registration; the other collection is hidden.
        if (_gridView) {
            getGridView().setVisibility(ListView.VISIBLE);
            getListView().setVisibility(ListView.GONE);
            _adapter = new FileGridAdapter(this, hideExtensions);
            getGridView().setAdapter(_adapter);
            registerForContextMenu(getGridView());
        } else {
            getGridView().setVisibility(ListView.GONE);
            getListView().setVisibility(ListView.VISIBLE);
            _adapter = new FileListAdapter(this, hideExtensions);
            getListView().setAdapter(_adapter);
            registerForContextMenu(getListView());
        }

        // Default that there are files in the list.
        getEmptyView().setVisibility(TextView.GONE);

        // Check if we are uploading a file from another app.
        if (app.getIntentFile() != null) {
            // If it is a firmware file, we skip the dialog box and go straight to showing the
            // firmware warning.
            String path = app.getIntentFile().getPath();
            // A .df2 file opened from another app skips the info message and goes straight to
            // uploadFile, which offers a firmware update with it; the stored intent file is
            // cleared first so doUpload will not use it again. Any other external file waits until
            // the user presses upload, where doUpload resolves and clears it.
            if (path.toLowerCase(Locale.US).endsWith(".df2")) {
                String uploadFile = app.getIntentFile().getPath();
                app.setIntentFile(null);

                // Upload the file.
                uploadFile(uploadFile);
            }
            else {
                // We are picking up a file from another app, so this tells the user where to go.
                showMessageBox(android.R.drawable.ic_dialog_info,
                        R.string.saveToAlraRelTitle,
                        R.string.saveToAlraRelMessage,
                        null);
            }
        }

        ////////////////////////////////////////////////////////////////////////////////
        // Create a helper to alert us when the connection to the device changes.
        ////////////////////////////////////////////////////////////////////////////////
        _connectivity = new ConnectivityHelper((IAlraRelApplication) getApplication(), this, this);

        ////////////////////////////////////////////////////////////////////////////////
        // Add a listener for the list scrolling so we can properly update the thumbnails.
        ////////////////////////////////////////////////////////////////////////////////
        AbsListView.OnScrollListener scrollHandler = new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Thumbnail loading is only redirected once scrolling stops, so the loader skips
                // ahead to the first visible row rather than finishing rows that were scrolled
                // past; with no loader running the event is ignored.
                if (scrollState == SCROLL_STATE_IDLE &&
                        _thumbnailTask != null) {
                    Log.d("AlraRel", "MainActivity::onCreate()::onScrollStateChanged() - " +
                            "Scroll Stopped - updating next thumbnail position");
                    // fastForward gets the adapter position of the first visible row, e.g. 40
                    // after a fling that leaves rows 40 to 47 on screen.
                    _thumbnailTask.fastForward(view.getFirstVisiblePosition());
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Do nothing.
            }
        };

        // One listener serves both collections, so thumbnail catch-up keeps working after a switch
        // between list and grid.
        getListView().setOnScrollListener(scrollHandler);
        getGridView().setOnScrollListener(scrollHandler);

        // Set the empty dialog to white text.
        getEmptyView().setTextColor(Color.WHITE);

        // Select mode starts off on every create; the three buttons are wired once here, and only
        // their visibility and enabled state change afterwards.
        _selectMode = false;
        _selectedItems = null;
        _selectButtons = (LinearLayout) findViewById(R.id.selectBar);
        _moveButton = (Button) _selectButtons.findViewById(R.id.main_select_move);
        _deleteButton = (Button) _selectButtons.findViewById(R.id.main_select_delete);
        _downloadButton = (Button) _selectButtons.findViewById(R.id.main_select_download);
        _moveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doMultiMove();
            }
        });
        _deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doMultiDelete();
            }
        });
        _downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doMultiDownload();
            }
        });

        // Devices whose features lack move and rename get no move button at all;
        // updateForSelection still sets its enabled state, which has no visible effect while it is
        // gone.
        if (!supportsMoveRename()) {
            _moveButton.setVisibility(View.GONE);
        }

        ////////////////////////////////////////////////////////////////////////////////
        // Make the action bar have a transparent icon.
        ////////////////////////////////////////////////////////////////////////////////
        ActionBar bar = getActionBar();
        // getActionBar returns null for themes without an action bar, so the icon change is
        // guarded.
        if (bar != null) {
            // A transparent drawable as the icon, together with hiding the home area, leaves only
            // the title and subtitle text in the bar.
            bar.setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
            bar.setDisplayShowHomeEnabled(false);
        }

        // If this device supports auto backup, add a listener.
        if (device.getDeviceSettings().getModel() == DeviceTypes.DT_WFD_V2) {
            // Only the DT_WFD_V2 model gets an auto-backup listener; it posts a system
            // notification when a backup run reports success and a last completed size above zero.
            device.getAutoBackupManager().addCompletionHandler(new IAutoBackupCompleteHandler() {
                @Override
                public void autoBackupOperationComplete(boolean backedUp) {
                    // Make sure we actually backed up some files.
                    if (backedUp && device.getAutoBackupManager().getLastCompletedSize() > 0) {
                        // The notification is auto-cancelled when tapped and carries the device
                        // name in its text.
                        NotificationCompat.Builder mBuilder =
                                new NotificationCompat.Builder(MainActivity.this)
                                        .setSmallIcon(R.drawable.backup)
                                        .setContentTitle("AlraRel " + getString(R.string.menuBackup))
                                        .setContentText(getString(R.string.backup_status_complete_device, device.getName()))
                                        .setAutoCancel(true);

                        // Send the notification.
                        NotificationManager mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                        // Cancelling the earlier notification with the same fixed id before
                        // posting keeps at most one backup-complete notification in the tray.
                        mNotifyMgr.cancel(42);
                        mNotifyMgr.notify(42, mBuilder.build());
                    }
                }
            });
        }
    }

    @Override
    public void onStop() {
        IAlraRelApplication app = (IAlraRelApplication) getApplication();
        // Only this screen's own registration is cleared; the next screen may already hold it.
        if (app.getCurrentActivity() == this)
            app.setCurrentActivity(null);

        // Asks the VM for a garbage collection as the screen leaves view; the call is only a hint
        // and may be ignored.
        System.gc();

        super.onStop();
    }

    @Override
    public void onRestart() {
        super.onRestart();

        IAlraRelApplication app = (IAlraRelApplication) getApplication();
        // Undoes the clear done in onStop, so the application again points at this screen after it
        // comes back from the background.
        app.setCurrentActivity(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Connected here and disconnected in onPause, so media scanning only happens while the
        // screen is in the foreground.
        _mediaScanner.connect();

        // Don't resume the connection checks while an upload is showing.
        if (_uploadBox == null && _connectivity != null) {
            // Restarts the connection monitoring whose handler is this activity; while an upload
            // box is showing this is skipped so monitoring does not interfere with the transfer in
            // progress.
            _connectivity.onResume();
        }
    }

    /*
    ########################################################################################
    ## IFileAdapterHandler methods
    ########################################################################################
    */
    @Override
    public boolean isEntrySelected(FileEntry entry) {
        // Returns false for every entry; selection checks in this class go through isSelected
        // instead.
        return false;
    }

    @Override
    public boolean isSelecting() {
        // Reports not selecting regardless of _selectMode.
        return false;
    }

    /*
    ********************************************************************************
    ** IConnectivityHandler methods
    ********************************************************************************
    */
    @Override
    public Context getActivityContext() {
        return this;
    }

    private ListView getListView() {
        // Views are looked up by id on each call rather than cached; the ids come from the layout
        // set in onCreate.
        return (ListView) findViewById(R.id.main_list_view);
    }

    private GridView getGridView() {
        return (GridView) findViewById(R.id.main_grid_view);
    }

    private TextView getEmptyView() {
        return (TextView) findViewById(R.id.emptyLabel);
    }

    @Override
    public void enteredUSBMode() {
        // While the device is in USB mode the card is unavailable, so both collections are hidden
        // behind the empty label carrying the USB message.
        getEmptyView().setText(R.string.cardCheckSDUSB);
        getEmptyView().setVisibility(ListView.VISIBLE);
        getGridView().setVisibility(GridView.GONE);
        getListView().setVisibility(ListView.GONE);
        // toggleSelect here turns select mode off, which discards the selection and hides the
        // button bar.
        if (_selectMode) {
            toggleSelect();
        }
        // invalidateOptionsMenu exists from API 11; rebuilding drops the entries that
        // onCreateOptionsMenu adds only for a valid card and visible list.
        if (Build.VERSION.SDK_INT >= 11) {
            invalidateOptionsMenu();
        }
    }

    @Override
    public void exitUSBMode() {
        // After USB mode the collection is shown again only if the adapter still holds entries;
        // otherwise the empty label stays up, now with the empty-folder text set below.
        if (_adapter != null && _adapter.getEntries().size() != 0) {
            getEmptyView().setVisibility(ListView.GONE);
            if (_gridView) {
                getGridView().setVisibility(GridView.VISIBLE);
            } else {
                getListView().setVisibility(ListView.VISIBLE);
            }
        } else {
            getEmptyView().setVisibility(ListView.VISIBLE);
            getGridView().setVisibility(GridView.GONE);
            getListView().setVisibility(ListView.GONE);
        }
        getEmptyView().setText(R.string.cardCheckEmpty);
        if (_selectMode) {
            toggleSelect();
        }
        if (Build.VERSION.SDK_INT >= 11) {
            invalidateOptionsMenu();
        }
    }

    @Override
    public void cardRemoved() {
        // With no card the empty label shows the no-card text and both collections are hidden, the
        // same layout as USB mode with a different message.
        getEmptyView().setText(R.string.cardCheckNoSD);
        getEmptyView().setVisibility(ListView.VISIBLE);
        getGridView().setVisibility(GridView.GONE);
        getListView().setVisibility(ListView.GONE);
        if (_selectMode) {
            toggleSelect();
        }
        if (Build.VERSION.SDK_INT >= 11) {
            invalidateOptionsMenu();
        }
    }

    @Override
    public void cardInserted() {
        // A newly inserted card starts a fresh listing of the current directory; the collection
        // becomes visible when updateFileList runs with the result.
        loadFileList();
        if (_selectMode) {
            toggleSelect();
        }
        if (Build.VERSION.SDK_INT >= 11) {
            invalidateOptionsMenu();
        }
    }

    @Override
    public void disconnected() {
        // nothing needed.
    }

    @Override
    public void resumeCore(boolean showRetryMessage) {
        if (_adapter == null) {
            // This is the first run through, so don't mess with it here.
            return;
        }

        // Shut off the updating status.
        IAlraRelApplication app = (IAlraRelApplication) getApplication();
        // Every resume after the first run clears the updating-firmware flag on the application.
        app.setUpdatingFirmware(false);

        // A missing device or missing device settings sends the user back to the picker, since the
        // title update and the listing below read them.
        Device device = WearableSDK.getInstance().getCurrentDevice();
        if (device == null) {
            Intent intent = new Intent();
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.setClass(MainActivity.this, StartActivity.class);
            MainActivity.this.startActivity(intent);
            MainActivity.this.finish();
            return;
        } else if (device.getDeviceSettings() == null) {
            Intent intent = new Intent();
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.setClass(MainActivity.this, StartActivity.class);
            MainActivity.this.startActivity(intent);
            MainActivity.this.finish();
            return;
        }

        // Call update directly so the UI is updated at the top level.
        updateForSelection();

        // If we can load this folder now, do so.
        List<FileEntry> curEntries;
        // A cached listing is drawn at once with its saved scroll position while a background
        // reload refreshes it; with no cache the loading box is shown until the first result
        // arrives.
        curEntries = FileListTask.cachedFileEntriesForPath(app.getCurrentDirectory().getPath());
        if (curEntries == null) {
            // Show the loading data box.
            showLoadingDataBox();

            // Load the file list.
            loadFileList();
        } else {
            // Update the ListView with the last cached entries.
            updateFileList(app.getCurrentDirectory().getListViewState(), false);

            // Load the file list.
            loadFileList();
        }
    }

    /*
    ########################################################################################
    ## Event handlers
    ########################################################################################
    */

    @Override
    public void onBackPressed() {
        // In select mode Back only leaves select mode; otherwise it moves up one folder, and only
        // at the root does it fall back to the default behaviour of closing the screen.
        if (_selectMode) {
            toggleSelect();
        } else {
            // Stop our thumbnail loader.
            stopThumbnailTask();
            // Dismisses the saving-settings box if one is held, so it does not outlive the folder
            // change.
            hideSavingSettingsDialog();

            // Do we have a parent directory to go up to?
            IAlraRelApplication app = (IAlraRelApplication) getApplication();
            // Paths are compared with the literal root "/"; directory paths pushed by doNavigation
            // end with a slash, so the root is the only path equal to it.
            if (app.getCurrentDirectory().getPath().equals("/")) {
                // We are already at the root, so do normal back behavior.
                super.onBackPressed();
            } else {
                // We can go back, so pop the top from the queue.
                if (_loadingData != null) {
                    // A loading box left from the folder being left is closed first;
                    // showLoadingDataBox only creates a box when none is held, so an open one
                    // would otherwise stay with no load behind it.
                    hideLoadingDataDialog();
                }
                // Popping makes the parent the current directory, which every cache lookup below
                // uses.
                app.popCurrentDirectory();

                // Check if it is in the cache.
                List<FileEntry> curEntries;
                curEntries = FileListTask.cachedFileEntriesForPath(app.getCurrentDirectory().getPath());
                if (curEntries != null) {
                    // Update the ListView with the last cached entries.
                    updateFileList(app.getCurrentDirectory().getListViewState(), false);

                    // Load the file list.
                    loadFileList();
                } else {
                    // Show the loading data box.
                    showLoadingDataBox();

                    // Load the file list.
                    loadFileList();
                }
            }
        }
    }

    /*
    ########################################################################################
    ## Helper methods
    ########################################################################################
    */

    private void updateForSelection() {
        // Shows the button bar and sets each button's enabled state from the current selection,
        // then refreshes the title and the menu to match; outside select mode it only hides the
        // bar and refreshes.
        if (_selectMode) {
            _selectButtons.setVisibility(View.VISIBLE);

            // Buttons are only enabled if there is a selection.
            int files = 0;
            int folders = 0;
            // sizeOkay becomes true if any selected entry passes supportsDelete; e.g. a folder on
            // firmware without folder delete plus one file on firmware with file delete still
            // enables Delete, since one item qualifies.
            boolean sizeOkay = false;
            Iterator<FileEntry> it = _selectedItems.iterator();
            while (it.hasNext()) {
                FileEntry entry = it.next();
                if (entry.isDirectory()) {
                    folders++;
                    sizeOkay |= supportsDelete(entry);
                } else {
                    files++;
                    sizeOkay |= supportsDelete(entry);
                }
            }
            // Delete needs a non-empty selection and at least one deletable item, move needs any
            // selection, and download counts only files because doDownloadMulti drops folders.
            _deleteButton.setEnabled(files != 0 || folders != 0 ? sizeOkay : false);
            _moveButton.setEnabled(files != 0 || folders != 0);
            _downloadButton.setEnabled(files > 0);
        } else {
            _selectButtons.setVisibility(View.GONE);
        }

        // Update the title bar. Call it directly rather than calling refreshView because we are
        // most likely in the UI thread.
        updateTitle();

        // Rebuilding the menu flips its single item between Select All (empty selection) and
        // Select None.
        if (Build.VERSION.SDK_INT >= 11) {
            // Make sure the select all/none updates apply.
            invalidateOptionsMenu();
        }
    }

    @Override
    public boolean isSelected(FileEntry entry) {
        // Membership uses the list's contains, so it depends on FileEntry equality rather than
        // object identity; outside select mode nothing counts as selected.
        if (_selectMode && _selectedItems != null) {
            return _selectedItems.contains(entry);
        }
        return false;
    }

    private void selectAllAndUpdate() {
        // Select All is offered only while the selection is empty (see onCreateOptionsMenu), so
        // adding all adapter entries puts each one in the list once.
        _selectedItems.addAll(_adapter.getEntries());
        updateForSelection();
        // notifyDataSetChanged rebinds the visible rows after the selection changed.
        _adapter.notifyDataSetChanged();
    }

    private void selectNoneAndUpdate() {
        // Clearing keeps the same list object, so select mode stays on with nothing chosen.
        _selectedItems.clear();
        updateForSelection();
        _adapter.notifyDataSetChanged();
    }


    /**
     * Entering creates an empty selection list and leaving sets it to null; both directions then
     * refresh the bar, title and menu through updateForSelection.
     */
    private void toggleSelect() {
        if (_selectMode) {
            _selectMode = false;
            _selectedItems = null;
            updateForSelection();
        } else {
            _selectMode = true;
            _selectedItems = new ArrayList<>();
            updateForSelection();
        }
    }
    private void doMultiMove() {
        // The selection is published on the application for the move picker; the picked folder
        // returns with request code 7, and because select mode is still on, onActivityResult calls
        // completeMoveMulti.
        if (_selectMode) {
            IAlraRelApplication app = (IAlraRelApplication) getApplication();
            app.setSelectedItems(_selectedItems);

            // Have the user pick the destination.
            Intent intent = new Intent(getBaseContext(), MovePickerActivity.class);
            // The picker opens at the current folder.
            intent.putExtra("START_PATH", app.getCurrentDirectory().getPath());
            startActivityForResult(intent, 7);
        }
    }

    private String getMultiPrompt() {
        // Builds the phrase naming how many folders and files are selected, used in prompts and
        // progress boxes; e.g. 2 folders and 3 files picks the multi-folder multi-file string with
        // arguments (2, 3), while an empty selection gives an empty string.
        int files = 0;
        int folders = 0;
        Iterator<FileEntry> it = _selectedItems.iterator();
        while (it.hasNext()) {
            FileEntry entry = it.next();
            if (entry.isDirectory()) {
                folders++;
            } else {
                files++;
            }
        }

        if (files == 0 && folders == 0) {
            return "";
        } else if (files == 0) {
            if (folders == 1) {
                return getString(R.string.delete_select_single_folder);
            } else {
                return getString(R.string.delete_select_multi_folder, folders);
            }
        } else if (folders == 0) {
            if (files == 1) {
                return getString(R.string.delete_select_single_file);
            } else {
                return getString(R.string.delete_select_multi_file, files);
            }
        } else if (files == 1 && folders == 1) {
            return getString(R.string.delete_select_single_folder_single_file);
        } else if (files == 1) {
            return getString(R.string.delete_select_multi_folder_single_file, folders);
        } else if (folders == 1) {
            return getString(R.string.delete_select_single_folder_multi_file, files);
        } else {
            return getString(R.string.delete_select_multi_folder_multi_file, folders, files);
        }
    }

    private void doMultiDelete() {
        // Asks for confirmation; Cancel also leaves select mode, while Delete closes the prompt
        // and starts the one-by-one delete chain.
        if (_selectMode) {
            // Prompt to the user to make sure this is what they intend.
            AlertDialog ad = new AlertDialog.Builder(this).create();
            // The prompt can't be dismissed by Back or an outside tap, so one of its two buttons
            // decides.
            ad.setCancelable(false);
            ad.setCanceledOnTouchOutside(false);
            ad.setIcon(android.R.drawable.ic_dialog_alert);
            ad.setTitle(getResources().getString(R.string.delete));
            ad.setMessage(getResources().getString(R.string.deleteSelectMessage, getMultiPrompt()));
            ad.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Cancelling drops the whole selection, not just the dialog.
                    toggleSelect();
                    dialog.dismiss();
                }
            });
            ad.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.delete),
                    new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    deleteMulti();
                }
            });
            // show can throw BadTokenException when the activity window is gone; it is caught and
            // logged so the app does not crash.
            try {
                ad.show();
            } catch (WindowManager.BadTokenException ex) {
                Log.e("AlraRel", "MainActivity::doItemDelete() - " +
                        "Bad window handle showing dialog -->" + ex);
            }
        }
    }

    private void doMultiDownload() {
        // The local destination folder is picked on the phone's external storage; the result
        // returns with request code 6, and doDownload routes it to doDownloadMulti because select
        // mode is still on.
        if (_selectMode) {
            // Prompt for the local directory to place it.
            Intent intent = new Intent(getBaseContext(), FilePickerActivity.class);
            intent.putExtra("START_PATH",
                    Environment.getExternalStorageDirectory().getPath());
            // CAN_SELECT_DIR lets the picker return a folder as its single selected file, which is
            // what request code 6 expects.
            intent.putExtra("CAN_SELECT_DIR", true);
            startActivityForResult(intent, 6);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Respond to the action bar's Up/Home button
        switch (item.getItemId()) {
            // Home/Up jumps straight to the root rather than up one level; at the root the press
            // is consumed with no action.
            case android.R.id.home: {
                IAlraRelApplication app = (IAlraRelApplication) getApplication();
                if (!app.getCurrentDirectory().getPath().equals("/")) {
                    goToRoot();
                }
                return true;
            }
            default: {
                return super.onOptionsItemSelected(item);
            }
        }
    }

    private void goToAlraRelPicker() {
        // The directory stack is unwound to the root so the shared navigation state no longer
        // points into this device's folders, then the picker is opened with SHOW_AP_LIST set and
        // this screen finishes.
        IAlraRelApplication app = (IAlraRelApplication) getApplication();
        while (!app.getCurrentDirectory().getPath().equals("/")) {
            app.popCurrentDirectory();
        }
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setClass(this, StartActivity.class);
        intent.putExtra(SHOW_AP_LIST, "1");
        this.startActivity(intent);
        finish();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // In select mode the menu gets only its header and no items; doLongNavigation also refuses
        // to open it then.
        if (!_selectMode) {
            IAlraRelApplication app = (IAlraRelApplication) getApplication();
            // doLongNavigation stored this entry on the application just before showContextMenu,
            // so it is the long-pressed item.
            FileEntry entry = app.getCurrentFileEntry();
            menu.setHeaderTitle(getResources().getString(R.string.contextMenuTitle));
            // The item order identifies the action: 1 copy, 2 rename, 3 move, 4 delete, 5 info.
            if (supportsMoveRename()) {
                // Folders get rename and move only; files also get copy to the phone.
                if (entry.isDirectory()) {
                    menu.add(Menu.NONE, v.getId(), 2,
                            getResources().getString(R.string.contextMenuRenameDirectory));
                    menu.add(Menu.NONE, v.getId(), 3,
                            getResources().getString(R.string.contextMenuMoveDirectory));
                } else {
                    menu.add(Menu.NONE, v.getId(), 1,
                            getResources().getString(R.string.contextMenuCopy));

                    menu.add(Menu.NONE, v.getId(), 2,
                            getResources().getString(R.string.contextMenuRenameFile));

                    menu.add(Menu.NONE, v.getId(), 3,
                            getResources().getString(R.string.contextMenuMoveFile));
                }
            }
            // Delete depends on the firmware build for the entry's type; Info is offered for both
            // folders and files.
            if (entry.isDirectory()) {
                if (supportsDelete(entry)) {
                    menu.add(Menu.NONE, v.getId(), 4,
                            getResources().getString(R.string.contextMenuDeleteDirectory));
                }
                menu.add(Menu.NONE, v.getId(), 5,
                        getResources().getString(R.string.contextMenuInfo));
            } else {
                if (supportsDelete(entry)) {
                    menu.add(Menu.NONE, v.getId(), 4,
                            getResources().getString(R.string.contextMenuDeleteFile));
                }
                menu.add(Menu.NONE, v.getId(), 5,
                        getResources().getString(R.string.contextMenuInfo));
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean ret = true;
        IAlraRelApplication app = (IAlraRelApplication) getApplication();

        // Scroll state is saved before the action so that the redraw after a delete, move or
        // rename, or the return from another screen, restores the position.
        AbsListView scrollView = _gridView ? getGridView() : getListView();
        // A first visible position of 0 stores null, which makes updateFileList scroll to the top
        // instead of restoring a saved state.
        if (scrollView.getFirstVisiblePosition() != 0) {
            app.getCurrentDirectory().setListViewState(scrollView.onSaveInstanceState());
        } else {
            app.getCurrentDirectory().setListViewState(null);
        }

        // Switch based on the selected item.
        FileEntry entry = app.getCurrentFileEntry();
        // Actions are told apart by the order value set in onCreateContextMenu, because every item
        // uses the view's id as its item id.
        if (item.getOrder() == 1) {
            doItemCopy(entry);
        } else if (item.getOrder() == 2) {
            doItemRename(entry);
        } else if (item.getOrder() == 3) {
            doItemMove(entry);
        } else if (item.getOrder() == 4) {
            doItemDelete(entry);
        } else if (item.getOrder() == 5) {
            doItemInfo(entry);
        } else {
            // An unknown order returns false so the menu event continues to other handlers.
            ret = false;
        }

        return ret;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateTitle();
        // Column count depends on the current width, so it is recomputed after rotation or other
        // configuration changes.
        getGridView().setNumColumns(getNumColumnsForDevice());
    }

    /**
     * Get the number of columns in the grid view, based on the screen width.
     * @return The number of columns to show in the screen based on the current width.
     */
    @Override
    public int getNumColumnsForDevice() {
        // Each cell is taken as 148 dp (a 128 dp thumbnail plus 20), converted to pixels with the
        // density; the whole cells that fit, plus one, give the count. For a 1080 px wide screen
        // at density 3.0: 148 × 3 = 444 px, 1080 / 444 = 2.43, truncated to 2, plus 1 gives 3
        // columns.
        final float scaleFactor = getResources().getDisplayMetrics().density;
        final float thumbSize = 128 + 20;
        int screenWidth = getWindowManager().getDefaultDisplay().getWidth();
        int numCols = ((int)(screenWidth / (thumbSize * scaleFactor)) + 1);
        return numCols;
    }

    private boolean supportsDelete(FileEntry entry) {
        boolean okay = true;
        // Reads the firmware build from the current device's settings, so a current device with
        // settings must exist when this is called.
        int version = WearableSDK.getInstance().getCurrentDevice().getDeviceSettings().getVersionCode();

        // An entry passes when the device build is at least the matching constant; folders and
        // files have separate thresholds.
        if (entry.isDirectory()) {
            if (version < AlraRelConstants.BUILD_SUPPORTS_DELETE_DIR) {
                okay = false;
            }
        } else {
            if (version < AlraRelConstants.BUILD_SUPPORTS_DELETE_FILE) {
                okay = false;
            }
        }

        return okay;
    }

    private boolean supportsMoveRename() {
        // Reads the feature flag from the current device's settings; callers rely on a device with
        // settings being present.
        return WearableSDK.getInstance().getCurrentDevice()
                .getDeviceSettings().getFeatures().hasMoveRename();
    }

    /**
     * Redraws the visible collection from the cached entries for the current path, restoring the
     * given scroll state, and optionally restarts the thumbnail loader; a missing or empty cache
     * shows the empty label and leaves the adapter unchanged.
     */
    @SuppressLint("NewApi")
    private void updateFileList(Parcelable state, boolean updateThumbnails) {
        IAlraRelApplication app = (IAlraRelApplication) getApplication();

        // The title is refreshed first because its folder summary is read from the same cache.
        updateTitle();

        List<FileEntry> curEntries;
        curEntries = FileListTask.cachedFileEntriesForPath(app.getCurrentDirectory().getPath());

        // A null cache and an empty folder look the same to the user: the empty label with both
        // collections hidden.
        if (curEntries == null || curEntries.size() == 0) {
            getEmptyView().setVisibility(ListView.VISIBLE);
            getGridView().setVisibility(GridView.GONE);
            getListView().setVisibility(ListView.GONE);
        } else {
            getEmptyView().setVisibility(ListView.GONE);
            if (_gridView) {
                getGridView().setVisibility(GridView.VISIBLE);
            } else {
                getListView().setVisibility(ListView.VISIBLE);
            }

            // Sorting values and the hide-extensions choice are read on every update so that
            // changes made in the list settings screen apply on return.
            _adapter.setEntries(curEntries);
            _adapter.setHideExtensions(app.getClientSettings().getHideExtensions());
            _adapter.setSortingValues(
                    app.getClientSettings().getSorted(),
                    app.getClientSettings().getSortAscending(),
                    app.getClientSettings().getFoldersFirst()
            );
            _adapter.notifyDataSetChanged();

            // Set our saved scroll state if we have one.
            if (_gridView) {
                // A saved state restores the exact scroll offset; without one the view jumps to
                // the first item.
                if (state != null) {
                    getGridView().onRestoreInstanceState(state);
                } else {
                    getGridView().setSelection(0);
                }
            } else {
                if (state != null) {
                    getListView().onRestoreInstanceState(state);
                } else {
                    getListView().setSelection(0);
                }
            }

            // Callers that only edited the cache pass false; a full listing result or a root
            // redraw passes true so thumbnails are loaded for the new entries.
            if (updateThumbnails) {
                // Start a thumbnail list task.
                startThumbnailTask(curEntries);
            }
        }

        // Update the action bar, since the status and space info changed.
        if (Build.VERSION.SDK_INT >= 11) {
            // The menu depends on entry count, card state and list visibility, so it is rebuilt
            // after each redraw.
            invalidateOptionsMenu();
        }
    }

    /**
     * Update the text in the title area
     */
    @SuppressLint("NewApi")
    private void updateTitle() {
        // Three title modes: blank with no device, a selection summary in select mode, and
        // otherwise either the device name with card space at the root or the folder name with
        // counts.
        IAlraRelApplication app = (IAlraRelApplication) getApplication();
        Device currentDevice = WearableSDK.getInstance().getCurrentDevice();
        if (currentDevice == null) {
            setTitle("");
        } else if (_selectMode) {
            String title = getString(R.string.main_select);
            String subTitle = null;

            // In select mode bytes counts files only; the folder summary further down sums the
            // content length of every entry instead.
            long bytes = 0;
            int files = 0;
            int folders = 0;
            Iterator<FileEntry> it = _selectedItems.iterator();
            while (it.hasNext()) {
                FileEntry entry = it.next();
                if (entry.isDirectory()) {
                    folders++;
                } else {
                    bytes += entry.getContentLength();
                    files++;
                }
            }

            // Same case split as getMultiPrompt but with title strings; e.g. 1 folder and 4 files
            // uses the single-folder multi-file title with 4.
            if (files == 0 && folders == 0) {
                title = getString(R.string.main_select);
            } else if (files == 0) {
                if (folders == 1) {
                    title = getString(R.string.main_select_single_folder);
                } else {
                    title = getString(R.string.main_select_multi_folder, folders);
                }
            } else if (folders == 0) {
                if (files == 1) {
                    title = getString(R.string.main_select_single_file);
                } else {
                    title = getString(R.string.main_select_multi_file, files);
                }
            } else if (files == 1 && folders == 1) {
                title = getString(R.string.main_select_single_folder_single_file);
            } else if (files == 1) {
                title = getString(R.string.main_select_multi_folder_single_file, folders);
            } else if (folders == 1) {
                title = getString(R.string.main_select_single_folder_multi_file, files);
            } else {
                title = getString(R.string.main_select_multi_folder_multi_file, folders, files);
            }

            // The subtitle shows the total size only when the selected files have content; a
            // folders-only selection sets it to null and removes it.
            if (bytes > 0) {
                subTitle = AlraRelApplication.formatSize(bytes);
            }

            ActionBar bar = getActionBar();
            if (bar != null) {
                // The API 21 and API 11 branches do the same work; below API 11 only the title is
                // set.
                if (Build.VERSION.SDK_INT >= 21) {
                    setTitle(title);
                    bar.setSubtitle(subTitle);
                } else if (Build.VERSION.SDK_INT >= 11) {
                    setTitle(title);
                    bar.setSubtitle(subTitle);
                } else {
                    setTitle(title);
                }
            } else {
                setTitle(title);
            }
        }
        else {
            // Splitting keeps the last non-empty path component: "/DCIM/100/" splits to ["",
            // "DCIM", "100"], giving "100", while "/" splits to an empty array, so the root keeps
            // "/" and takes the device branch below.
            String title = app.getCurrentDirectory().getPath();

            // Strip the path except the end file or folder.
            String[] ends = title.split("/");
            if (ends.length > 1) {
                title = ends[ends.length - 1];
            }

            if (title.equals("/")) {
                String file;
                try {
                    // Card 0 supplies free and used space; any failure reading it leaves the space
                    // text empty rather than breaking the title.
                    long avail = currentDevice.getDeviceSettings().getCard(0).getFree();
                    long used = currentDevice.getDeviceSettings().getCard(0).getUsed();
                    // API 21 and later show sizes without decimals; older versions use formatSize.
                    if (Build.VERSION.SDK_INT >= 21) {
                        file = String.format(getResources().getString(R.string.actionBarSize),
                                AlraRelApplication.formatSizeNoDecimal(avail),
                                AlraRelApplication.formatSizeNoDecimal(used)
                        );
                    } else {
                        file = String.format(getResources().getString(R.string.actionBarSize),
                                AlraRelApplication.formatSize(avail),
                                AlraRelApplication.formatSize(used)
                        );
                    }
                } catch (Exception ex) {
                    Log.e("AlraRel", "MainActivity::updateTitle() - " +
                            "Error getting free space data from the SD card: " + ex);
                    file = "";
                }

                // With an action bar the device name is the title and the space text the subtitle;
                // older versions join them with a dash in one title, or show the name alone when
                // the space text is empty.
                if (Build.VERSION.SDK_INT >= 11) {
                    // Add the device and file size to the action bar.
                    setTitle(currentDevice.getName());
                    ActionBar bar = getActionBar();
                    if (bar != null) {
                        bar.setSubtitle(file);
                    }
                } else {
                    if (file.length() != 0) {
                        title = currentDevice.getName() + " " +
                                getResources().getString(R.string.dash) + " " + file;
                        setTitle(title);
                    } else {
                        setTitle(currentDevice.getName());
                    }
                }
            } else {
                // Folder summary from the cache: counts files and folders and sums the content
                // length over all entries, folders included.
                String file = "";
                long bytes = 0;
                int files = 0;
                int folders = 0;
                List<FileEntry> curEntries;
                curEntries = FileListTask.cachedFileEntriesForPath(app.getCurrentDirectory().getPath());
                if (curEntries != null) {
                    Iterator<FileEntry> it = curEntries.iterator();
                    while (it.hasNext()) {
                        FileEntry cur = it.next();
                        bytes += cur.getContentLength();
                        if (cur.isDirectory()) {
                            folders++;
                        } else {
                            files++;
                        }
                    }

                    // Example: 3 files and 1 folder give "3 " + plural file word + ", 1 " +
                    // singular folder word on API 21 and later; older versions also put the
                    // formatted byte total in brackets after the file count.
                    if (files > 0 && folders > 0) {
                        String fileResource = getResources().getString(files == 1 ? R.string.titleFilesSingle : R.string.titleFilesPlural);
                        String folderResource = getResources().getString(folders == 1 ? R.string.titleFoldersSingle : R.string.titleFoldersPlural);
                        if (Build.VERSION.SDK_INT >= 21) {
                            file = files + " " +
                                    fileResource + ", " +
                                    folders + " " +
                                    folderResource;
                        } else {
                            file = files + " " +
                                    fileResource + " (" +
                                    AlraRelApplication.formatSize(bytes) +
                                    "), " + folders + " " + folderResource;
                        }
                    } else if (files > 0 && folders == 0) {
                        // A files-only folder always shows the total size; a folders-only folder
                        // shows just the count, and an empty list leaves the text empty.
                        String fileResource = getResources().getString(files == 1 ? R.string.titleFilesSingle : R.string.titleFilesPlural);
                        file = files + " " + fileResource +
                                " (" + AlraRelApplication.formatSize(bytes) + ")";
                    } else if (files == 0 && folders > 0) {
                        String folderResource = getResources().getString(folders == 1 ? R.string.titleFoldersSingle : R.string.titleFoldersPlural);
                        file = folders + " " + folderResource;
                    }
                }

                ActionBar bar = getActionBar();
                if (bar != null) {
                    if (Build.VERSION.SDK_INT >= 21) {
                        // Set the action bar title to the current folder, and the subtitle to
                        // the count of items in the folder, as well as the total size of the
                        // items in the folder.
                        setTitle(title);
                        // A missing cache removes the subtitle, while an empty cached list sets it
                        // to the empty string.
                        if (curEntries == null) {
                            bar.setSubtitle(null);
                        } else {
                            bar.setSubtitle(file);
                        }
                    } else if (Build.VERSION.SDK_INT >= 11) {
                        // Set the action bar title to the current folder, and the subtitle to
                        // the count of items in the folder, as well as the total size of the
                        // items in the folder.
                        setTitle(title);
                        if (curEntries == null) {
                            bar.setSubtitle(null);
                        } else {
                            bar.setSubtitle(file);
                        }
                    } else {
                        // If there is a number of files and folders, show that.
                        if (file.length() >= 1) {
                            title += " " + getResources().getString(R.string.dash) + " " + file;
                        }
                        setTitle(title);
                    }
                } else {
                    // If there is a number of files and folders, show that.
                    if (file.length() >= 1) {
                        title += " " + getResources().getString(R.string.dash) + " " + file;
                    }
                    setTitle(title);
                }
            }
        }
    }

    /**
     * Stops all background loading for this screen, stores the scroll position on the current
     * directory and closes progress boxes, so nothing updates hidden dialogs and resumeCore can
     * later restore the view.
     */
    @Override
    protected void onPause() {
        // Empty the queues.
        _pathQueue.clear();

        // If we are in the process of fetching data, stop the task.
        if (_fileTask != null) {
            // cancel(true) allows the running listing to be interrupted; clearing the field lets
            // nextFileList start fresh after resume.
            _fileTask.cancel(true);
            _fileTask = null;
        }

        // Stop the thumbnail task.
        stopThumbnailTask();

        IAlraRelApplication app = (IAlraRelApplication) getApplication();
        if (_gridView) {
            // Same scroll rule as elsewhere: a saved state only when the first visible position is
            // past 0, otherwise null so the redraw starts at the top.
            if (getGridView().getFirstVisiblePosition() != 0) {
                app.getCurrentDirectory().setListViewState(getGridView().onSaveInstanceState());

            } else {
                app.getCurrentDirectory().setListViewState(null);
            }
        } else {
            if (getListView().getFirstVisiblePosition() != 0) {
                app.getCurrentDirectory().setListViewState(getListView().onSaveInstanceState());

            } else {
                app.getCurrentDirectory().setListViewState(null);
            }
        }

        if (_connectivity != null) {
            _connectivity.onPause();
        }

        // Make sure any dialogs that are showing are hidden.
        hideFirmwareUpdateDialog();
        hideUploadDialog();
        hideLoadingDataDialog();
        hideSaveDialog();

        // Disconnected here to match the connect in onResume.
        _mediaScanner.disconnect();

        super.onPause();
    }

    /**
     * Replaces any running thumbnail loader with a new one for the given entries; nothing starts
     * for a null or empty list, though the old loader is still stopped.
     */
    @SuppressLint("NewApi")
    private void startThumbnailTask(List<FileEntry> entries) {

        // Stop the thumbnail task.
        stopThumbnailTask();

        // If we don't have any files, don't do anything.
        if (entries == null || entries.size() == 0) {
            return;
        }

        // Create and start a new task.
        _thumbnailTask = new DeviceThumbnailTask(this, ThumbnailScaleType.TST_CenterCrop, true, 256, 256);
        // Video frames are produced by the app's own thumbnailer instead of the task's default.
        _thumbnailTask.overrideVideoThumbnailOperation(new AlraRelVideoThumbnailer());
        _thumbnailTask.setEntries(entries);
        // On API 21 and later the task runs on the shared thread pool, so it does not wait behind
        // other AsyncTasks on the default serial executor.
        if (Build.VERSION.SDK_INT >= 21) {
            _thumbnailTask.executeOnExecutor(
                    AsyncTask.THREAD_POOL_EXECUTOR,
                    WearableSDK.getInstance().getCurrentDevice()
            );
        } else {
            _thumbnailTask.execute(WearableSDK.getInstance().getCurrentDevice());
        }
    }

    private void stopThumbnailTask() {
        // Dropping the reference also stops the scroll listener from forwarding positions to the
        // cancelled loader.
        if (_thumbnailTask != null) {
            _thumbnailTask.cancel(true);
            _thumbnailTask = null;
        }
    }

    @Override
    public void thumbnailTaskCancelComplete() {
    }

    /*
    ########################################################################################
    ## Menu stuff
    ########################################################################################
    */

    @SuppressLint("NewApi")
    @SuppressWarnings("deprecation")
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is rebuilt from scratch on each invalidate: select mode shows a single Select
        // All or Select None item, while normal mode adds Select, upload, photos and settings
        // depending on card state, list visibility and API level.
        if (_selectMode) {
            // Select All is offered only while nothing is selected; once any item is chosen the
            // same slot becomes Select None.
            if (_selectedItems.size() == 0) {
                MenuItem selectAllItem = menu.add(Menu.FIRST, 1, 1, getResources().getString(R.string.menuSelectAll));
                selectAllItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        selectAllAndUpdate();
                        return true;
                    }
                });
                selectAllItem.setIcon(R.drawable.checked);
                if (Build.VERSION.SDK_INT >= 11) {
                    selectAllItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                }
            } else {
                MenuItem selectNoneItem = menu.add(Menu.FIRST, 1, 1, getResources().getString(R.string.menuSelectNone));
                selectNoneItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        selectNoneAndUpdate();
                        return true;
                    }
                });
                selectNoneItem.setIcon(R.drawable.unchecked);
                if (Build.VERSION.SDK_INT >= 11) {
                    selectNoneItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                }
            }
        } else {
            // Select needs a visible collection (empty label gone) and a valid card, so empty
            // folders and card errors offer no selection.
            boolean cardValid = _connectivity.isSDCardValid();
            if (getEmptyView().getVisibility() == TextView.GONE &&
                    cardValid) {
                MenuItem selectItem = menu.add(Menu.FIRST, 1, 1, getResources().getString(R.string.menuSelect));
                selectItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        toggleSelect();
                        return true;
                    }
                });
                selectItem.setIcon(R.drawable.circle_check);
                if (Build.VERSION.SDK_INT >= 11) {
                    selectItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                }
            }

            // File actions need a valid card.
            if (cardValid) {
                // Item ids and orders in the top level: Select 1, upload 2, photos 3, settings 4;
                // clicks are handled by per-item listeners, so the ids only set position.
                MenuItem uploadItem = menu.add(Menu.FIRST, 2, 2, getResources().getString(R.string.menuUpload));
                uploadItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Stop the thumbnail loader so we can do a file save.
                        stopThumbnailTask();

                        // Do the upload.
                        doUpload();
                        return true;
                    }
                });
                uploadItem.setIcon(android.R.drawable.ic_menu_upload);
                if (Build.VERSION.SDK_INT >= 11) {
                    uploadItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                    // API 11 and later put the photos submenu in the action bar and add import
                    // only when the folder has entries; the older menu always includes both.
                    createV11PicturesMenu(menu);
                } else {
                    createV7PicturesMenu(menu);
                }
            }

            // On API 14 and later a hardware menu key gets the flat settings items in the overflow
            // menu; without one, the settings become a submenu pinned to the action bar.
            if (Build.VERSION.SDK_INT >= 11) {
                if (Build.VERSION.SDK_INT >= 14) {
                    if (ViewConfiguration.get(this).hasPermanentMenuKey()) {
                        createV7SettingsMenu(menu);
                    } else {
                        createV11SettingsMenu(menu);
                    }
                } else {
                    createV11SettingsMenu(menu);
                }
            } else {
                createV7SettingsMenu(menu);
            }
        }

        // We handled it.
        return true;
    }

    private void createV7PicturesMenu(Menu menu) {
        // Photos submenu for the pre-API 11 menu; export and import are always both added here.
        SubMenu photosMenu = menu.addSubMenu(Menu.FIRST, 3, 3, R.string.menuPhotos);
        photosMenu.setIcon(android.R.drawable.ic_menu_camera);

        MenuItem exportItem = photosMenu.add(Menu.FIRST, 1, 1, getResources().getString(R.string.menuPhotosExport));
        exportItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Switch to the export screen.
                doPicturesExport();
                return true;
            }
        });
        exportItem.setIcon(android.R.drawable.ic_menu_upload);

        MenuItem importItem = photosMenu.add(Menu.FIRST, 2, 2, getResources().getString(R.string.menuPhotosImport));
        importItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Switch to the import screen.
                doPicturesImport();
                return true;
            }
        });
        importItem.setIcon(android.R.drawable.ic_menu_save);
    }

    /**
     * Photos submenu for API 11 and later; the import item depends on the current folder's cached
     * entries, which is why the menu is invalidated after each listing.
     */
    @TargetApi(11)
    private void createV11PicturesMenu(Menu menu) {
        IAlraRelApplication app = (IAlraRelApplication) getApplication();
        List<FileEntry> curEntries;
        curEntries = FileListTask.cachedFileEntriesForPath(app.getCurrentDirectory().getPath());

        // Pinned to the action bar so the photos actions are one tap away.
        SubMenu photosMenu = menu.addSubMenu(Menu.FIRST, 3, 3, getResources().getString(R.string.menuPhotos));
        photosMenu.setIcon(android.R.drawable.ic_menu_camera);

        // We want this on the top level.
        photosMenu.getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        // Add the export item.
        MenuItem exportItem = photosMenu.add(Menu.FIRST, 1, 1, getResources().getString(R.string.menuPhotosExport));
        exportItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Switch to the export screen.
                doPicturesExport();
                return true;
            }
        });
        exportItem.setIcon(android.R.drawable.ic_menu_upload);

        // If there are items in the current folder, add the import item.
        if (curEntries != null && curEntries.size() > 0) {
            MenuItem importItem = photosMenu.add(Menu.FIRST, 2, 2, getResources().getString(R.string.menuPhotosImport));
            importItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // Switch to the import screen.
                    doPicturesImport();
                    return true;
                }
            });
            importItem.setIcon(android.R.drawable.ic_menu_save);
        }
    }

    /**
     * Settings submenu for API 11 and later; refresh and the grid toggle need a valid card, backup
     * appears only for the DT_WFD_V2 model, and the order values (1, 3 to 7, 9) fix each item's
     * position.
     */
    @TargetApi(11)
    private void createV11SettingsMenu(Menu menu) {
        IAlraRelApplication app = (IAlraRelApplication) getApplication();
        List<FileEntry> curEntries;
        curEntries = FileListTask.cachedFileEntriesForPath(app.getCurrentDirectory().getPath());

        SubMenu settingsMenu = menu.addSubMenu(Menu.FIRST, 4, 4, getResources().getString(R.string.menuSettings));
        settingsMenu.setIcon(R.drawable.ic_more_vert_white_24dp);

        // We want this on the top level.
        settingsMenu.getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        // Refresh is hidden without a valid card, since a reload could not list anything.
        if (_connectivity.isSDCardValid()) {
            MenuItem refreshItem = settingsMenu.add(Menu.FIRST, 1, 1, getResources().getString(R.string.menuRefresh));
            refreshItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    doDeviceRefresh();
                    return true;
                }
            });
            refreshItem.setIcon(R.drawable.refresh);
        }

        // If this device supports auto backup add a menu option to launch the UI.
        Device device = WearableSDK.getInstance().getCurrentDevice();
        // Each level is null-checked because the device or its settings can be missing while the
        // menu is being built.
        if (device != null) {
            ISettingsManager settings = device.getDeviceSettings();
            if (settings != null) {
                if (settings.getModel() == DeviceTypes.DT_WFD_V2) {
                    MenuItem backupItem = settingsMenu.add(Menu.FIRST, 2, 3, getResources().getString(R.string.menuBackup));
                    backupItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            // Stop the thumbnail task.
                            stopThumbnailTask();

                            // Show the backup activity.
                            Intent intent = new Intent();
                            intent.setClass(MainActivity.this, BackupActivity.class);
                            startActivity(intent);
                            return true;
                        }
                    });
                    backupItem.setIcon(R.drawable.backup);
                }
            }
        }

        // Only add this when the card and firmware support it.
        if (supportDirCreate()) {
            // supportDirCreate can itself send the user to the picker when settings are missing;
            // it then returns false and no create item is added.
            MenuItem createItem = settingsMenu.add(Menu.FIRST, 3, 4, getResources().getString(R.string.menuCreate));
            createItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // Stop the thumbnail task.
                    stopThumbnailTask();

                    // Do the directory create.
                    doDirCreate();
                    return true;
                }
            });
            createItem.setIcon(R.drawable.plus);
        }

        // Add device switch.
        MenuItem disconnectItem = settingsMenu.add(Menu.FIRST, 4, 5, getResources().getString(R.string.menuSwitchAlraRel));
        // Switching device returns to the device list through goToAlraRelPicker, which first
        // unwinds the folder stack.
        disconnectItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                goToAlraRelPicker();
                return true;
            }
        });
        disconnectItem.setIcon(R.drawable.a02_grey);

        // Only add this when we have items.
        if (curEntries != null && curEntries.size() > 0) {
            if (_connectivity.isSDCardValid()) {
                // The label and icon name the view the user would switch to, not the current one.
                MenuItem gridViewItem = settingsMenu.add(Menu.FIRST, 5, 6, getResources().getString(_gridView ? R.string.menuList : R.string.menuGrid));
                gridViewItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Stop any thumbnail task.
                        stopThumbnailTask();

                        // Do the view switch
                        switchViewType();
                        return true;
                    }
                });
                gridViewItem.setIcon(_gridView ? R.drawable.list : R.drawable.grid);
                gridViewItem.setEnabled(true);
            }
        }

        // Sort options open the list settings screen; the chosen sorting is applied by
        // updateFileList on the next redraw.
        MenuItem listViewItem = settingsMenu.add(Menu.FIRST, 6, 7, getResources().getString(R.string.menuSortOptions));
        listViewItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switchToListViewSettings();
                return true;
            }
        });
        listViewItem.setIcon(android.R.drawable.ic_menu_sort_by_size);

        MenuItem settingsItem = settingsMenu.add(Menu.FIRST, 7, 9, getResources().getString(R.string.menuSettings));
        settingsItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switchToSettings();
                return true;
            }
        });
        settingsItem.setIcon(R.drawable.settings);
    }

    private void createV7SettingsMenu(Menu menu) {
        // Flat settings items added straight to the options menu; unlike the submenu variant,
        // refresh is added without a card check and there is no backup item.
        IAlraRelApplication app = (IAlraRelApplication) getApplication();
        List<FileEntry> curEntries;
        curEntries = FileListTask.cachedFileEntriesForPath(app.getCurrentDirectory().getPath());

        MenuItem refreshItem = menu.add(Menu.FIRST, 4, 4, getResources().getString(R.string.menuRefresh));
        refreshItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                doDeviceRefresh();
                return true;
            }
        });
        refreshItem.setIcon(R.drawable.refresh);

        // Only add this when the card and firmware support it.
        if (supportDirCreate()) {
            // Same create-folder gate as the submenu: supportDirCreate checks the card and the
            // firmware build.
            MenuItem createItem = menu.add(Menu.FIRST, 2, 5, getResources().getString(R.string.menuCreate));
            createItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // Stop the thumbnail task.
                    stopThumbnailTask();

                    // Do the directory create.
                    doDirCreate();
                    return true;
                }
            });
            createItem.setIcon(R.drawable.plus);
        }

        // Add device switch.
        MenuItem disconnectItem = menu.add(Menu.FIRST, 5, 6, getResources().getString(R.string.menuSwitchAlraRel));
        disconnectItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                goToAlraRelPicker();
                return true;
            }
        });
        disconnectItem.setIcon(R.drawable.a02_grey);

        // Only add this when we have items.
        if (curEntries != null && curEntries.size() > 0) {
            // Provide the grid view feature.
            MenuItem gridViewItem = menu.add(Menu.FIRST, 6, 7, getResources().getString(_gridView ? R.string.menuList : R.string.menuGrid));
            // The grid toggle appears only when the folder has cached entries.
            gridViewItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // Stop any thumbnail task.
                    stopThumbnailTask();

                    // Do the view switch
                    switchViewType();
                    return true;
                }
            });
            gridViewItem.setIcon(_gridView ? R.drawable.list : R.drawable.grid);
            gridViewItem.setEnabled(true);
        }

        MenuItem listViewItem = menu.add(Menu.FIRST, 7, 8, getResources().getString(R.string.menuSortOptions));
        listViewItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switchToListViewSettings();
                return true;
            }
        });
        listViewItem.setIcon(android.R.drawable.ic_menu_sort_by_size);

        MenuItem settingsItem = menu.add(Menu.FIRST, 9, 10, getResources().getString(R.string.menuSettings));
        settingsItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switchToSettings();
                return true;
            }
        });
        settingsItem.setIcon(R.drawable.settings);
    }

    /**
     * Flips between list and grid, saves the choice in the client settings and builds a fresh
     * adapter of the matching kind, then refills it from the cache with the scroll position reset
     * to the top.
     */
    @SuppressLint("NewApi")
    private void switchViewType() {
        // Toggle the view type.
        _gridView = !_gridView;

        // Save the grid view state in the client settings.
        IAlraRelApplication app = (IAlraRelApplication) getApplication();
        // Persisted so onCreate chooses the same view type next time.
        app.getClientSettings().setViewType(_gridView);

        // Update the action bar.
        if (Build.VERSION.SDK_INT >= 11) {
            // The grid/list menu item label depends on _gridView, so the menu is rebuilt.
            invalidateOptionsMenu();
        }

        // Set the hide extensions value.
        final boolean hideExtensions = app.getClientSettings().getHideExtensions();

        // A new adapter is built on each switch because the grid and list adapters are separate
        // classes; the context menu is registered on the view that is now shown.
        if (_gridView) {
            // Create the grid view adapter.
            _adapter = new FileGridAdapter(this, hideExtensions);
            getGridView().setAdapter(_adapter);
            registerForContextMenu(getGridView());
            getGridView().setVisibility(GridView.VISIBLE);
            getListView().setVisibility(ListView.GONE);
        } else {
            // Create the list view adapter.
            _adapter = new FileListAdapter(this, hideExtensions);
            getListView().setAdapter(_adapter);
            registerForContextMenu(getListView());
            getGridView().setVisibility(GridView.GONE);
            getListView().setVisibility(ListView.VISIBLE);
        }

        // Fill the adapter with the file list.
        updateFileList(null, false);
    }

    private boolean supportDirCreate() {
        // True only with a valid card and firmware at or above the folder-create build constant;
        // missing device settings also start the picker and finish this screen.
        boolean okay = false;
        final Device device = WearableSDK.getInstance().getCurrentDevice();
        if (device.getDeviceSettings() == null) {
            Intent intent = new Intent();
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.setClass(MainActivity.this, StartActivity.class);
            MainActivity.this.startActivity(intent);
            MainActivity.this.finish();
        } else if (_connectivity.isSDCardValid() && device.getDeviceSettings().getVersionCode() >= AlraRelConstants.BUILD_SUPPORTS_MKCOL) {
            okay = true;
        }
        return okay;
    }

    private void switchToSettings() {
        Log.d("AlraRel", "MainActivity::switchToSettings() - Switching to settings view.");

        Intent intent = new Intent();
        intent.setClass(this, DeviceSettingsActivity.class);
        // Request code 0 falls to the default case in onActivityResult, so returning from settings
        // triggers no refresh of its own.
        startActivityForResult(intent, 0);
    }

    private void switchToListViewSettings() {
        Log.d("AlraRel", "MainActivity::switchToListViewSettings() - Switching to list view settings view.");

        Intent intent = new Intent();
        intent.setClass(this, ListViewSettingsActivity.class);
        // Also request code 0; the new list settings take effect because updateFileList reads them
        // on each redraw.
        startActivityForResult(intent, 0);
    }

    private boolean doClientAppCheck() {
        // Warns when this app's version is older than the version the firmware reports as
        // expected; the warning never blocks the screen, and false is returned only when the
        // picker had to be started.
        Log.d("AlraRel", "MainActivity::doClientAppCheck() - Checking client app version.");

        final Device device = WearableSDK.getInstance().getCurrentDevice();
        if (device.getDeviceSettings() == null) {
            Intent intent = new Intent();
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.setClass(MainActivity.this, StartActivity.class);
            MainActivity.this.startActivity(intent);
            MainActivity.this.finish();
            return false;
        } else if (device.getDeviceSettings().getVersionCode() < AlraRelConstants.BUILD_SUPPORTS_CLIENT_VER) {
            // Firmware below 669 is not checked for an expected app version.
            return true;
        } else {
            // Example: expected "2.1.0" against installed "2.0.9" differ at the second part, 0 <
            // 1, so the update warning is shown; the check still returns true.
            String expectedVersion = device.getDeviceSettings().getExpectedAppVersion();
            String yourVersion = ((IAlraRelApplication) getApplication()).getAppVersionName();
            if (compareVersions(yourVersion, expectedVersion) < 0) {
                // This application version is lower than what the firmware expects.
                showMessageBox(android.R.drawable.ic_dialog_alert, R.string.appUpdateTitle, R.string.appUpdateMessage, null);
            }
            return true;
        }
    }

    /**
     * Compares dotted versions part by part, padding the shorter one with "0": "1.2" against
     * "1.2.0" gives 0, and "1.2.10" against "1.2.9" is positive because 10 > 9 as numbers. A part
     * that does not parse as an integer on either side is compared as text instead, so "1a"
     * against "1b" is negative. Only the sign of the result is meaningful.
     */
    private static int compareVersions(String a, String b) {
        String[] pa = a.split("\\.");
        String[] pb = b.split("\\.");
        // Runs over the longer list so trailing parts of either version are compared against "0".
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            String sa = i < pa.length ? pa[i] : "0";
            String sb = i < pb.length ? pb[i] : "0";
            int c;
            try {
                c = Integer.compare(Integer.parseInt(sa), Integer.parseInt(sb));
            } catch (NumberFormatException e) {
                // Text comparison also covers mixed cases, e.g. "10" against "x" compares the
                // characters '1' and 'x'.
                c = sa.compareTo(sb);
            }
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    /**
     * Determines if this device needs to be firmware updated.
     */
    private boolean doFirmwareCheck() {
        // Decides by hardware model whether a firmware update should be offered and shows the
        // matching dialog; the return value only tells onCreate whether the screen can continue,
        // which fails solely when the device settings are missing.
        Log.d("AlraRel", "MainActivity::doFirmwareCheck() - Starting firmware check.");

        final Device device = WearableSDK.getInstance().getCurrentDevice();
        if (device.getDeviceSettings() == null) {
            Intent intent = new Intent();
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.setClass(MainActivity.this, StartActivity.class);
            MainActivity.this.startActivity(intent);
            MainActivity.this.finish();
            return false;
        }

        ((IAlraRelApplication) getApplication()).setFirmwareCheck(true);

        // The check flag was set just above, before any dialog can appear, so onCreate does not
        // repeat the check while the application keeps the flag, even if the user cancels the
        // offer.
        int build = device.getDeviceSettings().getVersionCode();
        // For DT_A01 nothing is offered; only the log records the model.
        if (device.getDeviceSettings().getModel() == DeviceTypes.DT_A01) {
            Log.d("AlraRel", "MainActivity::doFirmwareCheck() - Hardware is A01");
            Log.d("AlraRel", "MainActivity::doFirmwareCheck() - Current build: 213");
        } else if (device.getDeviceSettings().getModel() == DeviceTypes.DT_A02) {
            Log.d("AlraRel", "MainActivity::doFirmwareCheck() - Hardware is A02");
            if (!device.hasFirmwareUpdate()) {
                Log.d("AlraRel", "MainActivity::doFirmwareCheck() - Current A02 build: 1105");
            } else {
                Log.d("AlraRel", "MainActivity::doFirmwareCheck() - Build is not current (" + build + " vs. 1105)");
                // A02 builds older than the Wi-Fi update constant can only be told to update by
                // hand; newer ones get the automatic update offer.
                if (build < AlraRelConstants.BUILD_SUPPORTS_WIFI_UPDATE) {
                    showManualUpdateBox();
                } else {
                    showAutoUpdateBox();
                }
                return true;
            }
        } else if (device.getDeviceSettings().getModel() == DeviceTypes.DT_WFD_128K ||
                device.getDeviceSettings().getModel() == DeviceTypes.DT_WFD_256K) {
            // For these models the exFAT feature only changes the log label; both variants offer
            // the automatic update when the device reports one pending.
            if (device.getDeviceSettings().getFeatures().hasExFat()) {
                Log.d("AlraRel", "MainActivity::doFirmwareCheck() - Hardware is A02SX");
                if (device.hasFirmwareUpdate()) {
                    Log.d("AlraRel", "MainActivity::doFirmwareCheck() - Build is not current (" + build + " vs. 1105)");
                    showAutoUpdateBox();
                    return true;
                }
            } else {
                Log.d("AlraRel", "MainActivity::doFirmwareCheck() - Hardware is A02S");
                if (device.hasFirmwareUpdate()) {
                    Log.d("AlraRel", "MainActivity::doFirmwareCheck() - Build is not current (" + build + " vs. 1105)");
                    showAutoUpdateBox();
                    return true;
                }
            }
            Log.d("AlraRel", "MainActivity::doFirmwareCheck() - Current A02S build: 1105");
            Log.d("AlraRel", "MainActivity::doFirmwareCheck() - Current A02SX build: 1105");
        } else if (device.getDeviceSettings().getModel() == DeviceTypes.DT_WFD_V2) {
            // DT_WFD_V2 follows the same pattern: exFAT picks the log label and a pending update
            // shows the automatic offer.
            if (device.getDeviceSettings().getFeatures().hasExFat()) {
                Log.d("AlraRel", "MainActivity::doFirmwareCheck() - Hardware is A03SX");
                if (device.hasFirmwareUpdate()) {
                    Log.d("AlraRel", "MainActivity::doFirmwareCheck() - Build is not current (" + build + " vs. 2038)");
                    showAutoUpdateBox();
                    return true;
                }
            } else {
                Log.d("AlraRel", "MainActivity::doFirmwareCheck() - Hardware is A03S");
                if (device.hasFirmwareUpdate()) {
                    Log.d("AlraRel", "MainActivity::doFirmwareCheck() - Build is not current (" + build + " vs. 2038)");
                    showAutoUpdateBox();
                    return true;
                }
            }
            Log.d("AlraRel", "MainActivity::doFirmwareCheck() - Current A03S build: 2038");
            Log.d("AlraRel", "MainActivity::doFirmwareCheck() - Current A03SX build: 2038");
        } else {
            // Unknown models are logged and allowed through with no offer.
            Log.d("AlraRel", "MainActivity::doFirmwareCheck() - Unknown hardware with build: " + build);
        }

        // No update is pending.
        return true;
    }

    /**
     * Shows a manual update for the A02 hardware.
     */
    private void showManualUpdateBox() {
        // We have an old build, needs manual update.
        showMessageBox(android.R.drawable.ic_dialog_alert, R.string.firmwareUpdateTitle, R.string.firmwareManualUpdate, null);
        ((IAlraRelApplication) getApplication()).setFirmwareCheck(true);
    }

    /**
     * Offers the automatic update; OK starts doFirmwareUpdate with no file, which uses the
     * firmware stream the device object provides, and Cancel only closes the box.
     */
    private void showAutoUpdateBox() {
        // We have an old build, offer the automatic update.
        AlertDialog ad = new AlertDialog.Builder(this).create();
        // Back and outside taps are disabled so the user answers the offer with a button.
        ad.setCancelable(false);
        ad.setCanceledOnTouchOutside(false);
        ad.setIcon(android.R.drawable.ic_dialog_alert);
        ad.setTitle(getResources().getString(R.string.firmwareUpdateTitle));
        ad.setMessage(getResources().getString(R.string.firmwareAutoUpdate));
        ad.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.okay),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                doFirmwareUpdate(null);
            }
        });
        ad.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        try {
            ad.show();
        } catch (WindowManager.BadTokenException ex) {
            Log.e("AlraRel", "MainActivity::showAutoUpdateBox() - " +
                    "Bad window handle showing dialog -->" + ex);
        }
    }

    private void doFirmwareUpdate(final String file) {
        // The card is validated first; the update starts only when validation reports okay, and it
        // is posted to the UI thread because it shows a progress box.
        CardValidator validator = new CardValidator(this, new ICardValidationHandler() {
            @Override
            public void cardValidated(boolean okay) {
                if (okay) {
                    // The card is formatted and valid, start the firmware update.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            IAlraRelApplication app = (IAlraRelApplication) getApplication();
                            // The updating flag is set on the application before the task starts;
                            // resumeCore, doFirmwareUpdateFailed and the success flow clear it.
                            app.setUpdatingFirmware(true);

                            // Show the progress box.
                            showFirmwareUpdateBox();

                            Device device = WearableSDK.getInstance().getCurrentDevice();

                            FirmwareUpdateTask fwTask;
                            // A local file path (from an opened .df2 or .df3 file) is sent with
                            // its file length as the size; otherwise the device's own firmware
                            // stream and size are used.
                            if (file != null) {
                                File firmwareFile = new File(file);
                                fwTask = new FirmwareUpdateTask(firmwareFile.length(), MainActivity.this);
                                fwTask.setFirmwareFile(file);
                                fwTask.execute(device);
                            } else {
                                fwTask = new FirmwareUpdateTask(device.firmwareSize(), MainActivity.this);
                                fwTask.setFirmwareStream(device.firmwareStream());
                                fwTask.execute(device);
                            }
                        }
                    });
                }
            }
        });
        validator.validateCard();
    }

    /**
     * The firmware box is indeterminate, so there is no bar to advance.
     */
    @Override
    public void firmwareUpdateProgress(long current, long max) {
        // Progress is not shown by the client.
    }

    @Override
    public void firmwareUpdateSuccess() {
        // Task callbacks may arrive off the UI thread, so dialog work is posted with
        // runOnUiThread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                doFirmwareUpdateSuccess();
            }
        });
    }

    /**
     * After success two message boxes are shown in turn; closing the second unwinds to the root,
     * clears the updating flag and refreshes the device.
     */
    private void doFirmwareUpdateSuccess() {
        // Hide the dialog box.
        hideFirmwareUpdateDialog();

        // Show a dialog box that succeeded and the device will need to be reset.
        showMessageBox(android.R.drawable.ic_dialog_info,
                R.string.firmwareUpdateTitle,
                R.string.firmwareUpdateCompletePart1,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        // Show the second part of the completion message.
                        showMessageBox(android.R.drawable.ic_dialog_info,
                                R.string.firmwareUpdateTitle,
                                R.string.firmwareUpdateCompletePart2,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();

                                        // Reset the current path.
                                        IAlraRelApplication app = (IAlraRelApplication) getApplication();
                                        // The stack is popped down to the root because the device
                                        // is restarted by the update and its folder listing must
                                        // be fetched again.
                                        while (!app.getCurrentDirectory().getPath().equals("/")) {
                                            app.popCurrentDirectory();
                                        }

                                        // Shut off the updating status.
                                        app.setUpdatingFirmware(false);

                                        // At the root a refresh reloads the device settings first
                                        // and then the root listing.
                                        doDeviceRefresh();
                                    }
                                });
                    }
                });
    }

    /**
     * The cardIssue flag is not used; every failure shows the same error text.
     */
    @Override
    public void firmwareUpdateFailed(boolean cardIssue) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                doFirmwareUpdateFailed();
            }
        });
    }

    @Override
    public void firmwareUpdateDiskFull() {
        // A full disk ends the same way as any other failure.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                doFirmwareUpdateFailed();
            }
        });
    }

    /**
     * Hides the progress box, shows the error and clears the updating flag so later resumes do not
     * treat the update as running.
     */
    private void doFirmwareUpdateFailed() {
        // Hide the dialog box.
        hideFirmwareUpdateDialog();

        // Show that the update failed.
        showMessageBox(android.R.drawable.ic_dialog_alert,
                R.string.firmwareUpdateTitle,
                R.string.firmwareUpdateError,
                null);

        // Shut off the updating status.
        ((IAlraRelApplication) getApplication()).setUpdatingFirmware(false);
    }

    /**
     * Jumps back to the root folder or the top of the tree.
     */
    private void goToRoot() {
        // Get out to root, then do a list and switch to the list view.
        IAlraRelApplication app = (IAlraRelApplication) getApplication();
        // Pops the stack one level at a time until the current directory is "/".
        while (!app.getCurrentDirectory().getPath().equals("/")) {
            app.popCurrentDirectory();
        }

        // Check if it is in the cache.
        List<FileEntry> curEntries;
        curEntries = FileListTask.cachedFileEntriesForPath("/");
        // Unlike onBackPressed, a cached root is only redrawn with thumbnails restarted and no
        // background reload is started; without a cache the loading box and a listing are used.
        if (curEntries != null) {
            // Update the ListView with the last cached entries.
            updateFileList(app.getCurrentDirectory().getListViewState(), true);
        } else {
            // Show the loading data box.
            showLoadingDataBox();

            // Load the file list.
            loadFileList();
        }
    }

    /**
     * Refresh shared function.
     */
    private void doDeviceRefresh() {
        IAlraRelApplication app = (IAlraRelApplication) getApplication();
        final Device device = WearableSDK.getInstance().getCurrentDevice();
        // At the root the device settings are fetched again first, which also refreshes the card
        // space shown in the title; deeper folders only reload their listing.
        if (app.getCurrentDirectory().getPath().equals("/")) {
            // A lost device sends the user back to the picker instead of refreshing.
            if (device == null) {
                Intent intent = new Intent();
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.setClass(MainActivity.this, StartActivity.class);
                MainActivity.this.startActivity(intent);
                MainActivity.this.finish();
            } else {
                // Load the settings object.
                stopThumbnailTask();
                showLoadingDataBox();

                // Create the settings task.
                SettingsTask st = new SettingsTask(device.getAddress(), device.getPort(), true, new ISettingsTaskHandler() {
                    @Override
                    public void settingsSuccessful(ISettingsManager manager) {
                        updateTitle();
                        loadFileList();
                    }

                    @Override
                    public void settingsFailed() {
                        hideLoadingDataDialog();

                        // Go back to the device picker.
                        Intent intent = new Intent();
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.setClass(MainActivity.this, StartActivity.class);
                        MainActivity.this.startActivity(intent);
                        MainActivity.this.finish();
                    }
                });

                // Launch it.
                st.execute(device);
            }
        } else {
            // Reload the current folder.
            stopThumbnailTask();
            // The loading box stays up until fileListSuccessful or fileListFailed hides it.
            showLoadingDataBox();
            loadFileList();
        }
    }

    /**
     * This method shows a message box to the client so that it can show information and then call
     * a callback method.
     *
     * @param iconResource The icon to show in the message box.
     * @param titleResource The title of the message box.
     * @param messageResource The resource ID of the message text to show.
     * @param callback The listener object to call.
     */
    private void showMessageBox(int iconResource, int titleResource, int messageResource,
                                DialogInterface.OnClickListener callback) {
        // Resolves the string resource and hands it to the String overload.
        showMessageBox(iconResource,
                titleResource,
                getString(messageResource),
                callback);
    }

    /**
     * This method shows a message box to the client so that it can show information and then call
     * a callback method.
     *
     * @param iconResource The icon to show in the message box.
     * @param titleResource The title of the message box.
     * @param messageResource The string of the message text to show.
     * @param callback The listener object to call.
     */
    private void showMessageBox(int iconResource, int titleResource,
                                String messageResource, DialogInterface.OnClickListener callback) {
        // Create the message popup.
        AlertDialog ad = new AlertDialog.Builder(this).create();
        // The box can only be closed with its single OK button; a supplied callback replaces the
        // default dismiss-only handler, which is how callers chain follow-up dialogs.
        ad.setCancelable(false);
        ad.setCanceledOnTouchOutside(false);
        ad.setIcon(iconResource);
        ad.setTitle(getResources().getString(titleResource));
        ad.setMessage(messageResource);
        if (callback == null) {
            ad.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.okay),
                    new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        } else {
            ad.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.okay),
                    callback);
        }
        // BadTokenException from a window that is already gone is logged instead of crashing.
        try {
            ad.show();
        } catch (WindowManager.BadTokenException ex) {
            Log.e("AlraRel", "MainActivity::showMessageBox() - " +
                    "Bad window handle showing dialog -->" + ex);
        }
    }

    private void hideFirmwareUpdateDialog() {
        // Each hide method clears the keep-screen-on flag its show method set, dismisses the box
        // and nulls the field so the next show creates a new one; IllegalArgumentException from a
        // dialog no longer attached to the window is logged.
        if (_firmwareUpdateBox != null) {
            try {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                _firmwareUpdateBox.dismiss();
            } catch (IllegalArgumentException e) {
                Log.e("AlraRel", "MainActivity::hideFirmwareUpdateDialog() - " +
                        "Exception closing firmware update progress box: " + e.toString());
            }
            _firmwareUpdateBox = null;
        }
    }

    private void hideUploadDialog() {
        // Same pattern for the upload box; its cancel handlers also null the field, so a cancelled
        // upload is skipped here.
        if (_uploadBox != null) {
            try {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                _uploadBox.dismiss();
            } catch (IllegalArgumentException e) {
                Log.e("AlraRel", "MainActivity::hideUploadBox() - " +
                        "Exception closing upload progress box: " + e.toString());
            }
            _uploadBox = null;
        }
    }

    private void hideLoadingDataDialog() {
        // The loading box does not set keep-screen-on, so dismissal is all that is needed.
        if (_loadingData != null) {
            try {
                _loadingData.dismiss();
            } catch (IllegalArgumentException e) {
                Log.e("AlraRel", "MainActivity::hideLoadingDataDialog() - " +
                        "Exception closing loading update progress box: " + e.toString());
            }
            _loadingData = null;
        }
    }

    private void hideSavingSettingsDialog() {
        // Dismisses the saving-settings box if one is held and forgets it.
        if (_savingSettingsBox != null) {
            try {
                _savingSettingsBox.dismiss();
            } catch (IllegalArgumentException e) {
                Log.e("AlraRel", "MainActivity::hideSavingSettingsDialog() - " +
                        "Exception closing loading update progress box: " + e.toString());
            }
            _savingSettingsBox = null;
        }
    }

    private void hideSaveDialog() {
        // Same pattern for the save box; onPause calls it so an open save box is closed when the
        // screen goes to the background.
        if (_saveBox != null) {
            try {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                _saveBox.dismiss();
            } catch (IllegalArgumentException e) {
                Log.e("AlraRel", "MainActivity::hideSaveBox() - " +
                        "Exception closing save progress box: " + e.toString());
            }
            _saveBox = null;
        }
    }

    /**
     * Progress box for a single download to a temporary file, with the maximum in KB; cancelling
     * it stops the download task.
     */
    @SuppressLint("NewApi")
    private void showSaveDialog(long contentLength) {
        // Show the progress bar.
        if (_saveBox == null) {
            _saveBox = new ProgressDialog(this);
            _saveBox.setTitle(R.string.pleaseWait);
            _saveBox.setMessage(getResources().getString(R.string.saving));
            _saveBox.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            // Example: a 5,242,880-byte file gives a maximum of 5120, matching downloadUpdate,
            // which reports bytes divided by 1024.
            _saveBox.setMax((int) (contentLength / 1024));
            _saveBox.setProgress(0);
            // Back cancels it but outside taps do not.
            _saveBox.setCancelable(true);
            _saveBox.setCanceledOnTouchOutside(false);
            _saveBox.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (_downloadTask != null) {
                        _downloadTask.cancel(true);
                    }
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    _saveBox = null;
                }
            });
            try {
                _saveBox.show();
                if (Build.VERSION.SDK_INT >= 11) {
                    // setProgressNumberFormat exists from API 11; the NullPointerException catch
                    // covers a failure while setting the format after show.
                    _saveBox.setProgressNumberFormat("%,1d/%,2d KB");
                }
            } catch (WindowManager.BadTokenException ex) {
                Log.e("AlraRel", "MainActivity::showSaveDialog() - " +
                        "Bad window handle showing dialog -->" +  ex);
            } catch (NullPointerException ex) {
                Log.e("AlraRel", "MainActivity::showSaveDialog() - " +
                        "Error setting dialog format -->" +  ex);
            }
            // The screen stays on while the transfer runs; hideSaveDialog and the cancel listener
            // clear the flag.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    private void hideMoveDialog() {
        // Same hide pattern for the move box.
        if (_moveBox != null) {
            try {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                _moveBox.dismiss();
            } catch (IllegalArgumentException e) {
                Log.e("AlraRel", "MainActivity::hideMoveDialog() - " +
                        "Exception closing move progress box: " + e.toString());
            }
            _moveBox = null;
        }
    }

    /**
     * Progress box for a multi-move, counting items rather than bytes: the maximum is the
     * selection size and moveNextItem sets the progress to the 1-based number of the item being
     * moved.
     */
    @SuppressLint("NewApi")
    private void showMoveDialog() {
        // Show the progress bar.
        if (_moveBox == null) {
            _moveBox = new ProgressDialog(this);
            _moveBox.setTitle(R.string.pleaseWait);
            // The message names the selection through getMultiPrompt, so it must be shown while
            // select mode is on.
            _moveBox.setMessage(getResources().getString(R.string.moving, getMultiPrompt()));
            _moveBox.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            _moveBox.setMax(_selectedItems.size());
            _moveBox.setProgress(0);
            _moveBox.setCancelable(true);
            _moveBox.setCanceledOnTouchOutside(false);
            _moveBox.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // The selection is cut to the items already moved or in progress, and setting
                    // the index to the last of them makes the next moveNextItem call step past the
                    // end. The chain then runs its completion branch and stops instead of moving
                    // the remaining items.
                    _selectedItems = new ArrayList<>(_selectedItems.subList(0, Math.min(_selectedIndex + 1, _selectedItems.size())));
                    _selectedIndex = _selectedItems.size() - 1;
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    _moveBox = null;
                }
            });
            try {
                _moveBox.show();
                if (Build.VERSION.SDK_INT >= 11) {
                    _moveBox.setProgressNumberFormat("%1d of %2d");
                }
            } catch (WindowManager.BadTokenException ex) {
                Log.e("AlraRel", "MainActivity::showMoveDialog() - " +
                        "Bad window handle showing dialog -->" +  ex);
            } catch (NullPointerException ex) {
                Log.e("AlraRel", "MainActivity::showMoveDialog() - " +
                        "Error setting dialog format -->" +  ex);
            }
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    private void hideDeleteDialog() {
        // Same hide pattern for the delete box.
        if (_deleteBox != null) {
            try {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                _deleteBox.dismiss();
            } catch (IllegalArgumentException e) {
                Log.e("AlraRel", "MainActivity::hideDeleteDialog() - " +
                        "Exception closing delete progress box: " + e.toString());
            }
            _deleteBox = null;
        }
    }

    /**
     * Progress box for a multi-delete, counting items: the maximum is the selection size and
     * deleteNextItem sets the 1-based item number.
     */
    @SuppressLint("NewApi")
    private void showDeleteDialog() {
        // Show the progress bar.
        if (_deleteBox == null) {
            _deleteBox = new ProgressDialog(this);
            _deleteBox.setTitle(R.string.pleaseWait);
            _deleteBox.setMessage(getResources().getString(R.string.deleting, getMultiPrompt()));
            _deleteBox.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            _deleteBox.setMax(_selectedItems.size());
            _deleteBox.setProgress(0);
            _deleteBox.setCancelable(true);
            _deleteBox.setCanceledOnTouchOutside(false);
            _deleteBox.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // The selection is cut to the items already deleted or in progress, and
                    // setting the index to the last of them makes the next deleteNextItem call
                    // step past the end. The chain then runs its completion branch and stops
                    // instead of deleting the remaining items.
                    _selectedItems = new ArrayList<>(_selectedItems.subList(0, Math.min(_selectedIndex + 1, _selectedItems.size())));
                    _selectedIndex = _selectedItems.size() - 1;
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    _deleteBox = null;
                }
            });
            try {
                _deleteBox.show();
                if (Build.VERSION.SDK_INT >= 11) {
                    _deleteBox.setProgressNumberFormat("%1d of %2d");
                }
            } catch (WindowManager.BadTokenException ex) {
                Log.e("AlraRel", "MainActivity::showDeleteDialog() - " +
                        "Bad window handle showing dialog -->" +  ex);
            } catch (NullPointerException ex) {
                Log.e("AlraRel", "MainActivity::showDeleteDialog() - " +
                        "Error setting dialog format -->" +  ex);
            }
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * The firmware box is indeterminate and created with ProgressDialog.show; keep-screen-on is
     * set before it appears and cleared in hideFirmwareUpdateDialog.
     */
    private void showFirmwareUpdateBox() {
        if (_firmwareUpdateBox == null) {
            // Keep the screen on while the update runs.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            _firmwareUpdateBox = ProgressDialog.show(
                    this,
                    getResources().getString(R.string.pleaseWait),   // Title
                    getResources().getString(R.string.firmwareUpdating), // Message
                    true                                        // Indeterminate
            );
        }
    }

    /**
     * Progress box for batch uploads whose message shows the 1-based file number; its maximum is
     * the current file's size in KB, and uploadNextFile updates both for each file.
     */
    @SuppressLint("NewApi")
    private void showMultipleUploadBox() {
        if (_uploadBox == null) {
            _uploadBox = new ProgressDialog(this);
            _uploadBox.setTitle(R.string.pleaseWait);
            _uploadBox.setMessage(getResources().getString(R.string.uploadingMultiple, _fileUploadIndex + 1, _filesToUpload.size()));
            _uploadBox.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

            long totalSize = 0;
            // Any failure reading the current file, such as an index outside the list, leaves the
            // maximum at 0 until uploadNextFile sets it.
            try {
                totalSize = _filesToUpload.get(_fileUploadIndex).length();
            } catch (Exception e) {
                Log.e("AlraRel", "Exception determining current upload item: " + e);
            }

            _uploadBox.setMax((int) (totalSize / 1024L));
            _uploadBox.setProgress(0);
            // Back does not cancel the box; only its Cancel button stops the upload, and
            // cancel(false) does not interrupt the task's thread.
            _uploadBox.setCancelable(false);
            _uploadBox.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (_uploadTask != null) {
                        _uploadTask.cancel(false);
                    }
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    _uploadBox = null;
                }
            });
            // The button handler dismisses, cancels the task, clears the flag and nulls the field
            // itself, since the cancel listener is not relied on here.
            _uploadBox.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int button) {
                    dialog.dismiss();
                    if (_uploadTask != null) {
                        _uploadTask.cancel(false);
                    }
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    _uploadBox = null;
                }
            });
            _uploadBox.setCanceledOnTouchOutside(false);
            try {
                _uploadBox.show();
                if (Build.VERSION.SDK_INT >= 11) {
                    _uploadBox.setProgressNumberFormat("%,1d/%,2d KB");
                }
            } catch (WindowManager.BadTokenException ex) {
                Log.e("AlraRel", "MainActivity::showUploadBox() - " +
                        "Bad window handle showing dialog -->" + ex);
            } catch (NullPointerException ex) {
                Log.e("AlraRel", "MainActivity::showUploadBox() - " +
                        "Error setting dialog format -->" + ex);
            }
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @SuppressLint("NewApi")
    private void showUploadBox(long contentLength) {
        // Progress box for a single upload, sized in KB from the file length passed in, e.g.
        // 2,097,152 bytes gives 2048.
        if (_uploadBox == null) {
            _uploadBox = new ProgressDialog(this);
            _uploadBox.setTitle(R.string.pleaseWait);
            _uploadBox.setMessage(getResources().getString(R.string.uploading));
            _uploadBox.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            _uploadBox.setMax((int) (contentLength / 1024L));
            _uploadBox.setProgress(0);
            // As in the batch box, only the Cancel button stops the upload.
            _uploadBox.setCancelable(false);
            _uploadBox.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (_uploadTask != null) {
                        _uploadTask.cancel(false);
                    }
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    _uploadBox = null;
                }
            });
            _uploadBox.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int button) {
                    dialog.dismiss();
                    if (_uploadTask != null) {
                        _uploadTask.cancel(false);
                    }
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    _uploadBox = null;
                }
            });
            _uploadBox.setCanceledOnTouchOutside(false);
            try {
                _uploadBox.show();
                if (Build.VERSION.SDK_INT >= 11) {
                    _uploadBox.setProgressNumberFormat("%,1d/%,2d KB");
                }
            } catch (WindowManager.BadTokenException ex) {
                Log.e("AlraRel", "MainActivity::showUploadBox() - " +
                        "Bad window handle showing dialog -->" + ex);
            } catch (NullPointerException ex) {
                Log.e("AlraRel", "MainActivity::showUploadBox() - " +
                        "Error setting dialog format -->" + ex);
            }
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    private void showLoadingDataBox() {
        // Created only when none is held, so repeated calls during one load show a single box;
        // hideLoadingDataDialog is the only place that clears the field.
        if (_loadingData == null) {
            try {
                // Show the loading dialog... This might take a while.
                _loadingData = ProgressDialog.show(
                        this,
                        getResources().getString(R.string.pleaseWait),        // Title
                        getResources().getString(R.string.loadingFolderData), // Message
                        true                                         // Indeterminate
                );
            } catch (WindowManager.BadTokenException ex) {
                Log.e("AlraRel", "MainActivity::showLoadingDataBox() - " +
                        "Bad window handle showing dialog -->" + ex);
            }
        }
    }

    /**
     * Called from the item itself to do the delete.
     */
    public void doItemDelete(final FileEntry entry) {
        // Confirms a single delete with a folder- or file-specific message; Delete hands the entry
        // to deleteEntry.
        AlertDialog ad = new AlertDialog.Builder(this).create();
        ad.setCancelable(false);
        ad.setCanceledOnTouchOutside(false);
        ad.setIcon(android.R.drawable.ic_dialog_alert);
        ad.setTitle(getResources().getString(R.string.delete));
        ad.setMessage(getResources().getString(entry.isDirectory() ? R.string.deleteDirectoryMessage : R.string.deleteFileMessage));
        ad.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        ad.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.delete),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                deleteEntry(entry);
            }
        });
        try {
            ad.show();
        } catch (WindowManager.BadTokenException ex) {
            Log.e("AlraRel", "MainActivity::doItemDelete() - " +
                    "Bad window handle showing dialog -->" + ex);
        }
    }

    /**
     * Shows the save box, keeps only the plain files in the selection and then starts saveNextItem
     * from a worker thread.
     */
    private void doDownloadMulti(final String path) {
        showSaveDialog();
        ArrayList<FileEntry> items = new ArrayList<>();
        Iterator<FileEntry> it = _selectedItems.iterator();
        while (it.hasNext()) {
            FileEntry entry = it.next();
            if (!entry.isDirectory()) {
                items.add(entry);
            }
        }
        // Replacing _selectedItems changes what the title, prompts and completion message count,
        // so they report files only from here on.
        _selectedItems = items;
        // The worker thread only stops the thumbnail task and starts the chain; saveNextItem posts
        // its UI work back to the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Prevent the thumbnail from locking up the download.
                stopThumbnailTask();

                // Do the first item save.
                _selectedIndex = -1;
                // _selectedIndex starts at -1 because saveNextItem increments before reading, so
                // the first save uses index 0.
                saveNextItem(path);
            }
        }).start();
    }

    /**
     * Same start pattern as the multi-download: progress box, thumbnail stop on a worker thread,
     * then moveNextItem from index -1 with the destination folder.
     */
    private void completeMoveMulti(final String path) {
        showMoveDialog();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Prevent the move task from blocking.
                stopThumbnailTask();

                // Do the first item move.
                _selectedIndex = -1;
                moveNextItem(path);
            }
        }).start();
    }

    /**
     * Same start pattern for deletes: progress box, thumbnail stop on a worker thread, then
     * deleteNextItem from index -1.
     */
    private void deleteMulti() {
        showDeleteDialog();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Prevent the delete task from blocking.
                stopThumbnailTask();

                // Do the first item delete.
                _selectedIndex = -1;
                deleteNextItem();
            }
        }).start();
    }

    private void multiDeleteFailed() {
        // Runs on the UI thread after a delete in the chain fails: saves the scroll state, drops
        // the already-deleted items from the cache, redraws, restarts thumbnails, tells the user
        // and leaves select mode.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideDeleteDialog();

                IAlraRelApplication app = (IAlraRelApplication) getApplication();
                if (_gridView) {
                    if (getGridView().getFirstVisiblePosition() != 0) {
                        app.getCurrentDirectory().setListViewState(getGridView().onSaveInstanceState());

                    } else {
                        app.getCurrentDirectory().setListViewState(null);
                    }
                } else {
                    if (getListView().getFirstVisiblePosition() != 0) {
                        app.getCurrentDirectory().setListViewState(getListView().onSaveInstanceState());

                    } else {
                        app.getCurrentDirectory().setListViewState(null);
                    }
                }

                // Drop the items that were already deleted from the cache.
                List<FileEntry> curEntries;
                curEntries = FileListTask.cachedFileEntriesForPath(app.getCurrentDirectory().getPath());
                if (curEntries != null) {
                    // Items at indexes below _selectedIndex finished before the failing one; e.g.
                    // with 5 selected and a failure at index 2, items 0 and 1 are removed from the
                    // cached listing and the rest stay.
                    int endIndex = _selectedIndex;
                    for (int i = 0; i < endIndex; i++) {
                        FileEntry entry = _selectedItems.get(i);
                        curEntries.remove(entry);
                    }
                    // The edited list is written back so later cache reads in updateFileList and
                    // updateTitle see it.
                    FileListTask.updateCachedFileEntriesForPath(app.getCurrentDirectory().getPath(), curEntries);
                }

                // Update the ListView with the last cached entries.
                updateFileList(app.getCurrentDirectory().getListViewState(), false);

                // Restart the thumbnail task.
                startThumbnailTask(curEntries);

                // Tell the user the delete failed.
                AlertDialog ad = new AlertDialog.Builder(MainActivity.this).create();
                ad.setCancelable(false);
                ad.setCanceledOnTouchOutside(false);
                ad.setIcon(android.R.drawable.ic_dialog_alert);
                ad.setTitle(getResources().getString(R.string.delete));
                // The message still counts the full selection, because toggleSelect runs only
                // after the dialog is built.
                ad.setMessage(getResources().getString(R.string.deleteSelectFailedMessage, getMultiPrompt()));
                ad.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.okay),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                try {
                    ad.show();
                } catch (WindowManager.BadTokenException ex) {
                    Log.e("AlraRel", "MainActivity::deleteFailed() - " +
                            "Bad window handle showing dialog -->" + ex);
                }

                // Toggle select mode.
                toggleSelect();
            }
        });
    }

    private void multiMoveFailed() {
        // Same recovery as multiDeleteFailed, with the move wording.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideMoveDialog();

                IAlraRelApplication app = (IAlraRelApplication) getApplication();
                if (_gridView) {
                    if (getGridView().getFirstVisiblePosition() != 0) {
                        app.getCurrentDirectory().setListViewState(getGridView().onSaveInstanceState());

                    } else {
                        app.getCurrentDirectory().setListViewState(null);
                    }
                } else {
                    if (getListView().getFirstVisiblePosition() != 0) {
                        app.getCurrentDirectory().setListViewState(getListView().onSaveInstanceState());

                    } else {
                        app.getCurrentDirectory().setListViewState(null);
                    }
                }

                // Remove those that were already moved from the cache.
                List<FileEntry> curEntries;
                curEntries = FileListTask.cachedFileEntriesForPath(app.getCurrentDirectory().getPath());
                if (curEntries != null) {
                    // Items before the failing index were moved away, so only they are removed;
                    // e.g. a failure at index 1 of 4 removes item 0.
                    int endIndex = _selectedIndex;
                    for (int i = 0; i < endIndex; i++) {
                        FileEntry entry = _selectedItems.get(i);
                        curEntries.remove(entry);
                    }
                    FileListTask.updateCachedFileEntriesForPath(app.getCurrentDirectory().getPath(), curEntries);
                }

                // Update the ListView with the last cached entries.
                updateFileList(app.getCurrentDirectory().getListViewState(), false);

                // Restart the thumbnail task.
                startThumbnailTask(curEntries);

                // Tell the user the move failed.
                AlertDialog ad = new AlertDialog.Builder(MainActivity.this).create();
                ad.setCancelable(false);
                ad.setCanceledOnTouchOutside(false);
                ad.setIcon(android.R.drawable.ic_dialog_alert);
                ad.setTitle(getResources().getString(R.string.move));
                ad.setMessage(getResources().getString(R.string.moveSelectFailedMessage, getMultiPrompt()));
                ad.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.okay),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                try {
                    ad.show();
                } catch (WindowManager.BadTokenException ex) {
                    Log.e("AlraRel", "MainActivity::multiMoveFailed() - " +
                            "Bad window handle showing dialog -->" + ex);
                }

                // Toggle select mode.
                toggleSelect();
            }
        });
    }

    /**
     * Advances the multi-download chain by one: past the last item it closes the box, reports
     * completion and leaves select mode; otherwise it starts a DownloadTask for the next file
     * whose success callback calls back here.
     */
    private void saveNextItem(final String path) {
        _selectedIndex++;
        // The chain ends when the index reaches the size; each call moves it one step from -1, so
        // e.g. three files end on the fourth call.
        if (_selectedIndex == _selectedItems.size()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    hideSaveDialog();
                    String message = getString(R.string.downloadMultiCompleteMessage, getMultiPrompt());
                    showMessageBox(android.R.drawable.ic_dialog_info, R.string.fileChooseCopyFrom, message, null);
                    toggleSelect();
                }
            });
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The entry is read inside the posted runnable, on the UI thread, using the
                    // index set just before posting.
                    final FileEntry entry = _selectedItems.get(_selectedIndex);
                    if (_saveBox != null) {
                        // Each file resets the bar with its own size in KB, and the message shows
                        // its 1-based position, e.g. 2 of 3.
                        _saveBox.setMessage(getResources().getString(R.string.savingMulti, _selectedIndex + 1, _selectedItems.size()));
                        _saveBox.setProgress(0);
                        _saveBox.setMax((int)(entry.getContentLength() / 1024));
                    }
                    // A name that reduces to nothing usable stops the whole chain with an error
                    // instead of skipping the item.
                    String fileName = localFileName(entry);
                    if (fileName == null) {
                        hideSaveDialog();
                        showMessageBox(android.R.drawable.ic_dialog_alert, R.string.fileSaveTitle, R.string.fileSaveErrorMessage, null);
                        toggleSelect();
                        return;
                    }
                    // The destination folder gets a trailing slash before the file name is
                    // appended.
                    String outFile = path;
                    if (!outFile.endsWith("/")) {
                        outFile += "/";
                    }
                    outFile += fileName;

                    // After the handler come the local destination, the entry's full URL, its
                    // device path, a timestamp from the entry's last-modified date (or the current
                    // time when it has none) and the content length.
                    _downloadTask = new DownloadTask(new IDownloadTaskHandler() {
                        @Override
                        public void downloadSuccess(String localFile) {
                            // Each saved file is scanned so it shows up in media apps, but only
                            // while the scanner is connected.
                            if (_mediaScanner.isConnected()) {
                                _mediaScanner.scanFile(localFile, null);
                            }
                            // Starting the next save from the download callback keeps downloads
                            // strictly one at a time.
                            saveNextItem(path);
                        }

                        @Override
                        public void downloadFailed(String localFile) {
                            // A failed file ends the chain with an error and leaves select mode;
                            // files already saved stay on the phone.
                            hideSaveDialog();
                            showMessageBox(android.R.drawable.ic_dialog_alert, R.string.fileSaveTitle, R.string.fileSaveErrorMessage, null);
                            toggleSelect();
                        }

                        @Override
                        public void downloadUpdate(final long bytesSaved) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (_saveBox != null) {
                                        _saveBox.setProgress((int) (bytesSaved / 1024L));
                                    }
                                }
                            });
                        }
                    }, outFile, entry.getFullUrl(false, true), entry.getPath(), (entry.getLastModifiedDate() != null) ? entry.getLastModifiedDate().getTime() : System.currentTimeMillis(), entry.getContentLength());
                    // The space check runs before execution; running out of local space ends the
                    // whole chain.
                    if (!_downloadTask.hasEnoughSpace()) {
                        hideSaveDialog();
                        showNoSpaceDialog(false);
                        _downloadTask = null;
                        toggleSelect();
                    } else {
                        _downloadTask.execute(WearableSDK.getInstance().getCurrentDevice());
                    }
                }
            });
        }
    }

    /**
     * Advances the multi-move chain by one: past the last item it finishes on the UI thread;
     * otherwise it starts a MoveRenameTask for the next entry whose success handler calls back
     * here.
     */
    private void moveNextItem(final String path) {
        _selectedIndex++;
        if (_selectedIndex == _selectedItems.size()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    hideMoveDialog();

                    IAlraRelApplication app = (IAlraRelApplication) getApplication();
                    if (_gridView) {
                        if (getGridView().getFirstVisiblePosition() != 0) {
                            app.getCurrentDirectory().setListViewState(getGridView().onSaveInstanceState());

                        } else {
                            app.getCurrentDirectory().setListViewState(null);
                        }
                    } else {
                        if (getListView().getFirstVisiblePosition() != 0) {
                            app.getCurrentDirectory().setListViewState(getListView().onSaveInstanceState());

                        } else {
                            app.getCurrentDirectory().setListViewState(null);
                        }
                    }

                    List<FileEntry> curEntries;
                    curEntries = FileListTask.cachedFileEntriesForPath(app.getCurrentDirectory().getPath());
                    if (curEntries != null) {
                        // Every selected entry has left this folder, so all are removed from the
                        // cached listing rather than reloading it from the device.
                        curEntries.removeAll(_selectedItems);
                        FileListTask.updateCachedFileEntriesForPath(app.getCurrentDirectory().getPath(), curEntries);
                    }

                    // Update the ListView with the last cached entries.
                    updateFileList(app.getCurrentDirectory().getListViewState(), false);

                    // Toggle select mode.
                    toggleSelect();

                    // Restart the thumbnail task.
                    startThumbnailTask(curEntries);
                }
            });
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (_moveBox != null) {
                        // Progress shows the 1-based number of the item now being moved.
                        _moveBox.setProgress(_selectedIndex + 1);
                    }
                    FileEntry entry = _selectedItems.get(_selectedIndex);
                    // Each move gets its own handler, so the chain continues here rather than
                    // through this activity's single-item moveRenameSuccessful; the last argument
                    // true marks a move, as in completeMove, while renames pass false.
                    MoveRenameTask mrTask = new MoveRenameTask(new IMoveRenameTaskHandler() {
                        @Override
                        public void moveRenameSuccessful(FileEntry entry, boolean move) {
                            moveNextItem(path);
                        }

                        @Override
                        public void moveRenameFailed(boolean cardIssue, FileEntry entry, boolean move) {
                            multiMoveFailed();
                        }
                    }, entry, path, true);
                    mrTask.execute(WearableSDK.getInstance().getCurrentDevice());
                }
            });
        }
    }

    /**
     * Advances the multi-delete chain by one; results come back through deleteSuccessful and
     * deleteFailed, which call back here or into multiDeleteFailed while select mode is on.
     */
    private void deleteNextItem() {
        _selectedIndex++;
        if (_selectedIndex == _selectedItems.size()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    hideDeleteDialog();

                    IAlraRelApplication app = (IAlraRelApplication) getApplication();
                    if (_gridView) {
                        if (getGridView().getFirstVisiblePosition() != 0) {
                            app.getCurrentDirectory().setListViewState(getGridView().onSaveInstanceState());

                        } else {
                            app.getCurrentDirectory().setListViewState(null);
                        }
                    } else {
                        if (getListView().getFirstVisiblePosition() != 0) {
                            app.getCurrentDirectory().setListViewState(getListView().onSaveInstanceState());

                        } else {
                            app.getCurrentDirectory().setListViewState(null);
                        }
                    }

                    List<FileEntry> curEntries;
                    curEntries = FileListTask.cachedFileEntriesForPath(app.getCurrentDirectory().getPath());
                    if (curEntries != null) {
                        // All selected entries are gone from the device, so they are removed from
                        // the cached listing without a reload.
                        curEntries.removeAll(_selectedItems);
                        FileListTask.updateCachedFileEntriesForPath(app.getCurrentDirectory().getPath(), curEntries);
                    }

                    // Update the ListView with the last cached entries.
                    updateFileList(app.getCurrentDirectory().getListViewState(), false);

                    // Toggle select mode.
                    toggleSelect();

                    // Restart the thumbnail task.
                    startThumbnailTask(curEntries);
                }
            });
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (_deleteBox != null) {
                        _deleteBox.setProgress(_selectedIndex + 1);
                    }
                    FileEntry entry = _selectedItems.get(_selectedIndex);
                    // The last constructor argument is true only for the final item of the
                    // selection, e.g. index 2 of 3 items.
                    DeleteTask delTask = new DeleteTask(
                            MainActivity.this,
                            entry,
                            _selectedIndex == _selectedItems.size() - 1
                    );
                    delTask.execute(WearableSDK.getInstance().getCurrentDevice());
                }
            });
        }
    }

    /**
     * Stops thumbnails off the UI thread, then posts the creation and execution of the DeleteTask
     * back to the main thread; the result arrives in deleteSuccessful or deleteFailed with select
     * mode off.
     */
    private void deleteEntry(final FileEntry entry) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Prevent the delete task from blocking.
                stopThumbnailTask();

                // Run the delete from the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DeleteTask delTask = new DeleteTask(MainActivity.this, entry, true);
                        delTask.execute(WearableSDK.getInstance().getCurrentDevice());
                    }
                });
            }
        }).start();
    }

    /**
     * In select mode a success only advances the chain; a single delete removes the entry from the
     * cache and redraws without asking the device for a new listing.
     */
    @Override
    public void deleteSuccessful(FileEntry entry) {
        if (_selectMode) {
            deleteNextItem();
        } else {
            IAlraRelApplication app = (IAlraRelApplication) getApplication();
            if (_gridView) {
                if (getGridView().getFirstVisiblePosition() != 0) {
                    app.getCurrentDirectory().setListViewState(getGridView().onSaveInstanceState());

                } else {
                    app.getCurrentDirectory().setListViewState(null);
                }
            } else {
                if (getListView().getFirstVisiblePosition() != 0) {
                    app.getCurrentDirectory().setListViewState(getListView().onSaveInstanceState());

                } else {
                    app.getCurrentDirectory().setListViewState(null);
                }
            }

            List<FileEntry> curEntries;
            curEntries = FileListTask.cachedFileEntriesForPath(app.getCurrentDirectory().getPath());
            if (curEntries != null) {
                // remove relies on FileEntry equality to find the cached copy of the entry.
                curEntries.remove(entry);
                FileListTask.updateCachedFileEntriesForPath(app.getCurrentDirectory().getPath(), curEntries);
            }

            // Update the ListView with the last cached entries.
            updateFileList(app.getCurrentDirectory().getListViewState(), false);

            // Force a title update to be done.
            updateTitle();

            // Restart the thumbnail task.
            startThumbnailTask(curEntries);
        }
    }

    @Override
    public void deleteFailed(boolean cardIssue, FileEntry entry) {
        // Multi-delete failures go to the shared recovery in multiDeleteFailed; single failures
        // restart thumbnails and show a folder- or file-specific error.
        if (_selectMode) {
            multiDeleteFailed();
        } else {
            // Restart the thumbnail task.
            startThumbnailTask(_adapter.getEntries());

            // Error deleting the item, tell the user.
            AlertDialog ad = new AlertDialog.Builder(MainActivity.this).create();
            ad.setCancelable(false);
            ad.setCanceledOnTouchOutside(false);
            ad.setIcon(android.R.drawable.ic_dialog_alert);
            ad.setTitle(getResources().getString(R.string.delete));
            ad.setMessage(getResources().getString(entry.isDirectory() ? R.string.deleteFailedDirectoryMessage : R.string.deleteFailedFileMessage));
            ad.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.okay),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            try {
                ad.show();
            } catch (WindowManager.BadTokenException ex) {
                Log.e("AlraRel", "MainActivity::deleteFailed() - " +
                        "Bad window handle showing dialog -->" + ex);
            }
        }
    }

    /**
     * Called from the item itself to do the move.
     */
    public void doItemMove(FileEntry entry) {
        // Single moves reuse the multi-move picker flow: the one entry is published as the
        // selection, and request code 7 later calls completeMove because select mode is off.
        IAlraRelApplication app = (IAlraRelApplication) getApplication();

        // Put the item in the selected items list so the move needs no special logic.
        app.setCurrentFileEntry(entry);
        ArrayList<FileEntry> items = new ArrayList<>();
        items.add(entry);
        app.setSelectedItems(items);

        // Have the user pick the destination.
        Intent intent = new Intent(getBaseContext(), MovePickerActivity.class);
        intent.putExtra("START_PATH", app.getCurrentDirectory().getPath());
        startActivityForResult(intent, 7);
    }

    /**
     * Thumbnails are stopped while the rename prompt is open; the cancel path, moveRenameFailed
     * and the reload after success start them again.
     */
    public void doItemRename(FileEntry entry) {
        // Stop our thumbnail loader.
        stopThumbnailTask();

        getNewFileName(entry);
    }

    /**
     * Copies to the phone: the destination folder returns with request code 6, and doDownload
     * reads the entry that the long press stored as current.
     */
    public void doItemCopy(FileEntry entry) {
        // Prompt for the local directory to place it.
        Intent intent = new Intent(getBaseContext(), FilePickerActivity.class);
        intent.putExtra("START_PATH", Environment.getExternalStorageDirectory().getPath());
        intent.putExtra("CAN_SELECT_DIR", true);
        startActivityForResult(intent, 6);
    }

    /**
     * Save box for downloads to a chosen folder; in select mode it starts at item 1 with a maximum
     * of 100 until saveNextItem sets each file's size, otherwise the maximum is the current
     * entry's size in KB.
     */
    @SuppressLint("NewApi")
    private void showSaveDialog() {
        // Show the progress bar.
        if (_saveBox == null) {
            IAlraRelApplication app = (IAlraRelApplication) getApplication();

            _saveBox = new ProgressDialog(this);
            _saveBox.setTitle(R.string.pleaseWait);
            if (_selectMode) {
                _saveBox.setMessage(getResources().getString(R.string.savingMulti, 1, _selectedItems.size()));
                _saveBox.setMax(100);
            } else {
                _saveBox.setMessage(getResources().getString(R.string.saving));
                _saveBox.setMax((int)(app.getCurrentFileEntry().getContentLength() / 1024));
            }
            _saveBox.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            _saveBox.setProgress(0);
            _saveBox.setCancelable(true);
            _saveBox.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    // cancelSave cancels the running download and, in select mode, leaves it.
                    cancelSave();
                    _saveBox = null;
                }
            });
            _saveBox.setCanceledOnTouchOutside(false);
            try {
                _saveBox.show();
                if (Build.VERSION.SDK_INT >= 11) {
                    _saveBox.setProgressNumberFormat("%,1d/%,2d KB");
                }
            } catch (WindowManager.BadTokenException ex) {
                Log.e("AlraRel", "MainActivity::showSaveDialog() - " +
                        "Bad window handle showing dialog -->" +  ex);
            } catch (NullPointerException ex) {
                Log.e("AlraRel", "MainActivity::showSaveDialog() - " +
                        "Error setting dialog format -->" +  ex);
            }
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * The download task field is not cleared here; a later download replaces it.
     */
    private void cancelSave() {
        if (_downloadTask != null) {
            _downloadTask.cancel(true);
        }
        if (_selectMode) {
            toggleSelect();
        }
    }

    /**
     * Called from the item itself to get and display the file info.
     */
    public void doItemInfo(FileEntry entry) {
        // No extras are passed; the entry chosen by the long press stays available as the
        // application's current file entry.
        Intent intent = new Intent();
        intent.setClass(this, FileEntryActivity.class);
        startActivityForResult(intent, 0);
    }

    /*
    ########################################################################################
    ## Client interface methods
    ########################################################################################
    */

    /**
     * Launch the activity to handle a long tap on a file or directory.
     */
    @Override
    public void doLongNavigation(FileEntry entry) {
        // Stores the entry before opening the context menu, because onCreateContextMenu and
        // onContextItemSelected read it from the application rather than from the menu info.
        if (!_selectMode) {
            IAlraRelApplication app = (IAlraRelApplication) getApplication();
            app.setCurrentFileEntry(entry);
            (_gridView ? getGridView() : getListView()).showContextMenu();
        }
    }

    /**
     * Launch the activity to handle a tap on a file or directory.
     */
    @Override
    public void doNavigation(FileEntry entry) {
        // In select mode a tap toggles the entry's membership; otherwise it enters folders or
        // opens files by type, and does nothing while the card is not valid.
        if (_selectMode) {
            if (_selectedItems.contains(entry)) {
                _selectedItems.remove(entry);
            } else {
                _selectedItems.add(entry);
            }
            updateForSelection();
        } else {
            // If there is no SD card in the device, don't do anything.
            if (_connectivity.isSDCardValid()) {

                // Stop any thumbnail task.
                stopThumbnailTask();

                // Store the scroll state.
                IAlraRelApplication app = (IAlraRelApplication) getApplication();
                AbsListView scrollView = _gridView ? getGridView() : getListView();
                // The scroll state of the folder being left is saved so Back can restore it.
                if (scrollView.getFirstVisiblePosition() != 0) {
                    app.getCurrentDirectory().setListViewState(scrollView.onSaveInstanceState());

                } else {
                    app.getCurrentDirectory().setListViewState(null);
                }

                if (entry.isDirectory()) {
                    String path = entry.getPath();
                    // Folder paths get a trailing slash so names can be appended directly, e.g.
                    // doDirCreate building "/DCIM/" + "Trips".
                    if (!path.endsWith("/")) {
                        path += "/";
                    }
                    Log.d("AlraRel", "MainActivity::doNavigation() - " +
                            "Switching to path: " + path);

                    // If it is a directory, go into it.
                    app.pushCurrentDirectory(new DirectoryItem(path));

                    // Check if it is in the cache.
                    List<FileEntry> curEntries;
                    // A cached folder is drawn at once through fileListSuccessful, which also
                    // starts thumbnails, and then refreshed in the background by loadFileList.
                    curEntries = FileListTask.cachedFileEntriesForPath(path);
                    if (curEntries != null) {
                        // Update the ListView with the last cached entries.
                        fileListSuccessful(curEntries, true);

                        // Load the file list.
                        loadFileList();
                    } else {
                        // Show the loading data box.
                        showLoadingDataBox();

                        // Load the file list.
                        loadFileList();
                    }
                } else {
                    // Empty the queues since we are launching an activity.
                    _pathQueue.clear();

                    // Images, audio and supported video open in the app's own viewers with request
                    // code 5, whose OK result triggers a refresh; the image and audio viewers get
                    // an index of -1 set first.
                    if (entry.isImage()) {
                        // The item is an image, so show the pictures.
                        app.setCurrentFileEntry(entry);
                        app.setImageIndex(-1);
                        Intent intent = new Intent();
                        intent.setClass(this, PicturesActivity.class);
                        startActivityForResult(intent, 5);
                    } else if (entry.isAudio()) {
                        // The item is an audio file, so show the audio.
                        app.setCurrentFileEntry(entry);
                        app.setAudioIndex(-1);
                        Intent intent = new Intent();
                        intent.setClass(this, MusicActivity.class);
                        startActivityForResult(intent, 5);
                    } else if (entry.isSupportedVideo()) {
                        // The item is a video file, so show the video.
                        app.setCurrentFileEntry(entry);
                        Intent intent = new Intent();
                        intent.setClass(this, VideoActivity.class);
                        startActivityForResult(intent, 5);
                    } else {
                        // If we can open this file after download...
                        if (canOpenFileAfterDownload(entry)) {
                            // Download the file.
                            doDownloadToTemp(entry);
                        } else {
                            // When no outside app can open the type the user is asked whether to
                            // save the file; no temp file exists yet, so _localTempFile is cleared
                            // for the Cancel cleanup in doAskForSave.
                            _localTempFile = null;
                            app.setCurrentFileEntry(entry);

                            // Store the entry so we can show its name on the dialog box.
                            _downloadingEntry = entry;

                            // Since we can't find a handler, ask the user if they want to
                            // download the file.
                            doAskForSave();
                        }
                    }
                }
            }
        }
    }

    /**
     * Gets the local file name for an entry, limited to a single path component.
     * @return The file name, or null if the entry has no usable name.
     */
    private static String localFileName(FileEntry entry) {
        // Keeps only the last path component of display name plus extension, so "a/b" with ".txt"
        // becomes "b.txt"; empty, "." and ".." are rejected so the result can't name the folder
        // itself or its parent.
        String name = new File(entry.getDisplayName() + entry.getExtension()).getName();
        if (name.length() == 0 || name.equals(".") || name.equals("..")) {
            return null;
        }
        return name;
    }

    /**
     * Decides before downloading whether any app outside this app's own family can view the file's
     * content type, using the same local path the download would write to.
     */
    private boolean canOpenFileAfterDownload(FileEntry entry) {
        String clientFolder = Environment.getExternalStorageDirectory().getAbsolutePath();
        // The Download folder under external storage is used when it exists, otherwise the storage
        // root, matching doDownloadToTemp.
        java.io.File tmp = new java.io.File(clientFolder + "/Download");
        if (tmp.isDirectory()) {
            clientFolder += "/Download";
        }
        Log.d("AlraRel", "MainActivity::doDownloadToTemp() - " +
                clientFolder);

        // Add a slash if we need it.
        if (!clientFolder.endsWith("/")) {
            clientFolder += "/";
        }

        String fileName = localFileName(entry);
        // An unusable name counts as not openable, which leads doNavigation to the save prompt.
        if (fileName == null) {
            return false;
        }
        clientFolder += fileName;

        // Build the view intent for the would-be local file.
        java.io.File localFile = new java.io.File(clientFolder);
        Uri uri = Uri.fromFile(localFile);
        Intent newIntent = new Intent(Intent.ACTION_VIEW);
        newIntent.setDataAndType(uri, entry.getContentType());
        newIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Figure out if there are any matches for this content type.
        boolean canStart = false;
        // queryIntentActivities lists activities that accept ACTION_VIEW for this URI and MIME
        // type.
        List<ResolveInfo> startList = getPackageManager().queryIntentActivities(newIntent, 0);

        // If there are no matches, or only one that starts with our app name, continue on.
        if (startList == null || startList.size() == 0) {
            canStart = false;
        } else if (startList.size() == 1 && (startList.get(0).toString().contains("AlraRel") ||
                startList.get(0).toString().contains("AirCruzer"))) {
            canStart = false;
        } else {
            // Strip out the ones that are our own apps.
            List<Intent> targetedShareIntents = new ArrayList<>();
            for (ResolveInfo info : startList) {
                // If this application accepts this file type, add the app specifically
                String name = info.activityInfo.packageName;
                // Packages whose names contain either app name are skipped; any other package
                // makes the file openable.
                if (name.contains("AlraRel") || name.contains("AirCruzer")) {
                    continue;
                }

                Intent targetedIntent = new Intent(Intent.ACTION_VIEW);
                targetedIntent.setDataAndType(uri, entry.getContentType());
                targetedIntent.setPackage(name);
                targetedShareIntents.add(targetedIntent);
            }

            // If there are matches, we can start.
            canStart = targetedShareIntents.size() >= 1;
        }
        return canStart;
    }

    /**
     * Downloads the entry to the local Download folder (or the storage root) to open it
     * afterwards; _isSavingFile set to false tells downloadSuccess to offer a viewer instead of
     * only reporting the save.
     */
    private void doDownloadToTemp(final FileEntry entry) {
        // Store the entry so we don't use the current file, which may be wrong.
        _downloadingEntry = entry;
        _isSavingFile = false;

        // Tell the log what is going on.
        Log.d("AlraRel", "MainActivity::doDownloadToTemp() - " +
                "Downloading file to device...");

        // Preset the output file.
        String path = Environment.getExternalStorageDirectory().getAbsolutePath();
        java.io.File tmp = new java.io.File(path + "/Download");
        if (tmp.isDirectory()) {
            path = path + "/Download";
        }
        Log.d("AlraRel", "MainActivity::saveFile() - " + path);

        // Add a slash if we need it.
        if (!path.endsWith("/")) {
            path = path + "/";
        }

        String fileName = localFileName(entry);
        if (fileName == null) {
            // A bad name is reported through downloadFailed, which closes any save box and shows
            // the save error.
            downloadFailed(path);
            return;
        }
        path = path + fileName;

        // Tell the task to fire.
        _downloadTask = new DownloadTask(this, path, entry.getFullUrl(false, true), entry.getPath(), (entry.getLastModifiedDate() != null) ? entry.getLastModifiedDate().getTime() : System.currentTimeMillis(), entry.getContentLength());
        // The space check runs before execution; on failure nothing is downloaded and the no-space
        // dialog uses the download wording.
        if (!_downloadTask.hasEnoughSpace()) {
            showNoSpaceDialog(false);
            _downloadTask = null;
        } else {
            _downloadTask.execute(WearableSDK.getInstance().getCurrentDevice());
            // The save box is shown right after execute, with the entry's size in KB as its
            // maximum.
            showSaveDialog(entry.getContentLength());
        }
    }

    /**
     * Loads the first set of files.
     */
    private void loadFileList() {
        // The queue is reset to the current directory alone, marked current, so only the newest
        // request is loaded; access is synchronized because nextFileList can run on other threads.
        synchronized(_pathQueue) {
            IAlraRelApplication app = (IAlraRelApplication) getApplication();

            // Empty the queue and put the current directory in there.
            _pathQueue.clear();
            _pathQueue.add(0, new PathItem(app.getCurrentDirectory().getPath(), true));
        }

        // Start the next load.
        nextFileList();
    }

    /**
     * Kick off the next file list task.
     */
    private void nextFileList() {
        PathItem firstPath;
        synchronized(_pathQueue) {
            if (_pathQueue.isEmpty()) {
                // The queue is empty, so don't do anything else.
                return;
            }

            // Starting a new listing cancels any still-running one, so only one listing task runs
            // at a time.
            if (_fileTask != null) {
                // We are already running a task, cancel it if it is still running.
                _fileTask.cancel(true);
                _fileTask = null;
            }

            // The queue holds at most one path after loadFileList, so a second call here finds it
            // empty and returns.
            firstPath = _pathQueue.remove(0);
        }
        // Passes the queued item's current flag to the task along with the path.
        _fileTask = new FileListTask(this, firstPath.getPath(), firstPath.IsCurrent(), false);
        _fileTask.execute(WearableSDK.getInstance().getCurrentDevice());
    }

    @Override
    public void fileListCachedEntries(final List<FileEntry> entries, boolean current) {
        // Do nothing.
    }

    /**
     * The entries argument is not used; updateFileList reads the listing back from FileListTask's
     * cache.
     */
    @Override
    public void fileListSuccessful(final List<FileEntry> entries, boolean current) {
        // Only a result for the displayed folder touches the UI, posted to the main thread because
        // this callback may run elsewhere.
        if (current) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    IAlraRelApplication app = (IAlraRelApplication) getApplication();

                    // Update the ListView with the last cached entries.
                    updateFileList(app.getCurrentDirectory().getListViewState(), true);

                    // Close the Loading data box.
                    hideLoadingDataDialog();
                }
            });
        }

        // Continue the queue.
        _fileTask = null;
        // Clearing _fileTask before nextFileList keeps it from cancelling the task that just
        // finished.
        nextFileList();
    }

    /**
     * When the displayed folder fails and has nothing cached, the user is told and moved up one
     * level; with a cached listing the old entries stay on screen.
     */
    @Override
    public void fileListFailed(boolean current) {
        // The update task has failed, probably because we are loading the wrong folder.
        if (current) {
            IAlraRelApplication app = (IAlraRelApplication) getApplication();

            // Close the Loading data box.
            hideLoadingDataDialog();

            // If we have no cached entries, show a failure dialog box.
            List<FileEntry> curEntries;
            curEntries = FileListTask.cachedFileEntriesForPath(app.getCurrentDirectory().getPath());
            // An empty cached list counts as nothing cached, so a failed reload of an empty folder
            // also moves up.
            if (curEntries == null || curEntries.size() == 0) {
                // Show the error message.
                showMessageBox(android.R.drawable.ic_dialog_alert,
                        R.string.folderLoadErrorTitle,
                        R.string.folderLoadErrorMessage,
                        null);

                // Go back up one level.
                app.popCurrentDirectory();
            }

            // Update the screen.
            updateFileList(app.getCurrentDirectory().getListViewState(), false);
        }

        // Continue loading.
        _fileTask = null;
        nextFileList();
    }

    /**
     * Asks for a folder name, pre-filled with the last rejected name so the user can correct it
     * after a validation error.
     */
    private void doDirCreate() {
        // Show a popup and ask for the directory name.
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(R.string.createFolderTitle);
        alert.setMessage(R.string.createFolderMessage);

        // Set the input.
        final EditText inputName = new EditText(this);
        // Empty on the first prompt; the cancel button resets it to empty for the next time.
        inputName.setText(_lastDirName);
        alert.setView(inputName);

        alert.setPositiveButton(R.string.create, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                doDirCreate(inputName.getText().toString());
            }
        });

        alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                // Get the blank name for the next time we show this dialog.
                _lastDirName = "";
            }
        });

        alert.show();
    }

    private void doDirCreate(final String name) {
        // Is the filename okay? Check against the card format.
        if (!CardInfo.isValidNameForFormat(name, getCurrentCardFormat())) {
            // Validates the name for the card's file system, then checks the cached listing for a
            // folder of the same name ignoring case; either failure reopens the prompt with the
            // name kept.
            showMessageBox(android.R.drawable.ic_dialog_alert,
                    R.string.createFolderTitle,
                    R.string.createFolderErrorMessage,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                            // Set the name so it shows up again.
                            _lastDirName = name;

                            // Do it again.
                            doDirCreate();
                        }
                    });
        }

        // Does the directory already exist?
        else if (directoryExists(name)) {
            showMessageBox(android.R.drawable.ic_dialog_alert,
                    R.string.createFolderTitle,
                    R.string.createFolderExistsMessage,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                            // Set the name so it shows up again.
                            _lastDirName = name;

                            // Do it again.
                            doDirCreate();
                        }
                    });
        }

        // Do the directory create.
        else {
            // Blank the previous name.
            _lastDirName = "";

            IAlraRelApplication app = (IAlraRelApplication) getApplication();

            // The current directory path ends with a slash, so appending gives e.g. "/DCIM/" +
            // "Trips" = "/DCIM/Trips".
            String path = app.getCurrentDirectory().getPath() + name;
            // The result arrives in createDirectorySuccessful or createDirectoryFailed.
            new CreateDirectoryTask(this, path).execute(WearableSDK.getInstance().getCurrentDevice());
        }
    }

    /**
     * Looks only at the cached listing and only at folders, comparing display names without case,
     * so "trips" matches an existing "Trips" folder while a file named "Trips" does not.
     */
    private boolean directoryExists(String name) {
        boolean status = false;
        IAlraRelApplication app = (IAlraRelApplication) getApplication();
        List<FileEntry> curEntries;
        curEntries = FileListTask.cachedFileEntriesForPath(app.getCurrentDirectory().getPath());
        if (curEntries != null && curEntries.size() != 0) {
            Iterator<FileEntry> it = curEntries.iterator();
            while (it.hasNext()) {
                FileEntry cur = it.next();
                if (cur.isDirectory() && name.equalsIgnoreCase(cur.getDisplayName())) {
                    status = true;
                    break;
                }
            }
        }

        return status;
    }

    /**
     * Falls back to CF_Unknown when the device, its settings or card 0 is missing, leaving the
     * name check to CardInfo's rules for that value.
     */
    private CardFormat getCurrentCardFormat() {
        CardFormat format;
        Device device = WearableSDK.getInstance().getCurrentDevice();
        if (device == null) {
            format = CardFormat.CF_Unknown;
        } else {
            ISettingsManager settings = device.getDeviceSettings();
            if (settings == null) {
                format = CardFormat.CF_Unknown;
            } else {
                CardInfo info = settings.getCard(0);
                if (info == null) {
                    format = CardFormat.CF_Unknown;
                } else {
                    format = info.getFormat();
                }
            }
        }
        return format;
    }

    @Override
    public void createDirectorySuccessful(final String path) {
        // Open a folder list task to update the screen.
        showLoadingDataBox();
        // Reloads the listing so the new folder appears, with the loading box up until the result
        // arrives.
        loadFileList();
    }

    @Override
    public void createDirectoryFailed(boolean cardIssue, final String path) {
        // Tell the user the create failed.
        showMessageBox(android.R.drawable.ic_dialog_alert,
                R.string.createFolderTitle,
                R.string.createFolderFailedMessage,
                null);
    }

    /**
     * Without an external file the user picks local files (request code 1); with one, its URI is
     * resolved to a filesystem path and uploaded directly, and the stored intent file is cleared
     * so it is used only once.
     */
    @SuppressLint("InlinedApi")
    private void doUpload() {
        IAlraRelApplication app = (IAlraRelApplication) getApplication();

        if (app.getIntentFile() == null) {
            //
            // We are not uploading a file from another application, so do our normal file list...
            //

            // Prompt for the files to upload.
            Intent intent = new Intent(getBaseContext(), FilePickerActivity.class);
            intent.putExtra("START_PATH", Environment.getExternalStorageDirectory().getPath());
            intent.putExtra("CAN_SELECT_DIR", false);
            startActivityForResult(intent, 1);
        }

        else {
            // We may need to resolve the actual path of the file from the content resolver.
            String scheme = app.getIntentFile().getScheme();
            // file URIs carry the path directly; content URIs go through the media store DATA
            // column.
            if (scheme.equals(ContentResolver.SCHEME_FILE)) {
                String newIntentFile = app.getIntentFile().getPath();
                app.setIntentFile(null);
                uploadFile(newIntentFile);
            }
            else if (scheme.endsWith(ContentResolver.SCHEME_CONTENT)) {
                String newIntentFile = getRealPathFromURI(app.getIntentFile());
                app.setIntentFile(null);
                uploadFile(newIntentFile);
            }
            else {
                // This should never happen.  Nothing to do...
                Log.e("AlraRel", "MainActivity::doUpload() - Unknown intent scheme: " + scheme);
            }
        }
    }

    /**
     * Queries the media store DATA column for the first row; any failure (no cursor, no row, no
     * column) is logged and yields an empty string.
     */
    private String getRealPathFromURI(Uri contentUri) {
        String res = "";
        try {
            String[] proj = {MediaStore.Images.Media.DATA};
            Cursor cursor = managedQuery(contentUri, proj, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            res = cursor.getString(column_index);
        } catch (Exception e) {
            Log.e("AlraRel", "MainActivity::getRealPathFromURI() - " +
                    "Exception parsing uri: " + e);
            res = "";
        }

        return res;
    }

    /**
     * Dispatches on request code: 6 download destination, 2 destination for a temporary download,
     * 1 files to upload, 7 move destination, and 3 to 5 refresh after the photo and media screens;
     * code 0 from the settings and info screens falls to the default.
     */
    @Override
    public synchronized void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than OK only clears the selection published for the move picker.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 6: {
                    // Download to the selected directory.
                    IAlraRelApplication app = (IAlraRelApplication) getApplication();
                    // The picker returns its choice through the application's selected files;
                    // exactly one is needed here because it names the destination folder.
                    List<File> selectedFiles = app.getSelectedFiles();
                    if (selectedFiles != null && selectedFiles.size() == 1) {
                        doDownload(selectedFiles.get(0).getPath());
                    }

                    // Clear the selected items so we don't leak them.
                    app.setSelectedFiles(null);
                }
                break;

                case 2: {
                    // Move the downloaded temp file to the selected directory.
                    IAlraRelApplication app = (IAlraRelApplication) getApplication();
                    List<File> selectedFiles = app.getSelectedFiles();
                    if (selectedFiles != null && selectedFiles.size() == 1) {
                        // Copies the temporary download into the chosen folder and deletes the
                        // temporary copy.
                        moveFile(_localTempFile, selectedFiles.get(0).getPath());
                    }

                    // Clear the selected items so we don't leak them.
                    app.setSelectedFiles(null);
                }
                break;

                case 1: {
                    // Upload the selected files.
                    IAlraRelApplication app = (IAlraRelApplication) getApplication();
                    List<File> selectedFiles = app.getSelectedFiles();
                    // Any number of picked files is accepted; uploadFiles checks them all before
                    // starting.
                    if (selectedFiles != null && selectedFiles.size() > 0) {
                        uploadFiles(selectedFiles);
                    }

                    // Clear the selected items so we don't leak them.
                    app.setSelectedFiles(null);
                }
                break;

                // The selection published for the move picker is cleared before acting; the picker
                // returns the destination as RESULT_PATH, given a trailing slash below.
                case 7: {
                    ((IAlraRelApplication) getApplication()).setSelectedItems(null);
                    String path = data.getStringExtra("RESULT_PATH");
                    if (path != null) {
                        if (!path.endsWith("/")) {
                            path += "/";
                        }
                        if (_selectMode) {
                            completeMoveMulti(path);
                        } else {
                            completeMove(path);
                        }
                    }
                }
                break;

                case 3:
                case 4:
                case 5:
                    // Refresh after returning from the pictures or media screens.
                    doDeviceRefresh();
                    break;

                default:
                    // Do nothing for items we don't handle.
                    break;
            }
        } else {
            ((IAlraRelApplication) getApplication()).setSelectedItems(null);
        }
    }

    /**
     * Routes a chosen destination folder to the multi-save chain in select mode; otherwise it
     * downloads the current entry into it with _isSavingFile set, so downloadSuccess only reports
     * and scans.
     */
    private void doDownload(String destDir) {
        if (_selectMode) {
            doDownloadMulti(destDir);
        } else {
            IAlraRelApplication app = (IAlraRelApplication) getApplication();

            FileEntry entry = app.getCurrentFileEntry();
            Log.d("AlraRel", "MainActivity::doDownload() - " + destDir);
            if (!destDir.endsWith("/")) {
                destDir += "/";
            }
            String fileName = localFileName(entry);
            if (fileName == null) {
                downloadFailed(destDir);
                return;
            }
            destDir += fileName;

            // Set before execute so downloadSuccess sees it when the task finishes.
            _isSavingFile = true;
            _downloadTask = new DownloadTask(this, destDir, entry.getFullUrl(false, true), entry.getPath(), (entry.getLastModifiedDate() != null) ? entry.getLastModifiedDate().getTime() : System.currentTimeMillis(), entry.getContentLength());
            // Not enough local space cancels the save before anything is written.
            if (!_downloadTask.hasEnoughSpace()) {
                showNoSpaceDialog(false);
                _downloadTask = null;
            } else {
                _downloadTask.execute(WearableSDK.getInstance().getCurrentDevice());
                showSaveDialog();
            }
        }
    }

    /**
     * Files ending in .df2 or .df3 get a three-way prompt: update the firmware with this file,
     * upload it as an ordinary file, or cancel; other files are uploaded directly.
     */
    private void uploadFile(final String uploadFile) {
        if (isFirmwareFile(uploadFile)) {
            // This is a firmware file, allow the user to update the firmware with this file.
            AlertDialog ad = new AlertDialog.Builder(MainActivity.this).create();
            ad.setCancelable(false);
            ad.setCanceledOnTouchOutside(false);
            ad.setIcon(android.R.drawable.ic_dialog_info);
            ad.setTitle(getResources().getString(R.string.firmwareUploadFileTitle));
            ad.setMessage(getResources().getString(R.string.firmwareUploadFileMessage));
            ad.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.firmwareUploadPositive),
                    new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    doFirmwareUpdate(uploadFile);
                }
            });
            ad.setButton(AlertDialog.BUTTON_NEUTRAL, getResources().getString(R.string.firmwareUploadNegative),
                    new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    uploadFileHelper(uploadFile);
                }
            });
            ad.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            try {
                ad.show();
            } catch (WindowManager.BadTokenException ex) {
                Log.e("AlraRel", "MainActivity::uploadFile() - " +
                        "Bad window handle showing dialog -->" + ex);
            }
        } else {
            uploadFileHelper(uploadFile);
        }
    }

    /**
     * Validates the card, then each file against it, then the total size against the device's free
     * space, and only then starts the batch.
     */
    private void uploadFiles(final List<File> files) {
        _validator = new CardValidator(this, new ICardValidationHandler() {
            @Override
            public void cardValidated(boolean okay) {
                if (okay) {
                    // The card is formatted and valid, test if the files fit.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            long totalSpaceNeeded = 0;
                            for (File file : files) {
                                totalSpaceNeeded += file.length();
                                // The first file the validator rejects stops the whole batch;
                                // later files are not checked.
                                if (_validator.isFileOkay(file.getName(), file.length())) {
                                    continue;
                                } else {
                                    // File is not okay to upload to the SDCard.
                                    _validator = null;
                                    return;
                                }
                            }
                            _validator = null;

                            long freeSpace = WearableSDK.getInstance().getCurrentDevice().getFreeSpace();
                            // A free space of zero or less does not block the upload; a positive
                            // value must exceed the total. E.g. three files of 400 MB need 1,200
                            // MB, so 1,000 MB free shows the no-space dialog.
                            if (freeSpace > 0 && freeSpace <= totalSpaceNeeded) {
                                // Not enough space is available.
                                showNoSpaceDialog(true);
                            } else {
                                // Store the files to upload in the global scope.
                                _filesToUpload = (ArrayList<File>) files;
                                // Set to -1 because uploadNextFile increments before use.
                                _fileUploadIndex = -1;

                                // Start uploading the files one at a time.
                                showMultipleUploadBox();
                                uploadNextFile();
                            }
                        }
                    });
                }
            }
        });

        // Validate the card.
        _validator.validateCard();
    }

    /**
     * Uploads one file of the batch per call; uploadSuccess calls it again, and once the index
     * reaches the list size the batch is closed and the folder reloaded.
     */
    private void uploadNextFile() {
        _fileUploadIndex++;
        if (_filesToUpload.size() == _fileUploadIndex) {
            // All done: clear data, update title and hide box.
            _filesToUpload = null;
            updateTitle();
            hideUploadDialog();

            // Now we can build our file list.
            showLoadingDataBox();
            loadFileList();
        } else {
            // Show the next one.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Message and maximum are refreshed for each file; the box may already be gone
                    // if the user cancelled.
                    if (_uploadBox != null) {
                        _uploadBox.setMessage(getResources().getString(R.string.uploadingMultiple, _fileUploadIndex + 1, _filesToUpload.size()));

                        long totalSize = 0;
                        try {
                            totalSize = _filesToUpload.get(_fileUploadIndex).length();
                        } catch (Exception e) {
                            Log.e("AlraRel", "Exception determining current upload item: " + e);
                        }

                        _uploadBox.setMax((int) (totalSize / 1024L));
                    }
                }
            });

            File currentFile = _filesToUpload.get(_fileUploadIndex);
            IAlraRelApplication app = (IAlraRelApplication) getApplication();
            // Each file goes into the current directory; the task reports back through
            // uploadSuccess, uploadFailed or uploadFailedDiskFull on this activity.
            _uploadTask = new UploadTask(
                    this,
                    currentFile.getPath(),
                    app.getCurrentDirectory().getPath(),
                    true
            );
            _uploadTask.execute(WearableSDK.getInstance().getCurrentDevice());
        }
    }

    /**
     * Single-file upload: validates the card and the file, checks free space and then starts one
     * UploadTask with its own progress box.
     */
    private void uploadFileHelper(final String uploadFile) {
        _validator = new CardValidator(this, new ICardValidationHandler() {
            @Override
            public void cardValidated(boolean okay) {
                if (okay) {
                    // The card is formatted and valid, test if the file fits.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            IAlraRelApplication app = (IAlraRelApplication) getApplication();

                            Log.d("AlraRel", "MainActivity::uploadFileHelper() - " + uploadFile);
                            File file = new File(uploadFile);
                            if (_validator.isFileOkay(file.getName(), file.length())) {
                                // File is okay to upload to the SDCard.
                                _validator = null;
                                long freeSpace = WearableSDK.getInstance().getCurrentDevice().getFreeSpace();
                                // Same free-space rule as uploadFiles, applied to one file.
                                if (freeSpace > 0 && freeSpace <= file.length()) {
                                    // Not enough space is available.
                                    showNoSpaceDialog(true);
                                } else {
                                    // Do the single file upload.
                                    showUploadBox(file.length());
                                    _uploadTask = new UploadTask(
                                            MainActivity.this,
                                            uploadFile,
                                            app.getCurrentDirectory().getPath(),
                                            true
                                    );
                                    _uploadTask.execute(WearableSDK.getInstance().getCurrentDevice());
                                }
                            } else {
                                // File is not okay to upload to the SDCard.
                                _validator = null;
                            }
                        }
                    });
                }
            }
        });

        // Validate the card.
        _validator.validateCard();
    }

    /**
     * Lower-cases with Locale.US so the match does not depend on the device language, e.g.
     * "FW.DF3" matches.
     */
    private boolean isFirmwareFile(String filePath) {
        return filePath.toLowerCase(Locale.US).endsWith(".df2") ||
                filePath.toLowerCase(Locale.US).endsWith(".df3");
    }

    /**
     * A running batch moves to its next file; a single upload refreshes the title, closes the box
     * and reloads the folder.
     */
    @Override
    public void uploadSuccess(String localFile) {
        // If multiple files loaded, do the next upload here.
        if (_filesToUpload != null) {
            uploadNextFile();
        } else {
            updateTitle();
            hideUploadDialog();

            // Now we can build our file list.
            showLoadingDataBox();
            loadFileList();
        }
    }

    @Override
    public void uploadFailed(boolean cardIssue, final String localFile) {
        // Fetches fresh device settings to explain the failure: no card or no card 0 (split by USB
        // mode), card not mounted, card read-only, or a generic error; if the settings can't be
        // fetched the generic error is shown. Either way the batch is dropped and the folder
        // reloaded.
        SettingsTask task = new SettingsTask(
                WearableSDK.getInstance().getCurrentDevice().getAddress(),
                WearableSDK.getInstance().getCurrentDevice().getPort(),
                true,
                new ISettingsTaskHandler() {
                    @Override
                    public void settingsSuccessful(ISettingsManager newSettings) {
                        // Hide the upload box.
                        hideUploadDialog();
                        _filesToUpload = null;

                        // Work out why the upload failed from the card state.
                        if (newSettings.getNumberOfCards() == 0) {
                            if (newSettings.getUSBMode()) {
                                showMessageBox(android.R.drawable.ic_dialog_alert, R.string.fileUploadTitle,
                                        R.string.fileUploadErrorMessageCardUSB, null);
                            } else {
                                showMessageBox(android.R.drawable.ic_dialog_alert, R.string.fileUploadTitle,
                                        R.string.fileUploadErrorMessageNoCard, null);
                            }
                        } else {
                            CardInfo card = newSettings.getCard(0);
                            if (card == null) {
                                if (newSettings.getUSBMode()) {
                                    showMessageBox(android.R.drawable.ic_dialog_alert, R.string.fileUploadTitle,
                                            R.string.fileUploadErrorMessageCardUSB, null);
                                } else {
                                    showMessageBox(android.R.drawable.ic_dialog_alert, R.string.fileUploadTitle,
                                            R.string.fileUploadErrorMessageNoCard, null);
                                }
                            } else {
                                if (card.getStatus() != CardStatus.CS_Mounted) {
                                    showMessageBox(android.R.drawable.ic_dialog_alert, R.string.fileUploadTitle,
                                            R.string.fileUploadErrorMessageNotMounted, null);
                                } else {
                                    // Read-only is only reported when the card supplies a
                                    // read-only flag and that flag is set.
                                    if (card.hasReadOnlyFlag()) {
                                        if (card.isReadOnly()) {
                                            showMessageBox(android.R.drawable.ic_dialog_alert, R.string.fileUploadTitle,
                                                    R.string.fileUploadErrorMessageReadOnly, null);
                                        } else {
                                            showMessageBox(android.R.drawable.ic_dialog_alert, R.string.fileUploadTitle,
                                                    R.string.fileUploadErrorMessage, null);
                                        }
                                    } else {
                                        // No basis for a read-only check, so show the generic error message.
                                        showMessageBox(android.R.drawable.ic_dialog_alert, R.string.fileUploadTitle,
                                                R.string.fileUploadErrorMessage, null);
                                    }
                                }
                            }
                        }

                        // Now we can build our file list.
                        showLoadingDataBox();
                        loadFileList();
                    }

                    @Override
                    public void settingsFailed() {
                        // We probably failed to connect to the server.
                        _filesToUpload = null;
                        hideUploadDialog();
                        showMessageBox(android.R.drawable.ic_dialog_alert, R.string.fileUploadTitle,
                                R.string.fileUploadErrorMessage, null);

                        // Now we can build our file list.
                        showLoadingDataBox();
                        loadFileList();
                    }
                }
        );
        task.execute(WearableSDK.getInstance().getCurrentDevice());
    }

    @Override
    public void uploadFailedDiskFull(String localFile) {
        // Hide the upload box and inform the user.
        hideUploadDialog();
        // Clearing the batch makes any later uploadSuccess behave as a single upload.
        _filesToUpload = null;
        showMessageBox(android.R.drawable.ic_dialog_alert, R.string.uploadNoSpaceTitle,
                R.string.uploadNoSpaceMessage, null);

        // Now we can build our file list.
        showLoadingDataBox();
        loadFileList();
    }

    @Override
    public void downloadSuccess(String localFile) {
        // The save box is closed first on both the save and the open paths.
        hideSaveDialog();

        // If we are saving a file, just say that we are done.
        if (_isSavingFile) {
            _isSavingFile = false;

            // Add the file to the media library.
            if (_mediaScanner.isConnected()) {
                // Saved files are handed to the media scanner only while it is connected.
                _mediaScanner.scanFile(localFile, null);
            }

            showMessageBox(android.R.drawable.ic_dialog_info, R.string.fileChooseCopyFrom, R.string.downloadCompleteMessage, null);
        } else {
            // Otherwise do our normal startup to show the file.
            File localFileObj = new File(localFile);
            // The temporary download is opened here: the resolution done in
            // canOpenFileAfterDownload is repeated against the real file.
            Uri uri = Uri.fromFile(localFileObj);
            Intent newIntent = new Intent(Intent.ACTION_VIEW);
            newIntent.setDataAndType(uri, _downloadingEntry.getContentType());
            newIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // Figure out if there are any matches for this content type.
            boolean canStart = false;
            List<ResolveInfo> startList = getPackageManager().queryIntentActivities(newIntent, 0);
            List<Intent> targetedShareIntents = new ArrayList<>();

            // If there are no matches, or only one that starts with our app name, continue on.
            if (startList == null || startList.size() == 0) {
                canStart = false;
            } else if (startList.size() == 1 && (startList.get(0).toString().contains("AlraRel") || startList.get(0).toString().contains("AirCruzer"))) {
                canStart = false;
            } else {
                // Strip out the ones that are our own apps.
                for (ResolveInfo info : startList) {
                    // If this application accepts this file type, add the app specifically
                    String name = info.activityInfo.packageName;
                    if (name.contains("AlraRel") || name.contains("AirCruzer")) {
                        continue;
                    }

                    Intent targetedIntent = new Intent(Intent.ACTION_VIEW);
                    targetedIntent.setDataAndType(uri, _downloadingEntry.getContentType());
                    targetedIntent.setPackage(name);
                    targetedShareIntents.add(targetedIntent);
                }

                // If there are matches, we can start.
                canStart = targetedShareIntents.size() >= 1;
            }

            // The last targeted intent becomes the chooser's main intent and the rest are passed
            // as initial intents, so the chooser lists only the outside apps.
            if (canStart) {
                // Pop the last one off the targeted intents list so we can make this into the chooser and add the
                // other intents apps to the list to show, but not launch.
                Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(targetedShareIntents.size() - 1), getResources().getText(R.string.completeActionUsing));
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[]{}));

                try {
                    startActivity(chooserIntent);

                } catch (ActivityNotFoundException ex) {
                    // If no activity can take the chooser, the user is offered a save and the temp
                    // path is kept for the Cancel cleanup.
                    _localTempFile = localFile;
                    doAskForSave();
                }
            } else {
                // With no outside viewer the temp file is kept and the user picks a folder to move
                // it to (request code 2).
                _localTempFile = localFile;

                doCopyFile();
            }
        }
    }

    /**
     * Save starts a temporary download of _downloadingEntry; Cancel deletes the temp file when one
     * exists.
     */
    private void doAskForSave() {
        AlertDialog ad = new AlertDialog.Builder(MainActivity.this).create();
        ad.setCancelable(false);
        ad.setCanceledOnTouchOutside(false);
        ad.setIcon(android.R.drawable.ic_dialog_alert);
        // The title shows the full name of the entry being handled.
        ad.setTitle(_downloadingEntry.getDisplayName() + _downloadingEntry.getExtension());
        ad.setMessage(getResources().getString(R.string.startIntentMessage));
        ad.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.save),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        doDownloadToTemp(_downloadingEntry);
                    }
                }
        );
        ad.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        // Clean up the temp file.
                        if (_localTempFile != null) {
                            File tempFile = new File(_localTempFile);
                            tempFile.delete();
                        }
                    }
                }
        );
        try {
            ad.show();
        } catch (WindowManager.BadTokenException ex) {
            Log.e("AlraRel", "MainActivity::doAskForSave() - " +
                    "Bad window handle showing dialog -->" + ex);
        }
    }

    /**
     * Picks the folder for a temporary download that nothing could open; the result comes back
     * with request code 2 and moveFile copies it there.
     */
    protected void doCopyFile() {
        // Prompt for the local directory to place it.
        Intent intent = new Intent(getBaseContext(), FilePickerActivity.class);
        intent.putExtra("START_PATH", Environment.getExternalStorageDirectory().getPath());
        intent.putExtra("CAN_SELECT_DIR", true);
        startActivityForResult(intent, 2);
    }

    /**
     * Copies the input into the output folder under the same name in 1 KB chunks, then deletes the
     * input in finally, so the input is removed on both the success and the error path.
     */
    protected void moveFile(String inputPath, String outputPath) {
        // Add a slash if we need it.
        if (!outputPath.endsWith("/")) {
            outputPath += "/";
        }

        // Copy the file data.
        File inputFile = new File(inputPath);
        OutputStream out = null;
        InputStream in = null;
        try {
            // The output name is the input's file name appended to the folder path, which now ends
            // with a slash.
            out = new FileOutputStream(outputPath + inputFile.getName());
            in = new FileInputStream(inputFile);

            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            out.flush();

            // Streams are closed here and again by closeQuietly in finally, which covers the error
            // path.
            in.close();
            out.close();
        }
        catch (IOException e) {
            Log.d("AlraRel", "MainActivity::moveFile() - " +
                    "Error copying file: " + e);
            showMessageBox(android.R.drawable.ic_dialog_alert,
                    R.string.fileSaveTitle,
                    R.string.fileSaveErrorMessage,
                    null);
        }
        finally {
            closeQuietly(in);
            closeQuietly(out);

            // Delete the original file.
            inputFile.delete();
        }
    }

    /**
     * Null-safe close that logs instead of throwing, so the finally block can't replace an earlier
     * exception.
     */
    private static void closeQuietly(java.io.Closeable stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                Log.d("AlraRel", "MainActivity::closeQuietly() - " +
                        "Error closing stream: " + e);
            }
        }
    }

    @Override
    public void downloadFailed(String localFile) {
        // Closes the box before the error message so the message is not hidden behind it.
        hideSaveDialog();

        // Error saving the file, prompt to the user.
        _isSavingFile = false;
        // _isSavingFile is reset just above so the next download is not treated as a save.
        showMessageBox(android.R.drawable.ic_dialog_alert, R.string.fileSaveTitle,
                R.string.fileSaveErrorMessage, null);
    }

    @Override
    public void downloadUpdate(final long bytesSoFar) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (_saveBox != null) {
                    // Bytes are shown in KB to match the maximum, e.g. 1,536,000 bytes shows as
                    // 1500.
                    _saveBox.setProgress((int) (bytesSoFar / 1024L));
                }
            }
        });
    }

    @Override
    public void uploadUpdate(final long bytesSoFar) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (_uploadBox != null) {
                    // Same KB scaling as the download bar, posted to the UI thread.
                    _uploadBox.setProgress((int) (bytesSoFar / 1024L));
                }
            }
        });
    }

    /**
     * Started with request code 4; an OK return refreshes the device.
     */
    private void doPicturesImport() {
        // Launch pictures activity to import everything.
        Intent intent = new Intent(getBaseContext(), PictureExportTabsActivity.class);
        startActivityForResult(intent, 4);
    }

    /**
     * Started with request code 3; an OK return refreshes the device.
     */
    private void doPicturesExport() {
        // Launch pictures activity to export everything.
        Intent intent = new Intent(getBaseContext(), PictureImportTabsActivity.class);
        startActivityForResult(intent, 3);
    }

    @Override
    public void thumbnailLoaded(final FileEntry entry) {
        // Find the file in the adapter, and if it is visible, update its thumbnail view.
        final int position = _adapter.getEntries().indexOf(entry);
        // indexOf relies on FileEntry equality; -1 means the entry is no longer in the adapter,
        // e.g. after a folder change, and the thumbnail is ignored.
        if (position != -1) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (_gridView) {
                        // Asks for the thumbnail at the same 256 × 256 center-crop size the loader
                        // produced; null means none is ready and nothing is drawn.
                        Bitmap bmp = entry.getThumbnail(
                                256,
                                256,
                                ThumbnailScaleType.TST_CenterCrop
                        );
                        if (bmp != null) {
                            int first = getGridView().getFirstVisiblePosition();
                            int last = getGridView().getLastVisiblePosition();

                            // Child views are indexed from the first visible position: with
                            // positions 10 to 17 on screen, position 13 is child 3.
                            if (position >= first && position <= last) {
                                // Find the view and update the image.
                                View convertView = getGridView().getChildAt(position - first);

                                ImageView imageView = (ImageView) convertView.findViewById(R.id.thumbnail);
                                imageView.setImageBitmap(bmp);
                                imageView.setVisibility(View.VISIBLE);
                            }
                        }
                    } else {
                        Bitmap bmp = entry.getThumbnail(
                                256,
                                256,
                                ThumbnailScaleType.TST_CenterCrop
                        );
                        if (bmp != null) {
                            int first = getListView().getFirstVisiblePosition();
                            int last = getListView().getLastVisiblePosition();
                            if (position >= first && position <= last) {
                                // Find the view and update the image.
                                View convertView = getListView().getChildAt(position - first);

                                ImageView imageView = (ImageView) convertView.findViewById(R.id.thumbnail);
                                imageView.setImageBitmap(bmp);
                                imageView.setVisibility(View.VISIBLE);

                                // Only list rows show video durations and bitrate colours; the
                                // grid branch sets the image alone.
                                if (entry.isSupportedVideo()) {
                                    TextView duration = (TextView) convertView.findViewById(R.id.durationText);

                                    // Parse the duration in milliseconds.
                                    long durationMs = entry.getVideoDuration();
                                    // Example: 3,725,000 ms gives 3725 s, so 5 seconds, 62 % 60 =
                                    // 2 minutes and 1 hour, shown as "1:02:05"; 95,000 ms shows
                                    // "1:35" and 9,000 ms "0:09".
                                    if (durationMs > 0) {
                                        int seconds = (int) (durationMs / 1000) % 60;
                                        int minutes = (int) ((durationMs / (1000*60)) % 60);
                                        int hours   = (int) ((durationMs / (1000*60*60)) % 24);

                                        String strDuration;
                                        if (hours > 0) {
                                            strDuration = String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
                                        } else if (minutes > 0) {
                                            strDuration = String.format(Locale.US, "%d:%02d", minutes, seconds);
                                        } else {
                                            strDuration = String.format(Locale.US, "0:%02d", seconds);
                                        }
                                        duration.setText(strDuration);
                                        duration.setVisibility(View.VISIBLE);
                                    }

                                    // Bitrate warning color change.
                                    duration.setBackgroundColor(0x88000000);
                                    // The label gets its default dark background and white text
                                    // first, so a row without a warning shows neither warning
                                    // colour.
                                    duration.setTextColor(Color.WHITE);
                                    // A threshold of zero or less disables that level, and the
                                    // error level is checked first, so a bitrate above both
                                    // thresholds shows the red style.
                                    long bitrate = entry.getVideoBitrate();
                                    if (bitrate > 0 && WearableSDK.getInstance().getCurrentDevice() != null) {
                                        ISettingsManager settings = WearableSDK.getInstance().getCurrentDevice().getDeviceSettings();
                                        if (settings != null) {
                                            // Set the duration text to yellow or red as needed.
                                            if (bitrate > settings.getVideoBitrateError() && settings.getVideoBitrateError() > 0) {
                                                duration.setBackgroundColor(0xAAFF0000);
                                                duration.setTextColor(Color.BLACK);
                                            } else if (bitrate > settings.getVideoBitrateWarn() && settings.getVideoBitrateWarn() > 0) {
                                                duration.setBackgroundColor(0xAAFFFF00);
                                                duration.setTextColor(Color.BLACK);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            });
        }
    }

    @Override
    public Bitmap getDefaultMusicImage() {
        // Decoded from resources on each call rather than cached.
        return BitmapFactory.decodeResource(getResources(), R.drawable.music_thumb);
    }

    @Override
    public void toggleSelect(FileEntry entry) {
    }

    /**
     * The flag picks the upload or the download wording for the title and message.
     */
    private void showNoSpaceDialog(boolean upload) {
        AlertDialog ad = new AlertDialog.Builder(MainActivity.this).create();
        ad.setCancelable(false);
        ad.setCanceledOnTouchOutside(false);
        ad.setIcon(android.R.drawable.ic_dialog_alert);
        ad.setTitle(getResources().getString(upload ? R.string.uploadNoSpaceTitle : R.string.downloadNoSpaceTitle));
        ad.setMessage(getResources().getString(upload ? R.string.uploadNoSpaceMessage : R.string.downloadNoSpaceMessage));
        ad.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.dismiss),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        try {
            ad.show();
        } catch (WindowManager.BadTokenException ex) {
            Log.e("AlraRel", "MainActivity::showNoSpaceDialog() - " +
                    "Bad window handle showing dialog -->" + ex);
        }
    }

    private void completeMove(String path) {
        // Moves the current entry to the picked folder; the result arrives in moveRenameSuccessful
        // or moveRenameFailed with move set.
        IAlraRelApplication app = (IAlraRelApplication) getApplication();
        FileEntry entry = app.getCurrentFileEntry();

        MoveRenameTask mrTask = new MoveRenameTask(this, entry, path, true);
        mrTask.execute(WearableSDK.getInstance().getCurrentDevice());
    }

    private void getNewFileName(final FileEntry entry) {
        // Get the new file name.
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        // Rename prompt pre-filled with the full current name; OK checks emptiness, card-format
        // rules and exact name clashes in the cached listing before starting a rename, and each
        // rejection reopens this prompt through showBadName or showAlreadyExists.
        View layout = LayoutInflater.from(this).inflate(R.layout.rename_alert, null);
        final EditText input = (EditText) layout.findViewById(R.id.nameField);

        alert.setView(layout);
        if (entry.isDirectory()) {
            alert.setTitle(R.string.renameDialogTitleDirectory);
            alert.setMessage(R.string.renameDialogMessageDirectory);
        } else {
            alert.setTitle(R.string.renameDialogTitleFile);
            alert.setMessage(R.string.renameDialogMessageFile);
        }
        // Suggestions are turned off so the keyboard does not alter file names.
        input.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_CLASS_TEXT);
        String defaultName = entry.getDisplayName() + entry.getExtension();
        input.setText(defaultName);

        // Okay button.
        alert.setPositiveButton(R.string.rename, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // Hide the android keyboard.
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                // The keyboard forced open below is hidden again on either button.
                imm.hideSoftInputFromWindow(input.getWindowToken(), 0);

                dialog.dismiss();
                String value = input.getText().toString();

                // Is the filename okay?
                if (value.length() == 0) {
                    showBadName(entry, value);
                    return;
                } else if (!CardInfo.isValidNameForFormat(value, getCurrentCardFormat())) {
                    showBadName(entry, value);
                    return;
                }

                // Is the name already in use?
                IAlraRelApplication app = (IAlraRelApplication) getApplication();
                List<FileEntry> entryList;
                entryList = FileListTask.cachedFileEntriesForPath(app.getCurrentDirectory().getPath());
                if (entryList != null) {
                    Iterator<FileEntry> it = entryList.iterator();
                    while (it.hasNext()) {
                        FileEntry cur = it.next();
                        String curName = cur.getDisplayName() + cur.getExtension();
                        // equals here is case-sensitive, unlike the folder check in
                        // directoryExists, so "Photo.jpg" and "photo.jpg" do not clash.
                        if (curName.equals(value)) {
                            showAlreadyExists(entry, value);
                            return;
                        }
                    }

                    // The name is good, do our thing.
                    MoveRenameTask mrTask = new MoveRenameTask(MainActivity.this, entry, value, false);
                    // The last argument false makes this a rename, with the new name in place of a
                    // destination path.
                    mrTask.execute(WearableSDK.getInstance().getCurrentDevice());
                }
            }
        });
        alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // Hide the android keyboard.
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(input.getWindowToken(), 0);

                // Cancelling restarts the thumbnails stopped in doItemRename.
                dialog.dismiss();

                // Restart the thumbnail task.
                startThumbnailTask(_adapter.getEntries());
            }
        });

        // Show the android keyboard.
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // The keyboard is forced open so the name field can be edited at once.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

        // Show.
        alert.show();
    }

    /**
     * OK reopens the rename prompt for the same entry; the message shows the name the user typed.
     */
    private void showAlreadyExists(final FileEntry entry, String name) {
        AlertDialog ad = new AlertDialog.Builder(MainActivity.this).create();
        ad.setCancelable(false);
        ad.setIcon(android.R.drawable.ic_dialog_alert);
        if (entry.isDirectory()) {
            ad.setTitle(getResources().getString(R.string.renameDialogDuplicateNameTitleDirectory));
        } else {
            ad.setTitle(getResources().getString(R.string.renameDialogDuplicateNameTitleFile));
        }
        ad.setMessage(getResources().getString(R.string.renameDialogDuplicateNameMessage, name));
        ad.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.okay),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        getNewFileName(entry);
                    }
                });
        try {
            ad.show();
        } catch (WindowManager.BadTokenException ex) {
            Log.e("AlraRel", "MainActivity::showAlreadyExists() - " +
                    "Bad window handle showing dialog -->" + ex);
        }
    }

    /**
     * Same flow as showAlreadyExists for names rejected as empty or invalid for the card format.
     */
    private void showBadName(final FileEntry entry, String name) {
        AlertDialog ad = new AlertDialog.Builder(MainActivity.this).create();
        ad.setCancelable(false);
        ad.setIcon(android.R.drawable.ic_dialog_alert);
        if (entry.isDirectory()) {
            ad.setTitle(getResources().getString(R.string.renameDialogBadNameTitleDirectory));
        } else {
            ad.setTitle(getResources().getString(R.string.renameDialogBadNameTitleFile));
        }
        ad.setMessage(getResources().getString(R.string.renameDialogBadNameMessage, name));
        ad.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.okay),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        getNewFileName(entry);
                    }
                });
        try {
            ad.show();
        } catch (WindowManager.BadTokenException ex) {
            Log.e("AlraRel", "MainActivity::showBadName() - " +
                    "Bad window handle showing dialog -->" + ex);
        }
    }

    private void showMoveRenameFailed(final FileEntry entry, boolean move) {
        // The title depends on folder or file and on move or rename; the message depends only on
        // move or rename.
        AlertDialog ad = new AlertDialog.Builder(MainActivity.this).create();
        ad.setCancelable(false);
        ad.setIcon(android.R.drawable.ic_dialog_alert);
        if (entry.isDirectory()) {
            if (move) {
                ad.setTitle(getResources().getString(R.string.moveDialogErrorTitleDirectory));
            } else {
                ad.setTitle(getResources().getString(R.string.renameDialogErrorTitleDirectory));
            }
        } else {
            if (move) {
                ad.setTitle(getResources().getString(R.string.moveDialogErrorTitleFile));
            } else {
                ad.setTitle(getResources().getString(R.string.renameDialogErrorTitleFile));
            }
        }
        if (move) {
            ad.setMessage(getResources().getString(R.string.moveDialogErrorMessage));
        } else {
            ad.setMessage(getResources().getString(R.string.renameDialogErrorMessage));
        }
        ad.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.okay),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        try {
            ad.show();
        } catch (WindowManager.BadTokenException ex) {
            Log.e("AlraRel", "MainActivity::showMoveRenameFailed() - " +
                    "Bad window handle showing dialog -->" + ex);
        }
    }

    /**
     * A rename reloads the folder from the device because the entry's name changed; a move only
     * removes the entry from the cached listing and redraws.
     */
    @Override
    public void moveRenameSuccessful(FileEntry entry, boolean move) {
        // If we renamed an item, reload the file list.
        if (!move) {
            showLoadingDataBox();
            loadFileList();
        } else {
            IAlraRelApplication app = (IAlraRelApplication) getApplication();
            if (_gridView) {
                if (getGridView().getFirstVisiblePosition() != 0) {
                    app.getCurrentDirectory().setListViewState(getGridView().onSaveInstanceState());

                } else {
                    app.getCurrentDirectory().setListViewState(null);
                }
            } else {
                if (getListView().getFirstVisiblePosition() != 0) {
                    app.getCurrentDirectory().setListViewState(getListView().onSaveInstanceState());

                } else {
                    app.getCurrentDirectory().setListViewState(null);
                }
            }

            List<FileEntry> curEntries;
            curEntries = FileListTask.cachedFileEntriesForPath(app.getCurrentDirectory().getPath());
            if (curEntries != null) {
                // The moved entry is no longer in this folder, so it is removed from the cache
                // instead of reloading the listing.
                curEntries.remove(entry);
                FileListTask.updateCachedFileEntriesForPath(app.getCurrentDirectory().getPath(), curEntries);
            }

            // Update the ListView with the last cached entries.
            updateFileList(app.getCurrentDirectory().getListViewState(), false);

            // Force a title update to be done.
            updateTitle();

            // Restart the thumbnail task.
            startThumbnailTask(curEntries);
        }
    }

    /**
     * Shows the error, then restarts thumbnails from the adapter's current entries, which
     * doItemRename had stopped.
     */
    @Override
    public void moveRenameFailed(boolean cardIssue, FileEntry entry, boolean move) {
        // Inform the user.
        showMoveRenameFailed(entry, move);

        // Restart the thumbnail task.
        startThumbnailTask(_adapter.getEntries());
    }
}

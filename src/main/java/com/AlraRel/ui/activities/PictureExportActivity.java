package com.AlraRel.ui.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.AlraRel.IAlraRelApplication;
import com.AlraRel.R;
import com.AlraRel.ui.PictureItem;
import com.lorberia.sdk.data.FileEntry;
import com.lorberia.sdk.impl.WearableSDK;
import com.lorberia.sdk.tasks.DownloadTask;
import com.lorberia.sdk.tasks.IDownloadTaskHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The picture export screen. Copies pictures from the device
 * to the phone's Pictures folder, one DownloadTask at a time. Started from PicturesActivity with the
 * int extra "PictureID" it copies the application's current file entry; started from
 * PictureExportPickerActivity without extras it copies the application's selected picture items.
 * The copy starts with the export button. The result is RESULT_OK when every picture was copied.
 */
public class PictureExportActivity extends Activity implements IDownloadTaskHandler
{
    private final ArrayList<FileEntry> _entries = new ArrayList<FileEntry>();
    private DownloadTask _downloadTask = null;
    private File _folder;

    /**
     * Position in _entries of the picture being copied.
     */
    private int _index = 0;
    private int _failed = 0;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.picture_export);
        setTitle(R.string.exportPhotos);

        IAlraRelApplication app = (IAlraRelApplication) getApplication();
        app.setCurrentActivity(this);

        if (getIntent().hasExtra("PictureID"))
        {
            // The viewer stores the shown picture as the current file entry; the extra only marks
            // the single-picture case.
            if (app.getCurrentFileEntry() != null)
            {
                _entries.add(app.getCurrentFileEntry());
            }
        }
        else
        {
            List<PictureItem> items = app.getSelectedPictureItems();

            if (items != null)
            {
                for (PictureItem item : items)
                {
                    _entries.add(item.getEntry());
                }
            }
        }

        getLoadingBar().setVisibility(View.INVISIBLE);

        if (_entries.isEmpty())
        {
            getExportButton().setEnabled(false);
            showMessage(R.string.noPictureItemsTitle, R.string.noPictureItemsMessage, RESULT_CANCELED);
            return;
        }

        if (_entries.size() == 1)
        {
            getCountText().setText(R.string.exportPhotoCountSingle);
        }
        else
        {
            getCountText().setText(getResources().getString(R.string.exportPhotoCountPlural, _entries.size()));
        }

        getExportButton().setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                startExport();
            }
        });
    }

    @Override
    public void onStop()
    {
        IAlraRelApplication app = (IAlraRelApplication) getApplication();
        // Only this screen's own registration is cleared; the next screen may already hold it.
        if (app.getCurrentActivity() == this)
            app.setCurrentActivity(null);
        super.onStop();
    }

    @Override
    public void onRestart()
    {
        super.onRestart();
        IAlraRelApplication app = (IAlraRelApplication) getApplication();
        app.setCurrentActivity(this);
    }

    @Override
    protected void onDestroy()
    {
        // A cancelled task makes no more calls back, so a closed screen is not updated.
        if (_downloadTask != null)
        {
            _downloadTask.cancel(true);
            _downloadTask = null;
        }

        super.onDestroy();
    }

    private TextView getCountText()
    {
        return (TextView) findViewById(R.id.exportPictureCount);
    }

    private ProgressBar getLoadingBar()
    {
        return (ProgressBar) findViewById(R.id.loadingImageBar);
    }

    private Button getExportButton()
    {
        return (Button) findViewById(R.id.exportButton);
    }

    private void startExport()
    {
        // The pictures go to a folder named by galleryPath inside the phone's Pictures folder.
        _folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), getString(R.string.galleryPath));
        _folder.mkdirs();

        if (!_folder.isDirectory())
        {
            Log.e("AlraRel", "PictureExportActivity::startExport() - Can't create " + _folder);
            showMessage(R.string.photoDownloadErrorTitle, R.string.photoDownloadErrorMessage, RESULT_CANCELED);
            return;
        }

        getExportButton().setEnabled(false);
        getLoadingBar().setMax(100 * _entries.size());
        getLoadingBar().setProgress(0);
        getLoadingBar().setVisibility(View.VISIBLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        _index = 0;
        _failed = 0;
        downloadNext();
    }

    /**
     * Starts the copy of the picture at _index, or ends the export when all are done.
     */
    private void downloadNext()
    {
        if (_index == _entries.size())
        {
            finishExport();
            return;
        }

        FileEntry entry = _entries.get(_index);
        getCountText().setText(getResources().getString(R.string.downloadingPhotos, _index + 1, _entries.size()));
        getLoadingBar().setProgress(100 * _index);

        // File.getName() keeps only the last path component, so the copy stays inside the folder.
        String name = new File(entry.getDisplayName() + entry.getExtension()).getName();
        if (name.length() == 0 || name.equals(".") || name.equals(".."))
        {
            downloadFailed(name);
            return;
        }

        String localPath = new File(_folder, name).getAbsolutePath();

        long modified = entry.getLastModifiedDate() != null ? entry.getLastModifiedDate().getTime() : System.currentTimeMillis();
        _downloadTask = new DownloadTask(this, localPath, entry.getFullUrl(false, true), entry.getPath(), modified, entry.getContentLength());

        // Running out of space ends the export; the pictures after this one are not tried.
        if (!_downloadTask.hasEnoughSpace())
        {
            _downloadTask = null;
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            showMessage(R.string.downloadNoSpaceTitle, R.string.downloadNoSpaceMessage, RESULT_CANCELED);
            return;
        }

        _downloadTask.execute(WearableSDK.getInstance().getCurrentDevice());
    }

    /**
     * RESULT_OK only when every picture was copied; otherwise the picker stays open with its
     * selection.
     */
    private void finishExport()
    {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getLoadingBar().setProgress(getLoadingBar().getMax());

        if (_failed == 0)
        {
            showMessage(R.string.photoDownloadCompleteTitle, R.string.photoDownloadCompleteMessage, RESULT_OK);
        }
        else
        {
            showMessage(R.string.photoDownloadErrorTitle, R.string.photoDownloadErrorMessage, RESULT_CANCELED);
        }
    }

    /**
     * Shows a message; its button closes this screen with the given result.
     */
    private void showMessage(int title, int message, final int result)
    {
        AlertDialog ad = new AlertDialog.Builder(PictureExportActivity.this).create();

        ad.setCancelable(false);
        ad.setCanceledOnTouchOutside(false);
        ad.setIcon(result == RESULT_OK ? android.R.drawable.ic_dialog_info : android.R.drawable.ic_dialog_alert);
        ad.setTitle(getResources().getString(title));
        ad.setMessage(getResources().getString(message));
        ad.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.okay), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
                setResult(result, getIntent());
                finish();
            }
        });

        try
        {
            ad.show();
        }
        catch (WindowManager.BadTokenException ex)
        {
            Log.e("AlraRel", "PictureExportActivity::showMessage() - Bad window handle showing dialog -->" + ex);
        }
    }

    // IDownloadTaskHandler. Success and failure arrive on the UI thread, progress on the
    // download's thread.

    @Override
    public void downloadSuccess(String resultPath)
    {
        _downloadTask = null;

        // Adds the copy to the phone's gallery.
        MediaScannerConnection.scanFile(this, new String[] { resultPath }, null, null);

        _index++;
        downloadNext();
    }

    @Override
    public void downloadFailed(String resultPath)
    {
        Log.e("AlraRel", "PictureExportActivity::downloadFailed() - Error copying " + resultPath);
        _downloadTask = null;
        _failed++;

        _index++;
        downloadNext();
    }

    @Override
    public void downloadUpdate(final long progress)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (_index < _entries.size())
                {
                    long length = _entries.get(_index).getContentLength();

                    // Example: 512000 of 2048000 bytes of the third picture gives 200 + 25.
                    if (length > 0)
                    {
                        getLoadingBar().setProgress(100 * _index + (int) (100 * progress / length));
                    }
                }
            }
        });
    }
}

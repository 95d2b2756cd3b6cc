/*
 * Shows the image entries of the application's current directory as a swipeable gallery with slide
 * show, previous, next, shuffle, repeat, export and close controls. resumeCore builds a sorted
 * list and a same-sized shuffle list from the cached directory listing and positions the gallery.
 * Every selection change goes through getImageAtIndex, which queues the current, next and previous
 * positions and fetches them one DownloadImageTask at a time; each task's callbacks start the next
 * request. The application object holds the current image index shared by these methods, and
 * storing -1 forces a reload. Two one-shot java.util.Timer tasks of 5 seconds advance the slide
 * show and hide the controls, posting view changes back with runOnUiThread.
 */
package com.AlraRel.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.AlraRel.IAlraRelApplication;
import com.AlraRel.R;
import com.AlraRel.ui.AlraRelGallery;
import com.AlraRel.ui.ConnectivityHelper;
import com.AlraRel.ui.IConnectivityHandler;
import com.AlraRel.ui.PictureGalleryAdapter;
import com.lorberia.sdk.data.FileEntry;
import com.lorberia.sdk.impl.WearableSDK;
import com.lorberia.sdk.tasks.DownloadImageTask;
import com.lorberia.sdk.tasks.FileListTask;
import com.lorberia.sdk.tasks.IDownloadImageTaskHandler;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Photo gallery activity.
 */
public class PicturesActivity extends Activity implements IDownloadImageTaskHandler, IConnectivityHandler
{
    /**
     * Image entries of the current directory in the order set by setSortingValues, rebuilt on
     * every resumeCore. Positions refer to this list when shuffle is off, and its size bounds
     * end-of-list checks in both modes.
     */
    private ArrayList<FileEntry>       _pictures;
    /**
     * The same entries as _pictures, reordered in place by applyShuffle. It must stay the same
     * size as _pictures, because applyShuffle writes into it with set rather than add.
     */
    private ArrayList<FileEntry>       _shuffledPictures;
    /**
     * True while the play button has started the slide show; finishImageDownload then arms the
     * advance timer instead of the control-hide timer.
     */
    private boolean                    _isSlideShow;
    private PictureGalleryAdapter      _adapter;
    private Timer                      _nextImageTimer;
    private Timer                      _buttonHideTimer;
    /**
     * Pending gallery positions to download, head first, guarded by synchronizing on the list
     * itself. getImageAtIndex rebuilds it in the order current, next, previous.
     */
    private final ArrayList<Integer>   _imageQueue               = new ArrayList<Integer>();
    /**
     * The single download in flight, or null when idle. startNextImageRequest only starts a task
     * while this is null, and both download callbacks clear it before asking for the next one.
     */
    private DownloadImageTask          _downloadImageTask;
    /**
     * Position in the active list of the entry the running task fetches. Progress and failure
     * handling use it to find the view holder; it stays -1 until the first download starts.
     */
    private int                        _indexBeingDownloaded     = -1;
    /**
     * Selects which list every position refers to: _shuffledPictures when true, _pictures when
     * false.
     */
    private boolean                    _shuffle                  = false;
    /**
     * When true, previous and next wrap around at the ends and the slide show loops instead of
     * stopping.
     */
    private boolean                    _repeatAll                = false;
    private ConnectivityHelper         _connectivity;

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Set our top level layout
        setContentView(R.layout.pictures);

        // Save a pointer to our current activity
        IAlraRelApplication a = (IAlraRelApplication) getApplication();
        // Registers this screen as the application's current activity; onRestart registers it
        // again and onStop clears it.
        a.setCurrentActivity(this);

        Log.d("AlraRel", "PicturesActivity::onCreate() - Initialized.");
        // The helper receives this activity both as its context and as the handler for the
        // IConnectivityHandler callbacks; onPause and onResume forward to it.
        _connectivity = new ConnectivityHelper((IAlraRelApplication) getApplication(), this, this);
    }

    @Override
    public void onStop()
    {
        IAlraRelApplication a = (IAlraRelApplication) getApplication();
        // Only this screen's own registration is cleared; the next screen may already hold it.
        if (a.getCurrentActivity() == this)
            a.setCurrentActivity(null);
        System.gc();

        super.onStop();
    }

    @Override
    public void onRestart()
    {
        super.onRestart();

        // Save a pointer to our current activity
        IAlraRelApplication a = (IAlraRelApplication) getApplication();
        a.setCurrentActivity(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        // Acts only once resumeCore has created the adapter; before that there is no picture to
        // relayout.
        if (_adapter != null)
        {
            int index = getGallery().getSelectedItemPosition();
            PictureGalleryAdapter.PictureViewHolder holder = _adapter.getHolderAt(index);

            if (holder != null)
            {
                // Drops any zoom on the selected image so it refits the new screen size. The
                // gallery is then invalidated, set back to the same index and invalidated again,
                // so it rebuilds its views around the same picture.
                holder.image.resetImageToNormalSize();
                _adapter.notifyDataSetInvalidated();
                _adapter.notifyDataSetChanged();

                getGallery().setSelection(index);
                _adapter.notifyDataSetInvalidated();
                _adapter.notifyDataSetChanged();
                holder.image.requestLayout();
            }
        }
    }

    /**
     * Returns the list the current mode indexes, so callers see positions in the same order as the
     * gallery.
     */
    public ArrayList<FileEntry> getItems()
    {
        return (_shuffle ? _shuffledPictures : _pictures);
    }

    @Override
    protected void onPause()
    {
        if (_connectivity != null)
        {
            _connectivity.onPause();
        }

        super.onPause();
        // Both timers are cancelled, so no slide-show advance or control hiding fires while
        // paused. The keep-screen-on flag that resumeCore sets is cleared here.
        stopTimer();
        stopButtonTimer();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        
        if (_connectivity != null)
        {
            _connectivity.onResume();
        }
    }
    
    /**
     * These connectivity events leave the gallery unchanged; only resumeCore rebuilds the screen.
     */
    @Override
    public void disconnected()
    {
        // NO-OP
    }

    @Override
    public void enteredUSBMode()
    {
        // NO-OP
    }

    @Override
    public void exitUSBMode()
    {
        // NO-OP
    }

    @Override
    public void cardRemoved()
    {
        // NO-OP
    }

    @Override
    public void cardInserted()
    {
        // NO-OP
    }

    @Override
    public void resumeCore(boolean fromReconnect)
    {
        // Reset our state
        _pictures = new ArrayList<FileEntry>();
        _shuffledPictures = new ArrayList<FileEntry>();

        // fromReconnect is not consulted. Every call rebuilds both lists, the adapter and the
        // handlers from the cached listing of the application's current directory.
        IAlraRelApplication app = (IAlraRelApplication) getApplication();
        List<FileEntry> entries = FileListTask.cachedFileEntriesForPath(app.getCurrentDirectory().getPath());

        // With no cached listing for the directory there is nothing to show, so the screen closes.
        if (entries == null)
        {
            finish();
        }
        else
        {
            // Sorts the listing in place with the client settings before images are picked out, so
            // _pictures and the initial _shuffledPictures share that order.
            setSortingValues(entries, app.getClientSettings().getSorted(), app.getClientSettings().getSortAscending(), app.getClientSettings()
                    .getFoldersFirst());

            for (FileEntry entry : entries)
            {
                // Entries that are not images are skipped, so gallery positions count images only.
                if (entry.isImage())
                {
                    _pictures.add(entry);
                    _shuffledPictures.add(entry);
                }
            }

            int index;
            
            // A stored index of -1 means no position is known, so the start is found from the
            // application's current file entry. Otherwise the stored index is reused.
            if (app.getImageIndex() == -1)
            {
                index = _pictures.indexOf(app.getCurrentFileEntry());
            }
            else
            {
                index = app.getImageIndex();
            }

            // indexOf gives -1 when the entry is not among the images; the gallery then starts at
            // the first picture.
            if (index == -1)
            {
                Log.e("AlraRel", "PicturesActivity::onResumeGuts() - Can't find starting image.");
                index = 0;
            }

            app.setImageIndex(index);
            
            // Set initial state
            _isSlideShow = false;
            _downloadImageTask = null;

            // Create image gallery view
            _adapter = new PictureGalleryAdapter(this);
            getGallery().setAdapter(_adapter);
            getGallery().setSelection(index);

            getGallery().setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
            {
                @Override
                public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id)
                {
                    updateButtons(true);
                }

                @Override
                public void onNothingSelected(final AdapterView<?> arg0)
                {
                    updateButtons(false);
                }
            });

            // Setup button handlers
            setupHandlers();

            // Set button backgrounds to transparent
            getPlayButton().setImageResource(R.drawable.play);
            // A colour value of 0 is fully transparent, so only the button images show.
            getPlayButton().setBackgroundColor(0);
            getPreviousButton().setBackgroundColor(0);
            getNextButton().setBackgroundColor(0);
            getImportButton().setBackgroundColor(0);
            getCloseButton().setBackgroundColor(0);
            getShuffleButton().setBackgroundColor(0);
            getRepeatButton().setBackgroundColor(0);
            // Controls start visible. They are hidden while the current picture downloads, and by
            // the control-hide timer afterwards.
            getButtonLayout().setVisibility(View.VISIBLE);

            // Don't dim
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            // Forces getImageAtIndex to complete its work for the temp index I just set
            app.setImageIndex(-1);
            // getImageAtIndex returns early when its index equals the stored one, which the -1
            // written just before prevents. It then queues the downloads and updates the buttons.
            getImageAtIndex(index); // update all stuff
        }
    }

    /**
     * Sets up the sorting values on a list of file entries passed by the options
     * menu.
     * 
     * @param items
     *            The list of entries.
     * @param sorted
     *            One of the following: name, extension, date; anything else sorts by size.
     * @param sortAscending
     *            True if ascending, false if descending order.
     * @param foldersFirst
     *            True if folders are sorted first.
     */
    private void setSortingValues(List<FileEntry> items, final String sorted, final boolean sortAscending, final boolean foldersFirst)
    {
        // The comparator sorts the given list in place. Any exception it throws is logged and
        // swallowed, leaving the list in whatever state the sort reached.
        try
        {
            Collections.sort(items, new Comparator<FileEntry>()
            {
                // A Collator for the default locale compares names by language rules rather than
                // by raw character codes.
                final Collator _collator = Collator.getInstance();

                @Override
                public int compare(FileEntry entry1, FileEntry entry2)
                {
                    int returnValue = 0;

                    // Folders take precedence over anything else if requested
                    if (foldersFirst)
                    {
                        // This check returns before the descending flip at the end. With
                        // foldersFirst set, folders therefore stay ahead even in descending order.
                        if ((entry1.isDirectory()) && (!entry2.isDirectory()))
                        {
                            return -1;
                        }
                        else if ((!entry1.isDirectory()) && (entry2.isDirectory()))
                        {
                            return 1;
                        }
                    }

                    // "name" compares the display name followed by the extension, as one string.
                    if (sorted.equals("name"))
                    {
                        String s1 = entry1.getDisplayName() + entry1.getExtension();
                        String s2 = entry2.getDisplayName() + entry2.getExtension();
                        returnValue = _collator.compare(s1, s2);
                    }
                    else if (sorted.equals("extension"))
                    {
                        // The extension leads the key, so an entry b with extension gif sorts
                        // before an entry a with extension jpg.
                        String entry1Extension = entry1.getExtension();
                        String entry2Extension = entry2.getExtension();
                        String s1 = entry1Extension + entry1.getDisplayName();
                        String s2 = entry2Extension + entry2.getDisplayName();
                        returnValue = _collator.compare(s1, s2);
                    }
                    else if (sorted.equals("date"))
                    {
                        // An entry with no date sorts before every dated entry.
                        if (entry1.getLastModifiedDate() != null && entry2.getLastModifiedDate() != null)
                        {
                            // When both entries are dated they are ordered oldest first, before
                            // any descending flip.
                            returnValue = entry1.getLastModifiedDate().compareTo(entry2.getLastModifiedDate());
                        }
                        else if (entry1.getLastModifiedDate() != null)
                        {
                            returnValue = 1;
                        }
                        else if (entry2.getLastModifiedDate() != null)
                        {
                            returnValue = -1;
                        }
                    }
                    // Default: folders by name, everything else by size
                    else
                    {
                        // Two folders compare by name. Any pair that includes a file compares by
                        // content length, so a folder and a file are ordered by their sizes.
                        if (entry1.isDirectory() && entry2.isDirectory())
                        {
                            String s1 = entry1.getDisplayName() + entry1.getExtension();
                            String s2 = entry2.getDisplayName() + entry2.getExtension();
                            returnValue = _collator.compare(s1, s2);
                        }
                        else
                        {
                            long size1 = entry1.getContentLength();
                            long size2 = entry2.getContentLength();
                            // Long.compareTo returns -1, 0 or 1; for example, 2048 against 512
                            // gives 1.
                            returnValue = ((Long) size1).compareTo(size2);
                        }
                    }

                    // Allow for descending order
                    if (!sortAscending)
                    {
                        // Descending order negates the result, so a date result of 1 becomes -1;
                        // zero stays zero.
                        returnValue = returnValue != 0 ? -returnValue : 0;
                    }

                    return returnValue;
                }
            });
        }
        catch (Exception ex)
        {
            Log.d("WearableSDK", "PicturesActivity::setSortingValues() -- Exception sorting directory entries " + ex.toString());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = false;

        switch (item.getItemId())
        {
        // The action-bar home item goes to the root directory and the main screen; other items get
        // the default handling.
        case android.R.id.home:
            goToRoot();
            result = true;
            break;

        default:
            result = super.onOptionsItemSelected(item);
            break;
        }

        return result;
    }

    private void goToRoot()
    {
        IAlraRelApplication a = (IAlraRelApplication) getApplication();

        // Keep popping until we're at root
        while (!a.getCurrentDirectory().getPath().equals("/"))
        {
            // Each pop moves the application's directory stack one level up, until the current
            // path is "/".
            a.popCurrentDirectory();
        }

        // Go back to the main view - this will go back through any other
        // activities
        Intent mainActivityIntent = new Intent(PicturesActivity.this, MainActivity.class);
        // CLEAR_TOP makes Android finish the activities above an existing MainActivity in the task
        // and bring it forward, which also removes this screen.
        mainActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(mainActivityIntent);
    }

    // Helpers to grab buttons
    private AlraRelGallery getGallery()
    {
        // These helpers look their view up with findViewById on every call, casting to the type
        // the layout id is expected to hold.
        return (AlraRelGallery) findViewById(R.id.picture);
    }

    private ImageButton getPlayButton()
    {
        return (ImageButton) findViewById(R.id.playButton);
    }

    private ImageButton getPreviousButton()
    {
        return (ImageButton) findViewById(R.id.prevButton);
    }

    private ImageButton getNextButton()
    {
        return (ImageButton) findViewById(R.id.nextButton);
    }

    private ImageButton getImportButton()
    {
        return (ImageButton) findViewById(R.id.importButton);
    }

    private ImageButton getCloseButton()
    {
        return (ImageButton) findViewById(R.id.closeButton);
    }

    private ImageButton getShuffleButton()
    {
        return (ImageButton) findViewById(R.id.shuffleButton);
    }

    private ImageButton getRepeatButton()
    {
        return (ImageButton) findViewById(R.id.repeatButton);
    }

    private LinearLayout getButtonLayout()
    {
        return (LinearLayout) findViewById(R.id.buttonLayout);
    }

    private TextView getPictureText()
    {
        return (TextView) findViewById(R.id.pictureText);
    }

    /**
     * Makes index the current picture and schedules downloads for it and its neighbours. Positions
     * refer to the list chosen by _shuffle. It is called on gallery selection, and after a caller
     * resets the stored index.
     */
    public void getImageAtIndex(final int index)
    {
        // Prevent redundant data fetch from being initiated
        IAlraRelApplication app = (IAlraRelApplication) getApplication();
        // A repeat call for the stored index does nothing, so callers that need a reload store -1
        // first.
        if (app.getImageIndex() == index)
        {
            return;
        }

        app.setImageIndex(index);
        FileEntry entry;
        boolean needToGetImage = true;

        // Prevent access from multiple threads while rebuilding the queue
        synchronized (_imageQueue)
        {

            // Empty the current queue
            _imageQueue.clear();

            if (_shuffle)
            {
                entry = _shuffledPictures.get(index);
            }
            else
            {
                entry = _pictures.get(index);
            }

            // Are we already downloading the image we're currently selecting? if so just leave that one
            if (_downloadImageTask != null)
            {
                // If the same entry object is already in flight, its download continues and its
                // current progress is pushed at once. A task for a different entry is cancelled,
                // so the new selection can start immediately.
                if (_downloadImageTask.getEntry() == entry)
                {
                    needToGetImage = false;
                    downloadImageUpdate(_downloadImageTask.getProgress());
                }
                else
                {
                    _downloadImageTask.cancel(true);
                    _downloadImageTask = null;
                }
            }

            // Do we already have this entry cached?
            if (entry != null && entry.getLastModifiedDate() != null)
            {
                // The cache key appends the modification time in milliseconds, so a changed file
                // gets a new key; a path /a.jpg modified at 1000 ms gives "/a.jpg?q=1000". An
                // entry without a date skips this check and is queued.
                String entryPath = entry.getPath() + "?q=" + entry.getLastModifiedDate().getTime();
                if (WearableSDK.getInstance().getImageCache().hasImage(entryPath, entry))
                {
                    // A cached picture finishes at once: the slide-show or control-hide timer is
                    // armed and the buttons are refreshed.
                    finishImageDownload();
                    needToGetImage = false;
                }
            }

            if (needToGetImage)
            {
                // The controls are hidden while the current picture loads; the finishing steps
                // bring the buttons back.
                getButtonLayout().setVisibility(LinearLayout.GONE);

                // The current position goes to the head of the queue so it downloads first, with
                // the neighbours behind it.
                _imageQueue.add(0,
                        Integer.valueOf(index));
            }

            // Now just add the image left and right if they're not cached already
            if (index != _pictures.size() - 1)
            {
                if (_shuffle)
                {
                    entry = _shuffledPictures.get(index + 1);
                }
                else
                {
                    entry = _pictures.get(index + 1);
                }

                // A neighbour without a date cannot form a cache key, so it is always queued.
                String entryPath = entry.getLastModifiedDate() == null ? null : entry.getPath() + "?q=" + entry.getLastModifiedDate().getTime();
                if (entryPath == null || !WearableSDK.getInstance().getImageCache().hasImage(entryPath, entry))
                {
                    _imageQueue.add(Integer.valueOf(index + 1));
                }
            }

            if (index != 0)
            {
                if (_shuffle)
                {
                    entry = _shuffledPictures.get(index - 1);
                }
                else
                {
                    entry = _pictures.get(index - 1);
                }

                String entryPath = entry.getLastModifiedDate() == null ? null : entry.getPath() + "?q=" + entry.getLastModifiedDate().getTime();
                if (entryPath == null || !WearableSDK.getInstance().getImageCache().hasImage(entryPath, entry))
                {
                    _imageQueue.add(Integer.valueOf(index - 1));
                }
            }
        }

        // Called outside the lock. It starts a download only if none is running; otherwise the
        // running task's callback takes the queue head later.
        startNextImageRequest();
    }

    /**
     * Starts the next image request task in the queue (if there is one).
     */
    private void startNextImageRequest()
    {
        synchronized (_imageQueue)
        {
            // Only one task runs at a time, so this does nothing while one is busy. Removing the
            // head also records its position in _indexBeingDownloaded for progress and failure
            // handling.
            if (_imageQueue.isEmpty() == false && _downloadImageTask == null)
            {
                _indexBeingDownloaded = _imageQueue.remove(0);

                FileEntry entry;
                if (_shuffle)
                {
                    entry = _shuffledPictures.get(_indexBeingDownloaded);
                }
                else
                {
                    entry = _pictures.get(_indexBeingDownloaded);
                }
                _downloadImageTask = new DownloadImageTask(this, entry);

                // Execute task
                _downloadImageTask.execute(WearableSDK.getInstance().getCurrentDevice());
            }
        }
    }

    private void setupHandlers()
    {
        // Selection callbacks are held back during a fling, so a fast swipe triggers a single
        // getImageAtIndex rather than one per picture passed.
        getGallery().setCallbackDuringFling(false);
        // Each selection change loads that position through getImageAtIndex.
        getGallery().setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id)
            {
                getImageAtIndex(position);
            }

            @Override
            public void onNothingSelected(final AdapterView<?> adapter)
            {
            }
        });

        getGallery().setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id)
            {
                // A tap on the picture toggles the control bar.
                PicturesActivity.this.onTap();
            }
        });

        getPlayButton().setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                // Toggles the slide show. Starting it arms the 5-second advance at once; pausing
                // cancels the pending advance.
                _isSlideShow =
                        !_isSlideShow;
                if (_isSlideShow)
                {
                    getPlayButton().setImageResource(R.drawable.pause);
                    setupTimer();
                }
                else
                {
                    getPlayButton().setImageResource(R.drawable.play);
                    stopTimer();
                }
            }
        });

        getPreviousButton().setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                // Locking the activity serializes this handler with goPrevious, goNext and the
                // timer task, which use the same monitor. The clickable check plus
                // updateButtons(false) drops further taps until updateButtons(true) runs, after
                // the picture finishes or at a list end.
                synchronized (PicturesActivity.this)
                {
                    if (getPreviousButton().isClickable())
                    {
                        updateButtons(false);
                        goPrevious();
                    }
                }
            }
        });

        getNextButton().setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                synchronized (PicturesActivity.this)
                {
                    // Same guard as previous: extra taps are dropped until the buttons are
                    // refreshed.
                    if (getNextButton().isClickable())
                    {
                        updateButtons(false);
                        goNext();
                    }
                }
            }
        });

        getImportButton().setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                // Save off the current file entry as the one we want paired to
                // the capture
                IAlraRelApplication a = (IAlraRelApplication) getApplication();

                // The entry comes from the active list, so the stored entry and the "PictureID"
                // extra both use the order the gallery shows.
                if (_shuffle)
                {
                    a.setCurrentFileEntry(_shuffledPictures.get(getGallery().getSelectedItemPosition()));
                    
                }
                else
                {
                    a.setCurrentFileEntry(_pictures.get(getGallery().getSelectedItemPosition()));
                }

                Intent peActivity = new Intent(getBaseContext(), PictureExportActivity.class);
                peActivity.putExtra("PictureID", getGallery().getSelectedItemPosition());

                startActivityForResult(peActivity, 0);
            }
        });

        getCloseButton().setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                // Close ends this screen only; the directory stack is left as it is.
                finish();
            }
        });

        getShuffleButton().setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                handleShuffleButton();
            }
        });

        getRepeatButton().setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                handleRepeatButton();
            }
        });
    }

    /**
     * Toggles repeat all mode.
     */
    private void handleRepeatButton()
    {
        // The bright icon marks repeat on and the dark one off. updateButtons re-evaluates the
        // ends at once; at the last picture, for example, next becomes enabled when repeat turns
        // on.
        _repeatAll = !_repeatAll;
        if (_repeatAll)
        {
            getRepeatButton().setImageResource(R.drawable.repeat);
        }
        else
        {
            getRepeatButton().setImageResource(R.drawable.repeat_dark);
        }

        // Update prev and next button visuals immediately
        updateButtons(true);
    }

    /**
     * Toggles shuffle play mode.
     */
    private void handleShuffleButton()
    {
        _shuffle = !_shuffle;
        // Update prev and next button visuals immediately
        updateButtons(true);

        if (_shuffle)
        {
            getShuffleButton().setImageResource(R.drawable.shuffle);
            // Turning shuffle on rebuilds the shuffled order with the current picture first and
            // moves the gallery to position 0.
            applyShuffle(false);
        }
        else
        {
            getShuffleButton().setImageResource(R.drawable.shuffle_dark);

            // Keep track of the current image
            IAlraRelApplication app = (IAlraRelApplication) getApplication();
            // The stored index is a position in the shuffled list. Looking that entry up in
            // _pictures keeps the same picture on screen: if shuffled position 0 holds the entry
            // at sorted position 3, the gallery reselects 3.
            int currentPosition = app.getImageIndex();

            try
            {
                FileEntry currentItem = _shuffledPictures.get(currentPosition);
                currentPosition = _pictures.indexOf(currentItem);
            }
            catch (Exception ex)
            {
                // If the lookup fails, the shuffled index itself is used as the sorted position.
                Log.e("AlraRel", "PicturesActivity::handleShuffleButton() - Exception finding current item -->" + ex);
            }

            // Before refreshing the gallery, set the position of the image to the current one.
            getGallery().setSelection(currentPosition);

            // Storing -1 defeats the early return in getImageAtIndex, so the mapped position is
            // processed again.
            app.setImageIndex(-1);
            getImageAtIndex(currentPosition);
            updateButtons(true);
        }

        // Both branches end by telling the adapter its data changed, so the gallery redraws its
        // items for the new order.
        _adapter.notifyDataSetChanged();
    }

    @Override
    public void downloadImageSuccess(final Bitmap image, final FileEntry entry)
    {
        int pos;

        IAlraRelApplication app = (IAlraRelApplication) getApplication();
        // The finished entry is located in the active list with indexOf. Only the stored current
        // position gets its image shown; other positions only advance the queue.
        if (_shuffle)
        {
            pos = _shuffledPictures.indexOf(entry);
        }
        else
        {
            pos = _pictures.indexOf(entry);
        }

        if (pos == app.getImageIndex())
        {

            // View changes are posted with runOnUiThread, since Android views may only be touched
            // on the UI thread.
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // The holder is looked up inside the runnable, using the stored index at the
                    // time it runs. Without a holder only the finishing steps run.
                    PictureGalleryAdapter.PictureViewHolder holder = _adapter.getHolderAt(app.getImageIndex());

                    if (holder != null)
                    {
                        holder.image.setImageBitmap(image);
                        holder.loadingText.setVisibility(View.GONE);
                        holder.statusBar.setVisibility(View.GONE);
                        holder.image.setVisibility(View.VISIBLE);
                    }

                    finishImageDownload();
                }
            });
        }

        // Start the next (if applicable)
        _downloadImageTask = null;
        startNextImageRequest();
    }

    @Override
    public void downloadImageUpdate(final long bytes)
    {
        // Progress is shown only while the gallery selection equals the stored current index, so
        // updates that arrive mid-swipe are ignored.
        final int index = getGallery().getSelectedItemPosition();
        IAlraRelApplication a = (IAlraRelApplication) getApplication();

        if (index == a.getImageIndex())
        {
            // The selected image is already being downloaded, drop it from the queue
            if (_imageQueue.size() > 0 && _imageQueue.get(0) == index)
            {
                _imageQueue.remove(0);
            }

            runOnUiThread(new Runnable()
            {
                private long _bytes = bytes;

                @Override
                public void run()
                {
                    try
                    {
                        FileEntry currFile;
                        if (_shuffle)
                        {
                            // Uses the position of the running download, not the selection, to
                            // find both the entry and the view holder.
                            currFile = _shuffledPictures.get(_indexBeingDownloaded);
                        }
                        else
                        {
                            currFile = _pictures.get(_indexBeingDownloaded);
                        }
                        
                        PictureGalleryAdapter.PictureViewHolder holder = _adapter.getHolderAt(_indexBeingDownloaded);

                        if (holder != null)
                        {
                            long length = currFile.getContentLength();
                            // Percent is bytes over content length: 250000 of 1000000 bytes gives
                            // 0.25 and a bar value of 25. A zero length makes the double division
                            // infinite or NaN, which the int cast turns into Integer.MAX_VALUE or
                            // 0.
                            double percent = ((double) _bytes) / ((double) length);
                            int progress = (int) (100 * percent);

                            holder.statusBar.setProgress(progress);
                        }
                    }
                    catch (Exception ex)
                    {
                        // Any lookup error is logged and the update is dropped.
                        Log.e("AlraRel", "PicturesActivity::downloadImageUpdate() - Exception fetching item -->" + ex);
                    }
                }
            });
        }
    }

    private void finishImageDownload()
    {
        // Called once the current picture is cached, downloaded or failed. In a slide show it arms
        // the 5-second advance, otherwise the 5-second control-hide timer; then it refreshes the
        // buttons and the adapter.
        if (_isSlideShow)
        {
            setupTimer();
        }
        else
        {
            setupButtonTimer();
        }

        updateButtons(true);
        _adapter.notifyDataSetChanged();
    }

    private void updateButtons(final boolean state)
    {
        // true refreshes the title and the end-of-list state from the gallery selection; false
        // disables both buttons and makes them unclickable.
        if (state)
        {
            try
            {
                final int index = getGallery().getSelectedItemPosition();

                FileEntry entry;
                if (_shuffle)
                {
                    entry = _shuffledPictures.get(index);
                }
                else
                {
                    entry = _pictures.get(index);
                }

                // Set title
                String pictureTitle = entry.getDisplayName() + entry.getExtension();
                getPictureText().setText(pictureTitle);

                // Previous is enabled except at the first picture with repeat off, and next except
                // at the last. With 5 pictures, repeat off, index 4 gives next disabled with its
                // disabled icon and previous enabled.
                getPreviousButton().setEnabled(index != 0 || _repeatAll);
                getNextButton().setEnabled((index == _pictures.size() - 1) && !_repeatAll ? false : true);

                getNextButton()
                        .setImageResource(
                                (index == _pictures.size() - 1) && !_repeatAll ? R.drawable.next_disabled : R.drawable.next_enabled);
                getPreviousButton().setImageResource((index == 0) && !_repeatAll ? R.drawable.prev_disabled : R.drawable.prev_enabled);

                // Clickable is restored here even when a button is disabled; the disabled state
                // alone then keeps it from firing.
                getPreviousButton().setClickable(true);
                getNextButton().setClickable(true);
            }
            catch (final ArrayIndexOutOfBoundsException ex)
            {
                // If the lookup raises ArrayIndexOutOfBoundsException, both buttons are disabled
                // and made unclickable.
                Log.e("AlraRel", "PicturesActivity::updateButtons() - Index out of range in update buttons");
                getPreviousButton().setEnabled(false);
                getNextButton().setEnabled(false);
                getPreviousButton().setClickable(false);
                getNextButton().setClickable(false);
            }
        }
        else
        {
            getPreviousButton().setEnabled(false);
            getNextButton().setEnabled(false);
            getPreviousButton().setClickable(false);
            getNextButton().setClickable(false);
        }
    }

    private void setupTimer()
    {
        // Any pending advance is cancelled first, so this method leaves at most one advance
        // scheduled.
        if (_nextImageTimer != null)
        {
            stopTimer();
        }

        synchronized (this)
        {
            _nextImageTimer = new Timer();
            // A one-shot task runs after 5000 ms on the Timer's own thread. It reads the selection
            // under the activity lock and posts gallery changes to the UI thread. The following
            // advance is armed only when the newly selected picture finishes, through
            // finishImageDownload.
            _nextImageTimer.schedule(new TimerTask()
            {
                @Override
                public void run()
                {
                    int index;
                    
                    synchronized (PicturesActivity.this)
                    {
                        // Clearing the field marks the timer as spent, so stopTimer and setupTimer
                        // skip cancelling it.
                        _nextImageTimer = null;
                     
                    
                        index = getGallery().getSelectedItemPosition();
                        index++;

                        // Stepping past the last picture loops the show to 0 with repeat on,
                        // reshuffling first when shuffle is on. With repeat off it stops: with 5
                        // pictures, index 4 ends the show and restores the play icon.
                        if (index == _pictures.size())
                        {
                            if (_repeatAll)
                            {
                                if (_shuffle)
                                {
                                    runOnUiThread(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            // applyShuffle runs on the UI thread because it reads
                                            // app state and posts its own gallery reset.
                                            applyShuffle(true);
                                        }
                                    });
                                }
                                
                                // Loop back to first entry
                                index = 0;
                            }
                            else
                            {
                                // Stop at last entry
                                _isSlideShow = false;

                                runOnUiThread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        updateButtons(true);
                                        getPlayButton().setImageResource(R.drawable.play);
                                    }
                                });

                                return;
                            }
                        }
                    }

                    final int finalIndex = index;

                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Changing the selection fires the item-selected listener, which calls
                            // getImageAtIndex and so continues the show.
                            getGallery().setSelection(finalIndex);
                        }
                    });
                }
            }, 5000);
        }
    }

    private void setupButtonTimer()
    {
        if (_buttonHideTimer != null)
        {
            stopButtonTimer();
        }

        synchronized (this)
        {
            _buttonHideTimer = new Timer();
            // After 5000 ms the control bar is hidden. onTap shows it again and restarts this
            // timer.
            _buttonHideTimer.schedule(new TimerTask()
            {
                @Override
                public void run()
                {
                    synchronized (PicturesActivity.this)
                    {
                        _buttonHideTimer = null;
                    }

                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            getButtonLayout().setVisibility(LinearLayout.GONE);
                        }
                    });
                }
            }, 5000);
        }
    }

    private void stopTimer()
    {
        // Timer.cancel discards tasks not yet run, though a task already running still completes.
        // A null field means nothing is pending.
        if (_nextImageTimer != null)
        {
            synchronized (this)
            {
                _nextImageTimer.cancel();
                _nextImageTimer = null;
            }
        }
    }

    private void stopButtonTimer()
    {
        if (_buttonHideTimer != null)
        {
            synchronized (this)
            {
                _buttonHideTimer.cancel();
                _buttonHideTimer = null;
            }
        }
    }

    @Override
    public void downloadImageFailed()
    {
        final int index = getGallery().getSelectedItemPosition();
        IAlraRelApplication a = (IAlraRelApplication) getApplication();

        // The error is shown only when the failed download was for the selected current picture;
        // other failures just advance the queue.
        if (index == a.getImageIndex() && _indexBeingDownloaded == index)
        {
            Log.e("AlraRel", "PicturesActivity::downloadImageFailed() - Error downloading image.");

            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    PictureGalleryAdapter.PictureViewHolder holder = _adapter.getHolderAt(index);

                    if (holder != null)
                    {
                        // The load-error text replaces the image. INVISIBLE keeps the progress
                        // bar's space in the layout, while GONE removes the image.
                        // finishImageDownload still runs, so a slide show moves on after 5
                        // seconds.
                        holder.loadingText.setText(R.string.photoLoadError);
                        holder.loadingText.setVisibility(View.VISIBLE);
                        holder.statusBar.setVisibility(View.INVISIBLE);
                        holder.image.setVisibility(View.GONE);
                    }

                    finishImageDownload();
                }
            });
        }

        // Start the next (if applicable)
        _downloadImageTask = null;
        startNextImageRequest();
    }

    /**
     * Synchronized on the activity, like the click handlers and the timer task. At position 0 with
     * repeat on it jumps to the last picture (index 4 of 5). Without repeat it stays put and
     * re-enables the buttons the click disabled; otherwise selecting pos - 1 starts a load whose
     * finish re-enables them.
     */
    private synchronized void goPrevious()
    {
        int pos = getGallery().getSelectedItemPosition();

        // Wrap around to the last entry if repeating
        if (pos == 0)
        {
            if (_repeatAll)
            {
                pos = _pictures.size() - 1;
                getGallery().setSelection(pos);
            }

            // Update button visuals immediately
            updateButtons(true);
        }
        else
        {
            getGallery().setSelection(pos - 1);
        }
    }

    /**
     * Mirror of goPrevious: the last position wraps to 0 with repeat on, stays with repeat off,
     * and otherwise selects pos + 1.
     */
    private synchronized void goNext()
    {
        int pos = getGallery().getSelectedItemPosition();

        // Wrap around to the first entry if repeating
        if (pos == _pictures.size() - 1)
        {
            if (_repeatAll)
            {
                pos = 0;
                getGallery().setSelection(pos);
            }

            // Update button visuals immediately
            updateButtons(true);
        }
        else
        {
            getGallery().setSelection(pos + 1);
        }
    }

    public void onTap()
    {
        // Showing the bar starts the 5-second hide timer; hiding it cancels that timer, so a
        // pending hide cannot fire later.
        if (getButtonLayout().getVisibility() == LinearLayout.GONE)
        {
            getButtonLayout().setVisibility(LinearLayout.VISIBLE);
            setupButtonTimer();
        }
        else
        {
            stopButtonTimer();
            getButtonLayout().setVisibility(LinearLayout.GONE);
        }
    }

    /**
     * Returns the photo fileentry for the given position.
     * 
     * @param pos
     *            Position.
     * @return FileEntry to return.
     */
    public FileEntry getPictureEntry(int pos)
    {
        // Uses the list the current mode indexes; ArrayList throws IndexOutOfBoundsException for
        // positions outside 0 to size - 1.
        return (_shuffle ? _shuffledPictures.get(pos) : _pictures.get(pos));
    }

    /**
     * Changes the shuffled photo list based on parameters passed to this
     * function, and re-sets the gallery to get all images cached.
     * 
     * @param updateCurrentPicture
     *            When false keeps the currently selected photo as the first one.
     */
    private void applyShuffle(final boolean updateCurrentPicture)
    {
        // Keep track of the current image
        FileEntry currentItem = null;
        IAlraRelApplication app = (IAlraRelApplication) getApplication();
        // The current entry is read from _pictures at the stored index. An out-of-range index is
        // logged and leaves it null, so no picture is pinned first.
        int currentPosition = app.getImageIndex();
        
        try
        {
            currentItem = _pictures.get(currentPosition);
            
        }
        catch (Exception ex)
        {
            Log.e("AlraRel", "PicturesActivity::applyShuffle() - Exception getting current item -->" + ex);
        }

        // Copy the pictures into a list to shuffle
        ArrayList<FileEntry> compyShuffledPictures = new ArrayList<FileEntry>();
        
        for (int i = 0; i < _pictures.size(); i++)
        {
            compyShuffledPictures.add(_pictures.get(i));
        }

        // Remove current item if applicable
        if (updateCurrentPicture == false)
        {
            if (currentItem != null)
            {
                // Removing the current entry leaves n - 1 items, which fill slots 1 to n - 1 once
                // it is pinned at slot 0.
                compyShuffledPictures.remove(currentItem);
            }
        }

        // Randomize the copied list
        Random rnd = new Random();
        int i;
        // Fisher–Yates shuffle: each step swaps slot i with a random slot from 0 to i.
        for (i = compyShuffledPictures.size() - 1; i > 0; i--)
        {
            int index = rnd.nextInt(i + 1);
            FileEntry temp = compyShuffledPictures.get(index);
            compyShuffledPictures.set(index, compyShuffledPictures.get(i));
            compyShuffledPictures.set(i, temp);
        }

        // Copy first item to location 0 if applicable
        boolean copyFirst = updateCurrentPicture == false && currentItem != null;

        // Set first item
        if (copyFirst)
        {
            _shuffledPictures.set(0, currentItem);
        }

        // Copy the rest
        for (i = 0; i < compyShuffledPictures.size(); i++)
        {
            // Example with pictures A, B, C, D, current C and updateCurrentPicture false: the copy
            // A, B, D shuffles to, say, D, A, B, and the list becomes C, D, A, B. With copyFirst
            // false all n slots are overwritten.
            _shuffledPictures.set(i + (copyFirst ? 1 : 0), compyShuffledPictures.get(i));
        }

        // Check whether the next item is the current one
        if (_shuffledPictures.size() > 1)
        {
            FileEntry nextItem = null;
            
            try
            {
                nextItem = _shuffledPictures.get(1);
            }
            catch (Exception ex)
            {
                Log.e("AlraRel", "PicturesActivity::applyShuffle() - Exception getting next item -->" + ex);
            }

            // If the current picture lands in slot 1, it is swapped with the last slot; for
            // example B, C, A, D with current C becomes B, D, A, C.
            if (nextItem != null && currentItem != null && nextItem.equals(currentItem))
            {
                if (_pictures.size() > 1)
                {
                    FileEntry temp = _shuffledPictures.get(1);
                    _shuffledPictures.set(1, _shuffledPictures.get(_pictures.size() - 1));
                    _shuffledPictures.set(_pictures.size() - 1, temp);
                }
            }
        }

        // Shuffled differently and reset the current image to the "first" image
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // Posted to the UI thread: selects position 0, clears the stored index so
                // getImageAtIndex(0) is not skipped, and refreshes the buttons.
                getGallery().setSelection(0);
                app.setImageIndex(-1);
                getImageAtIndex(0);
                updateButtons(true);
            }
        });
    }
}

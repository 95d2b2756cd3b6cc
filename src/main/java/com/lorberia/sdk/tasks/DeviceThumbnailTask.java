/*
 * Builds thumbnails for a list of file entries on a background thread, stores them in the SDK
 * image cache and reports each finished entry to the handler. doInBackground maps the entries into
 * _itemsToProcess and then calls processEntries repeatedly until isDone finds every entry marked
 * -1, so entries skipped by a fastForward jump are handled on a later pass from index 0. For each
 * entry, processEntries picks a source by type: images come from the device's hardware manager,
 * from the local file's EXIF thumbnail or from a downsampled decode; audio and video come from
 * metadata parsers or MediaMetadataRetriever; other files can use the icon of an app that opens
 * them. Audio and video metadata is also written to the database cache. setEntries and
 * overrideVideoThumbnailOperation belong before execute, while fastForward may be called from
 * another thread while the task runs.
 */
package com.lorberia.sdk.tasks;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.lorberia.sdk.IHardwareManager;
import com.lorberia.sdk.data.AudioMetadataTag;
import com.lorberia.sdk.data.DBManager;
import com.lorberia.sdk.data.Device;
import com.lorberia.sdk.data.FileEntry;
import com.lorberia.sdk.data.ImageCache;
import com.lorberia.sdk.data.ImageUtils;
import com.lorberia.sdk.data.ThumbnailScaleType;
import com.lorberia.sdk.data.VideoMetadataTag;
import com.lorberia.sdk.data.audio.AACUtils;
import com.lorberia.sdk.data.audio.Mp3Utils;
import com.lorberia.sdk.data.audio.UtilsBase;
import com.lorberia.sdk.data.image.JpegUtils;
import com.lorberia.sdk.impl.WearableSDK;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Runs as an AsyncTask whose single parameter is the target Device; it also receives the progress
 * callbacks of hardware-manager downloads through IProgressUpdate, and ignores them.
 */
public final class DeviceThumbnailTask extends AsyncTask<Device, Void, Boolean> implements IProgressUpdate {

    private ThumbnailScaleType _scaleType;
    private IThumbnailHandler _handler = null;

    /**
     * Index requested by fastForward, or -1 when no jump is pending; processEntries reads and
     * clears it under the task's lock at the start of each loop step.
     */
    private int _seekPos = -1;
    /**
     * Index the next processEntries pass starts from; isDone resets it to 0 before another pass.
     */
    private int _startPos = 0;
    private List<FileEntry> _entries = null;
    private boolean _useAppImages = false;

    /**
     * Target size of every cached thumbnail; images of any other size are resized to it before
     * caching.
     */
    private int _thumbnailWidth = 0;
    private int _thumbnailHeight = 0;
    /**
     * Display size, passed as the image size when audio metadata is downloaded from a remote
     * device, unlike the thumbnail size used everywhere else.
     */
    private int _metadataWidth = 0;
    private int _metadataHeight = 0;

    private boolean _isRunning = false;

    private HashMap<FileEntry, Integer> _itemsToProcess; // entry index, -1 once processed
    private IDeviceThumbnailVideoOverride _videoOverride;

    /**
     * A null handler is rejected because processEntries calls it for results and cancellation; the
     * display size is read here, so the SDK application must already be available when the task is
     * built.
     */
    public DeviceThumbnailTask(IThumbnailHandler handler, ThumbnailScaleType scaleType,
                               boolean useAppImages, int thumbnailWidth, int thumbnailHeight) {

        if (handler == null)
            throw new IllegalArgumentException("handler");
        _handler = handler;

        _useAppImages = useAppImages;
        _thumbnailWidth = thumbnailWidth;
        _thumbnailHeight = thumbnailHeight;

        _scaleType = scaleType;

        WindowManager wmgr = (WindowManager)WearableSDK.getInstance().getApplication().getSystemService(Context.WINDOW_SERVICE);
        Display currentDisplay = wmgr.getDefaultDisplay();
        _metadataWidth = currentDisplay.getWidth();
        _metadataHeight = currentDisplay.getHeight();
    }

    /**
     * Installs an object that replaces MediaMetadataRetriever for videos; when set,
     * getVideoMetadataTag returns whatever it produces, and onCancelled asks it to stop.
     */
    public void overrideVideoThumbnailOperation(IDeviceThumbnailVideoOverride videoOverride) {
        if (_isRunning)
            throw new IllegalArgumentException("videoOverride");
        _videoOverride = videoOverride;
    }

    /**
     * Stores a shallow copy of the list, so later additions or removals in the caller's list do
     * not change the pass; a null list makes addAll throw NullPointerException.
     */
    public void setEntries(List<FileEntry> entries) {
        if (_isRunning)
            throw new IllegalArgumentException("entries");
        _entries = new ArrayList<FileEntry>();
        _entries.addAll(entries);
    }

    private void restartBackup() {
    }

    private void pauseBackup() {
    }

    /**
     * Runs on the UI thread after cancel(); the override is told to stop so that a video fetch in
     * progress does not continue after the loop has been abandoned.
     */
    @Override
    protected void onCancelled() {
        super.onCancelled();

        if (_videoOverride != null)
            _videoOverride.cancelVideoThumbnail();

        restartBackup();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        restartBackup();
    }

    @Override
    protected Boolean doInBackground(Device... devices) {

        // Only the first argument is used, so execute needs at least one value; it may be null, in
        // which case no hardware manager exists and every entry is read through its local path.
        Device device = devices[0];
        pauseBackup();

        Log.d("WearableSDK", "DeviceThumbnailTask::doInBackground() - Loading thumbnails");

        // With no entries set the task finishes at once; the return value is always true and
        // onPostExecute ignores it.
        List<FileEntry> entries = _entries;
        if (entries == null)
            return true;

        try {
            // Maps each entry to its list index; entries that are equal as map keys share one slot
            // holding the last index.
            _itemsToProcess = new HashMap<FileEntry, Integer>();
            for (int i = 0; i < entries.size(); i++) {
                _itemsToProcess.put(entries.get(i), i);
            }

            IHardwareManager hardwareManager = null;
            if (device != null) {
                hardwareManager = device.getHardwareManager();
            }

            // processEntries returns false on cancellation or an error, which ends the task;
            // otherwise passes repeat until isDone sees no unmarked entry.
            do {
                if (!processEntries(hardwareManager, entries)) {
                    return true;
                }
            } while (!isDone());
        }
        catch (Exception ex) {
            Log.e("WearableSDK", "DeviceThumbnailTask::doInBackground() - Error Loading thumbnails: " + ex);
        }
        return true;
    }

    private DBManager getDB() {
        return WearableSDK.getInstance().getDB();
    }

    private boolean processEntries(IHardwareManager hardwareManager, List<FileEntry> entries) {
        try {
            FileEntry entry;
            Bitmap image;
            AudioMetadataTag audioMetadata;
            VideoMetadataTag videoMetadata;
            String url;
            boolean local;

            int i;

            // Cache keys are the entry path, "?q=" and the modification time in milliseconds,
            // followed by this suffix; path /a.jpg modified at 1000 with a 256x256 target gives
            // /a.jpg?q=1000&H=256&W=256.
            String cacheUrlSize = "&H=" + _thumbnailHeight + "&W=" + _thumbnailWidth;
            String cacheUrlSize192 = "&H=192&W=192";
            ImageCache cache = WearableSDK.getInstance().getImageCache();

            // Scans from _startPos to the end; a pending fastForward moves i to the requested
            // index, so entries between the old and new positions stay unmarked and are handled on
            // the next pass from 0.
            for (i = _startPos; i < entries.size(); i++) {
                int seek;
                synchronized (this) {
                    seek = _seekPos;
                    _seekPos = -1;
                }
                if (seek != -1) {
                    i = seek;
                }

                entry = entries.get(i);
                // Cancellation is checked once per entry, and the handler is told before the pass
                // stops.
                if (isCancelled()) {
                    _handler.thumbnailTaskCancelComplete();
                    return false;
                }

                if (_itemsToProcess == null)
                    return true;

                if ((!_itemsToProcess.containsKey(entry)) || (_itemsToProcess.get(entry) == -1))
                    continue;

                // The entry is marked done before any work, so an entry that yields no image is
                // not retried by later passes.
                _itemsToProcess.put(entry, -1);
                if (entry.isDirectory())
                    continue;

                // An existing thumbnail lets the entry be skipped, except that audio and video are
                // reprocessed while their metadata is missing from the database cache; skipped
                // entries get no thumbnailLoaded call.
                image = entry.getThumbnail(_thumbnailWidth, _thumbnailHeight, _scaleType);
                if (image != null) {

                    if (entry.isSupportedVideo()) {
                        videoMetadata = getDB().getVideoMetadataFromCache(entry, true);
                        if (videoMetadata != null)
                            continue;
                    }
                    else if (entry.isSupportedAudio()) {
                        audioMetadata = getDB().getAudioMetadataFromCache(entry, true);
                        if (audioMetadata != null)
                            continue;
                    }
                    else
                        continue;
                }

                if (entry.isImage()) {
                    // Remote images are fetched through the hardware manager at thumbnail size;
                    // with no hardware manager a remote entry is read from entry.getPath() as a
                    // local file.
                    if (!entry.isLocal() && hardwareManager != null) {
                        image = hardwareManager.downloadImage(
                                entry.getFullUrl(false, true),
                                entry.getPath(),
                                entry.getLastModifiedDate().getTime(),
                                entry.getContentLength(),
                                this, // update progress
                                true,
                                _thumbnailWidth,
                                _thumbnailHeight,
                                _scaleType);
                    }
                    else {
                        image = thumbnailFromImage(entry);
                    }
                }

                else if (entry.isSupportedAudio()) {
                    if (!entry.isLocal() && hardwareManager != null) {
                        audioMetadata = hardwareManager.downloadAudioMetadata(entry.getFullUrl(false, true), this,
                                true,
                                _metadataWidth,
                                _metadataHeight,
                                _scaleType);
                    }
                    else
                        audioMetadata = audioMetadataFromEntry(entry);

                    // Metadata is cached with the thumbnail size even when it was downloaded at
                    // the display size.
                    if (audioMetadata != null) {
                        getDB().setAudioMetadataIntoCache(entry, audioMetadata, _thumbnailWidth, _thumbnailHeight);
                        image = audioMetadata.getImage();
                    }

                    // The default music image is used only when no artwork was found and the task
                    // is still running; the flag lets callers tell it apart from real artwork.
                    if (image == null && !isCancelled()) {
                        entry.setUsingDefaultMusicImage(true);
                        image = _handler.getDefaultMusicImage();
                    }
                }

                else if (entry.isSupportedVideo()) {
                    local = false;
                    if (!entry.isLocal() && hardwareManager != null) {
                        // The first getFullUrl argument is true only when a video override is
                        // installed.
                        url = entry.getFullUrl((_videoOverride != null) ? true : false, true);
                    }
                    else {
                        url = entry.getPath();
                        local = true;
                    }

                    // A null result means neither the override nor the retriever produced
                    // metadata; entries that also report isAudio then get the default music image.
                    videoMetadata = getVideoMetadataTag(local, url, entry);
                    if (videoMetadata != null) {
                        getDB().setVideoMetadataIntoCache(entry, videoMetadata, _thumbnailWidth, _thumbnailHeight);

                        // Metadata without a picture falls back to an app icon only when
                        // _useAppImages is set; otherwise image keeps the value getThumbnail
                        // returned, which may be null.
                        if (videoMetadata.getImage() != null)
                            image = videoMetadata.getImage();
                        else if (_useAppImages)
                            image = getFileImage(entry);
                    }
                    else if (entry.isAudio()) {
                        entry.setUsingDefaultMusicImage(true);
                        image = _handler.getDefaultMusicImage();
                    }
                }

                else {
                    if (_useAppImages)
                        image = getFileImage(entry);
                }

                if (image != null) {
                    String url1 = entry.getPath();

                    Bitmap bitmap;
                    // Images not exactly at the target size are resized before caching; an image
                    // already cached under the key is left in place.
                    if (!(image.getWidth() == _thumbnailWidth && image.getHeight() == _thumbnailHeight)) {
                        bitmap = ImageUtils.processAndRecycleImage(image, _scaleType, _thumbnailWidth, _thumbnailHeight);
                        url1 = entry.getPath();
                        url1 += "?q=" + entry.getLastModifiedDate().getTime();
                        if (!cache.hasImage(url1 + cacheUrlSize, entry)) {
                            cache.setImage(url1 + cacheUrlSize, bitmap, entry);
                        }
                    }
                    else {
                        url1 += "?q=" + entry.getLastModifiedDate().getTime();
                        if (!cache.hasImage(url1 + cacheUrlSize, entry)) {
                            cache.setImage(url1 + cacheUrlSize, image, entry);
                        }
                    }

                    // Now 192
                    if (image.getWidth() > 192 && _thumbnailWidth > 192) {
                        if (!cache.hasImage(url1 + cacheUrlSize192, entry)) {
                            bitmap = ImageUtils.processAndRecycleImage(image, _scaleType, 192, 192);
                            url1 = entry.getPath();
                            url1 += "?q=" + entry.getLastModifiedDate().getTime();
                            if (!cache.hasImage(url1 + cacheUrlSize192, entry)) {
                                cache.setImage(url1 + cacheUrlSize192, bitmap, entry);
                            }
                        }
                    }

                    // Reported only when some image was produced; entries that end with no image
                    // are marked done without a callback.
                    _handler.thumbnailLoaded(entry);
                }
            }
        }
        catch (OutOfMemoryError ex) {
            Log.e("WearableSDK", "DeviceThumbnailTask::processEntries() - Error Loading thumbnails (Memory): " + ex);
            return false;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            Log.e("WearableSDK", "DeviceThumbnailTask::processEntries() - Error Loading thumbnails (Non-Memory): " + ex);
            return false;
        }
        return true;
    }

    @Override
    public void updateProgress(long percent) {
        // Not used for thumbnails
    }

    @Override
    public void diskFull() {
        // Not used for thumbnails
    }

    /**
     * Decodes without density scaling, so the bitmap keeps the pixel size stored in the bytes;
     * returns null when BitmapFactory cannot decode the data.
     */
    private Bitmap processImage(byte[] source) {
        Bitmap result = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inScaled = false;
            options.inPurgeable = true;
            result = BitmapFactory.decodeByteArray(source, 0, source.length, options);
        }
        catch (Exception ex) {
            Log.e("WearableSDK", "DeviceThumbnailTask::processImage() - Error decoding image thumbnail.");
        }
        return result;
    }

    /**
     * Returns metadata with an image resized to the thumbnail size, or null when the local file is
     * missing, duration or bitrate is unavailable, or extraction throws.
     */
    private VideoMetadataTag getVideoMetadataTag(boolean isLocal, String filepathOrUrl, FileEntry entry) {

        VideoMetadataTag meta = null;
        // With an override installed, its result is returned unchanged and no retriever is
        // created; an exception from the override becomes null.
        if (_videoOverride != null) {
            try {
                meta = _videoOverride.fetchVideoThumbnailFor(filepathOrUrl, _scaleType, _thumbnailWidth, _thumbnailHeight, entry);
            }
            catch (Exception ex) {
                Log.e("WearableSDK", "DeviceThumbnailTask::getVideoMetadataTag() - Error extracting metadata from " + filepathOrUrl);
                Log.e("WearableSDK", "DeviceThumbnailTask::getVideoMetadataTag() - Exception: " + ex);
            }
            return meta; // NOTE: Return right away.
        }

        MediaMetadataRetriever mmRet = new MediaMetadataRetriever();
        FileInputStream fStream = null;
        try {
            if (!isLocal) {
                // Remote sources are given to the retriever by URL, with an empty header map on
                // API 14 and above.
                if (Build.VERSION.SDK_INT >= 14)
                    mmRet.setDataSource(filepathOrUrl, new HashMap<String, String>());
                else
                    mmRet.setDataSource(filepathOrUrl);
            }
            else {
                // Local files are opened through a file descriptor; a missing file returns null,
                // and the finally block still releases the retriever.
                File file = new File(filepathOrUrl);
                if (file.exists()) {
                    fStream = new FileInputStream(file);
                    mmRet.setDataSource(fStream.getFD());
                }
                else
                    return null;
            }

            // Extract duration
            long bitrate = 0, duration = 0;
            String durStr = mmRet.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // The bitrate key is read only on API 14 and above; older versions depend on the
            // estimate below.
            if (Build.VERSION.SDK_INT >= 14) {
                String birStr = mmRet.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
                if (birStr != null)
                    bitrate = Long.parseLong(birStr);
            }
            // Duration is in milliseconds, so bytes * 8000 / duration gives bits per second:
            // 10,000,000 bytes over 100,000 ms estimates 800,000 bps.
            if (durStr != null)
                duration = Long.parseLong(durStr);

            // Sometimes the bit rate does not come back
            if (duration != 0 && bitrate == 0)
                bitrate = (entry.getContentLength() * 8000L) / duration;

            // Zero duration, or a bitrate still zero after the estimate, gives no metadata at all.
            if (bitrate == 0 || duration == 0) {
                if (fStream != null)
                    fStream.close();
                return null;
            }

            meta = new VideoMetadataTag(entry.getPath(), bitrate, duration);

            // get the thumbnail
            Bitmap bitMap = null;

            // Try embedded first
            byte[] art = mmRet.getEmbeddedPicture();
            // Embedded artwork is preferred; if it is absent or cannot be decoded, a frame taken
            // from the video is used instead.
            if (art != null) {
                bitMap = processImage(art);
            }

            // If the embedded art is not good
            if (bitMap == null) {
                bitMap = mmRet.getFrameAtTime();
            }

            if (fStream != null)
                fStream.close();

            // Only images not already at the target size are resized.
            if (bitMap != null) {
                if (!(bitMap.getWidth() == _thumbnailWidth && bitMap.getHeight() == _thumbnailHeight)) {
                    bitMap = ImageUtils.processAndRecycleImage(bitMap, _scaleType, _thumbnailWidth, _thumbnailHeight);
                }
                meta.setImage(bitMap);
            }
        }

        catch (Exception ex) {
            Log.e("WearableSDK", "DeviceThumbnailTask::getVideoMetadataTag() - Error extracting metadata from " + filepathOrUrl);
            Log.e("WearableSDK", "DeviceThumbnailTask::getVideoMetadataTag() - Exception: " + ex);
            meta = null;
        }
        finally {
            // The retriever is released on every path, including the early returns above.
            try {
                mmRet.release();
            }
            catch (IOException ignored) {
            }
            if (fStream != null) {
                try {
                    fStream.close();
                }
                catch (IOException ignored) {
                }
            }
        }

        return meta;
    }

    /**
     * Returns the icon of the first activity that can view the entry's content type, skipping
     * those caught by the process-name filter below; null when none match or the lookup throws, as
     * when the content type is null and toLowerCase fails.
     */
    private Bitmap getFileImage(FileEntry entry) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setType(entry.getContentType().toLowerCase(Locale.US));

            Context context = WearableSDK.getInstance().getApplication().getApplicationContext();
            PackageManager pm = context.getPackageManager();
            List<ResolveInfo> appList = pm.queryIntentActivities(intent, 0);
            Drawable draw;
            for (ResolveInfo resolveInfo : appList) {
                // Skip Chrome
                if (resolveInfo.activityInfo.processName.contains("chrome"))
                    continue;

                draw = resolveInfo.loadIcon(pm);
                return drawableToBitmap(draw);
            }
        }
        catch (Exception ex) {
            Log.e("WearableSDK", "DeviceThumbnailTask::getFileImage() - Error getting file image for: " + entry.getFullUrl(false, true) + " --> " + ex);
        }

        return null;
    }

    /**
     * A BitmapDrawable yields its own bitmap object rather than a new one; other drawables are
     * drawn into a new ARGB_8888 bitmap at their intrinsic size, and createBitmap throws
     * IllegalArgumentException when that size is not positive, as with drawables that report -1.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        Bitmap bitmap = null;

        if(drawable == null)
            return null;

        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;

            return bitmapDrawable.getBitmap();
        }

        bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bitmap;
    }

    /**
     * Reads the whole file into memory and returns the embedded EXIF thumbnail as soon as one is
     * found; otherwise decodes the full image near IMAGE_MAX_SIZE pixels, resizes it to the
     * thumbnail and rotates it by its orientation, returning null on failure or cancellation.
     */
    private Bitmap thumbnailFromImage(FileEntry entry) {

        // Pixel budget for the full decode: 800,000 on API 7 and below, 1,200,000 above.
        final int IMAGE_MAX_SIZE = (Build.VERSION.SDK_INT <= 7) ? 800000 : 1200000;

        if (isCancelled())
            return null;

        Bitmap result = null;
        InputStream stream = null;
        Bitmap retval = null;
        try {
            JpegUtils jpegUtils = null;

            byte[] buffer = new byte[32768];
            int read;

            // Number of bytes the last parser asked for; starting at -1 lets the first chunk be
            // tried at once, and each retry waits until more than this many bytes are buffered.
            int headerSize = -1;

            ByteArrayOutputStream imageStream = null;

            boolean processedExif = false;
            try {
                imageStream = new ByteArrayOutputStream();
                stream = new FileInputStream(new File(entry.getPath()));

                if (stream != null) {
                    while ((read = stream.read(buffer)) != -1) {
                        imageStream.write(buffer, 0, read);

                        // The header is reparsed only while no parser is held and parsing has not
                        // been given up.
                        if ((imageStream.size() > headerSize) && (jpegUtils == null) && !processedExif) {

                            byte[] headerBytes = imageStream.toByteArray();

                            if (isCancelled() == true) {
                                return null;
                            }

                            jpegUtils = new JpegUtils(headerBytes);
                            // A valid header with an embedded thumbnail ends the method here; a
                            // valid header without one keeps jpegUtils, so its orientation is
                            // reused below, and the rest of the file is still read.
                            if (jpegUtils.isValid()) {
                                // We should be good!
                                processedExif = true;
                                result = jpegUtils.getThumbnail();
                                if (result != null) {
                                    if (!(result.getWidth() == _thumbnailWidth && result.getHeight() == _thumbnailHeight)) {
                                        result = ImageUtils.processAndRecycleImage(result, _scaleType, _thumbnailWidth, _thumbnailHeight);
                                    }

                                    retval = result;
                                    return result;
                                }

                            }
                            else if (jpegUtils.getHeaderSize() != -1) {
                                // The parser needs more data, so it is dropped and a fresh one is
                                // built once the buffer is larger than the requested size.
                                headerSize = jpegUtils.getHeaderSize();
                                jpegUtils = null;
                            }
                            else {
                                // Neither valid nor asking for more data, so no further header
                                // parsing is tried and the image is decoded in full below.
                                processedExif = true; // not valid, move on
                            }
                        }

                        if (isCancelled() == true) {
                            return null;
                        }
                    }
                }
            } catch (Exception ex) {
                // A read error is logged and the bytes read so far are still decoded below, which
                // can give null from BitmapFactory.
                Log.e("WearableSDK", "DeviceThumbnailTask::thumbnailFromImage() - Error reading from stream --> " + ex);
            } finally {
                if (stream != null)
                    stream.close();
            }

            final byte[] imageData = imageStream.toByteArray();

            // Get the image
            byte[] image = imageData;

            int length = image.length;

            // Get the orientation
            int orientation = 0;

            // Without a kept parser, the full data is parsed again only to read the orientation.
            if (jpegUtils != null) {
                orientation = jpegUtils.getOrientation();
            } else {
                JpegUtils jpeg = new JpegUtils(image);
                orientation = jpeg.getOrientation();
            }

            int scale = 1;

            // Decode image size...
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inJustDecodeBounds = true;

            BitmapFactory.decodeByteArray(image, 0, length, o2);
            // Doubles scale until the pixel count divided by scale squared fits the budget:
            // 4000x3000 is 12,000,000 pixels, still too many at scale 2 (3,000,000), but 750,000
            // at scale 4 fits 1,200,000.
            while ((o2.outWidth * o2.outHeight) * (1 / Math.pow(scale, 2)) > IMAGE_MAX_SIZE) {
                scale *= 2;
            }

            Log.d("WearableSDK", "DeviceThumbnailTask::thumbnailFromImage() - Scale = " + scale + ", orig-width: " + o2.outWidth + ", orig-height: " + o2.outHeight);
            Bitmap bitmap = null;

            if (scale > 1) {
                o2 = new BitmapFactory.Options();

                // A sample size of 4 decodes the 4000x3000 example at about 1000x750.
                o2.inSampleSize = scale;
                o2.inPurgeable = true;
                bitmap = BitmapFactory.decodeByteArray(image, 0, length, o2);

                if (bitmap == null) {
                    return null;
                }

                int originalHeight = bitmap.getHeight();
                int originalWidth = bitmap.getWidth();
                double originalImageRatio = (double) originalWidth / (double) originalHeight;

                // Scale down to about IMAGE_MAX_SIZE pixels, keeping the aspect ratio
                double scaledHeight = Math.sqrt(IMAGE_MAX_SIZE / originalImageRatio);
                // For 1000x750 the ratio is 1.333, giving a height of sqrt(1,200,000 / 1.333) ≈
                // 949 and a width of 949 / 750 * 1000 ≈ 1265, so the bitmap ends near the budget
                // whatever size sampling left.
                double scaledWidth = scaledHeight / originalHeight * originalWidth;

                Bitmap scaledBmap = Bitmap.createScaledBitmap(bitmap, (int) scaledWidth, (int) scaledHeight, true);
                // createScaledBitmap can return the source itself when the size is unchanged, so
                // the source is recycled only when a new bitmap was made.
                if (scaledBmap != bitmap) {
                    bitmap.recycle();
                    bitmap = scaledBmap;
                }
            } else {
                // Already within budget, so the image is decoded at full size.
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPurgeable = true;
                bitmap = BitmapFactory.decodeByteArray(image, 0, length, options);
            }

            if (bitmap != null) {
                bitmap = ImageUtils.processAndRecycleImage(bitmap, _scaleType, _thumbnailWidth, _thumbnailHeight);
            }

            if (bitmap == null)
                return null;

            Log.d("WearableSDK", "DeviceThumbnailTask::thumbnailFromImage() - Bitmap size - width: " + bitmap.getWidth() + ", height: " + bitmap.getHeight());
            // Orientation values of 0 and 1 leave the bitmap as it is; larger values are passed to
            // postRotate as degrees.
            if (orientation > 1) {
                Log.d("WearableSDK", "DeviceThumbnailTask::thumbnailFromImage() - Image orientation is " + orientation);
                Matrix matrix = new Matrix();
                matrix.postRotate(orientation);

                if (matrix.isIdentity()) {
                    return bitmap; // short cut if no rotation
                }

                Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                // The unrotated bitmap is recycled only when createBitmap returned a separate
                // object.
                if (rotatedBitmap != bitmap) {
                    bitmap.recycle();
                    bitmap = rotatedBitmap;
                }

                result = bitmap;
                retval = result;
            } else {
                result = bitmap;
                retval = result;
            }

            bitmap = null;
            System.gc();

            return retval;
        } catch (OutOfMemoryError ex) {
            Log.e("WearableSDK", "DeviceThumbnailTask::thumbnailFromImage() - Error downloading image (Out of Memory): " + ex.getMessage());
            return null;
        } catch (IOException ex) {
            Log.e("WearableSDK", "DeviceThumbnailTask::thumbnailFromImage() - Error downloading image (IO Exception): " + ex.getMessage());
            return null;
        } catch (Exception ex) {
            Log.e("WearableSDK", "DeviceThumbnailTask::thumbnailFromImage() - Error downloading image (General Exception): " + ex.getMessage());
            return null;
        }
    }

    /**
     * Reads the audio file in 32 KB chunks and parses the buffered header with an MP3 or AAC
     * parser, returning title, artist, album, year and resized artwork as soon as a parser reports
     * valid data; returns null when the file ends first, no parser matches, reading fails or the
     * task is cancelled.
     */
    public AudioMetadataTag audioMetadataFromEntry(FileEntry entry) {

        AudioMetadataTag result = null;
        try {
            InputStream stream = new FileInputStream(new File(entry.getPath()));
            byte[] buffer = new byte[32768];
            int read;

            int headerSize = -1;
            UtilsBase metaDataUtils = null;
            boolean processedExif = false;
            try {
                // Keep reading until the metadata parser has enough bytes to give valid metadata.
                ByteArrayOutputStream imageStream = new ByteArrayOutputStream();
                AudioMetadataTag meta = null;

                while ((read = stream.read(buffer)) != -1) {
                    imageStream.write(buffer, 0, read);

                    if ((imageStream.size() > headerSize) && (metaDataUtils == null) && !processedExif) {
                        final byte[] headerBytes = imageStream.toByteArray();

                        // Quick cancellation check
                        if (isCancelled() == true) {
                            // Breaking out leaves result null, so cancellation here returns null
                            // just as the check at the end of the loop does.
                            break;
                        }

                        // A null parser means the bytes match neither format; that falls to the
                        // last branch and stops further parsing.
                        metaDataUtils = getCorrectAudioParser(headerBytes);
                        if (metaDataUtils != null && metaDataUtils.isValid()) {
                            // We should be good! Setup your metadata tag
                            meta = new AudioMetadataTag(entry.getPath(),
                                    metaDataUtils.getTitle(),
                                    metaDataUtils.getArtist(),
                                    metaDataUtils.getAlbum(),
                                    metaDataUtils.getYear());

                            // get the image from metadata utils
                            Bitmap image = metaDataUtils.getThumbnail();
                            if (image != null) {
                                if (!(image.getWidth() == _thumbnailWidth && image.getHeight() == _thumbnailHeight)) {
                                    image = ImageUtils.processAndRecycleImage(image, _scaleType, _thumbnailWidth, _thumbnailHeight);
                                }
                                meta.setImage(image);
                            }
                            return meta;
                        }
                        else if (metaDataUtils != null && metaDataUtils.getHeaderSize() != -1) {
                            headerSize = metaDataUtils.getHeaderSize();
                            metaDataUtils = null;
                        }
                        else {
                            processedExif = true;
                        }
                    }

                    if (isCancelled() == true) {
                        result = null;
                        return null;
                    }
                }
            }
            finally {
                if (stream != null)
                    stream.close();
            }
        } catch (OutOfMemoryError ex) {
            Log.e("WearableSDK", "DeviceThumbnailTask:::audioMetadataFromEntry() - Error downloading image for audio file (Out of Memory): " + ex.getMessage());
            result = null;
        } catch (IOException ex) {
            Log.e("WearableSDK", "DeviceThumbnailTask:::audioMetadataFromEntry() - Error downloading image for audio file (IO Exception): " + ex.getMessage());
            result = null;
        } catch (Exception ex) {
            Log.e("WearableSDK", "DeviceThumbnailTask:::audioMetadataFromEntry() - Error downloading image for audio file (General Exception): " + ex.getMessage());
            result = null;
        }
        return result;
    }

    /**
     * MP3 is tested before AAC, so data passing both checks is parsed as MP3; null when neither
     * matches.
     */
    private UtilsBase getCorrectAudioParser(final byte[] headerBytes) {
        UtilsBase utils = null;
        if (Mp3Utils.isValidMP3(headerBytes)) {
            utils = new Mp3Utils(headerBytes);
        }
        else if (AACUtils.isValidAAC(headerBytes)) {
            utils = new AACUtils(headerBytes);
        }

        return utils;
    }

    /**
     * Done when nothing is tracked, the task is cancelled, or every entry is marked -1; finding an
     * unmarked entry also rewinds _startPos so the next pass starts from 0.
     */
    public boolean isDone() {
        boolean done = true;
        if ((_itemsToProcess != null) && (!isCancelled())) {
            for (Integer x : _itemsToProcess.values()) {
                if (x != -1) {
                    done = false;
                    _startPos = 0;
                    break;
                }
            }
        }
        return done;
    }

    /**
     * May be called from any thread; the jump takes effect when processEntries reaches its next
     * entry, and entries passed over are handled on a later pass.
     */
    public void fastForward(int pos) {
        Log.d("WearableSDK", "DeviceThumbnailTask::fastForward() - Advancing to: " + pos);
        synchronized (this) {
            _seekPos = pos;
        }
    }
}

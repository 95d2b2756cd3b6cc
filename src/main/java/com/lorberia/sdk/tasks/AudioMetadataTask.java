package com.lorberia.sdk.tasks;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.lorberia.sdk.data.AudioMetadataTag;
import com.lorberia.sdk.data.Device;
import com.lorberia.sdk.data.FileEntry;
import com.lorberia.sdk.data.ImageUtils;
import com.lorberia.sdk.data.ThumbnailScaleType;
import com.lorberia.sdk.data.audio.AACUtils;
import com.lorberia.sdk.data.audio.Mp3Utils;
import com.lorberia.sdk.data.audio.UtilsBase;
import com.lorberia.sdk.impl.WearableSDK;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Builds an AudioMetadataTag for one entry. With a non-null device it reads the metadata from that
 * device; with a null device it parses the local file at entry.getPath(). Only valid tags are
 * cached and reported as success.
 */
public final class AudioMetadataTask extends AsyncTask<Device, Void, Boolean> implements IProgressUpdate
{
    IAudioMetadataTaskHandler _handler = null;
    FileEntry                 _entry   = null;
    AudioMetadataTag          _tag     = null;
    ThumbnailScaleType        _scaleType;

    /**
     * AsyncTask that will take a FileEntry and attempt to download/parse the audio file to create the AudioMetadataTag
     * @param handler The callback class that gets called when the task is complete or failed.
     * @param entry the FileEntry for the audio that will have it's metadata parsed.
     */
    public AudioMetadataTask(IAudioMetadataTaskHandler handler, FileEntry entry, ThumbnailScaleType scaleType)
    {
        // Null handler or entry is rejected here so that doInBackground can dereference both.
        // scaleType is not checked.
        if (handler == null)
            throw new IllegalArgumentException("handler");
        if (entry == null)
            throw new IllegalArgumentException("entry");

        _handler = handler;
        _entry = entry;
        _scaleType = scaleType;
    }

    @Override
    protected void onPostExecute(Boolean result)
    {
        //Make sure we are still alive
        if (!isCancelled())
        {
            // doInBackground only ever returns true or false, so unboxing here cannot throw.
            if (result)
                fireSuccess();
            else
                fireFail();
        }
    }

    //Call the callback class (handler) and tell them it was a success.
    synchronized private void fireSuccess()
    {
        if (_handler != null)
            _handler.audioMetadataSuccessful(_tag);
    }

    //Call the callback class (handler) and tell them it was a failure.
    synchronized private void fireFail()
    {
        // On failure the handler receives _tag, which may be null or a tag that failed isValid().
        if (_handler != null)
            _handler.audioMetadataFailed(_tag);
    }

    @Override
    protected Boolean doInBackground(Device... params)
    {
        // Only the first parameter is used. A null device selects local parsing instead of a
        // device download.
        Device device = params[0];
        // Entries that are not supported audio skip all parsing, which leaves _tag null and
        // reports failure.
        if(_entry.isSupportedAudio() && _tag == null)
        {
            // The display size is the bound for the thumbnail, so larger images are scaled down to
            // fit it.
            Display display = ((WindowManager) WearableSDK.getInstance().getApplication().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            int maxWidth  = display.getWidth();
            int maxHeight = display.getHeight();
            if(device != null)	//Fetch the metadata from the device
            	{
	            	_tag = device.getHardwareManager().downloadAudioMetadata(_entry.getFullUrl(false, true), this, false, maxWidth, maxHeight, _scaleType);
	            	// The stored file path uses a different getFullUrl form than the one used for
	            	// the download.
	            	if(_tag != null)
	            		_tag.setFilePath(_entry.getFullUrl(false, false));
            	}
            else	//Download the metadata locally
            {
            	_tag = downloadLocalAudioMetadata(_entry, _scaleType, maxWidth, maxHeight);
            }
        }

        // Only a valid tag is written to the cache, so failed or partial results are never cached.
        if(_tag != null  && _tag.isValid())
        {
            WearableSDK.getInstance().getDB().setAudioMetadataIntoCache(_entry, _tag, 0, 0);

            Log.d("WearableSDK", "AudioMetadataTask::doInBackground() - Valid metadata returned.");
            return true;
        }
        else
        {
            Log.d("WearableSDK", "AudioMetadataTask::doInBackground() - Bad metadata returned.");
            return false;
        }
    }

    @Override
    public void updateProgress(long totalSize)
    {

    }

    @Override
    public void diskFull()
    {

    }
    
    /**
     * Reads the file in 32 KiB chunks, keeps every byte read so far, and retries the parser on the
     * growing buffer until metadata is found, ruled out, or the task is cancelled. Returns null
     * when nothing valid is found.
     */
    private AudioMetadataTag downloadLocalAudioMetadata(FileEntry entry, ThumbnailScaleType scaleType, int maxWidth, int maxHeight)
    {
    	AudioMetadataTag tag = null;

    	File file = null;
    	try
    	{
    		file = new File(entry.getPath());
    		InputStream input = new FileInputStream(file);
    		
    		byte[] buffer = new byte[1024 * 32]; // Set to 32k
    		UtilsBase utils = null;
    		boolean noMoreMetadata = false;
    		// Starts at -1 so the first chunk is parsed immediately, since any successful read
    		// leaves more than -1 bytes buffered.
    		int headerBytesSkipped = -1;
     		try
    		{
    			ByteArrayOutputStream out = new ByteArrayOutputStream();
    			int read = 0;
    			while ((read = input.read(buffer)) != -1)
    			{
    				out.write(buffer, 0, read);
    				int totalBytesRead = out.size();	//Save total bytes being read
    				// Parsing runs only while no parser is held, no verdict of no metadata has
    				// been reached, and the buffer is larger than any reported header.
    				if(totalBytesRead > headerBytesSkipped && utils == null && !noMoreMetadata) //If there is still more to parse...
    				{
    					// A cancelled task returns null, so doInBackground reports failure.
    					if(isCancelled())	//Stop service early if task was cancelled.
    						return null;
    					
    					// Each attempt parses every byte from the start of the file, not just the
    					// latest chunk.
    					utils = getCorrectAudioParser(out.toByteArray());	//Attempt to parse the blob of data
    					// If this returns neither a valid parser nor a header size, parsing stops
    					// for the rest of the file.
    					if((utils != null) && utils.isValid())	//If the metadata tags are valid...
    					{
    						tag = new AudioMetadataTag(_entry.getPath(), utils.getTitle(), utils.getArtist(), utils.getAlbum(), utils.getYear());
		                    Bitmap bitmap = utils.getThumbnail();
		                    if(bitmap != null)
		                    {
		                        if(bitmap.getWidth() > maxWidth || bitmap.getHeight() > maxHeight)
		                            bitmap = ImageUtils.processAndRecycleImage(bitmap, scaleType, maxWidth, maxHeight);
		                        tag.setImage(bitmap);
		                    }
		                    // Returning from inside the try still runs the finally block, which
		                    // closes the stream.
		                    return tag;
    					}
    					else if((utils != null) && (utils.getHeaderSize() != -1)) //If there is a header, but it is more data than our buffer is big...
    					{
    						// The next parse waits until the buffer holds more bytes than the
    						// reported header size. For example, with full 32 KiB reads, a
    						// 100000-byte header reported after 32768 bytes is parsed again after
    						// the fourth chunk, at 131072 bytes.
    						headerBytesSkipped = utils.getHeaderSize();	//Wait until the whole header has been read before parsing again
    						utils = null;
    					}
    					else		//Nope, no metadata to be had.
    						noMoreMetadata = true;
    				}
    				
    				if(isCancelled())	//Stop service early
						return null;
    			}
    		}
    		finally
    		{
    			if(input != null)
    				input.close();
    		}
    	}
    	catch (OutOfMemoryError ome)	//If we can't get the art, who cares!
    	{
    		// An OutOfMemoryError while the thumbnail is handled leaves tag set but without an
    		// image, and that tag is still returned.
    		Log.e("WearableSDK", "AudioMetadataTask::downloadLocalAudioMetadata() - Error downloading image for audio file (Out of Memory): " + ome.getMessage());
    	}
    	catch (IOException ioe)	//If we can't get the art, who cares!
    	{
    		Log.e("WearableSDK", "AudioMetadataTask::downloadLocalAudioMetadata() - Error downloading image for audio file (IO Exception): " + ioe.getMessage());
    	}
    	catch (Exception e)		//If we can't get the art, who cares!
    	{
    		Log.e("WearableSDK", "AudioMetadataTask::downloadLocalAudioMetadata() - Error downloading image for audio file (General Exception): " + e.getMessage());
    	}	

    	return tag;
    }

    /**
     * Given a byte array, this method will determine if the given bytes contain valid MP3 or AAC data and return the correct parser
     * @param audioAsBytes
     * @return either a Mp3Utils or AACUtils object based on the type of audio that the data contained, or null
    */
    private UtilsBase getCorrectAudioParser(byte[] audioAsBytes)
    {
    	// MP3 is tested first, so data that passes both checks is parsed as MP3.
    	return Mp3Utils.isValidMP3(audioAsBytes) ? new Mp3Utils(audioAsBytes) : AACUtils.isValidAAC(audioAsBytes) ? new AACUtils(audioAsBytes): null; 
    }
}

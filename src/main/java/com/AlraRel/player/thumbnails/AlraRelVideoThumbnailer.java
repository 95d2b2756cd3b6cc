/*
 * Builds a VideoMetadataTag holding the file's path, bitrate, duration and, when possible, a
 * thumbnail for a video. fetchVideoThumbnailFor first reads metadata through
 * AlraRelFFVideoThumbnailer and grabs frames at a tenth of the duration, then at half, then at a
 * fixed point of 50, keeping the first of the first two that passes a colour-count test, or any
 * non-null frame at the last point. If that last grab gives no frame, it discards that tag and
 * falls back to the platform MediaMetadataRetriever, preferring embedded cover art over a decoded
 * frame. A volatile cancel flag is checked before each step, and the static isRunning flag is true
 * while the main method's try block runs.
 */
package com.AlraRel.player.thumbnails;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.util.Log;
import android.util.SparseIntArray;

import com.AlraRel.ui.activities.VideoActivity;
import com.lorberia.sdk.data.FileEntry;
import com.lorberia.sdk.data.ImageUtils;
import com.lorberia.sdk.data.ThumbnailScaleType;
import com.lorberia.sdk.data.VideoMetadataTag;
import com.lorberia.sdk.tasks.IDeviceThumbnailVideoOverride;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;

public class AlraRelVideoThumbnailer implements IDeviceThumbnailVideoOverride {

	/**
	 * Static, so it is shared by every instance; it is set inside the try block of
	 * fetchVideoThumbnailFor and cleared in its finally.
	 */
	public static boolean isRunning = false;
	
	/**
	 * Volatile so a cancel from another thread is seen between frame grabs; it is never reset, so
	 * once cancelled the instance returns null for every later call.
	 */
	private volatile boolean isCancelled = false;
	
	private static Bitmap imageAtThumbPoint(AlraRelFFVideoThumbnailer mmr, long thumbpoint, int thumbnailWidth, int thumbnailHeight) {
		// The point is scaled by 1000 before being passed on, so a point of 6000 becomes
		// 6,000,000.
		Bitmap bmp = mmr.getFrameAtTime(thumbpoint*1000, 2);
		
		// Only resizes when the size differs, and always uses centre crop whatever scale type the
		// caller asked for.
		if (bmp != null && (bmp.getWidth() != thumbnailWidth || bmp.getHeight() != thumbnailHeight)) {
			bmp = ImageUtils.processAndRecycleImage(bmp, ThumbnailScaleType.TST_CenterCrop, thumbnailWidth, thumbnailHeight);
		}		
		
		return bmp;
	}
	
	/**
	 * Values that fail to parse are ignored and the input bitmap is returned; a rotation of 90
	 * turns a 160x90 bitmap into 90x160.
	 */
	private static Bitmap rotateImageIfNeeded(Bitmap bmp, String rotate) {
		if (rotate != null && !rotate.isEmpty()) {
			try {
				int rotation = Integer.parseInt(rotate);
				if (rotation != 0) {
					Matrix matrix = new Matrix();
			        matrix.postRotate(rotation);
			        bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);								
				}
			} catch (Exception ex) {
				//ignore
			}
		}
		
		return bmp;
	}
	
	/**
	 * Counts distinct pixel values after centre-cropping to 25x25, so the result lies between 0
	 * and 625; a null bitmap counts as 0 and so never passes the threshold.
	 */
	private static int uniqueColorCount(Bitmap bmp) {
		if (bmp != null) {
			bmp = ImageUtils.processAndRecycleImage(bmp, ThumbnailScaleType.TST_CenterCrop, 25, 25);
		
			SparseIntArray colors = new SparseIntArray();
			int[] pixels = new int[bmp.getWidth() * bmp.getHeight()];
			bmp.getPixels(pixels, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
				
			for (int pixel : pixels) {
				// The default of 0 makes the first sighting of a colour store 1.
				int count = colors.get(pixel, 0);
				colors.put(pixel, count + 1);
			}
			
			return colors.size();
		}
		
		return 0;
	}
	
	@Override
	public void cancelVideoThumbnail() {
		isCancelled = true;
	}	
	
	/**
	 * Returns null when an absolute path does not exist, when any step throws, or when bitrate or
	 * duration ends up zero.
	 */
	private VideoMetadataTag fetchVideoThumbnailPlanB(String filename, ThumbnailScaleType scaleType, int thumbnailWidth, int thumbnailHeight, FileEntry fileEntry) {
		MediaMetadataRetriever pingRetriever = null;
		FileInputStream fis = null;
		try {
			//extract metadata from a regular URL
			pingRetriever = new MediaMetadataRetriever();
			
			// Absolute paths are opened through a file descriptor; anything else goes to
			// setDataSource as a string, with an empty header map on API 14 and later.
			if (filename.startsWith("/")) {
				File file = new File(filename);
				if (!file.exists()) return null;
				
				fis = new FileInputStream(file);
				pingRetriever.setDataSource(fis.getFD());
			}
			else {
				if (Build.VERSION.SDK_INT >= 14) {
					pingRetriever.setDataSource(filename, new HashMap<String, String>());
				}
				else pingRetriever.setDataSource(filename);
			}

			long length = 0, duration = 0;
			
			String sDuration = pingRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
			if (Build.VERSION.SDK_INT >= 14) {
				String sBitrate = pingRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
				if (sBitrate != null) length = Long.parseLong(sBitrate);
			}
			// When no bitrate is reported, the next line estimates bits per second from file size:
			// 1,000,000 bytes over 10,000 ms gives 1,000,000*8000/10,000 = 800,000.
			if (sDuration != null) duration = Long.parseLong(sDuration);
			
			//extremely unlikely but possible i suppose
			if (duration != 0 && length == 0) length = fileEntry.getContentLength()*8000 / duration;

			VideoMetadataTag tag = null;
			
			if (length != 0 && duration != 0) {				
				tag = new VideoMetadataTag(fileEntry.getPath(), length, duration);
						
				Bitmap image = null;
				
				byte[] picture = pingRetriever.getEmbeddedPicture();
				if (picture != null) {					
					image = processImage(picture);
				}
	
				if (image == null) {
					image = pingRetriever.getFrameAtTime();
				}

				if (fis != null) fis.close();
					
				if (image != null) {
					// Unlike the main path, this resize uses the caller's scale type.
					if (image.getWidth() != thumbnailWidth || image.getHeight() != thumbnailHeight) {
						image = ImageUtils.processAndRecycleImage(image, scaleType, thumbnailWidth, thumbnailHeight);
					}
					
					tag.setImage(image);
				}
			}
			else if (fis != null) fis.close();
			
			return tag;
	    }
	    catch (Exception ex) {
	    	Log.e("WearableSDK", "AlraRelVideoThumbnailer::getVideoMetadataTag() - Error extracting metadata from " + filename);
	    	Log.e("WearableSDK", "AlraRelVideoThumbnailer::getVideoMetadataTag() - Exception: " + ex);
	    }
		finally {
			if (pingRetriever != null) {
				try { pingRetriever.release(); } catch (Exception e) { /* ignore */ }
			}
			if (fis != null) {
				try { fis.close(); } catch (Exception e) { /* ignore */ }
			}
		}
		
		return null;
	}
	
	/**
	 * inScaled false keeps the decoded size unchanged; decoding failures leave the result null, so
	 * the caller falls back to a frame grab.
	 */
	private Bitmap processImage(byte[] bytes) {
		Bitmap drawable = null;
		
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inScaled = false;
			options.inPurgeable = true;
			
			drawable = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);					
		}
		catch (Exception ex) {
			//image could not be decoded
			Log.e("WearableSDK", "AlraRelVideoThumbnailer::processImage() - Error decoding image thumbnail.");
		}		
		
		return drawable;
	}
	
	@Override
	public VideoMetadataTag fetchVideoThumbnailFor(String filename, ThumbnailScaleType scaleType, int thumbnailWidth, int thumbnailHeight, FileEntry fileEntry) {
		// Returns before setting isRunning, so a skipped call leaves that flag untouched.
		if (isCancelled || VideoActivity.isPlayingVideo) return null;
		
		try {
			isRunning = true;
	
			VideoMetadataTag tag = null;
			
			AlraRelFFVideoThumbnailer mmr = null;
			try {
				mmr = new AlraRelFFVideoThumbnailer();
					
				mmr.setDataSource(filename);				
					
				String sDuration = mmr.extractMetadata("duration");
				String sBitrate = mmr.extractMetadata("bitrate");
				String sRotate = mmr.extractMetadata("rotate");
				
				long length = 0, duration = 0;
				
				if (sBitrate != null) length = Long.parseLong(sBitrate);
				// The same size-based bitrate estimate as the fallback path follows; a zero
				// duration makes every thumb point 0.
				if (sDuration != null) duration = Long.parseLong(sDuration);
				
				//extremely unlikely but possible i suppose
				if (duration != 0 && length == 0) length = fileEntry.getContentLength()*8000 / duration;
	
				// The tag is built even when bitrate or duration is zero, unlike in the fallback
				// path.
				tag = new VideoMetadataTag(fileEntry.getPath(), length, duration);
				
				//get the first frame at 1/10 length, scan the image, if it is blank get the 1/2 way mark
				//if it is blank, get the frame at 50 ms.  This should ensure that we get a 
				//decent thumbnail for the video in all cases
								
				long thumbpoint = duration / 10;
				// Cancellation returns null rather than a tag without an image.
				if (!isCancelled) {
					Bitmap bmp = imageAtThumbPoint(mmr, thumbpoint, thumbnailWidth, thumbnailHeight);
					
					//FIXME: this should assess that this is a blank color.
					if (uniqueColorCount(bmp) > 50) {
						// Threshold is more than 50 distinct colours out of at most 625; for a
						// duration of 60000 the points tried are 6000, then 30000, then 50.
						if (bmp != null) {
							bmp = rotateImageIfNeeded(bmp, sRotate);
							tag.setImage(bmp);
						}
						return tag;
					} 
					else if (bmp != null) bmp.recycle();
				}
				else return null;
				
				// Reached only when the first frame was null or failed the colour test; a rejected
				// frame has already been recycled.
				thumbpoint = duration / 2;
				if (!isCancelled) {
					Bitmap bmp = imageAtThumbPoint(mmr, thumbpoint, thumbnailWidth, thumbnailHeight);
	
					//FIXME: this should assess that this is a blank color.
					if (uniqueColorCount(bmp) > 50) {
						if (bmp != null) {
							bmp = rotateImageIfNeeded(bmp, sRotate);
							tag.setImage(bmp);
						}
						return tag;
					} 
					else if (bmp != null) bmp.recycle();
				}
				else return null;
				
				if (!isCancelled) {
					// The last attempt has no colour test, so any non-null frame is accepted.
					Bitmap bmp = imageAtThumbPoint(mmr, 50, thumbnailWidth, thumbnailHeight);					
					if (bmp != null) {
						bmp = rotateImageIfNeeded(bmp, sRotate);
						tag.setImage(bmp);
						return tag;
					}
				}
				else return null;
			}
			catch (Exception | Error ex) {
				// Any throwable here returns null at once, skipping the fallback; the finally
				// still releases the grabber.
				Log.e("WearableSDK", "AlraRelVideoThumbnailer::fetchVideoThumbnailFor() - Exception performing video thumbnail." + ex);
				return null;
			}
			finally {
				if (mmr != null) mmr.release();
			}
			
			// Reached only when the frame at 50 was null; the fallback's result replaces the tag
			// built above.
			if (!isCancelled) {
				tag = fetchVideoThumbnailPlanB(filename, scaleType, thumbnailWidth, thumbnailHeight, fileEntry);
			}
			else return null;
			
			return tag;				
		}
		catch (Exception | Error ex) {
			Log.e("WearableSDK", "AlraRelVideoThumbnailer::fetchVideoThumbnailFor() - Exception performing static load on video thumbnail." + ex);
			return null;
		}
		finally {
			isRunning = false;
		}
	}

}

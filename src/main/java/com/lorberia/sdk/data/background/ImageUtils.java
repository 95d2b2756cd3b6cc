package com.lorberia.sdk.data.background;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Shrinks downloaded images to the device's screen resolution for the background transfer service.
 */
public final class ImageUtils
{
	/**
	 * Writes the image at path, reduced to fit the screen, to another file and returns that file's
	 * path; the caller then deletes path and renames the returned file over it. When the image needs
	 * no reduction or cannot be reduced, the original itself is moved to the returned path, so the
	 * caller's delete and rename leave it unchanged.
	 */
	public static String reduceBitmap(String path)
	{
		String newPath = path + ".reduced";
		File newFile = new File(newPath);
		// A leftover from an earlier attempt would block the rename below.
		newFile.delete();

		boolean written = false;
		try
		{
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, options);

			// Long side against long side, so the result does not depend on how the device is held.
			DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
			int screenLong = Math.max(metrics.widthPixels, metrics.heightPixels);
			int screenShort = Math.min(metrics.widthPixels, metrics.heightPixels);
			int imageLong = Math.max(options.outWidth, options.outHeight);
			int imageShort = Math.min(options.outWidth, options.outHeight);

			if (imageShort > 0 && screenShort > 0 && (imageLong > screenLong || imageShort > screenShort))
			{
				// Largest power of two that still leaves the decoded image at least screen-sized.
				int sample = 1;
				while (imageLong / (sample * 2) >= screenLong && imageShort / (sample * 2) >= screenShort)
					sample *= 2;

				options.inJustDecodeBounds = false;
				options.inSampleSize = sample;
				Bitmap bitmap = BitmapFactory.decodeFile(path, options);
				if (bitmap != null)
				{
					// Then scale exactly to fit the screen, keeping the aspect ratio.
					int width = bitmap.getWidth();
					int height = bitmap.getHeight();
					float scale = Math.min((float) screenLong / Math.max(width, height),
							(float) screenShort / Math.min(width, height));
					if (scale < 1)
					{
						Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(width * scale)),
								Math.max(1, Math.round(height * scale)), true);
						if (scaled != bitmap)
							bitmap.recycle();
						bitmap = scaled;
					}

					boolean png = "image/png".equals(options.outMimeType);
					OutputStream out = new FileOutputStream(newFile);
					try
					{
						written = bitmap.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
					}
					finally
					{
						out.close();
						bitmap.recycle();
					}

					if (written && !png)
						copyOrientation(path, newPath);
				}
			}
		}
		catch (Exception e)
		{
			written = false;
			Log.e("WearableSDK", "ImageUtils::reduceBitmap() - Cannot reduce " + path + " --> " + e);
		}
		catch (OutOfMemoryError e)
		{
			written = false;
			Log.e("WearableSDK", "ImageUtils::reduceBitmap() - Out of memory reducing " + path);
		}

		if (!written)
		{
			newFile.delete();
			if (!new File(path).renameTo(newFile))
				Log.e("WearableSDK", "ImageUtils::reduceBitmap() - Cannot move " + path + " to " + newPath);
		}

		return newPath;
	}

	/** The re-encoded JPEG has no Exif, so its orientation tag is taken over from the original. */
	private static void copyOrientation(String sourcePath, String targetPath)
	{
		try
		{
			String orientation = new ExifInterface(sourcePath).getAttribute(ExifInterface.TAG_ORIENTATION);
			if (orientation != null)
			{
				ExifInterface target = new ExifInterface(targetPath);
				target.setAttribute(ExifInterface.TAG_ORIENTATION, orientation);
				target.saveAttributes();
			}
		}
		catch (IOException e)
		{
			Log.e("WearableSDK", "ImageUtils::copyOrientation() - Cannot copy orientation to " + targetPath + " --> " + e);
		}
	}
}

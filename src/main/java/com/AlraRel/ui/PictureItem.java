/*
 * Wraps one gallery picture or video, backed either by a local media-store row (path, id and
 * orientation) or by an SDK FileEntry, and serves its thumbnail to the SDK gallery. Local items
 * get a FileEntry lazily, on the first getEntry call, and keep it, so the later duration and
 * bitrate setters write through to it. getThumbnail tries the SDK image cache only when an entry
 * exists. Otherwise, or on a miss, it loads a micro thumbnail from the media store by id and
 * rotates it. Parcel reading and writing must keep the same field order.
 */
package com.AlraRel.ui;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Parcel;
import android.provider.MediaStore;

import com.lorberia.sdk.data.FileEntry;
import com.lorberia.sdk.data.gallery.IGalleryItemThumbnailHandler;
import com.lorberia.sdk.impl.WearableSDK;

import java.io.File;

public class PictureItem implements IGalleryItemThumbnailHandler {
	private String _path;
	private boolean _selected;
	private FileEntry _entry;
	private int _id;
	private int _orientation;
	private boolean _movie;
	private long _duration;
	private long _bitrate;
	private boolean _isLoading;

	/**
	 * The defaults set here are overwritten by readFromParcel, which sets every field from the
	 * parceled values.
	 */
	public PictureItem(Parcel input) {
		_movie = false;
		_isLoading = false;
		readFromParcel(input);
	}

	/**
	 * Entry-backed items keep a null path and leave id and orientation at zero; _movie stays false
	 * whatever the entry holds.
	 */
	public PictureItem(FileEntry entry) {
		_path = null;
		_selected = false;
		_entry = entry;
		_isLoading = false;
		_duration = entry.getVideoDuration();
		_bitrate = entry.getVideoBitrate();
	}

	public PictureItem(String path, int id, int orientation) {
		_path = path;
		_selected = false;
		_entry = null;
		_id = id;
		_orientation = orientation;
		_movie = false;
		// -1 marks duration and bitrate as unknown for still pictures.
		_duration = -1;
		_bitrate = -1;
		_isLoading = false;
	}

	public PictureItem(String path, int id, int orientation, long duration, long bitrate) {
		_path = path;
		_selected = false;
		_entry = null;
		_id = id;
		_orientation = orientation;
		_movie = true;
		_duration = duration;
		_bitrate = bitrate;
		_isLoading = false;
	}

	public int describeContents() {
		return 0;
	}

	/**
	 * Reads the fields in exactly the order writeToParcel writes them; booleans travel as ints,
	 * where 1 means true.
	 */
	private void readFromParcel(Parcel input) {
		_path = input.readString();
		_selected = input.readInt() == 1;
		_entry = (FileEntry) input.readParcelable(FileEntry.class.getClassLoader());
		_id = input.readInt();
		_orientation = input.readInt();
		_movie = input.readInt() == 1;
		_duration = input.readLong();
		_bitrate = input.readLong();
		_isLoading = input.readInt() == 1;
	}

	public void writeToParcel(Parcel output, int flags) {
		output.writeString(_path);
		output.writeInt(_selected ? 1 : 0);
		output.writeParcelable(_entry, flags);
		output.writeInt(_id);
		output.writeInt(_orientation);
		output.writeInt(_movie ? 1 : 0);
		output.writeLong(_duration);
		output.writeLong(_bitrate);
		output.writeInt(_isLoading ? 1 : 0);
	}

	/**
	 * Builds the entry once from the file on disk. The creation date reuses the modification time,
	 * the entry points back to this item, and it copies whatever bitrate and duration are current
	 * at build time.
	 */
	private void toFileEntry() {
		if (_entry == null) {
			File file = new File(_path);
			String url = file.getAbsolutePath();

			FileEntry entry = new FileEntry();
			entry.setFullUrl("__LOCAL__", url, false, true);
			entry.setLastModifiedDate(file.lastModified());
			entry.setCreationDate(file.lastModified());
			entry.setContentLength(file.length());
			entry.setContentType(FileEntry.getMimeType(url));
			entry.setBackingGalleryItem(this);
			entry.setVideoBitrate(_bitrate);
			entry.setVideoDuration(_duration);

			_entry = entry;
		}
	}

	public boolean isSelected() {
		return _selected;
	}

	public String getPath() {
		return _path;
	}

	/**
	 * For a path-based item, this call is where the entry is first created.
	 */
	public FileEntry getEntry() {
		toFileEntry();
		return _entry;
	}

	public int getID() {
		return _id;
	}

	public int getOrientation() {
		return _orientation;
	}

	public boolean isLoading() {
		return _isLoading;
	}

	public void beginLoading() {
		_isLoading = true;
	}

	public void endLoading() {
		_isLoading = false;
	}

	public void setSelected(boolean status) {
		_selected = status;
	}

	public long getVideoBitrate() {
		return _bitrate;
	}

	public long getVideoDuration() {
		return _duration;
	}

	/**
	 * Also updates an entry that is already built; an entry built later picks up the value through
	 * toFileEntry.
	 */
	public void setVideoBitrate(long bitrate) {
		_bitrate = bitrate;
		if (_entry != null) {
			_entry.setVideoBitrate(bitrate);
		}
	}

	public void setVideoDuration(long duration) {
		_duration = duration;
		if (_entry != null) {
			_entry.setVideoDuration(duration);
		}
	}

	public boolean isMovie() {
		return _movie;
	}

	/**
	 * Path-based items skip the cache and always load from the media store. Entry-backed items
	 * fall back to loading on a cache miss or when the entry has no date.
	 */
	public Bitmap getThumbnail() {
		Bitmap thumbnail;

		if (_entry == null) {
			thumbnail = getThumbnailLoad();
		} else {
			thumbnail = getCachedThumbnail();

			if (thumbnail == null) {
				thumbnail = getThumbnailLoad();
			}
		}

		return thumbnail;
	}

	/**
	 * The key includes the modification time, so an edited file misses the cache. For path
	 * "/a.jpg" changed at 1000 the key is "/a.jpg?q=1000&H=192&W=192". An entry with no date has
	 * no key, so null is returned.
	 */
	private Bitmap getCachedThumbnail() {
		if (_entry.getLastModifiedDate() == null)
			return null;
		final String cacheUrlSize = "&H=192&W=192";
		String cacheUrl = _entry.getPath();

		cacheUrl += "?q=" + _entry.getLastModifiedDate().getTime();
		return WearableSDK.getInstance().getImageCache().hasImage(cacheUrl + cacheUrlSize, _entry) == true ? WearableSDK
				.getInstance().getImageCache().getImage(cacheUrl + cacheUrlSize, _entry) : null;
	}

	private Bitmap getThumbnailLoad() {
		Bitmap thumbnail;

		try {
			Application app = WearableSDK.getInstance().getApplication();

			// Videos and images use separate media-store tables, both looked up by the stored id
			// at micro size.
			if(_movie) {
				thumbnail = MediaStore.Video.Thumbnails.getThumbnail(app.getContentResolver(), getID(), MediaStore.Video.Thumbnails.MICRO_KIND, null);
			} else {
				thumbnail = MediaStore.Images.Thumbnails.getThumbnail(app.getContentResolver(), getID(), MediaStore.Images.Thumbnails.MICRO_KIND, null);
			}

			if (thumbnail != null) {
				// Orientation is taken as degrees. Values 0 and 1 leave the bitmap as loaded; 90,
				// for example, creates a rotated copy and recycles the original.
				if (_orientation != 0) {
					if (_orientation > 1) {
						Matrix matrix = new Matrix();
						matrix.postRotate(_orientation);

						// If the rotation leaves the matrix at identity, the loaded bitmap is
						// returned without copying.
						if (matrix.isIdentity()) {
							return thumbnail;
						}

						Bitmap newImage = Bitmap.createBitmap(thumbnail, 0, 0, thumbnail.getWidth(),
								thumbnail.getHeight(), matrix, true);
						thumbnail.recycle();
						thumbnail = newImage;
					}

					System.gc();
				}
			}
		} catch (OutOfMemoryError ex) {
			// Running out of memory while loading or rotating yields null instead of propagating
			// the error.
			thumbnail = null;
		}

		return thumbnail;
	}
}

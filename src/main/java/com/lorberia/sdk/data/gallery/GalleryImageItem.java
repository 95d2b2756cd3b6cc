package com.lorberia.sdk.data.gallery;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import com.lorberia.sdk.data.FileEntry;
import com.lorberia.sdk.impl.WearableSDK;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Gallery Data: GalleryImageItem - Represents a piece of media in the gallery system
 * 
 * This class is used heavily in the client-side gallery system to reference pieces of media
 * in the system. It is responsible for maintaining the state of the media element 
 * (i.e. whether it is selected) and provides data on-the-fly when requested.
 */
public class GalleryImageItem implements Parcelable, IGalleryItemThumbnailHandler {

		/*  CREATOR - The creator used for reading the data back from a Parcel object */
		/* 			 Remember:  We need to READ the data in the same order that we WRITE it */
		public static final Parcelable.Creator<GalleryImageItem> CREATOR = new Parcelable.Creator<GalleryImageItem>() {
	        /* (non-Javadoc)
			 * @see android.os.Parcelable.Creator#createFromParcel(android.os.Parcel)
			 */
			public GalleryImageItem createFromParcel(Parcel in) {
	            return new GalleryImageItem(in);
	        }

	        /* (non-Javadoc)
			 * @see android.os.Parcelable.Creator#newArray(int)
			 */
			public GalleryImageItem[] newArray(int size) {
	            return new GalleryImageItem[size];
	        }
	    };
		
		/*  _path - The path to this piece of media on the local device */
	    private String _path;
	    
	    /*  _type - The type of media this element represents */
	    private GalleryImageItemTypes _type = GalleryImageItemTypes.GIT_Unknown;
	    
	    /*  _selected - Whether or not this element is currently selected */
	    private boolean _selected = false;
	    
	    /*  _orientation - The rotation of the element in degrees */
	    private int _orientation = 0;
	    
	    /*  _id - The id of this element in the MediaStore */
	    private int _id;
	    
	    /*  _duration - The duration of the media, if it is a movie */
	    private long _duration;
	    
	    /*  _bitrate - The bitrate of the media, if it is a movie */
	    private long _bitrate;
	    
	    /*
	     * Constructor
	     * @param Parcel in The Parcel to unbundle the data from
	     */
	    public GalleryImageItem(Parcel in) {
	        readFromParcel(in);
	    }
		
		/*
		 * Constructor
		 * @param type The type of gallery item we are tracking
		 * @param id The ID in the MediaStore for this item
		 * @param path The file path to the item
		 * @param orientation The orientation of the item
		 * @param duration The duration of the item, N/A for images
		 * @param bitrate The bitrate of the item, N/A for images
		 */
		public GalleryImageItem(GalleryImageItemTypes type, int id, String path, int orientation, long duration, long bitrate) {
			_id = id;
			_path = path;
			_type = type;
			_orientation = orientation;
			_duration = duration;
			_bitrate = bitrate;
		}

		/* (non-Javadoc)
		 * @see android.os.Parcelable#describeContents()
		 */
		public int describeContents() {
	        return 0;
	    }

	    /* (non-Javadoc)
	     * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
	     */
	 	public void writeToParcel(Parcel dest, int flags) {
		        // Field order here is the parcel format. readFromParcel must read the same fields
		        // in the same order, so add or reorder fields in both places together.
		        dest.writeInt(_id);
		        dest.writeString(_path);
		        dest.writeString(_type.name());
		        dest.writeInt(_selected ? 1 : 0);
		        dest.writeInt(_orientation);
		        dest.writeLong(_duration);
		        dest.writeLong(_bitrate);
		 }
	 	
	 	/*
	 	 * readFromParcel() - Reads in the data from a Parcel Object
	 	 * @param in The parcel object
	 	 */
	 	private void readFromParcel(Parcel in) {
		        _id = in.readInt();
		        _path = in.readString();
		        // The type travels by its enum name. A name with no matching constant makes
		        // valueOf throw, so renaming a constant breaks parcels written under the old name.
		        _type = GalleryImageItemTypes.valueOf(in.readString());
		        // Selection is carried as 1 or 0. Any other value reads back as not selected.
		        _selected = in.readInt() == 1;
		        _orientation = in.readInt();
		        _duration = in.readLong();
		        _bitrate = in.readLong();
	    }

		/**
		 * getID() - Retrieve the internal ID of this item
		 * @return The internal ID of this item
		 */
		public int getID() {
			return _id;
		}
		
		/**
		 * getPath() - Retrieve the path to this item
		 * @return The path to this item
		 */
		public String getPath() {
			return _path;
		}
		
		/**
		 * isImage() - Check the type of this item
		 * @return <code>true</code> if the item is an image, <code>false</code> otherwise
		 */
		public boolean isImage() {
			return _type == GalleryImageItemTypes.GIT_Image;
		}
		
		/**
		 * isMovie() - Check the type of this item
		 * @return <code>true</code> if the item is a movie, <code>false</code> otherwise
		 */
		public boolean isMovie() {
			return _type == GalleryImageItemTypes.GIT_Movie;
		}
		
		/**
		 * getMovieDuration() - Retrieve the duration of this movie, only applies to movies
		 * @return The duration of the movie in milliseconds
		 */
		public long getMovieDuration() { return _duration; }
		
		/**
		 * setMovieDuration() - Set the duration of this movie, only applies to movies
		 * @param duration The duration of the movie in milliseconds
		 */
		public void setMovieDuration(long duration) { _duration = duration; }
		
		/**
		 * getMovieBitrate() - Retrieve the bitrate of this movie, only applies to movies
		 * @return The bitrate of the movie
		 */
		public long getMovieBitrate() { return _bitrate; }
		
		/**
		 * setMovieBitrate() - Set the bitrate of this movie, only applies to movies
		 * @param bitrate The bitrate of the movie
		 */
		public void setMovieBitrate(long bitrate) { _bitrate = bitrate; }

		/**
		 * getThumbnail() - Retrieve the thumbnail associated with this image
		 */
		@Override																						
		public Bitmap getThumbnail() {	
			Bitmap bmp = null;																								
			
			// Retrieve the Application object
			Application app = WearableSDK.getInstance().getApplication();
			
			// Any Exception from the lookup or the rotation turns into a null result.
			// OutOfMemoryError is an Error and is not caught here.
			try {
				// Get the thumbnail from the MediaStore
				if(isMovie())
					bmp = MediaStore.Video.Thumbnails.getThumbnail(app.getContentResolver(),this.getID(),MediaStore.Video.Thumbnails.MINI_KIND, null);
				else
					bmp = MediaStore.Images.Thumbnails.getThumbnail(app.getContentResolver(),this.getID(),MediaStore.Images.Thumbnails.MINI_KIND, null);
				
				// If we have no bitmap, return null
				if(bmp == null)
					return null;
				
				/* Orient the image based on its internal orientation attributes (i.e. it's rotated 90 degrees right) */
				if(_orientation != 0) {
						// Only values above 1 are rotated. The MediaStore value is in degrees, so
						// 90 turns a landscape thumbnail into portrait.
						if(_orientation > 1) {
							Matrix matrix = new Matrix();
							matrix.postRotate(_orientation);
							
							if(matrix.isIdentity()) 
								return bmp;
							
							// The filter flag smooths the rotated pixels. createBitmap can hand
							// back the source itself, so the source is recycled only when a
							// different bitmap came back. Recycling the returned bitmap would
							// leave the caller with one that cannot be drawn.
							Bitmap newImage = Bitmap.createBitmap(bmp,0,0,bmp.getWidth(),bmp.getHeight(),matrix,true);
							if(bmp != newImage)  {
								bmp.recycle();
								bmp = newImage;
							}
							
						}
						
						System.gc();
				}
			}catch(Exception ex) {
				bmp = null;
			}
			return bmp;
		}
		
		/**
		 * isSelected() - Is this item currently selected
		 * @return <code>true</code> if the item is selected, <code>false</code> otherwise
		 */
		public boolean isSelected() {
			return _selected;
		}
		
		/**
		 * select() - Select this item
		 */
		public void select() {
			_selected = true;
		}
		
		/**
		 * deselect() - Deselect this item, the item will remain in gallery results
		 */
		public void deselect() {
			_selected = false;
		}
		
		/**
		 * getDateName() - Retrieves the Date and Temporal information associated with a media item
		 * @return A String version of the date which can be used to name this item
		 */
		public String getDateName() {
			
			// Get the URL to this item
			FileEntry entry = toFileEntry();
			// The name comes from the first source that yields a date: EXIF DateTime, then the
			// file's last-modified time, then the display name.
			Date date = null;
			
			// Load the EXIF information if it is available
			try {
				// Movies and files without EXIF throw here or return no tag. Every failure below
				// is swallowed so the file-time fallback still runs.
				ExifInterface ex = new ExifInterface(entry.getFullUrl(false,false));
				String str = ex.getAttribute(ExifInterface.TAG_DATETIME);
				
				/* The EXIF DateTime TAG exists and contains date and temporal information */
				if(str != null) {
					// EXIF separates the date parts with colons. Locale.US keeps parsing
					// independent of the device locale.
					SimpleDateFormat format = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss",Locale.US);
					date = format.parse(str);
				}
			} catch (IOException e) {

			}catch (ParseException e) { // The exif information might not be in the appropriate format
			
			} catch (Exception e) { // Generic Error
				
			}

			// If we did not yield a valid result, try to retrieve the most recent
			// modification date for the file
			if (date == null) {
				File file = new File(entry.getFullUrl(false,false));
				// lastModified() gives 0 for a missing file, so this check keeps epoch zero out of
				// the name.
				if (file.exists()) 
					date = new Date(file.lastModified());
			}

			String results = null;
			
			// If our name is still null, assign it as the file name on disk
			if (date == null) 
				results = entry.getDisplayName();
			else {
				// Format the name of the file using the date and temporal information
				SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss",Locale.US);
				// Dashes and an underscore replace the colons and the space. Two items dated in
				// the same second get the same name.
				results = f.format(date) + entry.getExtension();
			}
			
			return results;
		}
		
		/**
		 * toFileEntry() - Converts between a GalleryImageItem and a FileEntry object
		 * @return A FileEntry object associated with this media item
		 */
		public FileEntry toFileEntry() {
			
			File file = new File(_path);
			String url = file.getAbsolutePath();
			FileEntry entry = new FileEntry();
			
			entry.setFullUrl("__LOCAL__", url, false, true);
			entry.setLastModifiedDate(file.lastModified());
			// java.io.File exposes no creation time, so the modification time fills both dates.
			entry.setCreationDate(file.lastModified());
			// length() returns 0 for a missing file. A bitrate estimated from this length then
			// comes out 0.
			entry.setContentLength(file.length());
			entry.setContentType(this.getMimeType(url));
			entry.setBackingGalleryItem(this);
			
			entry.setVideoBitrate(_bitrate);
			entry.setVideoDuration(_duration);
			
			return entry;
		}
		
		/*
		 * getMimeType() - Grabs the MIME type associated with the URL string passed in
		 * @param url The URL to the piece of media on the local filesystem
		 */
		private String getMimeType(String url) {
			String type = null;
			String extension = MimeTypeMap.getFileExtensionFromUrl(url);
			if (extension != null) {
				// Lower-casing first lets upper-case extensions such as JPG match the map's
				// entries.
				extension = extension.toLowerCase(Locale.US);
				MimeTypeMap mime = MimeTypeMap.getSingleton();
				type = mime.getMimeTypeFromExtension(extension);
				
				// Types for these extensions are set manually
				
				if (type == null && extension.equals("m4a")) 
					type = "audio/m4a";
					
				if (extension.equals("m4v")) 
					type = "video/mp4";
			}
			
			return type;
		}

}

/*
 * Models one file or directory entry, either local or from a remote device listing, and keeps both
 * a percent-encoded and a decoded form of its URL. setFullUrl derives the decoded URL, display
 * name and extension, and the content-type, media-kind and path helpers all read those derived
 * fields. Thumbnails come from an in-memory weak reference first, then a backing gallery item,
 * then the SDK image cache keyed by path and modification time. Video metadata is loaded lazily
 * from the SDK database, and the whole entry except the thumbnail bitmap travels between
 * components as a Parcelable.
 */
package com.lorberia.sdk.data;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.lorberia.sdk.data.gallery.GalleryImageItem;
import com.lorberia.sdk.data.gallery.IGalleryItemThumbnailHandler;
import com.lorberia.sdk.impl.WearableSDK;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.http.impl.cookie.DateParseException;
import org.apache.http.impl.cookie.DateUtils;

/**
 * Information for a file or directory
 */
public class FileEntry implements Parcelable
{

	public static final String LOCAL_DEVICE_NAME = "__LOCAL__";
	/**
	 * Parses creation timestamps that end in a literal Z, in the US locale; one instance is shared
	 * by every entry.
	 */
	private static SimpleDateFormat creationDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);

	private String _url;
	private String _urlEncoded;
	private boolean _isLocal;
	private long _contentLength;
	private String _contentType;
	private Date _lastModifiedDate;
	private Date _creationDate;
	private String _displayName;
	private String _extension;
	/**
	 * Optional token that getFullUrl inserts into the URL when cachent support is on; an empty
	 * value means there is none.
	 */
	private String _cachent;

	private boolean _usingDefaultMusicImage;
	private IGalleryItemThumbnailHandler _backingGalleryThumbnailHandler = null;
	/**
	 * Held weakly so the bitmap can be reclaimed under memory pressure; it is never parceled and
	 * is null after unparceling.
	 */
	private WeakReference<Bitmap> _thumbnail = null;
	/**
	 * A value of -1 in either video field means not yet known, and it triggers a database lookup
	 * on the first read.
	 */
	private long _videoDuration;
	private long _videoBitrate;

	private String _deviceName = null;

	/**
	 * Process-wide switch read by getFullUrl and equals; while it is false the cachent token is
	 * ignored everywhere.
	 */
	public static boolean supportsCachent = false;


	/**
	 * Starts every string field empty rather than null and both video values at -1; the dates and
	 * the device name stay null until they are set.
	 */
	public FileEntry()
	{
		_url = "";
		_urlEncoded = "";
		_isLocal = false;
		_contentLength = 0;
		_contentType = "";
		_displayName = "";
		_extension = "";
		_cachent = "";

		_usingDefaultMusicImage = false;
		_backingGalleryThumbnailHandler = null;
		_videoDuration = -1;
		_videoBitrate = -1;
		_thumbnail = null;
		_deviceName = null;
	}

	public FileEntry(Parcel in)
	{
		readFromParcel(in);
	}

	public static String getMimeType(String uri)
	{
		String type = null;

		String extension = MimeTypeMap.getFileExtensionFromUrl(uri);
		if(extension != null)
		{
			// The extension is lower-cased before lookup. "m4a" gets a fallback type only when the
			// platform table has none, while "m4v" is always forced to video/mp4, even over a
			// platform answer.
			extension = extension.toLowerCase(Locale.US);
			MimeTypeMap mime = MimeTypeMap.getSingleton();
			type = mime.getMimeTypeFromExtension(extension);
			if(type == null)
			{
				if(extension.equals("m4a"))
				{
					type = "audio/m4a";
				}
			}

			if(extension.equals("m4v"))
				type = "video/mp4";
		}
		return type;
	}

	/**
	 * Describe the kinds of special objects contained in this Parcelable's
	 * marshaled representation
	 * 
	 * @return a bitmask indicating the set of special object types marshaled by
	 *         the Parcelable.
	 */
	@Override
	public int describeContents()
	{
		return 0;
	}

	/**
	 * Flatten this object in to a Parcel
	 * 
	 * @param dest
	 *            The Parcel in which the object should be written.
	 * @param flags
	 *            Additional flags about how the object should be written. May
	 *            be 0 or PARCELABLE_WRITE_RETURN_VALUE.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// The write order here must match readFromParcel field for field; adding, removing or
		// reordering a field on only one side corrupts every value read after it.
		dest.writeString(_url);

		dest.writeString(_urlEncoded);
		dest.writeInt(_isLocal ? 1 : 0);
		dest.writeLong(_contentLength);
		dest.writeString(_contentType);
		dest.writeSerializable(_lastModifiedDate);
		dest.writeSerializable(_creationDate);
		dest.writeString(_displayName);
		dest.writeString(_extension);

		dest.writeLong(_videoDuration);
		dest.writeLong(_videoBitrate);

		dest.writeInt(_usingDefaultMusicImage ? 1 : 0);

		// The gallery handler is written as a nested Parcelable and may be null.
		dest.writeParcelable(_backingGalleryThumbnailHandler, flags);

		dest.writeString(_cachent);
		dest.writeString(_deviceName);
	}

	/**
	 * Restore the fields from a Parcel
	 * 
	 * @param in
	 *            The Parcel in which the object should be read from.
	 */
	private void readFromParcel(Parcel in)
	{
		_url = in.readString();
		_urlEncoded = in.readString();
		_isLocal = in.readInt() == 1;
		_contentLength = in.readLong();
		_contentType = in.readString();
		_lastModifiedDate = (Date) in.readSerializable();
		_creationDate = (Date) in.readSerializable();
		_displayName = in.readString();
		_extension = in.readString();

		_videoDuration = in.readLong();
		_videoBitrate = in.readLong();

		_usingDefaultMusicImage = in.readInt() == 1;

		// Read with the class loader of GalleryImageItem so that the nested handler can be
		// recreated.
		_backingGalleryThumbnailHandler = in.readParcelable(GalleryImageItem.class.getClassLoader());

		_cachent = in.readString();

		_deviceName = in.readString();

		// The thumbnail is not parceled, so a restored entry rebuilds it on demand through
		// getThumbnail.
		_thumbnail = null;
	}

	public boolean isLocal()
	{
		return _isLocal;
	}

	public String getDeviceName()
	{
		return _deviceName;
	}

	public boolean isBackedByGalleryItem()
	{
		return _backingGalleryThumbnailHandler != null;
	}

	public IGalleryItemThumbnailHandler getBackingGalleryItem()
	{
		return _backingGalleryThumbnailHandler;
	}

	public void setBackingGalleryItem(IGalleryItemThumbnailHandler item)
	{
		_backingGalleryThumbnailHandler = item;
	}

	/**
	 * Reports whether getThumbnail can produce an image of the given size, following the same
	 * lookup order without loading anything from the cache.
	 */
	public boolean hasThumbnail(int width, int height)
	{
		boolean result = false;

		if(_thumbnail != null && _thumbnail.get() != null)
		{
			Bitmap image = _thumbnail.get();
			// A recycled bitmap ends the check with false at once, without falling back to the
			// gallery item or the cache.
			if(image.isRecycled())
				return result;

			// A held bitmap counts if either dimension reaches the request; for example, a 200x100
			// image satisfies a 150x150 request.
			if(image.getWidth() >= width || image.getHeight() >= height)
				return true;
		}

		
		if(isBackedByGalleryItem())
		{
			result = true;

			// Assume it works
		}
		else
		{
			// Cache keys are the path plus "?q=" and the modification time in milliseconds, so a
			// changed file misses older entries; the sized key also appends height and width, as
			// in "/music/a.jpg?q=1000&H=64&W=64".
			String cacheUrlSize = "&H=" + height + "&W=" + width;

			ImageCache cache = WearableSDK.getInstance().getImageCache();
			String cacheUrl = getPath();
			// Requires a last-modified date; getLastModifiedDate returns null until one is set.
			cacheUrl += "?q=" + getLastModifiedDate().getTime();

			if(cache.hasImage(cacheUrl + cacheUrlSize, this))
				result = true;
			else if(cache.hasImage(cacheUrl, this))
				result = true;
		}

		return result;
	}

	/**
	 * Looks up a thumbnail in four steps: the weakly held bitmap, the backing gallery item, the
	 * sized cache entry, then the full cache entry scaled down. Each new result is kept weakly for
	 * the next call, and the method returns null when every step fails.
	 */
	public Bitmap getThumbnail(int width, int height, ThumbnailScaleType scaleType)
	{
		if(_thumbnail != null && _thumbnail.get() != null)
		{
			Bitmap image = _thumbnail.get();
			if(!image.isRecycled() && (image.getWidth() >= width || image.getHeight() >= height))
				return image;
			else
			{
				// A recycled or too-small bitmap is dropped so that the lookup below replaces it.
				_thumbnail.clear();
				_thumbnail = null;
			}
		}

		if(isBackedByGalleryItem())
		{
			Bitmap largeImage = _backingGalleryThumbnailHandler.getThumbnail();
			if(largeImage == null)
				return null;

			// If processing yields null, the method falls through to the image cache instead of
			// returning.
			Bitmap result = ImageUtils.processAndRecycleImage(largeImage, scaleType, width, height);
			if(result != null)
			{
				_thumbnail = new WeakReference<Bitmap>(result);

				return result;
			}
		}

		String cacheUrlSize = "&H=" + height + "&W=" + width;

		ImageCache cache = WearableSDK.getInstance().getImageCache();
		String cacheUrl = getPath();
		cacheUrl += "?q=" + getLastModifiedDate().getTime();

		Bitmap image;
		if(cache.hasImage(cacheUrl + cacheUrlSize, this))
		{
			image = cache.getImage(cacheUrl + cacheUrlSize, this);
			if(image != null)
			{
				_thumbnail = new WeakReference<Bitmap>(image);

				return image;
			}
		}

		if(cache.hasImage(cacheUrl, this))
		{
			Bitmap largeImage = cache.getImage(cacheUrl, this);
			// The full-size cached image goes through processAndRecycleImage to match the
			// requested size and scale type.
			Bitmap result = ImageUtils.processAndRecycleImage(largeImage, scaleType, width, height);
			if(result != null)
			{
				_thumbnail = new WeakReference<Bitmap>(result);

				return result;
			}
		}

		return null;
	}

	/**
	 * Rebuilds the url to point at the given address and port, keeping its path
	 * 
	 * @param ipAddress
	 * @param port
	 */
	public void fixURL(String ipAddress, int port)
	{
		if(!_isLocal)
		{
			String[] pathElements = _urlEncoded.split("/");
			String fixedUrl = "http://" + ipAddress + ":" + port;

			for(int i = 3; i < pathElements.length; ++i)
			{
				fixedUrl += "/";
				fixedUrl += pathElements[i];
			}

			// The rebuilt value is already encoded, and setFullUrl recomputes the decoded URL,
			// name and extension from it.
			setFullUrl(_deviceName, fixedUrl, true, false);
		}
	}

	public String getFullUrl(boolean encoded, boolean checkForCachent)
	{
		// With the static switch on, a caller request and a non-empty token, "/cache/<token>" is
		// inserted before the first "/files/"; token "abc" turns ".../files/x.mp3" into
		// ".../cache/abc/files/x.mp3". Otherwise the stored URL is returned unchanged.
		if(checkForCachent && supportsCachent && _cachent != null && _cachent.length() > 0)
		{
			if(encoded)
				return _urlEncoded.replaceFirst("/files/", "/cache/" + _cachent + "/files/");

			return _url.replaceFirst("/files/", "/cache/" + _cachent + "/files/");
		}

		return encoded ? _urlEncoded : _url;
	}
	
	/**
	 * Device and locality are set first because the local flag decides whether any encoding
	 * happens; a local value is stored as given in _url, and _urlEncoded is left untouched.
	 */
	public void setFullUrl(String deviceName, String value, boolean valueIsEncoded, boolean isLocal)
	{
		_deviceName = deviceName;
		_isLocal = isLocal;
		
		if(!_isLocal)
		{
			if(!valueIsEncoded)
			{
				try
				{
					// URLEncoder escapes the whole string, slashes included, and turns spaces into
					// "+", which is then rewritten to %20, so "a b" becomes "a%20b".
					value = URLEncoder.encode(value, "UTF-8");

					value = value.replace("+", "%20");
					value = value.replace("#", "%23");
				}
				catch(UnsupportedEncodingException e)
				{
					// On failure the raw value is stored as the encoded URL.
					Log.e("WearableSDK", "FileEntry::setUrl() - UnsupportedEncodingException encoding url (" + value + ") --> " + e);
				}
			}

			_urlEncoded = value;

			try
			{
				if(!valueIsEncoded)
				{
					// If the url isn't already encoded, we treat "+" as a literal character
					//  and not as a space (which is the default encoding behavior for URLs).
					value = value.replace("%20", "+");
					value = value.replace("%23", "#");
					
					_url = URLDecoder.decode(value, "UTF-8");
				}
				else
				{
					// If the caller indicates the url is already encoded, we always assume
					//   "+" values should be encoded explicitly as %2B and not treated
					//   as spaces by the decoder.
					value = value.replace("+", "%2B");
					_url = URLDecoder.decode(value, "UTF-8");
				}
			}
			catch(UnsupportedEncodingException e)
			{
				Log.e("WearableSDK", "FileEntry::setUrl() - UnsupportedEncodingException decoding url (" + value + ") --> " + e);
				// A failed decode leaves _url empty, so the name and extension below also come out
				// empty.
				_url = "";
			}
		}
		else
		{
			_url = value;
		}

		// Extract the file name
		String fileName;
		try
		{
			// The file name is the last "/" segment; a URL with no slash is used whole.
			String[] paths = _url.split("/");
			if(paths.length > 1)
				fileName = paths[paths.length - 1];
			else
				fileName = _url;
		}
		catch(Exception e)
		{
			fileName = _url;
		}
		// The extension keeps its leading dot and starts at the last dot, so "song.tar.mp3" gives
		// the name "song.tar" and the extension ".mp3".
		int index = fileName.lastIndexOf('.');
		if(index == -1)
		{
			_displayName = fileName;
			_extension = "";
		}
		else
		{
			_displayName = fileName.substring(0, index);
			_extension = fileName.substring(index);
		}
	}

	public void setCachent(String value)
	{
		_cachent = value;
	}

	public String getPath()
	{
		String filesString = "/files";

		int offset = _url.indexOf(filesString);
		if(offset == -1)
			return _url;

		return _url.substring(offset + filesString.length());
	}

	public boolean isDirectory()
	{
		// A null stored type counts as not a directory.
		return _contentType != null ? _contentType.equals("text/directory") : false;
	}

	public boolean isImage()
	{
		// Uses the derived type from getContentType, so an entry with only an extension can still
		// count as an image; types ending in tiff are excluded.
		boolean result = getContentType().startsWith("image/");

		if(result)
		{
			// Exclude unsupported tiff files
			if(getContentType().toLowerCase(Locale.US).endsWith("tiff"))
				result = false;
		}

		return result;
	}

	public boolean isFirmware()
	{
		// Matches on the end of the lower-cased extension, so case does not matter.
		return getExtension().toLowerCase(Locale.US).endsWith("df2");
	}

	public boolean isContactBackup()
	{
		return getExtension().toLowerCase(Locale.US).endsWith("vcf");
	}

	public boolean isImageJpeg()
	{
		return getContentType().equalsIgnoreCase("image/jpeg");
	}

	public boolean isVideo()
	{
		// Also true for an extension ending in avi, even when the type is not video.
		return getContentType().startsWith("video/") || getExtension().toLowerCase(Locale.US).endsWith("avi");
	}

    /**
     * Determines whether or not the file is audio
     */
	public boolean isAudio()
    {
        // Before API level 9 only mpeg, mp3 and m4a audio counts
        if (Build.VERSION.SDK_INT < 9)
        {
            boolean isSupportedAudio = getContentType().startsWith("audio/");
            if (isSupportedAudio)
            {
                return getContentType().toLowerCase(Locale.US).endsWith("mpeg") ||
                       getContentType().toLowerCase(Locale.US).endsWith("mp3")  ||
                       getContentType().toLowerCase(Locale.US).endsWith("m4a");
            }
            return false;
        }
        else
        {
            return getContentType().startsWith("audio/");
        }
	}

	public boolean isSupportedAudio()
	{
		// Requires both an audio type and an extension ending in mp3 or m4a.
		return isAudio()
			&& (getExtension().toLowerCase(Locale.US).endsWith("mp3")
				|| getExtension().toLowerCase(Locale.US).endsWith("m4a"));
	}

	public boolean isSupportedVideo()
	{
		// Matched with endsWith on the lower-cased extension, so the dot does not matter, and any
		// extension that ends in a listed suffix also matches.
		String extension = getExtension().toLowerCase(Locale.US);

		return extension.endsWith("3gp") ||
			   extension.endsWith("3gp2") ||
			   extension.endsWith("3gpp") ||
			   
			   extension.endsWith("amv") ||
			   extension.endsWith("asf") ||
			
			   extension.endsWith("avi") ||
			   extension.endsWith("avx") ||
			   
			   extension.endsWith("divx") ||
			   extension.endsWith("dv") ||
			
			   extension.endsWith("flv") ||
			   extension.endsWith("f4v") ||
			   
			   extension.endsWith("gvi") ||
			   extension.endsWith("gxv") ||
			   
			   extension.endsWith("m1v") ||
			   extension.endsWith("m2p") ||
			   extension.endsWith("m2t") ||
			   extension.endsWith("m2ts") ||
			   extension.endsWith("m2v") ||
			   
			   extension.endsWith("m4v") ||
			extension.endsWith("mks") ||
			   extension.endsWith("mkv") ||
			
			   extension.endsWith("moov") ||
			   extension.endsWith("mov") ||
			
			 
			   extension.endsWith("mp2v") ||
			   extension.endsWith("mp4") ||
			
			   extension.endsWith("mpeg") ||
			   extension.endsWith("mpeg1") ||
			   extension.endsWith("mpeg2") ||
			   extension.endsWith("mpeg4") ||
			   extension.endsWith("mpg") ||
			   extension.endsWith("mpv") ||
			   
			   extension.endsWith("mt2s") ||
			   extension.endsWith("mts") ||
			   extension.endsWith("mxf") ||
			
			   extension.endsWith("nsv") ||
			   extension.endsWith("nuv") ||
			
			   extension.endsWith("oga") ||
			   extension.endsWith("ogg") ||
			   extension.endsWith("ogm") ||
			   extension.endsWith("ogv") ||
			   extension.endsWith("ogx") ||
			
			   extension.endsWith("ps") ||
			   extension.endsWith("qt") ||
			
			   extension.endsWith("rec") ||
			   extension.endsWith("rm") ||
			   extension.endsWith("rmvb") ||
			
			   extension.endsWith("spx") ||
			
			   extension.endsWith("tod") ||
			   extension.endsWith("ts") ||
			   extension.endsWith("tts") ||
			   
			   extension.endsWith("vob") ||
			   extension.endsWith("vro") ||
			   
			   extension.endsWith("webm") ||
			   extension.endsWith("wm") ||
			   extension.endsWith("wmv") ||
			
			   extension.endsWith("wtv") ||
			   extension.endsWith("xesv");
	}

	public String getDisplayName()
	{
		return _displayName;
	}

	public void setDisplayName(String name)
	{
		_displayName = name;
	}

	public String getExtension()
	{
		return _extension;
	}

	public void setExtension(String extension)
	{
		// A null clears the extension, and an empty value or one starting with a dot is stored;
		// any other value is ignored and the old extension is kept, so "mp3" must be passed as
		// ".mp3".
		if(extension == null)
			_extension = "";
		else if(extension.length() <= 0 || extension.startsWith("."))
			_extension = extension;
	}

	public long getContentLength()
	{
		return _contentLength;
	}

	public void setContentLength(long value)
	{
		_contentLength = value;
	}

	public String getFileSize()
	{
		return WearableSDK.formatSize(getContentLength());
	}

	public String getContentType()
	{
		String result;
		String extension;

		if(_contentType != null && _contentType.length() > 0)
		{
			extension = getExtension();
			if(extension.equalsIgnoreCase(".avi"))
				result = "video/*";
			else if(extension.equalsIgnoreCase(".mp4"))
				result = "video/*";
			else if(extension.equalsIgnoreCase(".mkv"))
				result = "video/*";
			else if(_contentType.startsWith("video/"))
				result = "video/*";
			else
				result = _contentType;
		}
		else
		{
			extension = getExtension();
			// Without a stored type the extension decides; fewer than two characters means there
			// is nothing after the dot, which gives an empty type.
			if(extension == null || extension.length() < 2)
				result = "";
			else
			{
				if(extension.equalsIgnoreCase(".ogg"))
					result = "audio/ogg";
				else if(extension.equalsIgnoreCase(".avi"))
					result = "video/*";
				else
				{
					// The platform table is queried without the leading dot, so ".PNG" becomes
					// "png"; an unknown extension yields an empty string, never null.
					result = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.substring(1).toLowerCase(Locale.US));
					if(result == null)
						result = "";
				}
			}
		}

		return result;
	}

	public void setContentType(String value)
	{
		_contentType = value;
	}

	public Date getLastModifiedDate()
	{
		return _lastModifiedDate;
	}

	public void setLastModifiedDate(long value)
	{
		_lastModifiedDate = new Date(value);
	}

	public void setLastModifiedDate(String value)
	{
		try
		{
			// DateUtils parses the standard HTTP date formats. Empty or null input clears the
			// date, while a parse failure is only logged and keeps the previous value.
			if(value != null && value.length() > 0)
				_lastModifiedDate = DateUtils.parseDate(value);
			else
				_lastModifiedDate = null;
		}
		catch(DateParseException e)
		{
			Log.e("WearableSDK", "FileEntry::setLastModifiedDate() - Error parsing modified date: " + e);
		}
	}

	public Date getCreationDate()
	{
		return _creationDate;
	}

	public void setCreationDate(long value)
	{
		_creationDate = new Date(value);
	}

	public void setCreationDate(String value)
	{
		try
		{
			// Follows the same rules as setLastModifiedDate, but uses the shared creation format
			// instead of the HTTP date formats.
			if(value != null && value.length() > 0)
				_creationDate = FileEntry.creationDateFormat.parse(value);
			else
				_creationDate = null;
		}
		catch(ParseException e)
		{
			Log.e("WearableSDK", "FileEntry::FileEntry() - Error parsing creation date: " + e);
		}
	}

	/**
	 * Override object hashcode (needed to match overloaded equals)
	 * 
	 * @return The unique hashcode
	 */
	@Override
	public int hashCode()
	{
		// Hashes the plain URL only; equals always compares at least that URL, so equal entries
		// share a hash.
		return getFullUrl(false, false).hashCode();
	}

	/**
	 * Determines whether or not this object is the same object as the object parameter
	 * 
	 * @param o
	 *            Object to compare
	 */
	@Override
	public boolean equals(Object o)
	{
		boolean result = false;

		if(o != null && o instanceof FileEntry)
		{
			FileEntry e = (FileEntry) o;

			if (supportsCachent)
			{
				// With cachent support on, two entries at the same URL still differ when their
				// cachent-adjusted URLs differ.
				result = getFullUrl(false, false).equals(e.getFullUrl(false, false)) && getFullUrl(false, true).equals(e.getFullUrl(false, true));
			}
			else
			{
				result = getFullUrl(false, false).equals(e.getFullUrl(false, false));
			}
		}

		return result;
	}

	public static final Parcelable.Creator<FileEntry> CREATOR = new Parcelable.Creator<FileEntry>()
	{
		@Override
		public FileEntry createFromParcel(Parcel in)
		{
			return new FileEntry(in);
		}

		@Override
		public FileEntry[] newArray(int size)
		{
			return new FileEntry[size];
		}
	};

	public boolean isUsingDefaultMusicImage()
	{
		return _usingDefaultMusicImage;
	}

	public void setUsingDefaultMusicImage(boolean value)
	{
		_usingDefaultMusicImage = value;
	}

	public long getVideoDuration()
	{
		// A value of -1 means not loaded. After a database lookup, a still-unknown value is
		// reported as 0, and the lookup is repeated on later calls.
		if(_videoDuration != -1)
			return _videoDuration;

		checkForVideoMetadata();

		return _videoDuration != -1 ? _videoDuration : 0;
	}

	public void setVideoDuration(long value)
	{
		_videoDuration = value;
	}

	public long getVideoBitrate()
	{
		if(_videoBitrate != -1)
			return _videoBitrate;

		checkForVideoMetadata();

		return _videoBitrate != -1 ? _videoBitrate : 0;
	}

	public void setVideoBitrate(long value)
	{
		_videoBitrate = value;
	}

	private void checkForVideoMetadata()
	{
		// Fills both video fields at once from the SDK database cache; a null result leaves them
		// unchanged.
		VideoMetadataTag metadata = WearableSDK.getInstance().getDB().getVideoMetadataFromCache(this, true);

		if(metadata != null)
		{
			_videoBitrate = metadata.getBitrate();
			_videoDuration = metadata.getDuration();
		}
	}

	public AudioMetadataTag getAudioMetadata(boolean fast)
	{
		AudioMetadataTag metadata = null;

		try
		{
			// The fast flag is inverted into the second argument of the cache call, and any
			// exception is swallowed and reported as null.
			metadata = WearableSDK.getInstance().getDB().getAudioMetadataFromCache(this, !fast);
		}
		catch(Exception e)
		{
		}

		return metadata;
	}
}

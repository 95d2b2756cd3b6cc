/*
 * Holds the title, artist, album and year of an audio file at a path, plus an optional bitmap
 * image. Null text fields become empty strings. The tag counts as valid only when title, artist or
 * album is non-empty, so a year alone leaves it invalid. A valid tag with no title takes the file
 * name without its extension as title.
 */
package com.lorberia.sdk.data;

import android.graphics.Bitmap;
import android.util.Log;

public class AudioMetadataTag {
    private String _title;
    private String _artist;
    private String _album;
    private String _year;

    private String _path;

    private Bitmap _image = null;

    private boolean _isValid = false;

    public AudioMetadataTag(String path, String title, String artist, String album, String year) {
        _title = (title == null) ? "" : title;
        _artist = (artist == null) ? "" : artist;
        _album = (album == null) ? "" : album;
        _year = (year == null) ? "" : year;

        _path = path;

        if(_title.length() != 0 || _artist.length() != 0 || _album.length() != 0) {
            _isValid = true;
        }

        // try to get a meaningful name if the title is not set.
        if (_isValid && _title.length() == 0) {
            // A null path makes removeExtension throw; the exception is logged and the title stays
            // empty.
            try {
                _title = removeExtension(path);
            } catch (Exception e) {
                Log.e("WearableSDK", "AutoMetadataTag::AudioMetadataTag() - Cannot extract title from path: " + path);
            }
        }
    }

    /**
     * Every text field is empty here, so the tag is invalid and the title is not filled from the
     * path.
     */
    public AudioMetadataTag(String url) {
        this(url, "", "", "", "");
    }


    /**
     * Keeps the text after the last separator and drops everything from the last dot on. With '/'
     * as separator, "/music/live.set.mp3" gives "live.set", and a name with no dot is returned
     * whole.
     */
    private String removeExtension(String s) {

        String separator = System.getProperty("file.separator");
        String filename;

        // Remove the path upto the filename.
        int lastSeparatorIndex = s.lastIndexOf(separator);
        if (lastSeparatorIndex == -1) {
            filename = s;
        } else {
            filename = s.substring(lastSeparatorIndex + 1);
        }

        // Remove the extension.
        int extensionIndex = filename.lastIndexOf(".");
        if (extensionIndex != -1) {
            filename = filename.substring(0, extensionIndex);
        }

        return filename;

    }


    public String getFilePath()
    {
        return _path;
    }

    public void setFilePath(String path)
    {
        _path =path;
    }

    public boolean isValid()
    {
        return _isValid;
    }

    public String getTitle()
    {
        return _title;
    }


    public String getArtist()
    {
        return _artist;
    }

    public String getAlbum()
    {
        return _album;
    }

    public String getYear()
    {
        return _year;
    }

    public Bitmap getImage()
    {
        // A recycled bitmap is reported as null so callers do not draw it, though the field still
        // holds it.
        if ((_image != null) && _image.isRecycled()) {
            return null;
        }
       return _image;
    }

    public void setImage(Bitmap image)
    {
        _image = image;
    }
}

package com.lorberia.sdk.data;

import android.graphics.Bitmap;

/**
 * Contains media metadata tag related to a particular file.
 */
public class VideoMetadataTag {

    /**
     * Path of the video file.
     */
    private String _path;

    /**
     * Metadata bitrate.
     */
    private long _bitrate = 0L;

    /**
     * Metadata duration.
     */
    private long _duration = 0L;

    /**
     * Image thumbnail contained in the file.
     */
    private Bitmap _image = null;

    /**
     * True if the metadata tag is valid or false otherwise.
     */
    private boolean _isValid = false;

    /**
     * Instantiates a new VideoMetadataTag object.
     *
     * @param path  Video path.
     * @param br    Metadata bitrate.
     * @param dur   Metadata duration.
     */
    public VideoMetadataTag(String path, long br, long dur) {
        _bitrate = br;
        _duration = dur;
        _path = path;

        if (_duration != 0) {
            _isValid = true;
        }
    }

    /**
     * Instantiates a new VideoMetadataTag object.
     *
     * @param path  Video path.
     */
    public VideoMetadataTag(String path) {
        this(path,0,0);
    }

    /**
     * Gets the file path of an entry.
     *
     * @return  The file path.
     */
    public String getFilePath() {
        return _path;
    }

    /**
     * Sets the file path for an entry.
     *
     * @param filePath  The file path.
     */
    public void setFilePath(String filePath) {
        _path = filePath;
    }

    /**
     * Predicate method for determining if the metadata entry is valid.
     *
     * @return True if the metadata is valid or false otherwise (e.g. duration is 0).
     */
    public boolean isValid() { return _isValid; }

    /**
     * Gets the image contained in the metadata file.
     * @return The image.
     */
    public Bitmap getImage() {
        return _image != null && _image.isRecycled() ? null : _image;
    }
    
    /**
     * Sets the image for the metadata file.
     * 
     * @param image The image.
     */
    public void setImage(Bitmap image) {
        _image = image;
    }
    
    /**
     * Gets the metadata bitrate.
     * @return The bitrate.
     */
    public long getBitrate() {
        return _bitrate;
    }
    
    /**
     * Sets the bitrate of the metadata.
     *
     * @param bitrate   Bitrate to set.
     */
    public void setBitrate(long bitrate) {
        _bitrate = bitrate;
    }
    
    /**
     * Gets the metadata duration.
     *
     * @return  The duration (0 is an invalid value).
     */
    public long getDuration() {
        return _duration;
    }
    
    /**
     * Sets the metadata duration.
     *
     * @param duration  The metadata duration (0 is an invalid value).
     */
    public void setDuration(long duration) {
        _duration = duration;

        _isValid = _duration != 0;
    }
}

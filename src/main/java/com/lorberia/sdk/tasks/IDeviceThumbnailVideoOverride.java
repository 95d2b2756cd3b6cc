package com.lorberia.sdk.tasks;

import com.lorberia.sdk.data.FileEntry;
import com.lorberia.sdk.data.ThumbnailScaleType;
import com.lorberia.sdk.data.VideoMetadataTag;

/**
* Enables devices to override the video thumbnail extraction process if they can provide their own mechanism of doing so (e.g. using underlying RTSP transport). Any driver that can implement this interface will allow the thumbnailing code in the SDK to redirect thumbnail operations to it in order to allow production of video thumbnails that would be otherwise impossible.

*/
public interface IDeviceThumbnailVideoOverride
{
    /**
     * Returns metadata for a thumbnail of URL scaled to outWidth by outHeight.
     * cancelVideoThumbnail stops a fetch that is in progress.
     */
    VideoMetadataTag fetchVideoThumbnailFor(String URL, ThumbnailScaleType type, int outWidth, int outHeight, FileEntry entry);
    void cancelVideoThumbnail();
}

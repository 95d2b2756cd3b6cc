package com.lorberia.sdk.tasks;

import android.graphics.Bitmap;

import com.lorberia.sdk.data.FileEntry;

/**
* IThumbnailHandler provides stubs for interaction with a ThumbnailManager. An object interested in performing thumbnail operations implements this interface.

*/
public interface IThumbnailHandler
{
	/**
	 * thumbnailLoaded names the finished entry. getDefaultMusicImage supplies the image used for
	 * music.
	 */
	void 	thumbnailLoaded(FileEntry entry);
	void 	thumbnailTaskCancelComplete();
	Bitmap	getDefaultMusicImage();
}

package com.lorberia.sdk.tasks;

import android.graphics.Bitmap;

import com.lorberia.sdk.data.FileEntry;

/**
* IDownloadImageTaskHandler provides stubs for interaction with a DownloadImageTask. An object interested in performing DownloadImageTask operations implements this interface.
 * 
 */
public interface IDownloadImageTaskHandler 
{
	/**
	 * Progress is a long. Success delivers the bitmap together with its file entry.
	 */
	void downloadImageUpdate(long progress);
	void downloadImageFailed();
	void downloadImageSuccess(Bitmap bm, FileEntry resultEntry);
}

package com.lorberia.sdk.tasks;

import com.lorberia.sdk.data.AudioMetadataTag;

/**
* IAudioMetadataTaskHandler provides stubs for interaction with an AudioMetadataTask. An object interested in performing an AudioMetadataTask implements this interface.
*
*/
public interface IAudioMetadataTaskHandler 
{
	/**
	 * Both callbacks receive the metadata tag, including on failure.
	 */
	void audioMetadataSuccessful(AudioMetadataTag metaData);
	void audioMetadataFailed(AudioMetadataTag metaData);
}

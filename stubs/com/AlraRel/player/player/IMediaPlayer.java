package com.AlraRel.player.player;

/**
 * Stand-in for the player interface of the app's video player. It
 * carries the listener interfaces VideoActivity implements and the few values the video view's
 * information table reads.
 */
public interface IMediaPlayer
{
	int getVideoWidth();

	int getVideoHeight();

	/**
	 * @return The length of the video in milliseconds.
	 */
	long getDuration();

	interface OnPreparedListener
	{
		void onPrepared(IMediaPlayer mp);
	}

	interface OnCompletionListener
	{
		void onCompletion(IMediaPlayer mp);
	}
}

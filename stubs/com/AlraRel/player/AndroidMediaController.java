package com.AlraRel.player;

import android.content.Context;
import android.widget.MediaController;

/**
 * Stand-in for the video player's media controller: Android's own
 * MediaController.
 */
public class AndroidMediaController extends MediaController
{
	/**
	 * @param useFastForward True to show the rewind and fast-forward buttons.
	 */
	public AndroidMediaController(Context context, boolean useFastForward)
	{
		super(context, useFastForward);
	}
}

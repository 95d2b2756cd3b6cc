package com.AlraRel.ui;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * The app's touch handler. Feeds the touches of the view it
 * is set on to a GestureDetector driven by WearableGestureDetector, so horizontal flings and
 * confirmed taps reach the handler's onRightSwipe, onLeftSwipe and onTap.
 */
public class TouchHandler implements View.OnTouchListener
{
	private final GestureDetector _detector;

	/**
	 * A single constructor only: callers such as MusicActivity are both the Context and the
	 * handler, so overloads could become ambiguous.
	 */
	public TouchHandler(Context context, IGestureHandler handler)
	{
		_detector = new GestureDetector(context, new WearableGestureDetector(handler));
	}

	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		// WearableGestureDetector.onDown returns true, so the view keeps receiving the rest of the
		// gesture.
		return _detector.onTouchEvent(event);
	}
}

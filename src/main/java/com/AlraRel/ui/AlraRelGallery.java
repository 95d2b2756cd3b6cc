package com.AlraRel.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Gallery;

/**
 * The picture viewer's pager: a Gallery that shows one
 * picture per page and moves at most one page per fling.
 */
public class AlraRelGallery extends Gallery
{
	public AlraRelGallery(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	/**
	 * A plain Gallery fling can skip several pictures. Here the fling direction only decides whether
	 * the previous or the next picture is selected, the way the arrow keys move it.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
	{
		int keyCode = velocityX > 0 ? KeyEvent.KEYCODE_DPAD_LEFT : KeyEvent.KEYCODE_DPAD_RIGHT;
		onKeyDown(keyCode, null);
		return true;
	}
}

/*
 * Callbacks for right swipe, left swipe and tap gestures.
 */
package com.AlraRel.ui;

public interface IGestureHandler 
{
	void onRightSwipe();
	void onLeftSwipe();
	void onTap();
}

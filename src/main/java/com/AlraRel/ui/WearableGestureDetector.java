/*
 * Turns touch gestures into calls on an IGestureHandler. A mostly horizontal fling that is long
 * and fast enough calls onRightSwipe when it moves leftward and onLeftSwipe when it moves
 * rightward, and a confirmed single tap calls onTap.
 */
package com.AlraRel.ui;

import android.view.GestureDetector;
import android.view.MotionEvent;

import com.AlraRel.AlraRelConstants;

public class WearableGestureDetector extends GestureDetector.SimpleOnGestureListener
{
    private IGestureHandler m_controller;

    public WearableGestureDetector(IGestureHandler controller)
    {
        if (controller == null)
        {
            throw new IllegalArgumentException("controller");
        }

        m_controller = controller;
    }

    @Override
    public boolean onDown(MotionEvent e)
    {
        // Returning true claims the down event; without it the detector stops following the
        // gesture, so no fling or tap callbacks arrive.
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
    {
        try
        {
            // A fling that drifts vertically by more than SWIPE_MAX_OFF_PATH is not treated as a
            // swipe.
            if (Math.abs(e1.getY() - e2.getY()) > AlraRelConstants.SWIPE_MAX_OFF_PATH)
            {
                return false;
            }

            // right to left swipe
            if (e1.getX() - e2.getX() > AlraRelConstants.SWIPE_MIN_DISTANCE && Math.abs(velocityX) > AlraRelConstants.SWIPE_THRESHOLD_VELOCITY)
            {
                m_controller.onRightSwipe();
            }
            else if (e2.getX() - e1.getX() > AlraRelConstants.SWIPE_MIN_DISTANCE && Math.abs(velocityX) > AlraRelConstants.SWIPE_THRESHOLD_VELOCITY)
            {
                m_controller.onLeftSwipe();
            }
        }
        catch (Exception e)
        {
        }
        // The fling is reported as unconsumed even when a handler method was called.
        return false;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e)
    {
        m_controller.onTap();
        return super.onSingleTapConfirmed(e);
    }
}

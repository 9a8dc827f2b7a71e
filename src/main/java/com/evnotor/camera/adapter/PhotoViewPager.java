/*
 * Only onInterceptTouchEvent is overridden. It delegates to ViewPager and turns an
 * IllegalArgumentException into a logged stack trace and a false result.
 */
package com.evnotor.camera.adapter;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * Pager of the photo viewer. A pinch inside a PhotoView can hand the pager a pointer index it no
 * longer knows, which makes ViewPager throw; such an event is simply not intercepted.
 */
public class PhotoViewPager extends ViewPager {

    public PhotoViewPager(Context context) {
        super(context);
    }

    public PhotoViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            // False means the pager does not take over the gesture, so the child view, such as a
            // zooming photo, keeps receiving it.
            return false;
        }
    }
}

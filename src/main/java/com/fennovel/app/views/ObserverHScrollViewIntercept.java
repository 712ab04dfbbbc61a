/*
 * A linear layout that claims every touch gesture at interception, so its own onTouchEvent handles
 * them instead of its children; each call also writes an info log line.
 */
package com.fennovel.app.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.LinearLayout;

public class ObserverHScrollViewIntercept extends LinearLayout {  
    
    public ObserverHScrollViewIntercept(Context context, AttributeSet attrs) {  
        super(context, attrs);  
    }

    public ObserverHScrollViewIntercept(Context context) {
        super(context);
    }
    
    // Always intercept touch events so children never receive them
    @Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
    	Log.i("pdwy", "ScrollContainer onInterceptTouchEvent");
		return true;
	}
}

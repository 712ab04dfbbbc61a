package com.fennovel.app.modules.misc;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.fennovel.app.AppTestBase;
import com.fennovel.app.R;
import com.fennovel.app.common.Functions;
import com.fennovel.app.modules.misc.ui.WheelDateActivity;
import com.fennovel.app.views.WheelView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WheelDateTest extends AppTestBase {

    /** The user turns a wheel to the row of that index and lets go. */
    private static void turn(WheelView wheel, int index) {
        wheel.scrollTo(0, index * Functions.dp2px(wheel.getContext(), 40));
        long t = SystemClock.uptimeMillis();
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 10, 0));
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
    }

    @Test
    public void thePickedDateIsReturned() {
        WheelDateActivity a = Robolectric.buildActivity(WheelDateActivity.class).setup().get();
        turn((WheelView) a.findViewById(R.id.wv_wheeldate_month), 1);
        turn((WheelView) a.findViewById(R.id.wv_wheeldate_day), 2);
        a.findViewById(R.id.tv_wheel_yes).performClick();
        ShadowActivity shadow = shadowOf(a);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertTrue(shadow.getResultIntent().getStringExtra("wheelDateResult").endsWith("-02-03"));
    }
}

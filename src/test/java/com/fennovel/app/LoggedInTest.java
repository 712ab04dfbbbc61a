package com.fennovel.app;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.fennovel.app.common.SharedPre;
import com.fennovel.app.modules.user.LoginActivity;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import de.greenrobot.event.EventBus;

import static org.robolectric.Shadows.shadowOf;

/** Tests that start behind the login: the demo account logs in through LoginActivity, then the main screen. */
public abstract class LoggedInTest extends AppTestBase {

    /** A fresh default EventBus: screens of earlier tests stay subscribed to the old one. */
    @Before
    public void freshEventBus() throws Exception {
        java.lang.reflect.Field f = EventBus.class.getDeclaredField("defaultInstance");
        f.setAccessible(true);
        f.set(null, null);
    }

    /** Logs in as demo and builds the main screen that the login started, with its controller (for new intents). */
    protected static ActivityController<MainActivity> mainScreen() throws Exception {
        SharedPre.getInstance(RuntimeEnvironment.getApplication()).saveJustInstall(false);
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.edit_account)).setText("demo");
        ((EditText) login.findViewById(R.id.edit_password)).setText("123456");
        login.findViewById(R.id.btn_login).performClick();
        waitFor(() -> login.isFinishing());
        Intent started = shadowOf(login).getNextStartedActivity();
        return Robolectric.buildActivity(MainActivity.class, started).setup();
    }

    /** Taps row position of the left menu. */
    protected static void menu(MainActivity main, int position) {
        android.widget.ListView list = (android.widget.ListView) main.findViewById(R.id.menu_list);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /** Lays the view out 480 x 8000 px, so that a list shows all its rows, then a finger drags over it by dy pixels (down = pull from the start, up = from the end). */
    protected static void drag(View v, float dy) {
        v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 480, 8000);
        long t = SystemClock.uptimeMillis();
        float x = 10, y = dy > 0 ? 10 : 10 - dy;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, y + dy / 2, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x, y + dy, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, x, y + dy, 0));
    }
}

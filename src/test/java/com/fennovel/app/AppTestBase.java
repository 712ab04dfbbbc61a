package com.fennovel.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fennovel.app.common.LanguageUtil;
import com.fennovel.app.common.SharedPre;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.Callable;

import stubserver.VendorServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the replacement server once, on the port of the setting that the build gives the app before it starts
 * (fennovel.api.host, pom.xml), and resets the app's static state per test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static final VendorServer server = VendorServer.start(
            java.net.URI.create(System.getProperty("fennovel.api.host")).getPort(), "stubs/server/seed.json");

    @Before
    public void resetApp() throws Exception {
        server.reset();
        setStatic(SharedPre.class, "share", null);
        setStatic(SharedPre.class, "mSharedPre", null);
        setStatic(LanguageUtil.class, "mInstance", null);
        setStatic(com.fennovel.app.modules.misc.sync.AutoSyncFile.class, "mInstance", null);
        setStatic(com.fennovel.app.modules.misc.sync.WifiUtils.class, "mInstance", null);
        setStatic(com.fennovel.app.modules.misc.sync.FTPManager.class, "instance", null);
        setStatic(com.fennovel.app.modules.misc.download.DownloadManager.class, "mInstance", null);
        com.fennovel.app.modules.misc.download.DownloadManager.db = null;
        Field dbs = com.lidroid.xutils.DbUtils.class.getDeclaredField("INSTANCES");
        dbs.setAccessible(true);
        ((java.util.Map<?, ?>) dbs.get(null)).clear();
        // the app's folders are fixed at first use (C.invariant): empty them for each test
        com.fennovel.app.common.FileUtil.deleteFile(new java.io.File(com.fennovel.app.common.C.invariant.DOWNLOAD_DIR));
        MainApplication.getInstance().initDir();
        GlobalData.setUser(null);
        GlobalData.setAllList(null);
        GlobalData.setNUllCar();
        MainActivity.hasUnreadMessages = false;
    }

    private static void setStatic(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Runs the main looper until the condition holds (replies of the server arrive on it). */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** The activity that the given one started, created and resumed. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T next(Activity from) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) {
            intent = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    protected static String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Texts of the shown TextViews (buttons and fields included), in layout order. */
    protected static void visibleTexts(View v, List<String> out) {
        if (!v.isShown()) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                visibleTexts(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }
}

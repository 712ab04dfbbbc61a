/*
 * Runs one JUnit test under Robolectric on a 360x640dp screen. The package manager supplies the
 * launcher, so whichever activity the manifest marks as launcher is the one tested. The account
 * and password come from the system properties "account" and "password", with demo defaults. Every
 * wait goes through waitFor, which fails the test after its timeout.
 */
package com.fennovel.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;

import com.fennovel.app.common.SharedPre;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The start (README): launches the manifest's launcher through the real MainApplication against the replacement
 * server, goes through the guide on a first run, logs in with the server's account, prints the visible texts of
 * the screen it reaches and writes target/start.png. Run: mvn -B -q test -Dtest=StartApp
 */
@Config(qualifiers = "w360dp-h640dp")
public class StartApp extends AppTestBase {

    @Test
    public void start() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        @SuppressWarnings("unchecked")
        Class<Activity> launcher = (Class<Activity>) Class.forName(launch.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(launcher, launch).setup().get();
        // A just-installed flag, or a launcher that finished at once, means the guide was started;
        // the test jumps to page index 3 before tapping its enter button.
        if (SharedPre.getInstance(screen).getJustInstall() || screen.isFinishing()) {
            Activity guide = next(screen);
            ((android.support.v4.view.ViewPager) guide.findViewById(R.id.viewpager_guide)).setCurrentItem(3, false);
            guide.findViewById(R.id.into_main_activity).performClick();
            screen = next(guide);
        }
        final Activity login = screen;
        String account = System.getProperty("account", "demo");
        String password = System.getProperty("password", "123456");
        ((EditText) login.findViewById(R.id.edit_account)).setText(account);
        ((EditText) login.findViewById(R.id.edit_password)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
        // Stops at either outcome: the login screen finishing on success, or any toast, such as a
        // refusal.
        waitFor(() -> login.isFinishing() || lastToast() != null);
        // When login did not finish, the login screen itself is what gets reported.
        Activity reached = login.isFinishing() ? next(login) : login;

        View root = reached.getWindow().getDecorView();
        List<String> texts = new ArrayList<String>();
        visibleTexts(root, texts);
        System.out.println("Reached " + reached.getClass().getSimpleName() + (lastToast() != null ? " (toast: " + lastToast() + ")" : ""));
        for (String t : texts) {
            System.out.println("  " + t);
        }
        // The bitmap takes the decor view's size as laid out by setup(); quality 100 does not
        // matter for lossless PNG.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, which is the project root under Maven.
        FileOutputStream out = new FileOutputStream("target/start.png");
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Screen written to target/start.png");
    }
}

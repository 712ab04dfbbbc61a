/*
 * Drives the login screen under Robolectric, using the server field and the next, waitFor and
 * lastToast helpers inherited from AppTestBase. The tests cover the first-run guide, a good login
 * that reaches MainActivity, a refusal sent back by the server, a blank account refused before any
 * request, and logout from the main screen. Each test builds its own activity.
 */
package com.fennovel.app.modules.user;

import android.widget.EditText;

import com.fennovel.app.AppTestBase;
import com.fennovel.app.GlobalData;
import com.fennovel.app.GuideActivity;
import com.fennovel.app.MainActivity;
import com.fennovel.app.R;
import com.fennovel.app.common.LanguageUtil;
import com.fennovel.app.common.SharedPre;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginTest extends AppTestBase {

    /**
     * Clears the just-installed flag before building. Without this, the login screen finishes at
     * once and hands over to the guide, as the first-run test shows.
     */
    private LoginActivity loginScreen() {
        SharedPre.getInstance(RuntimeEnvironment.getApplication()).saveJustInstall(false);
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    /**
     * The click may complete asynchronously, so callers that expect a server reply poll with
     * waitFor.
     */
    private static void type(LoginActivity a, String account, String password) {
        ((EditText) a.findViewById(R.id.edit_account)).setText(account);
        ((EditText) a.findViewById(R.id.edit_password)).setText(password);
        a.findViewById(R.id.btn_login).performClick();
    }

    @Test
    public void firstRunShowsGuideThenLogin() throws Exception {
        // No saveJustInstall(false) is called here, so on this first run the screen finishes
        // immediately.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertTrue(login.isFinishing());
        GuideActivity guide = next(login);
        ((android.support.v4.view.ViewPager) guide.findViewById(R.id.viewpager_guide)).setCurrentItem(3, false);
        guide.findViewById(R.id.into_main_activity).performClick();
        LoginActivity again = next(guide);
        assertTrue(!again.isFinishing());
        assertTrue(!SharedPre.getInstance(again).getJustInstall());
    }

    @Test
    public void goodLoginOpensMainWithSavedCar() throws Exception {
        final LoginActivity login = loginScreen();
        // Stores the second demo car as the default first. The login must then pick exactly that
        // car rather than another one.
        SharedPre.getInstance(login).saveDefCarIMEI(server.store.find("demo").cars.get(1));
        type(login, "demo", "123456");
        waitFor(() -> login.isFinishing());
        MainActivity main = next(login);
        assertEquals(3, GlobalData.getAllList().size());
        assertEquals(server.store.find("demo").cars.get(1), GlobalData.getCar().imei);
        assertTrue(SharedPre.getInstance(main).getAutoLogin());
    }

    @Test
    public void wrongPasswordShowsServerMessage() throws Exception {
        final LoginActivity login = loginScreen();
        type(login, "demo", "bad");
        // The text comes from the server's reply, so the test polls until the toast shows it.
        waitFor(() -> "Wrong account or password".equals(lastToast()));
        assertTrue(!login.isFinishing());
        assertNull(GlobalData.getUser());
    }

    @Test
    public void emptyAccountIsRefusedBeforeAnyRequest() throws Exception {
        LoginActivity login = loginScreen();
        // Snapshot of the request count. An equal count after typing proves that nothing was sent.
        int calls = server.calls();
        // A single space is refused like an empty account.
        type(login, " ", "123456");
        assertEquals(LanguageUtil.getInstance().getString("user_input_account"), lastToast());
        assertEquals(calls, server.calls());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void homeLogsOut() throws Exception {
        final LoginActivity login = loginScreen();
        type(login, "demo", "123456");
        waitFor(() -> login.isFinishing());
        MainActivity main = next(login);
        main.selectMenu(13);
        // The newest fragment in the manager is taken as the one that selectMenu(13) opened.
        java.util.List<android.support.v4.app.Fragment> shown = main.getSupportFragmentManager().getFragments();
        shown.get(shown.size() - 1).getView().findViewById(R.id.nav_right_btn).performClick();
        assertTrue(main.isFinishing());
        assertTrue(!SharedPre.getInstance(main).getAutoLogin());
        // Logout clears both auto-login and the stored password.
        assertEquals("", SharedPre.getInstance(main).getUserPswd());
        assertTrue(next(main) instanceof LoginActivity);
    }
}

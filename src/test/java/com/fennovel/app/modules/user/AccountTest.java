/*
 * Walks the account flows from a logged-out start: registering, logging in, resetting a forgotten
 * password, editing account info, changing the password, and logging out. The helpers type into
 * fields, tap buttons, and wait for the screen that each step starts, so that a whole flow can be
 * chained. Verification codes are read from what the server sent through Accounts.sentCode.
 * Accounts are looked up or added in server.store. Where validation should happen in the app, the
 * test checks that server.calls() stays the same. The form rules of AppUtil and CheckForm are also
 * checked directly.
 */
package com.fennovel.app.modules.user;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.fennovel.app.AppTestBase;
import com.fennovel.app.GlobalData;
import com.fennovel.app.MainActivity;
import com.fennovel.app.R;
import com.fennovel.app.common.AppUtil;
import com.fennovel.app.common.CheckForm;
import com.fennovel.app.common.LanguageUtil;
import com.fennovel.app.common.SharedPre;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import cn.jpush.android.api.JPushInterface;
import stubserver.Accounts;
import stubserver.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AccountTest extends AppTestBase {

    private static String lang(String key) {
        return LanguageUtil.getInstance().getString(key);
    }

    private static LoginActivity loginScreen() {
        // The app is marked as not newly installed before LoginActivity is built.
        SharedPre.getInstance(RuntimeEnvironment.getApplication()).saveJustInstall(false);
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void login(LoginActivity login, String account, String pwd) {
        type(login, R.id.edit_account, account);
        type(login, R.id.edit_password, pwd);
        login.findViewById(R.id.btn_login).performClick();
    }

    private static void waitStarted(final Activity a) throws Exception {
        // peekNextStartedActivity leaves the intent queued, so the caller can still take the
        // started screen afterwards.
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
    }

    /** Login → main screen → the user row above the menu → account info. */
    private static AccountInfoActivity accountInfo(String account, String pwd) throws Exception {
        final LoginActivity login = loginScreen();
        login(login, account, pwd);
        waitFor(() -> login.isFinishing());
        MainActivity main = next(login);
        main.findViewById(R.id.menu_user_name).performClick();
        // Account info is opened for a result with REQUESTCODE_ACCOUNT. This is what lets a rename
        // be passed back to the main screen later.
        assertEquals(GlobalData.REQUESTCODE_ACCOUNT, shadowOf(main).peekNextStartedActivityForResult().requestCode);
        return next(main);
    }

    /** Types the account, asks for a code, types what the server sent and taps Next. */
    private static void verify(VerificationCodeGetActivity v, String account) throws Exception {
        v.findViewById(R.id.btn_get_code).performClick();
        waitFor(() -> Accounts.sentCode(server, account) != null);
        type(v, R.id.edit_identifying_code, Accounts.sentCode(server, account));
        v.findViewById(R.id.btn_next).performClick();
        waitStarted(v);
    }

    private static void setPassword(PasswordSettingActivity p, String pwd) {
        type(p, R.id.edit_password, pwd);
        type(p, R.id.edit_password_confirm, pwd);
        p.findViewById(R.id.btn_ok).performClick();
    }

    /** Login → Forgot password → the account → a code sent to the address shown → the new password; gives the way back to login. */
    private static Intent reset(String account, String address, String pwd) throws Exception {
        LoginActivity login = loginScreen();
        login.findViewById(R.id.text_forget).performClick();
        EnterAccountActivity enter = next(login);
        type(enter, R.id.edit_input_account, account);
        enter.findViewById(R.id.btn_next).performClick();
        waitStarted(enter);
        VerificationCodeGetActivity v = next(enter);
        assertEquals(address, text(v, R.id.edit_register_phone));
        verify(v, address);
        PasswordSettingActivity p = next(v);
        setPassword(p, pwd);
        waitStarted(p);
        return shadowOf(p).getNextStartedActivity();
    }

    @Test
    public void registerFromLoginLink() throws Exception {
        LoginActivity login = loginScreen();
        login.findViewById(R.id.text_register).performClick();
        VerificationCodeGetActivity v = next(login);
        type(v, R.id.edit_register_phone, "new@example.com");
        verify(v, "new@example.com");
        // 60 s countdown on the code button
        assertFalse(v.findViewById(R.id.btn_get_code).isEnabled());
        // While the countdown runs, the button's label ends with the "seconds" string.
        assertTrue(text(v, R.id.btn_get_code).endsWith(lang("seconds")));
        final PasswordSettingActivity p = next(v);
        setPassword(p, "secret1");
        waitStarted(p);
        Intent intent = shadowOf(p).getNextStartedActivity();
        // A new account continues to adding a device, with type 3.
        assertEquals("com.fennovel.app.modules.device.DeviceOrSIMAdd", intent.getComponent().getClassName());
        assertEquals(3, intent.getIntExtra("type", 0));
        // The chosen password is stored on the server and also saved on the phone as the account's
        // login.
        assertEquals("secret1", server.store.find("new@example.com").password);
        SharedPre sp = SharedPre.getInstance(p);
        assertEquals("new@example.com", sp.getAccount());
        assertEquals("secret1", sp.getUserPswd());
    }

    @Test
    public void registerRefusesTakenAccountAndWrongCode() throws Exception {
        // dofunction 1 builds the verification screen in register mode without going through
        // login.
        Intent mode1 = new Intent(RuntimeEnvironment.getApplication(), VerificationCodeGetActivity.class).putExtra("dofunction", 1);
        final VerificationCodeGetActivity v = Robolectric.buildActivity(VerificationCodeGetActivity.class, mode1).setup().get();
        // an account that exists: no code, the countdown stops
        type(v, R.id.edit_register_phone, "demo@example.com");
        v.findViewById(R.id.btn_get_code).performClick();
        waitFor(() -> "This account already exists".equals(lastToast()));
        // When the account already exists, the countdown stops at once: the button is enabled
        // again and shows its normal label.
        waitFor(() -> v.findViewById(R.id.btn_get_code).isEnabled());
        assertEquals(lang("user_get_valid_code"), text(v, R.id.btn_get_code));
        // a wrong code is refused by the server
        type(v, R.id.edit_register_phone, "other@example.com");
        v.findViewById(R.id.btn_get_code).performClick();
        waitFor(() -> Accounts.sentCode(server, "other@example.com") != null);
        // Whichever of "000000" and "111111" differs from the code that was sent is typed, so the
        // code is wrong in every case.
        type(v, R.id.edit_identifying_code, "000000".equals(Accounts.sentCode(server, "other@example.com")) ? "111111" : "000000");
        v.findViewById(R.id.btn_next).performClick();
        waitFor(() -> "Wrong or expired verification code".equals(lastToast()));
        assertNull(shadowOf(v).getNextStartedActivity());
        // A refused code starts no screen and creates no account.
        assertNull(server.store.find("other@example.com"));
        // empty or badly formed accounts never reach the server
        int calls = server.calls();
        type(v, R.id.edit_register_phone, "");
        v.findViewById(R.id.btn_next).performClick();
        waitFor(() -> lang("user_phone_numb_not_null").equals(lastToast()));
        type(v, R.id.edit_register_phone, "abc");
        v.findViewById(R.id.btn_get_code).performClick();
        waitFor(() -> lang("phoneOrEamil_error_format").equals(lastToast()));
        assertEquals(calls, server.calls());
    }

    @Test
    public void formRules() {
        // Phone numbers are accepted with 11 digits and with a "+86" prefix inside surrounding
        // spaces. Four digits and numbers with dashes are refused.
        assertTrue(AppUtil.checkEmailAndPhone("13800000000"));
        assertTrue(AppUtil.checkEmailAndPhone(" +8613800000000 "));
        assertFalse(AppUtil.checkEmailAndPhone("1380"));
        assertFalse(AppUtil.checkEmailAndPhone("138-0000-0000"));
        assertTrue(AppUtil.checkEmailAndPhone("first.last+x@mail.example.com"));
        // An address is refused when its domain has no dot or when it contains a space.
        assertFalse(AppUtil.checkEmailAndPhone("user@host"));
        assertFalse(AppUtil.checkEmailAndPhone("a b@example.com"));
        TextView blank = new TextView(RuntimeEnvironment.getApplication());
        TextView filled = new TextView(RuntimeEnvironment.getApplication());
        blank.setText("  ");
        filled.setText(" ab ");
        // Text made only of spaces counts as empty. isEmptys is true when any one of the given
        // views is empty.
        assertTrue(CheckForm.getInstance().isEmpty(blank));
        assertFalse(CheckForm.getInstance().isEmpty(filled));
        assertTrue(CheckForm.getInstance().isEmptys(filled, blank));
        assertFalse(CheckForm.getInstance().isEmptys(filled, filled));
        // For the text " ab ", isGreater gives true with 2 and false with 1.
        assertTrue(CheckForm.getInstance().isGreater(2, filled));
        assertFalse(CheckForm.getInstance().isGreater(1, filled));
    }

    @Test
    public void forgotPasswordThenLoginWithTheNewOne() throws Exception {
        Intent back = reset("demo", "demo@example.com", "changed9");
        assertEquals(LoginActivity.class.getName(), back.getComponent().getClassName());
        // The reset ends by going back to login with CLEAR_TOP, which clears the reset screens
        // above it.
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

        final LoginActivity again = Robolectric.buildActivity(LoginActivity.class, back).setup().get();
        // The old password is refused after the reset, and only the new one logs in.
        login(again, "demo", "123456");
        waitFor(() -> "Wrong account or password".equals(lastToast()));
        login(again, "demo", "changed9");
        waitFor(() -> again.isFinishing());
        assertEquals("demo", GlobalData.getUser().account);
    }

    @Test
    public void phoneAccountResetsItsPassword() throws Exception {
        Store.Account phone = new Store.Account();
        phone.password = "123456";
        // as the server registers a phone number: no e-mail
        phone.user = JsonParser.parseString("{id: '20002', account: '13912345678', phone: '13912345678', type: '3', isExperience: '0'}").getAsJsonObject();
        server.store.accounts.put("13912345678", phone);
        // The phone number is both the account and the address shown, so the code is sent to the
        // phone.
        final LoginActivity again = Robolectric.buildActivity(LoginActivity.class, reset("13912345678", "13912345678", "phone88")).setup().get();
        login(again, "13912345678", "phone88");
        waitFor(() -> again.isFinishing());
        assertEquals("13912345678", GlobalData.getUser().account);
    }

    @Test
    public void forgotPasswordRefusesUnknownAccountAndUnequalPasswords() throws Exception {
        final EnterAccountActivity enter = Robolectric.buildActivity(EnterAccountActivity.class).setup().get();
        type(enter, R.id.edit_input_account, "nobody");
        enter.findViewById(R.id.btn_next).performClick();
        // An unknown account gives the "No such account" toast and starts no screen.
        waitFor(() -> "No such account".equals(lastToast()));
        assertNull(shadowOf(enter).getNextStartedActivity());

        // Mode 2 is the reset mode, built here with a validCode that the server never sent.
        Intent mode2 = new Intent(RuntimeEnvironment.getApplication(), PasswordSettingActivity.class)
                .putExtra("dofunction", 2).putExtra("phone", "demo@example.com").putExtra("validCode", "123456");
        PasswordSettingActivity p = Robolectric.buildActivity(PasswordSettingActivity.class, mode2).setup().get();
        int calls = server.calls();
        type(p, R.id.edit_password, "abc123");
        type(p, R.id.edit_password_confirm, "abc124");
        p.findViewById(R.id.btn_ok).performClick();
        assertEquals(p.getString(R.string.password_not_same), lastToast());
        // Unequal passwords are caught on the screen without any server call.
        assertEquals(calls, server.calls());
        // a code that was never sent
        setPassword(p, "abc123");
        waitFor(() -> "Wrong or expired verification code".equals(lastToast()));
        // The server refuses the code, and the demo password stays "123456".
        assertEquals("123456", server.store.find("demo").password);
    }

    @Test
    public void accountInfoRenames() throws Exception {
        final AccountInfoActivity info = accountInfo("demo", "123456");
        assertEquals("Demo User", text(info, R.id.text_nickname));
        // The nickname and the account come from the logged-in user.
        assertEquals("demo", text(info, R.id.text_account));
        info.findViewById(R.id.text_nickname).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.message) != null);
        final Dialog dialog = ShadowDialog.getLatestDialog();
        int calls = server.calls();
        ((EditText) dialog.findViewById(R.id.message)).setText(" ");
        dialog.findViewById(R.id.positiveButton).performClick();
        assertEquals(lang("username_not_null"), lastToast());
        assertTrue(dialog.isShowing());
        assertEquals(calls, server.calls());

        ((EditText) dialog.findViewById(R.id.message)).setText("Road Runner");
        dialog.findViewById(R.id.positiveButton).performClick();
        waitFor(() -> !dialog.isShowing());
        assertEquals(lang("revision_OK"), lastToast());
        assertEquals("Road Runner", text(info, R.id.text_nickname));
        assertEquals("Road Runner", server.store.find("demo").user.get("name").getAsString());
        // A saved rename changes the screen and the server and sets result code 1101.
        assertEquals(1101, shadowOf(info).getResultCode());
        // the main screen's user row follows
        MainActivity main = MainActivity.instance;
        // Delivering result 1101 to the main screen makes it refresh the user name in its menu.
        shadowOf(main).receiveResult(new Intent(main, AccountInfoActivity.class), 1101, null);
        assertEquals("Road Runner", text(main, R.id.menu_user_name));
    }

    @Test
    public void accountInfoChangesPassword() throws Exception {
        AccountInfoActivity info = accountInfo("demo", "123456");
        info.findViewById(R.id.tv_account_update_password).performClick();
        final UpdatePwdActivity u = next(info);
        type(u, R.id.edit_old_password, "wrong");
        type(u, R.id.edit_password, "fresh77");
        type(u, R.id.edit_password_confirm, "fresh77");
        u.findViewById(R.id.btn_ok).performClick();
        // A wrong old password is refused by the server and the screen stays open.
        waitFor(() -> "Wrong password".equals(lastToast()));
        type(u, R.id.edit_old_password, "123456");
        u.findViewById(R.id.btn_ok).performClick();
        // After success the new password is stored both on the server and in the phone's saved
        // login.
        waitFor(() -> u.isFinishing());
        assertEquals(lang("revision_OK"), lastToast());
        assertEquals("fresh77", server.store.find("demo").password);
        assertEquals("fresh77", SharedPre.getInstance(u).getUserPswd());
    }

    @Test
    public void trialAccountMayNotChangePassword() throws Exception {
        Store.Account trial = new Store.Account();
        trial.password = "123456";
        trial.user = new JsonObject();
        trial.user.addProperty("id", "20001");
        trial.user.addProperty("account", "test123");
        trial.user.addProperty("name", "Trial");
        trial.user.addProperty("type", "1");
        // An "isExperience" value of "1" marks this account as a trial account.
        trial.user.addProperty("isExperience", "1");
        server.store.accounts.put("test123", trial);
        AccountInfoActivity info = accountInfo("test123", "123456");
        info.findViewById(R.id.tv_account_update_password).performClick();
        assertEquals(lang("protocol_test_account_no_right"), lastToast());
        // A trial account only gets the no-rights toast, and the password screen is not opened.
        assertNull(shadowOf(info).getNextStartedActivity());
    }

    @Test
    public void logoutReturnsToLogin() throws Exception {
        final AccountInfoActivity info = accountInfo("demo", "123456");
        final MainActivity main = MainActivity.instance;
        info.findViewById(R.id.btn_account_exit).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        // Logging out first asks for confirmation with the is_exit_current_account message.
        assertEquals(lang("is_exit_current_account"), ((TextView) confirm.findViewById(R.id.msg)).getText().toString());
        confirm.findViewById(R.id.ok).performClick();
        waitFor(() -> info.isFinishing());
        // After confirming, both account info and the main screen finish, and push is stopped.
        assertTrue(main.isFinishing());
        assertTrue(JPushInterface.isPushStopped(info));
        SharedPre sp = SharedPre.getInstance(info);
        // The saved password is cleared and auto-login is turned off, but the account name is
        // kept.
        assertEquals("", sp.getUserPswd());
        assertFalse(sp.getAutoLogin());
        LoginActivity login = next(info);
        // The login screen opens with the account already filled in and stays open.
        assertEquals("demo", text(login, R.id.edit_account));
        assertFalse(login.isFinishing());
    }
}

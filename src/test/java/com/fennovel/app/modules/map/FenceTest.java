package com.fennovel.app.modules.map;

import android.widget.Button;
import android.widget.CheckBox;

import com.fennovel.app.AppTestBase;
import com.fennovel.app.MainActivity;
import com.fennovel.app.R;
import com.fennovel.app.common.LanguageUtil;
import com.fennovel.app.common.SharedPre;
import com.fennovel.app.entitys.GEOBean_New;
import com.fennovel.app.entitys.SignDevice;
import com.fennovel.app.modules.user.LoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class FenceTest extends AppTestBase {

    /** Logs in as the seeded demo user through the login screen; the main screen is open. */
    static MainActivity login() throws Exception {
        SharedPre.getInstance(RuntimeEnvironment.getApplication()).saveJustInstall(false);
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((android.widget.EditText) login.findViewById(R.id.edit_account)).setText("demo");
        ((android.widget.EditText) login.findViewById(R.id.edit_password)).setText("123456");
        login.findViewById(R.id.btn_login).performClick();
        waitFor(() -> login.isFinishing());
        return next(login);
    }

    @Test
    public void selectAllSavesTheActivatedDevicesAndSaysSomeWereLeftOut() throws Exception {
        login();
        GEOBean_New fence = new GEOBean_New();
        fence.fenceId = "1";
        fence.configureList = new ArrayList<SignDevice>();
        android.content.Intent intent = new android.content.Intent(RuntimeEnvironment.getApplication(), DeviceAddedActivity.class);
        intent.putExtra("geobean", fence);
        final DeviceAddedActivity a = Robolectric.buildActivity(DeviceAddedActivity.class, intent).setup().get();
        waitFor(() -> ((android.widget.ExpandableListView) a.findViewById(R.id.ex_listview)).getExpandableListAdapter().getGroupCount() == 2);
        CheckBox all = (CheckBox) a.findViewById(R.id.device_add_all_btn);
        all.performClick();
        ((Button) a.findViewById(R.id.device_add_save_btn)).performClick();
        waitFor(() -> a.isFinishing());
        assertEquals(LanguageUtil.getInstance().getString("ret_code_5019"), lastToast());
        assertEquals(99, shadowOf(a).getResultCode());
        assertEquals("868120000000011", fenceDevices("1"));
    }

    /** The imeis of the server's fence, joined by commas. */
    static String fenceDevices(String fenceId) {
        StringBuilder sb = new StringBuilder();
        for (com.google.gson.JsonElement f : server.gson.toJsonTree(server.store.domains.get("fences")).getAsJsonObject().getAsJsonArray("fences")) {
            if (f.getAsJsonObject().get("fenceId").getAsString().equals(fenceId)) {
                for (com.google.gson.JsonElement d : f.getAsJsonObject().getAsJsonArray("configureList")) {
                    sb.append(sb.length() > 0 ? "," : "").append(d.getAsJsonObject().get("imei").getAsString());
                }
            }
        }
        return sb.toString();
    }
}

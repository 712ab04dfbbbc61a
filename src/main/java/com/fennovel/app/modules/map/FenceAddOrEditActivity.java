/*
 * Relays between the caller and SetFenceListMapActivity. It turns the optional fence bean from the
 * intent into arguments for the map screen, starts that screen with request code 1, and finishes
 * once it returns, reporting RESULT_OK as 99.
 */
package com.fennovel.app.modules.map;

import android.content.Intent;
import android.os.Bundle;

import com.fennovel.app.entitys.FenceAlert;
import com.fennovel.app.entitys.GEOBean_New;
import com.fennovel.app.modules.BaseActivity;

/**
 * 新建（无 "geobean"）或修改（"geobean"）围栏：在地图上设置，保存后返回 99
 */
public class FenceAddOrEditActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the activity is re-created, the map activity was already started, so it is not
        // started a second time.
        if (savedInstanceState != null) {
            return;
        }
        GEOBean_New bean = (GEOBean_New) getIntent().getSerializableExtra("geobean");
        Bundle bundle = new Bundle();
        if (bean == null) {
            // With no bean, the map screen is started with manipulation 3 and no fence; the edit
            // branch below passes 2 together with a FenceItemModel.
            bundle.putInt("manipulation", 3);
        } else {
            FenceAlert fence = new FenceAlert();
            fence.id = bean.fenceId;
            fence.geoname = bean.fenName;
            // The first point becomes the circle centre, so points must hold at least one entry.
            fence.lat = bean.points.get(0).lat;
            fence.lng = bean.points.get(0).lng;
            // The radius is passed on as text because FenceAlert stores it as a String.
            fence.radius = String.valueOf(bean.radius);
            bundle.putInt("manipulation", 2);
            bundle.putSerializable("FenceItemModel", fence);
        }
        startActivity(SetFenceListMapActivity.class, bundle, 1);
    }

    @Override
    public void initNavigationBar() {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
            // Any other result code, such as a cancel, is passed through unchanged, so only a
            // saved fence reports 99.
            setResult(resultCode == RESULT_OK ? 99 : resultCode);
            finish();
        }
    }
}

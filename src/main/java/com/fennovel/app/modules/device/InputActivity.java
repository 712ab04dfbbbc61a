/*
 * Collects a single text value while adding a device and returns it to the calling activity as a
 * result. The "type" extra picks the prompt: 1, the default, asks for an IMEI and 2 asks for a SIM
 * number; any other value leaves the title and hint unset.
 */
package com.fennovel.app.modules.device;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.fennovel.app.R;
import com.fennovel.app.common.CheckForm;
import com.fennovel.app.modules.BaseActivity;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

/**
 * 功能：添加设备-通用输入框
 */
@ContentView(R.layout.device_input)
public class InputActivity extends BaseActivity {
    @ViewInject(R.id.edit_input_imei)
    private EditText mText;
    /**
     * Set from the intent before initNavigationBar runs, because that method reads it to choose
     * the title and hint.
     */
    private int mType = 1;

    @ViewInject(R.id.btn_next)
    private Button btn_next;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mType = getIntent().getIntExtra("type", 1);
        initNavigationBar();
        btn_next.setText(mLanguageUtil.getString("login_next"));
    }

    @Override
    public void initNavigationBar() {
        switch (mType) {
            case 1:
                getNavigation().setNavTitle(mLanguageUtil.getString("input_imei"));
                mText.setHint(mLanguageUtil.getString("input_imei"));
                break;
            case 2:
                getNavigation().setNavTitle(mLanguageUtil.getString("input_sim"));
                mText.setHint(mLanguageUtil.getString("input_sim"));
                break;
        }
        getNavigation().setShowBackButton(true);
    }

    @OnClick(R.id.btn_next)
    public void OnClick(View view) {
        switch (view.getId()) {
            case R.id.btn_next:
                // When CheckForm reports the field empty, the screen stays open and no result is
                // set.
                if (CheckForm.getInstance().isEmpty(mText))
                    break;
                Intent intent = new Intent();
                // The value is returned trimmed under "result" with RESULT_OK; for example, input
                // "  8612 " comes back as "8612".
                intent.putExtra("result", mText.getText().toString().trim());
                this.setResult(RESULT_OK, intent);
                this.finish();
                break;
        }
    }
}

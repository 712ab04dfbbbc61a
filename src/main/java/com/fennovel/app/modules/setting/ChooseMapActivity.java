/*
 * Lets the user pick which service turns coordinates into addresses, either the here_map option or
 * Google, and enter a Google key. initView sets the labels, shows a masked form of the stored key
 * and marks the stored option, which also sets witch. Taps change witch and the check icons. Save
 * writes option 1 for witch 0 or option 2 for witch 1 to SharedPre, then restarts the app. The key
 * dialog only saves input of 39 or more characters and blocks typed spaces.
 */
package com.fennovel.app.modules.setting;

import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fennovel.app.GlobalData;
import com.fennovel.app.MainApplication;
import com.fennovel.app.R;
import com.fennovel.app.common.CheckForm;
import com.fennovel.app.common.Functions;
import com.fennovel.app.common.SharedPre;
import com.fennovel.app.modules.BaseActivity;
import com.fennovel.app.views.CustomDialog;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

@ContentView(R.layout.activity_choose_map)
public class ChooseMapActivity extends BaseActivity {
    @ViewInject(R.id.Reverse_Geocoding_tv)
    TextView Reverse_Geocoding_tv;
    @ViewInject(R.id.pasrse_adress_here_map_tv)
    TextView pasrse_adress_here_map_tv;
    @ViewInject(R.id.pasrse_adress_google_map_tv)
    TextView pasrse_adress_google_map_tv;
    @ViewInject(R.id.pasrse_adress_here_map_layout)
    RelativeLayout pasrse_adress_here_map_layout;
    @ViewInject(R.id.edit_key)
    TextView edit_key;
    @ViewInject(R.id.pasrse_adress_google_map_layout)
    RelativeLayout pasrse_adress_google_map_layout;
    @ViewInject(R.id.pasrse_adress_here_map_icon)
    ImageView pasrse_adress_here_map_icon;
    @ViewInject(R.id.pasrse_adress_google_map_icon)
    ImageView pasrse_adress_google_map_icon;
    /**
     * 0 is the first layout and 1 is Google. It starts from the stored option, so saving without a
     * tap keeps it.
     */
    int witch;
    @ViewInject(R.id.remark_tv)
    TextView remark_tv;
    /**
     * Key input of the dialog. It is looked up in setEdit_key after the dialog is created and read
     * by the dialog's OK handler.
     */
    EditText vEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
    }

    public void initView() {
        // The edit icon is sized to a 20dp square and placed at the end of the edit_key label.
        Drawable img_off = getResources().getDrawable(R.drawable.edit_key);
        img_off.setBounds(0, 0, Functions.dip2px(this, 20), Functions.dip2px(this, 20));
        edit_key.setCompoundDrawablesRelative(null, null, img_off, null);
        Reverse_Geocoding_tv.setText(mLanguageUtil.getString("setting_map_reverse_geocoding"));
        pasrse_adress_here_map_tv.setText(mLanguageUtil.getString("setting_map_parse_here"));
        pasrse_adress_google_map_tv.setText(mLanguageUtil.getString("setting_map_parse_google"));
        remark_tv.setText(mLanguageUtil.getString("setting_map_parse_tips"));
        // The key is shown masked as its first five characters, "***" and its last five, in
        // parentheses. For a 39-character key that is characters 0–4, then "***", then characters
        // 34–38.
        if (!SharedPre.getInstance(this).getGoogleKey().equals("")) {
            edit_key.setText("(" + SharedPre.getInstance(this).getGoogleKey().substring(0,5) + "***" + SharedPre.getInstance(this).getGoogleKey().substring(SharedPre.getInstance(this).getGoogleKey().length()-5, SharedPre.getInstance(this).getGoogleKey().length())+")");

        } else {
            edit_key.setText("");
        }
        // edit_key is hidden when GlobalData.googlekeylength is 39 or more, the same length the
        // dialog requires.
        if (GlobalData.googlekeylength >= 39) {
            edit_key.setVisibility(View.GONE);
        }
        // Stored option 1 marks the here_map row and leaves witch at 0. Any other stored value
        // sets witch to 1 and marks Google.
        if (SharedPre.getInstance(this).getParseaddressoption() == 1) {
            pasrse_adress_here_map_icon.setVisibility(View.VISIBLE);
            pasrse_adress_google_map_icon.setVisibility(View.INVISIBLE);
        } else {
            witch = 1;
            pasrse_adress_here_map_icon.setVisibility(View.INVISIBLE);
            pasrse_adress_google_map_icon.setVisibility(View.VISIBLE);
        }

    }


    @Override
    public void initNavigationBar() {
        getNavigation().setShowBackButton(true);
        getNavigation().setNavTitle(mLanguageUtil.getString("setting_map_reverse_geocoding"));
        getNavigation().setShowRightButton(true);
        getNavigation().getRightButton().setText(mLanguageUtil.getString("common_save_text"));
        // witch 0 is saved as option 1 and witch 1 as option 2, and then the app is restarted
        // through MainApplication.
        getNavigation().getRightButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (witch == 0) {
                    SharedPre.getInstance(ChooseMapActivity.this).saveParseaddressoption(1);

                } else if (witch == 1) {
                    SharedPre.getInstance(ChooseMapActivity.this).saveParseaddressoption(2);
                }
                MainApplication.getInstance().resartApp();
            }
        });

    }

    /**
     * xUtils binds this handler to the three views. A Google tap is ignored while no key is
     * stored, so a tap can only select Google once a key exists.
     */
    @OnClick({R.id.pasrse_adress_here_map_layout, R.id.edit_key, R.id.pasrse_adress_google_map_layout})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.pasrse_adress_here_map_layout:
                witch = 0;
                pasrse_adress_here_map_icon.setVisibility(View.VISIBLE);
                pasrse_adress_google_map_icon.setVisibility(View.INVISIBLE);
                break;
            case R.id.pasrse_adress_google_map_layout:
                if (SharedPre.getInstance(ChooseMapActivity.this).getGoogleKey().equals("")) {
                    return;
                }
                witch = 1;
                pasrse_adress_here_map_icon.setVisibility(View.INVISIBLE);
                pasrse_adress_google_map_icon.setVisibility(View.VISIBLE);
                break;
            case R.id.edit_key:
                setEdit_key();
                break;
        }

    }

    /**
     * The dialog opens with the stored key as its message. The negative button is labelled OK and
     * saves; the positive button is labelled cancel and only dismisses. The clean action empties
     * the input. On OK, empty input or input under 39 characters leaves the dialog open and saves
     * nothing. Otherwise the key is saved, the masked label is refreshed and the dialog closes.
     */
    private void setEdit_key() {
        final CustomDialog.Builder customBuilder = new CustomDialog.Builder(ChooseMapActivity.this);
        customBuilder.setTitle(mLanguageUtil.getString("setting_map_input_google"))
                .setMessage(SharedPre.getInstance(this).getGoogleKey())
                .setNegativeButton(mLanguageUtil.getString("common_text_OK"),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                if (CheckForm.getInstance().isEmpty(vEdit)) return;
                                if (vEdit.getText().toString().length() >= 39) {
                                    SharedPre.getInstance(ChooseMapActivity.this).saveGoogleKey(vEdit.getText().toString());
                                    edit_key.setText("(" + SharedPre.getInstance(ChooseMapActivity.this).getGoogleKey().substring(0,5) + "***" + SharedPre.getInstance(ChooseMapActivity.this).getGoogleKey().substring(SharedPre.getInstance(ChooseMapActivity.this).getGoogleKey().length()-5, SharedPre.getInstance(ChooseMapActivity.this).getGoogleKey().length())+")");
                                    dialog.dismiss();
                                }

                            }
                        }).setPositiveButton(mLanguageUtil.getString("common_cancel_text"),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                    }
                }).setContentClean(new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                ((EditText)customBuilder.layout.findViewById(R.id.message)).setText("");
            }
        });

        final CustomDialog dialog = customBuilder.create();
        // The input and the OK label are taken from customBuilder.layout once create() has run.
        vEdit = (EditText) customBuilder.layout.findViewById(R.id.message);
        setEditTextInhibitInputSpace(vEdit);
        final TextView tv = (TextView) customBuilder.layout.findViewById(R.id.negativeButton);
        // The OK label is gray while the stored key is empty or shorter than 39 characters, and
        // gray_blue_selector otherwise. The watcher below applies the same rule to what is typed.
        if (SharedPre.getInstance(ChooseMapActivity.this).getGoogleKey().equals("") || SharedPre.getInstance(ChooseMapActivity.this).getGoogleKey().length() < 39) {
            tv.setTextColor(getResources().getColor(R.color.common_gray));
        } else {
            tv.setTextColor(getResources().getColor(R.color.gray_blue_selector));
        }
        vEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // For example, 38 characters give gray and 39 give gray_blue_selector. Only the
                // colour changes; the OK handler checks the length again itself.
                if (s.length() < 39) {
                    tv.setTextColor(getResources().getColor(R.color.common_gray));
                } else {
                    tv.setTextColor(getResources().getColor(R.color.gray_blue_selector));
                }
            }
        });

        dialog.show();
    }

    /**
     * Input whose source is exactly " " is replaced with nothing, so single typed spaces are
     * dropped. Returning null keeps any other input as it is, so longer text containing spaces
     * still passes. setFilters replaces any filters the field already had.
     */
    public static void setEditTextInhibitInputSpace(EditText editText) {
        InputFilter filter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                if (source.equals(" "))
                    return "";
                return null;
            }
        };
        editText.setFilters(new InputFilter[]{filter});
    }


}

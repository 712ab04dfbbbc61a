/*
 * Lets the user choose the app's display language from a list of text rows and applies the choice.
 * On open it reads the stored "FLAG" code, picks one of two layouts by that code, and colours the
 * matching row blue and every other row common_black. A tap on a row stores that row's code under
 * "FLAG", shows a progress dialog and calls language(). language() asks LanguageUtil to load; on
 * success MainApplication restarts the app, and on failure the code read on open is written back
 * to storage. The field language is only set in onCreate, so onCreate must run before any click
 * reaches language().
 */
package com.fennovel.app.modules.setting;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.fennovel.app.MainApplication;
import com.fennovel.app.R;
import com.fennovel.app.common.LanguageUtil;
import com.fennovel.app.common.SPUtil;
import com.fennovel.app.common.SharedPre;
import com.fennovel.app.common.ToastUtil;
import com.fennovel.app.modules.BaseActivity;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

/**
 * 多语言界面
 */
public class MultilingualAvtivity extends BaseActivity {
    /**
     * sp reads and writes the "FLAG" code; mSp is used only in onFail, where it is given the
     * restored language as well.
     */
    private SPUtil sp;
    private SharedPre mSp;
    /**
     * language is the code read in onCreate and is the fallback in onFail; lg is the code of the
     * last tapped row, written to "FLAG" before loading starts.
     */
    String language, lg;
    /**
     * Going by onCreate, the first three row fields are the rows for "en", "es" and "ru"; the rest
     * carry their code in the field name.
     */
    @ViewInject(R.id.setting_notification_item1)
    TextView setting_notification_item1;
    @ViewInject(R.id.item_about_us1)
    TextView item_about_us1;
    @ViewInject(R.id.clear_cache2)
    TextView clear_cache2;
    @ViewInject(R.id.pl_language)
    TextView pl_language;
    @ViewInject(R.id.de_language)
    TextView de_language;
    @ViewInject(R.id.id_language)
    TextView id_language;
    @ViewInject(R.id.vi_language)
    TextView vi_language;
    @ViewInject(R.id.fr_language)
    TextView fr_language;
    /**
     * ar_language is coloured for the stored code "fa" and fa_language for "ar". This matches
     * onClickx, which stores "fa" for R.id.ar and "ar" for R.id.bosiyu.
     */
    @ViewInject(R.id.ar_language)
    TextView ar_language;
    @ViewInject(R.id.fa_language)
    TextView fa_language;
    @ViewInject(R.id.it_language)
    TextView it_language;
    @ViewInject(R.id.tr_language)
    TextView tr_language;
    @ViewInject(R.id.th_language)
    TextView th_language;
    @ViewInject(R.id.bn_language)
    TextView bn_language;
    @ViewInject(R.id.zh_language)
    TextView zh_language;
    @ViewInject(R.id.zh_HK_language)
    TextView zh_HK_language;
    @ViewInject(R.id.zh_TW_language)
    TextView zh_TW_language;
    @ViewInject(R.id.sv_language)
    TextView sv_language;
    @ViewInject(R.id.my_language)
    TextView my_language;
    /**
     * he_language is coloured for "iw", the code that the R.id.xiboyu row stores.
     */
    @ViewInject(R.id.he_language)
    TextView he_language;
    @ViewInject(R.id.pt_language)
    TextView pt_language;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // "FLAG" is read with an empty default, so a missing key gives "" and selects the default
        // layout; only "ar", "fa" and "iw" select activity_multilingual_avtivity2. Each test
        // builds a new SPUtil on the same key.
        if (new SPUtil(MultilingualAvtivity.this).getString("FLAG", "").equals("ar") || new SPUtil(MultilingualAvtivity.this).getString("FLAG", "").equals("fa") || new SPUtil(MultilingualAvtivity.this).getString("FLAG", "").equals("iw")) {
            setContentView(R.layout.activity_multilingual_avtivity2);
        } else {
            setContentView(R.layout.activity_multilingual_avtivity);
        }

        // The layout is set before super.onCreate runs, and the row fields are touched only after
        // it.
        super.onCreate(savedInstanceState);
        sp = new SPUtil(this);
        mSp = SharedPre.getInstance(this);
        // An empty or unknown code matches none of the branches below, so every row stays black.
        language = sp.getString("FLAG", "");
        // For each row both the if and the else set a colour, so every row is repainted and at
        // most one row ends up blue. For example, with "de" stored only de_language turns blue.
        if (language.equals("en")) {
            setting_notification_item1.setTextColor(Color.BLUE);
        } else {
            setting_notification_item1.setTextColor(getResources().getColor(R.color.common_black));
        }
        if (language.equals("es")) {
            item_about_us1.setTextColor(Color.BLUE);
        } else {
            item_about_us1.setTextColor(getResources().getColor(R.color.common_black));
        }
        if (language.equals("ru")) {
            clear_cache2.setTextColor(Color.BLUE);
        } else {
            clear_cache2.setTextColor(getResources().getColor(R.color.common_black));
        }
        if (language.equals("pl")) {
            pl_language.setTextColor(Color.BLUE);
        } else {
            pl_language.setTextColor(getResources().getColor(R.color.common_black));
        }
        if (language.equals("de")) {
            de_language.setTextColor(Color.BLUE);
        } else {
            de_language.setTextColor(getResources().getColor(R.color.common_black));
        }
        if (language.equals("id")) {
            id_language.setTextColor(Color.BLUE);
        } else {
            id_language.setTextColor(getResources().getColor(R.color.common_black));
        }
        if (language.equals("vi")) {
            vi_language.setTextColor(Color.BLUE);
        } else {
            vi_language.setTextColor(getResources().getColor(R.color.common_black));
        }
        if (language.equals("fr")) {
            fr_language.setTextColor(Color.BLUE);
        } else {
            fr_language.setTextColor(getResources().getColor(R.color.common_black));
        }
        if (language.equals("fa")) {
            ar_language.setTextColor(Color.BLUE);
        } else {
            ar_language.setTextColor(getResources().getColor(R.color.common_black));
        }
        if (language.equals("ar")) {
            fa_language.setTextColor(Color.BLUE);
        } else {
            fa_language.setTextColor(getResources().getColor(R.color.common_black));
        }
        if (language.equals("it")) {
            it_language.setTextColor(Color.BLUE);
        } else {
            it_language.setTextColor(getResources().getColor(R.color.common_black));
        }
        if (language.equals("tr")) {
            tr_language.setTextColor(Color.BLUE);
        } else {
            tr_language.setTextColor(getResources().getColor(R.color.common_black));
        }
        if (language.equals("th")) {
            th_language.setTextColor(Color.BLUE);
        } else {
            th_language.setTextColor(getResources().getColor(R.color.common_black));
        }
        if (language.equals("bn")) {
            bn_language.setTextColor(Color.BLUE);
        } else {
            bn_language.setTextColor(getResources().getColor(R.color.common_black));
        }
        if (language.equals("zh")) {
            zh_language.setTextColor(Color.BLUE);
        } else {
            zh_language.setTextColor(getResources().getColor(R.color.common_black));
        }
        if (language.equals("bn")) {
            bn_language.setTextColor(Color.BLUE);
        } else {
            bn_language.setTextColor(getResources().getColor(R.color.common_black));
        }
        if (language.equals("zh")) {
            zh_language.setTextColor(Color.BLUE);
        } else {
            zh_language.setTextColor(getResources().getColor(R.color.common_black));
        }
        // The Traditional Chinese codes "zh_HK" and "zh_TW" are compared as whole strings, so a
        // stored "zh" never marks those rows.
        if (language.equals("zh_HK")) {
            zh_HK_language.setTextColor(Color.BLUE);
        } else {
            zh_HK_language.setTextColor(getResources().getColor(R.color.common_black));
        }
        if (language.equals("zh_TW")) {
            zh_TW_language.setTextColor(Color.BLUE);
        } else {
            zh_TW_language.setTextColor(getResources().getColor(R.color.common_black));
        }
        if (language.equals("sv")) {
            sv_language.setTextColor(Color.BLUE);
        } else {
            sv_language.setTextColor(getResources().getColor(R.color.common_black));
        }
        if (language.equals("my")) {
            my_language.setTextColor(Color.BLUE);
        } else {
            my_language.setTextColor(getResources().getColor(R.color.common_black));
        }
        if (language.equals("iw")) {
            he_language.setTextColor(Color.BLUE);
        } else {
            he_language.setTextColor(getResources().getColor(R.color.common_black));
        }
        if (language.equals("pt")) {
            pt_language.setTextColor(Color.BLUE);
        } else {
            pt_language.setTextColor(getResources().getColor(R.color.common_black));
        }

    }

    @Override
    public void initNavigationBar() {
        getNavigation().setShowBackButton(true);
        // The title text is looked up by the key "common_language_setting" through the inherited
        // mLanguageUtil.
        getNavigation().setNavTitle(mLanguageUtil.getString("common_language_setting"));
    }

    /**
     * 多语言设置
     */
    @OnClick({R.id.English, R.id.fr, R.id.sv, R.id.es, R.id.th, R.id.my, R.id.bn, R.id.vi, R.id.ru, R.id.zh_HK, R.id.it, R.id.tr, R.id.ar, R.id.pl, R.id.zh_TW, R.id.id, R.id.de, R.id.xiboyu, R.id.pt, R.id.bosiyu, R.id.zh})
    public void onClickx(View view) {
        // Every case follows the same steps: show the progress dialog, store the row's code under
        // "FLAG", then call language(). Because the new code is stored before loading, onFail has
        // to write the old code back. Ids outside the list reach default and do nothing.
        switch (view.getId()) {
            case R.id.English://english
                showProgressDialog(mLanguageUtil.getString("common_sending_request"));
                lg = "en";
                sp.putString("FLAG", lg);
                language();
                break;
            case R.id.zh_HK://繁体
                showProgressDialog(mLanguageUtil.getString("common_sending_request"));
                lg = "zh_HK";
                sp.putString("FLAG", lg);
                language();
                break;
            case R.id.fr:
                showProgressDialog(mLanguageUtil.getString("common_sending_request"));
                lg = "fr";
                sp.putString("FLAG", lg);
                language();
                break;
            case R.id.tr:
                showProgressDialog(mLanguageUtil.getString("common_sending_request"));
                lg = "tr";
                sp.putString("FLAG", lg);
                language();
                break;
            case R.id.pt:
                // The pt row passes an empty message to the dialog instead of the looked-up
                // "common_sending_request" text.
                showProgressDialog("");
                lg = "pt";
                sp.putString("FLAG", lg);
                language();
                break;
            case R.id.bn:
                lg = "bn";
                showProgressDialog(mLanguageUtil.getString("common_sending_request"));
                sp.putString("FLAG", lg);
                language();
                break;
            case R.id.de:
                showProgressDialog(mLanguageUtil.getString("common_sending_request"));
                lg = "de";
                sp.putString("FLAG", lg);
                language();
                break;
            case R.id.zh_TW:
                lg = "zh_TW";
                showProgressDialog(mLanguageUtil.getString("common_sending_request"));
                sp.putString("FLAG", lg);
                language();
                break;
            case R.id.th:
                showProgressDialog(mLanguageUtil.getString("common_sending_request"));
                lg = "th";
                sp.putString("FLAG", lg);
                language();
                break;
            case R.id.vi:
                showProgressDialog(mLanguageUtil.getString("common_sending_request"));
                lg = "vi";
                sp.putString("FLAG", lg);
                language();
                break;
            // R.id.xiboyu stores "iw", the code onCreate checks for he_language and for the second
            // layout.
            case R.id.xiboyu:
                showProgressDialog(mLanguageUtil.getString("common_sending_request"));
                lg = "iw";
                sp.putString("FLAG", lg);
                language();
                break;
            // "fa" is stored for R.id.ar, and "ar" is stored for R.id.bosiyu below; onCreate
            // colours ar_language and fa_language by the same pairing.
            case R.id.ar:
                showProgressDialog(mLanguageUtil.getString("common_sending_request"));
                lg = "fa";
                sp.putString("FLAG", lg);
                language();
                break;
            case R.id.it:
                showProgressDialog(mLanguageUtil.getString("common_sending_request"));
                lg = "it";
                sp.putString("FLAG", lg);
                language();
                break;
            case R.id.my:
                showProgressDialog(mLanguageUtil.getString("common_sending_request"));
                lg = "my";
                sp.putString("FLAG", lg);
                language();
                break;
            case R.id.es:
                showProgressDialog(mLanguageUtil.getString("common_sending_request"));
                lg = "es";
                sp.putString("FLAG", lg);
                language();
                break;
            case R.id.ru:
                showProgressDialog(mLanguageUtil.getString("common_sending_request"));
                lg = "ru";
                sp.putString("FLAG", lg);
                language();
                break;
            case R.id.pl:
                showProgressDialog(mLanguageUtil.getString("common_sending_request"));
                lg = "pl";
                sp.putString("FLAG", lg);
                language();
                break;
            case R.id.zh:
                lg = "zh";
                showProgressDialog(mLanguageUtil.getString("common_sending_request"));
                sp.putString("FLAG", lg);
                language();
                break;
            case R.id.id:
                showProgressDialog(mLanguageUtil.getString("common_sending_request"));
                lg = "id";
                sp.putString("FLAG", lg);
                language();
                break;
            case R.id.bosiyu:
                showProgressDialog(mLanguageUtil.getString("common_sending_request"));
                lg = "ar";
                sp.putString("FLAG", lg);
                language();
                break;
            case R.id.sv:
                showProgressDialog(mLanguageUtil.getString("common_sending_request"));
                lg = "sv";
                sp.putString("FLAG", lg);
                language();
                break;
            default:
                break;
        }
    }

    /**
     * Takes no code as an argument and is called right after the new code is written to "FLAG";
     * the outcome arrives on the listener, and both callbacks close the dialog.
     */
    public void language() {
        LanguageUtil.getInstance().loading(new LanguageUtil.ILoadingLanguageListener() {
            @Override
            public void onSuccess() {
                closeProgressDialog();
                // The restart happens only after a successful load, so the new code stays stored;
                // the dialog is closed first.
                MainApplication.getInstance().resartApp();
            }

            @Override
            public void onFail() {
                // The pack did not load: the language read when the screen opened is stored back.
                closeProgressDialog();
                // mSp is given the same code so both stores agree; if "FLAG" was empty when the
                // screen opened, "" is written back.
                sp.putString("FLAG", language);
                mSp.setLanguage(language);
                // This message is fixed English text and is not looked up through mLanguageUtil.
                ToastUtil.showToast(MultilingualAvtivity.this, "Network error!");
            }
        });
    }
}

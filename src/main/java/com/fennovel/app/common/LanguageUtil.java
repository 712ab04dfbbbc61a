/*
 * Supplies UI strings from JSON key/value packs. The lazily built singleton loads the bundled
 * default pack from assets, then swaps in a cached pack for the current "FLAG" language if one
 * exists in the files directory. getString looks a key up in the current pack, then the default
 * pack, then Android string resources. loading either resets to the default or downloads the pack
 * for the chosen language, caching it before switching.
 */
package com.fennovel.app.common;

import android.content.Context;

import com.fennovel.app.Constant;
import com.fennovel.app.MainApplication;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.BinaryHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

/**
 * 多语言：默认英文语言包随应用发布（assets），其它语言包按 FLAG 从服务器下载并缓存
 */
public class LanguageUtil {
    private static LanguageUtil mInstance;
    private Context mContext;
    private Map<String, String> mDefault;
    /**
     * The active pack; it is the same map as mDefault until a cached or downloaded pack replaces
     * it.
     */
    private Map<String, String> mStrings;

    public interface ILoadingLanguageListener {
        void onSuccess();

        void onFail();
    }

    /**
     * Synchronized lazy creation, which needs MainApplication's instance to exist already.
     */
    public static synchronized LanguageUtil getInstance() {
        if (mInstance == null) {
            mInstance = new LanguageUtil(MainApplication.getInstance());
        }
        return mInstance;
    }

    private LanguageUtil(Context context) {
        mContext = context;
        try {
            mDefault = read(context.getAssets().open(Constant.DEFAUL_LANGUAGE + ".json"));
        } catch (Exception e) {
            // A missing or unreadable default pack is fatal, since every lookup falls back to it.
            throw new IllegalStateException(e);
        }
        mStrings = mDefault;
        File pack = packFile(new SPUtil(context).getString("FLAG", ""));
        if (pack.exists()) {
            try {
                mStrings = read(new FileInputStream(pack));
            } catch (Exception e) {
                // A corrupt cached pack is only logged, and the default pack stays active.
                LogUtil.e("LanguageUtil", e.toString());
            }
        }
    }

    /** 找不到的键按同名字符串资源取，仍没有则抛出 Resources.NotFoundException */
    public String getString(String key) {
        String value = mStrings.get(key);
        if (value == null) {
            value = mDefault.get(key);
        }
        if (value == null) {
            // getIdentifier returns 0 for an unknown name, and getString(0) then throws.
            value = mContext.getString(mContext.getResources().getIdentifier(key, "string", mContext.getPackageName()));
        }
        return value;
    }

    /** 下载 FLAG 所选语言的语言包 */
    public void loading(final ILoadingLanguageListener listener) {
        final String language = new SPUtil(mContext).getString("FLAG", "");
        // The language setting is saved before the download, whatever its outcome.
        SharedPre.getInstance(mContext).setLanguage(language);
        // An empty code, or one whose pack name equals the default, deletes any cached file and
        // reports success at once without a request.
        if (language.equals("") || Constant.DEFAUL_LANGUAGE.equals(packName(language))) {
            packFile(language).delete();
            mStrings = mDefault;
            listener.onSuccess();
            return;
        }
        // The ".*" pattern makes the binary handler accept any response content type.
        HttpRequest.httpDownloadFile(mContext, Constant.API_HOST + "/language/" + packName(language) + ".json",
                new BinaryHttpResponseHandler(new String[]{".*"}) {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] data) {
                        try {
                            // The payload is parsed before it is written, so a pack that fails to
                            // parse never reaches the cache and the current strings stay in place.
                            Map<String, String> strings = read(new java.io.ByteArrayInputStream(data));
                            FileOutputStream out = new FileOutputStream(packFile(language));
                            try {
                                out.write(data);
                            } finally {
                                out.close();
                            }
                            mStrings = strings;
                            listener.onSuccess();
                        } catch (Exception e) {
                            listener.onFail();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] data, Throwable error) {
                        listener.onFail();
                    }
                });
    }

    private static String packName(String language) {
        // For example, "fr" gives "cmts_fr_ALL"; the same name serves as the download path and the
        // cache file name.
        return "cmts_" + language + "_ALL";
    }

    private File packFile(String language) {
        return new File(mContext.getFilesDir(), packName(language) + ".json");
    }

    private static Map<String, String> read(InputStream in) throws Exception {
        InputStreamReader reader = new InputStreamReader(in, "UTF-8");
        Map<String, String> map;
        try {
            map = new Gson().fromJson(reader, new TypeToken<HashMap<String, String>>() {
            }.getType());
        } finally {
            reader.close();
        }
        // Gson yields null for empty input, and this is turned into an exception so callers take
        // their failure path.
        if (map == null) {
            throw new IllegalArgumentException("empty language pack");
        }
        return map;
    }
}

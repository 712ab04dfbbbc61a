/*
 * Decides whether a device UID may use video, based on the static `sdk_mode`. In the test mode
 * only a fixed UID pool passes. In the car mode a UID passes if it is already in `legalUids`, or
 * if a remote HTTP check approves it and then adds it to that list. `sdk_mode` starts as
 * TYCAM_MODE, which accepts every UID.
 */
package com.talrator.video;

import android.util.Log;

import com.tutk.Logger.AVSDKLog;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TalratorVideoCheck {
    private static final String LOG_TAG = "TalratorVideoCheck";
    protected static SDK_TYPE sdk_mode = SDK_TYPE.TYCAM_MODE;
    /**
     * Process-wide cache of UIDs that the online check has approved. Shown code only adds to it
     * and never removes or clears entries.
     */
    private static List<String> legalUids = new ArrayList<>();
    protected static final String[] CUSTOMER_TEST_MODE_UID_POOL = new String[]{"GPDHSTR3B6EFTVF2111A", "2CBVVSFCXGHSA8YC111A", "SVDZYPMA88PZJ4U111A", "XGP7RBFCLHFMXCTH111A"};

    public TalratorVideoCheck() {
    }

    /**
     * DEFAULT_MODE has no case of its own, so it reaches `default` and rejects every UID.
     */
    public static boolean isLegal(String uid) {
        boolean ret = true;
        switch(sdk_mode) {
            case CUSTOMER_TEST_MODE:
                ret = false;

                for(int i = 0; i < CUSTOMER_TEST_MODE_UID_POOL.length; ++i) {
                    if (CUSTOMER_TEST_MODE_UID_POOL[i].equals(uid)) {
                        ret = true;
                        return ret;
                    }
                }

                return ret;
            // `ret` starts true, so a UID that is not cached passes exactly when `onlinecheck`
            // returns true. A rejected UID is not cached and is checked again on the next call.
            case CAR_VIDEO_SDK:
                if (legalUids.contains(uid)) {
                    ret = true;
                } else if (!onlinecheck(uid)) {
                    ret = false;
                }
                return ret;
            case TYCAM_MODE:
                return ret;
            default:
                return false;
        }
    }

    /**
     * Returns true only when the server answers HTTP 200 with a body such as
     * {"code":200,"message":"OK"}. A missing key throws JSONException, and that returns false. A
     * null response, from a non-200 status or an I/O error, also returns false.
     */
    public static boolean onlinecheck(String uid) {
        String ret = httpRequest("http://uid-check.example:8899/video/uid/check?uid=" + uid, null, "GET");
        AVSDKLog.i(LOG_TAG, "ret:" + ret);
        if (ret != null) {
            try {
                JSONObject json = new JSONObject(ret);
                int code = json.getInt("code");
                String message = json.getString("message");
                if (code == 200 && "OK".equals(message)) {
                    AVSDKLog.i(LOG_TAG, "OK");
                    if (!legalUids.contains(uid)) {
                        legalUids.add(uid);
                    }

                    return true;
                }
            } catch (JSONException e) {
                return false;
            }
        }

        return false;
    }

    /**
     * Joins `pairs` as "k=v" pieces separated by "&", in key-set iteration order. For GET the
     * pieces go after "?" in the address; for POST they are written as the request body. Returns
     * the response lines joined with their line breaks removed. Returns null on a non-200 status,
     * a bad address or an I/O error, since those exceptions are only printed.
     */
    private static String httpRequest(String urlAddress, Map<String, String> pairs, String mode) {
        String params = "";
        boolean hasParams;
        if(pairs != null && pairs.size() != 0) {
            for(String key : pairs.keySet()) {
                if(params.equals("")) {
                    params = key + "=" + pairs.get(key);
                } else {
                    params = params + "&" + key + "=" + pairs.get(key);
                }
            }

            Log.i(LOG_TAG, "请求参数:" + params);
            if(!mode.equals("POST")) {
                if(mode.equals("GET")) {
                    urlAddress = urlAddress + "?" + params;
                } else {
                    urlAddress = "";
                }
            }

            hasParams = true;
        } else {
            hasParams = false;
        }

        String result = null;

        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(urlAddress).openConnection();
            connection.setRequestMethod(mode);
            // Connecting and reading are each capped at 5000 ms, so a silent server ends in an
            // IOException and null rather than a hang.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            if(mode.equals("POST") && hasParams) {
                DataOutputStream output = new DataOutputStream(connection.getOutputStream());
                output.write(params.getBytes());
                output.flush();
                output.close();
            } else {
                connection.connect();
            }

            int responseCode = connection.getResponseCode();
            Log.i(LOG_TAG, "resultCode:" + responseCode);
            if(responseCode == 200) {
                StringBuffer buffer = new StringBuffer();
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                String line;
                while((line = reader.readLine()) != null) {
                    buffer.append(line);
                }

                reader.close();
                result = buffer.toString();
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Selects which rule `isLegal` applies.
     */
    protected static enum SDK_TYPE {
        DEFAULT_MODE,
        CAR_VIDEO_SDK,
        CUSTOMER_TEST_MODE,
        TYCAM_MODE;

        private SDK_TYPE() {
        }
    }
}

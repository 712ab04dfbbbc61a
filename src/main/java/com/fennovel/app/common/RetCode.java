/*
 * Turns a server return code into a localized message and falls back to the protocol_data_error
 * text when the lookup throws Resources.NotFoundException.
 */
package com.fennovel.app.common;

import android.content.Context;
import android.content.res.Resources;

public class RetCode {
    public static String getCodeMsg(Context context,int code) {
        String codedes = LanguageUtil.getInstance().getString("protocol_data_error");
        try {
           // Listed codes use the cm_ret_code_ prefix, so 4004 reads cm_ret_code_4004; any other
           // code, such as 300, reads ret_code_300.
           if (code==200||code == 4004 || code == 4005 || code == 5006 || code == 5015 || code == 5017 || code == 5019 || code == 5020 || code == 5021 || code == 12001) {
                codedes = LanguageUtil.getInstance().getString("cm_ret_code_" + code);
             } else {
                codedes = LanguageUtil.getInstance().getString("ret_code_" + code);
            }
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
        return codedes;
    }

}

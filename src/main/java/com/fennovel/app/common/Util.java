/*
 * URL-encodes a parameter value as UTF-8, mapping null to an empty string and returning the raw
 * value if that encoding is unavailable.
 */
package com.fennovel.app.common;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * 网页地址参数编码
 */
public class Util {

	/** UTF-8 编码，null 为空串 */
	public static String urlEncode(String value) {
		if (value == null) {
			return "";
		}
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}
}

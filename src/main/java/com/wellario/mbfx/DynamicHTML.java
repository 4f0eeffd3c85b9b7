package com.wellario.mbfx;

import android.text.TextUtils;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fills placeholders in dynamic pages and URLs: {{mbfx.username}}, {{mbfx.userid}},
 * {{mbfx.firstName}} and {{mbfx.lastName}} take the signed-in member's values ("" with nobody
 * signed in); {{key}} takes the value of key in a page's JSON data.
 */
public class DynamicHTML {
	private static final String TAG = "DynamicHTML";

	/**
	 * The url's "json" parameter, decoded, or "" when it has none.
	 */
	public static String getJsonParamFromUrl(String url) {
		int index = url.indexOf('?');
		if (index != -1) {
			for (String pair : url.substring(index + 1).split("&")) {
				if (pair.startsWith("json=")) {
					try {
						return URLDecoder.decode(pair.substring(5), "UTF-8");
					} catch (UnsupportedEncodingException e) {
						Log.e(TAG, "getJsonParamFromUrl: " + e, e);
					}
				}
			}
		}
		return "";
	}

	public static String replaceMBFXContextinURL(String url) {
		return replaceContext(url, true);
	}

	public static String replaceMBFXContext(String html) {
		return replaceContext(html, false);
	}

	private static String replaceContext(String text, boolean inURL) {
		User user = MBFXContext.getSessionUser();
		String[][] values = {
				{ "username", user == null ? null : user.username },
				{ "userid", user == null ? null : user.userid },
				{ "firstName", user == null ? null : user.firstName },
				{ "lastName", user == null ? null : user.lastName } };
		for (String[] value : values) {
			String replacement = value[1] == null ? "" : value[1];
			try {
				replacement = inURL ? URLEncoder.encode(replacement, "UTF-8") : TextUtils.htmlEncode(replacement);
			} catch (UnsupportedEncodingException e) {
				Log.e(TAG, "replaceContext: " + e, e);
			}
			text = text.replace("{{mbfx." + value[0] + "}}", replacement);
		}
		return text;
	}

	/**
	 * Fills each {{key}} of the page with the value of key in the JSON object.
	 */
	public static String processDynamicBlock(String html, JSONObject json) {
		Iterator<String> keys = json.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			Object value = json.opt(key);
			if (!(value instanceof JSONObject) && !(value instanceof JSONArray)) {
				html = html.replace("{{" + key + "}}", TextUtils.htmlEncode(String.valueOf(value)));
			}
		}
		return html;
	}
}

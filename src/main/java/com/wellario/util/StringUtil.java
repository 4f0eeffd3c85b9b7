package com.wellario.util;

public class StringUtil {
	public static String getLastPathComponentFromUrl(String urlStr) {
		String toReturn = urlStr;
		int pos = urlStr.lastIndexOf("/");
		if (pos != -1) {
			toReturn = urlStr.substring(pos+1);			
		}
		pos = toReturn.indexOf("?");
		if (pos != -1) {
			toReturn = toReturn.substring(0, pos);
		}
		return toReturn;
	}
}

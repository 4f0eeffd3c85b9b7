/*
 * Reads HTML from a stream and replaces YouTube object and embed players with a linked thumbnail
 * image. Returns null if reading fails or nothing was replaced.
 */
package com.wellario.util;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class YouTubeEmbedProcessor {
	private static final String TAG = "YouTubeEmbedProcessor";
	
	public static String process(InputStream inputStream) {
		String inHtml, outHtml;
		
		try {
			inHtml = DataUtil.readString(inputStream);
		} catch (IOException e) {
			Log.e(TAG, "process " + e, e);
			return null;
		}

		outHtml = inHtml;
		// $1 is filled with the video id captured by each pattern.
		String replaceStr = 
			"<a href=\"http://www.youtube.com/watch?v=$1\"><img width=\"320\" height=\"265\"" +
			" src=\"http://img.youtube.com/vi/$1/0.jpg\" alt=\"YouTube.com\"></a>";

		// Captures the id up to the first quote, angle bracket, ?, & or whitespace; a ? or & must
		// follow directly, or the tag is left as is.
		String objectRegex = "<object.*?http://www\\.youtube\\.com/v/([^\"'<>?&\\s]*)(\\?|\\&).*?</object>";
		Pattern objectPattern = Pattern.compile(objectRegex, Pattern.DOTALL);
		Matcher objectMatcher = objectPattern.matcher(inHtml);
	    boolean objectFound = false;
	    if (objectMatcher.find()) {
	    	objectFound = true;
	    	outHtml = objectMatcher.replaceAll(replaceStr);
	    }

	    boolean embedFound = false;
	    String embedRegex = "<embed.*?http://www\\.youtube\\.com/v/([^\"'<>?&\\s]*)(\\?|\\&).*?>";
		Pattern embedPattern = Pattern.compile(embedRegex, Pattern.DOTALL);
		// Runs on outHtml, so embeds already inside replaced objects are gone and only standalone
		// embed tags remain to match.
		Matcher embedMatcher = embedPattern.matcher(outHtml);
	    if (embedMatcher.find()) {
	    	embedFound = true;
	    	outHtml = embedMatcher.replaceAll(replaceStr);
	    }

	    Log.v(TAG, "process: objectFound = " + objectFound + ", embedFound = " + embedFound);
	    
	    if (objectFound == false && embedFound == false) {
	    	return null;
	    }
	    
    	return outHtml;
	}
}

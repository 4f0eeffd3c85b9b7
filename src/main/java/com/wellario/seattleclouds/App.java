/*
 * Initializes process-wide static state when the application starts, then serves it to the rest of
 * the app through static helpers. onCreate reads resource flags and identifiers, builds the media
 * players and Facebook client, and restores login and runtime values from SharedPreferences. The
 * file helpers resolve names either from the bundled Main asset folder or from a per-user, per-app
 * directory under the files dir, and they depend on onCreate having set isSeattleClouds,
 * syncDisabled, assetManager, filesDirPath, username and appId. newPage turns a navigation URL
 * into an intent or activity. Dynamic pages go through showDynamicPage on a single worker thread,
 * which shares the static progress dialog with newPage.
 */
package com.wellario.seattleclouds;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.facebook.android.Facebook;
import com.wellario.feedback.FeedbackActivity;
import com.wellario.feedback.MultiMapActivity;
import com.wellario.mbfx.DynamicHTML;
import com.wellario.mbfx.LoginActivity;
import com.wellario.mbfx.MBFXContext;
import com.wellario.mbfx.PhotoUploader;
import com.wellario.modules.LocationDetectorActivity;
import com.wellario.seattleclouds.mosaic.MosaicActivity;
import com.wellario.util.DataUtil;
import com.wellario.util.DialogUtil;
import com.wellario.util.SCMediaPlayer;
import com.wellario.util.StringUtil;
import com.wellario.util.asyncrequester.Requester;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static, so callers use them without an instance, but the values are only filled
 * in once onCreate has run.
 */
public class App extends Application {
	private static final String TAG = "App";
	
	/**
	 * checkAccountUser, newPage and showDynamicPage dereference this without a null check, so it
	 * must be assigned before any of them runs.
	 */
	public static MyAppConfig appConfig;
	/**
	 * Starts as the owner_un resource, but retrieveLoginInfo overwrites it when isSeattleClouds is
	 * set, with "" if nothing was stored. It forms the middle segment of getAppFilePath.
	 */
	public static String username;
	/**
	 * Read from the app_id resource, then possibly replaced by restoreRuntimeState. It is the last
	 * segment of getAppFilePath.
	 */
	public static String appId;
	
	/**
	 * Kept so that the static getScaledDrawable can give BitmapDrawable the display density.
	 */
	private static Resources resources;
	
	/**
	 * Login values and runtime values are kept in two separate preference files under these names.
	 */
	public static final String loginInfoPrefName = "LoginInfo";
	public static final String runtimeStatePrefName = "RuntimeState";
	
	/**
	 * Relative asset folder, used only when isSeattleClouds is false and syncDisabled is true.
	 */
	public static final String usersAppFilesAssetFolder = "Main";
	public static final String metaInfoAssetFolder = "Meta-Inf";
	public static final String defaultAdMobPublisherId = "YOUR_ADMOB_PUBLISHER_ID";
	
	/**
	 * Decides whether login info and the current appId are restored and saved. Together with
	 * syncDisabled, it also chooses between assets and the files directory in every file helper.
	 */
	public static boolean isSeattleClouds;

	public static final String host = "apphost.example";


	/**
	 * Written by saveLoginInfo and read back by retrieveLoginInfo through the LoginInfo
	 * preferences.
	 */
	public static String password;

	public static SCMediaPlayer soundEffectsPlayer = null;
	public static SCMediaPlayer backgroundMediaPlayer = null;
	
	/**
	 * Base content URI used to open user's application files as internal files belonging to his/her application.
	 */
	public static String internalFileContentProviderUri = null;
	
	/**
	 * Set in onCreate. Used when user files are read from assets.
	 */
	public static AssetManager assetManager = null;
	
	/**
	 * Absolute files directory set in onCreate. It is the base of getAppFilePath whenever files
	 * are not read from assets.
	 */
	public static String filesDirPath = null;
	
	/**
	 * Persisted with username and password in the LoginInfo preferences.
	 */
	public static boolean isAuthenticated = false;
	public static boolean syncDisabled = false;

	/**
	 * This and sessionUserPassword must both be non-null before
	 * checkSessionAndGetRedirectURLForPage checks any account.
	 */
	public static String sessionUserLogin = null;
	public static String sessionUserPassword = null;
	// Facebook
	public static String fb_id;
	/**
	 * Built in onCreate from fb_id, which falls back to a default string when the resource is
	 * unset.
	 */
	public static Facebook facebook = null;

	/**
	 * Shared between threads. newPage creates and shows it for dynamic pages, and the
	 * showDynamicPage worker dismisses it. Opening another dynamic page replaces the reference.
	 */
	public static ProgressDialog dialog;

	// Single background thread on which dynamic pages are loaded
	private static final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();

	/**
	 * The order matters. Resource values are read first, so that retrieveLoginInfo can overwrite
	 * username and restoreRuntimeState can fall back to the resource appId.
	 */
	public void onCreate() {
		super.onCreate();
		
		soundEffectsPlayer = new SCMediaPlayer(this);
		backgroundMediaPlayer = new SCMediaPlayer(this);
		resources = getResources();
		// sync_disabled and is_seattleclouds are read once here. Later changes to the fields take
		// effect immediately in the file helpers, because those helpers test the fields on each
		// call.
		isSeattleClouds = resources.getBoolean(R.bool.is_seattleclouds);
		username = resources.getString(R.string.owner_un);
		appId = resources.getString(R.string.app_id);
		syncDisabled = resources.getBoolean(R.bool.sync_disabled);
		
		// Init Facebook
		fb_id = resources.getString(R.string.fb_api_key);
		// An empty value, or the unreplaced %fbapikey% token, is treated as not configured.
		if (fb_id == null || fb_id.equalsIgnoreCase("") || fb_id.equalsIgnoreCase("%fbapikey%")) {
			fb_id = "YOUR_FACEBOOK_APP_ID";
		}
		facebook = new Facebook(fb_id);

		internalFileContentProviderUri = "content://" + getPackageName() + ".internalfilecontentprovider/";
		
		assetManager = getAssets();
		
		filesDirPath = getFilesDir().getAbsolutePath();
		
		// A failure while reading login info is only logged. restoreRuntimeState still runs after
		// it.
		try {
			if (isSeattleClouds) {
				retrieveLoginInfo();				
			}
		} catch (Exception ex) {
			Log.e(TAG, "onCreate: ", ex);
		}
		restoreRuntimeState();
	}
	
	/**
	 * Missing keys give "" and false. On a first run, the username from the resource is therefore
	 * replaced by "", and getAppFilePath yields filesDir + "//" + appId.
	 */
	public void retrieveLoginInfo() {
        // Restore login info from previous execution if any
		SharedPreferences prefs = getSharedPreferences(loginInfoPrefName, MODE_PRIVATE);

		// Read Login Info
    	username = prefs.getString("username", "");
    	password = prefs.getString("password", "");
	    isAuthenticated = prefs.getBoolean("isAuthenticated", false);
	}
	
	/**
	 * Writes the current static values. commit() is synchronous, so the values are on disk when
	 * this returns.
	 */
	public void saveLoginInfo() {
		SharedPreferences prefs = getSharedPreferences(loginInfoPrefName, MODE_PRIVATE);
		Editor prefsEditor = prefs.edit();

		// Write Login Info
		prefsEditor.putString("username", username);
		prefsEditor.putString("password", password);
       	prefsEditor.putBoolean("isAuthenticated", isAuthenticated);
       	
		// Commit changes
        prefsEditor.commit();
	}
	
	/**
	 * appId is only written when isSeattleClouds is set. Otherwise an empty edit is committed.
	 */
	public void saveRuntimeState() {
		SharedPreferences prefs = getSharedPreferences(runtimeStatePrefName, MODE_PRIVATE);
		Editor prefsEditor = prefs.edit();

		if (isSeattleClouds) {
			prefsEditor.putString("currentAppId", appId);
		}
       	
		// Commit changes
		prefsEditor.commit();
	}	
	
	/**
	 * The current appId, taken from the app_id resource, is the default. An absent key therefore
	 * leaves appId unchanged.
	 */
	public void restoreRuntimeState() {
		SharedPreferences prefs = getSharedPreferences(runtimeStatePrefName, MODE_PRIVATE);
		
		if (isSeattleClouds) {
			// If none, then assume current appId from metatdata
			appId = prefs.getString("currentAppId", appId);
		}
	}

	/**
	 * Save a remote file to a local folder.
	 * @param sourcefileurl
	 * @param destinationfilepath
	 */
	public static void saveRemoteFileToLocalDir(String sourcefileurl,
			String destinationfilepath) {
		// Only the part after the last '/' is URL-encoded. The part before it is used as given.
		Log.v(TAG, "Saving file: " + sourcefileurl);
		File file = new File(destinationfilepath);
		InputStream is = null;
		FileOutputStream fos = null;

		try {
			int pos = sourcefileurl.lastIndexOf('/') + 1;
			URL url = new URL(sourcefileurl.substring(0, pos) + URLEncoder.encode(sourcefileurl.substring(pos), "UTF-8").replace("+", "%20"));

			URLConnection ucon = url.openConnection();
			is = ucon.getInputStream();

			fos = new FileOutputStream(file);

			// Copies in 1 KB chunks until read returns -1 at end of stream.
			byte[] data = new byte[1024];
			int count;
			while ((count = is.read(data)) != -1) {
				fos.write(data, 0, count);
			}
			is.close();
			fos.close();

		} catch (Exception e) {
			Log.e(TAG, "saveRemoteFileToLocalDir failed on " + sourcefileurl, e);
			// Close failures are swallowed so that the original exception stays the one logged.
			try {
				if (is != null) is.close();
				if (fos != null) fos.close();
			} catch (IOException ex) {
			}
			// A transfer that broke off leaves no truncated file behind.
			if (fos != null) file.delete();
		}
	}

	/**
	 * Example: filesDirPath "/data/data/pkg/files", username "user1" and appId "app1" give
	 * "/data/data/pkg/files/user1/app1". In asset mode the result is just the relative name
	 * "Main".
	 */
	public static String getAppFilePath() {
		StringBuilder pathBuilder = new StringBuilder();
		if (!isSeattleClouds && syncDisabled) {
			pathBuilder.append(usersAppFilesAssetFolder);
		} else {
			pathBuilder.append(filesDirPath);
			pathBuilder.append("/").append(username);
			pathBuilder.append("/").append(appId);
		}
        
        return pathBuilder.toString();
	}
	
	/**
	 * Get an InputStream of fileName relative to assets folder or from internal memory directory, depending on the sync settings.
	 * @param fileName
	 * @return InputStream
	 */
	public static InputStream getFileStreamWithExceptions(String fileName) throws IOException {	
		// Same source choice as getFileStream, but failures propagate. showDynamicPage relies on
		// this to tell a missing template apart from a network error. The caller must close the
		// stream.
		InputStream ret;
		
		if (!isSeattleClouds && syncDisabled) {
			ret = assetManager.open(usersAppFilesAssetFolder + "/" + fileName);
		} else {
			ret = new FileInputStream(new File(getAppFilePath() + "/" + fileName));
		}

		return ret;
	}
	
	/**
	 * Get an InputStream of fileName relative to assets folder or from internal memory directory, depending on the sync settings.
	 * @param fileName
	 * @return InputStream, or null if the file can't be opened
	 */
	public static InputStream getFileStream(String fileName) {	
		// Returns null instead of throwing, so callers test for null. The caller closes a stream
		// that is returned.
		InputStream ret = null;	
		
		try {
			if (!isSeattleClouds && syncDisabled) {
				ret = assetManager.open(usersAppFilesAssetFolder + "/" + fileName);
			} else {
				ret = new FileInputStream(new File(getAppFilePath() + "/" + fileName));
			}
        	
        } catch (FileNotFoundException ex) {
        	// A missing file is expected here (fileExists uses this path), so it is logged at info
        	// level. Other I/O errors are logged as warnings.
        	Log.i(TAG, "getFileStream " + ex);
        } catch (IOException ex) {
			Log.w(TAG, "getFileStream " + ex, ex);
        }
        
        return ret;
	}
	
	/**
	 * Returns the URL for use by browsers to access files relative to assets folder or from internal memory directory, depending on the sync settings.
	 * @param fileName
	 * @return URL 
	 */
	public static String getFileURL(String fileName) {
		StringBuilder urlBuilder = new StringBuilder();
		if (!isSeattleClouds && syncDisabled) {
			urlBuilder.append("file:///android_asset/").append(usersAppFilesAssetFolder).append("/").append(fileName);
		} else {
			urlBuilder.append("file://").append(getAppFilePath()).append("/").append(fileName);
		}
        
        return urlBuilder.toString();
	}
	
	/**
	 * Get a Drawable of fileName relative to assets folder or from internal memory directory, depending on the sync settings.
	 * @param fileName
	 * @return Drawable
	 */
	public static Drawable getDrawable(String fileName) {	
		// Returns null when the file cannot be opened or the stream cannot be decoded. The stream
		// is closed after decoding.
		Drawable returnDrawable = null;	
		
        // Get an InputStream to the file
        InputStream fs = getFileStream(fileName);

        if (fs != null) {
	        returnDrawable = Drawable.createFromStream(fs, fileName);
	        
	        try {
	        	fs.close();
	        } catch (IOException e) {
	        	
	        }
        }
        
        return returnDrawable;
	}
	
	/**
	 * Get an BitmapDrawable of fileName relative to assets folder or from internal memory directory, depending on the sync settings.
	 * This method uses resources density to scale the decoded bitmap.
	 * @param fileName
	 * @return BitmapDrawable
	 */
	public static BitmapDrawable getScaledDrawable(String fileName) {	
		BitmapDrawable returnDrawable = null;	
		
        // Get an InputStream to the file
        InputStream fs = getFileStream(fileName);

        if (fs != null) {
        	// The decoded bitmap keeps its full pixel size and is tagged as density 160.
        	// BitmapDrawable then scales it to the display density. For example, a 100-pixel-wide
        	// image reports an intrinsic width of 200 on a 320 dpi screen.
        	BitmapFactory.Options options = new BitmapFactory.Options();
        	options.inScaled = false;	// so that the entire image is not of low quality
        	options.inDensity = DisplayMetrics.DENSITY_DEFAULT;
        	returnDrawable = new BitmapDrawable(resources, BitmapFactory.decodeStream(fs, null, options));
	        
	        try {
	        	fs.close();
	        } catch (IOException e) {
	        	
	        }
        }
        
        return returnDrawable;
	}

	/**
	 * Reports whether the specified fileName exists as a file from assets folder or from internal memory directory, depending on the sync settings.
	 * @param fileName
	 * @return boolean
	 */
	public static boolean fileExists(String fileName) {
        // Test if file exists
        InputStream fs = getFileStream(fileName);
        // Existence is tested by opening the file through getFileStream. This works for both asset
        // and files-directory mode.
        if (fs != null) {
	        try {
	        	fs.close();
	        } catch (IOException e) {
	        	
	        }
        	return true;
        } else {
        	return false;
        }
	}
	
	/**
	 * Reports whether the specified fileName exists as a file from files directory
	 * @param fileName
	 * @return boolean
	 */
	public static boolean fileExistsInFilesDir(String fileName) {
        // Test if file exists
        File file = new File(getAppFilePath() + "/" + fileName);
        // Unlike fileExists, this never consults the AssetManager. In asset mode getAppFilePath
        // returns the relative folder name Main.
        return file.exists();
	}
	
	/**
	 * Check the current (cached locally in the status) username/password pair
	 * is available to this page.
	 */
	public static String checkAccountUser(String login, String password,
			String pageId, boolean messView, Activity activity) {
		// containsValue matches the login and the encoded password against any value in each user
		// map, not against a particular key. The url entry of the first map matching both is
		// returned. For example, password "abc" is compared as "YWJj".
		Page npage = appConfig.getPages().get(pageId);
		String errMess = null;
		for (int i = 0; i < npage.listLoginUsers.size(); i++) {
			Map<String, String> pageUsers = npage.listLoginUsers.get(i);
			// The incorrect-password message overwrites "Username does not exist." but is never
			// overwritten itself. It therefore wins whenever any map contains the login.
			if (pageUsers.containsValue(login)) {
				// Convert password to Base64
				String passBase64 = new String(Base64
						.encodeBase64(password.getBytes()));
				if (pageUsers.containsValue(passBase64)) {
					return pageUsers.get("url");
				} else
					errMess = "Username exists, but specified password is incorrect.";

			} else if (errMess == null)
				errMess = "Username does not exist.";
		}
		// An empty user list gives this message. Any failure returns null, and the alert appears
		// only when messView is true, in which case activity must be usable.
		if (npage.listLoginUsers.size() == 0) // this message will be the
												// common message
			errMess = "Username and password do not exist.";

		if (errMess != null && messView)
			DialogUtil.showAlert(activity, "Error", errMess);
		return null;
	}

	/**
	 * Check the current session and get the target url for the required page
	 * 
	 * @param pageLogin
	 * @return the redirect URL, or null
	 */
	public static String checkSessionAndGetRedirectURLForPage(Page pageLogin) {
		String strURL = null;
		String URL = null;
		if (strURL == null) {
			// Page type is compared with case-sensitive equals. messView is false and the activity
			// is null, so no alert is shown.
			if (sessionUserLogin != null && sessionUserPassword != null
					&& pageLogin.getPagetype().equals("login")) {
				strURL = checkAccountUser(sessionUserLogin,
						sessionUserPassword, pageLogin.getPageid(), false,
						null);
			}
		}

    	if (strURL != null) {
	    	if (strURL.startsWith("http")){
	    		URL = strURL;
	    	} else {
	    		if (fileExists(strURL))
		      		URL = getFileURL(strURL);
	    		else
	    			URL = "http://" + strURL;
	    	}
    	}	
        
    	return URL;
	}

	/**
	 * Opens the new page depending upon the page type. If the the page is not of any type or does not contain the jsondata then it is loaded in the webview. 
	 * @param url
	 * @param parentActivity
	 */
	public static void newPage(String url, final Activity parentActivity) {
		// The page id comes from the URL without its query string. URL-scheme prefixes are tested
		// before any page type, so a matching scheme wins even when thePage is non-null. When
		// nothing matches, the full URL, query included, opens in WebViewActivity.
		final String parturl;
		final String pageId;
		final String jsonURL;
		
		int sindex = url.indexOf("?");
		if (sindex != -1){
			parturl = url.substring(0, sindex);
		} else {
			parturl = url;
		}
		pageId = StringUtil.getLastPathComponentFromUrl(parturl);
		
        Log.v(TAG, "showing new page with id: " + pageId);
        final Page thePage = App.appConfig.getPages().get(pageId);
        
        // The text after "sendmail:" is trimmed and used as the only recipient. Any failure to
        // start the chooser is only logged.
        if (url.startsWith("sendmail:")) {
			String s = url.replaceFirst("sendmail:", "").trim();
			
			try {
				Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
			    emailIntent.setType("plain/text");
			    emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{s});
			    emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "");
			    emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "");
			    parentActivity.startActivity(Intent.createChooser(emailIntent, "Send mail..."));
			} catch (Exception e) {
		        Log.e(TAG, "Failed to send mail", e);
		    }
		} else if (url.startsWith("map://")) {
			String addressurl = "geo:0,0?q=" + url.substring(6);
			Intent intent = new Intent(android.content.Intent.ACTION_VIEW); 
	  		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
			intent.setData(Uri.parse(addressurl)); 
			parentActivity.startActivity(intent);
		} else if (url.startsWith("latlong://")) {
			String addressurl = "geo:" + url.substring(10);
			Intent intent = new Intent(android.content.Intent.ACTION_VIEW); 
	  		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
			intent.setData(Uri.parse(addressurl)); 
			parentActivity.startActivity(intent);			
		} else if (url.startsWith("google.streetview:")) {
			Intent intent = new Intent(android.content.Intent.ACTION_VIEW); 
	  		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
			intent.setData(Uri.parse(url)); 
			parentActivity.startActivity(intent);			
        } else if (url.startsWith("sound://")) {
        	String fileName = url.substring(8);
        	Log.v(TAG, "Playing audio file: " + fileName);
        	soundEffectsPlayer.playAudioFile(fileName);
		} else if (url.startsWith("movie://")) {
			String relPath = App.getAppFilePath() + "/" + url.substring(8);
			Intent intent = new Intent(android.content.Intent.ACTION_VIEW); 
	  		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
			intent.setDataAndType(Uri.parse(App.internalFileContentProviderUri + relPath), "video/*");
			parentActivity.startActivity(intent);
		} else if (url.startsWith("xaudio://")) {
			// The url is to be opened in another activity or application which will have to know
			// it is an audio source
			Intent intent = new Intent(android.content.Intent.ACTION_VIEW); 
	  		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			String uri = url.substring(9);
			Log.v(TAG, "xaudio url = " + url);
			intent.setDataAndType(Uri.parse(uri), "audio/*");
			try {
				parentActivity.startActivity(intent);	
			} catch (ActivityNotFoundException e) {
				Log.w(TAG, "xaudio: Couldn't find activity to view url " + url + " of mimeType: audio/*" );
			}
		} else if (url.startsWith("xvideo://")) {
			// The url is to be opened in another activity or application which will have to know
			// it is a video
			Intent intent = new Intent(android.content.Intent.ACTION_VIEW); 
	  		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			String uri = url.substring(9);
			Log.v(TAG, "xvideo url = " + url);
			intent.setDataAndType(Uri.parse(uri), "video/*");
			try {
				parentActivity.startActivity(intent);	
			} catch (ActivityNotFoundException e) {
				Log.w(TAG, "xvideo: Couldn't find activity to view url " + url + " of mimeType: video/*" );
			}
		} else if (url.startsWith("external://")) {
			String url1 = url.substring(11);
			
			// Allow urls without a scheme, like external://example.com
			if (url1.indexOf("://") == -1) {
				url1 = "http://" + url1;
			}

			Intent intent = new Intent(android.content.Intent.ACTION_VIEW); 
	  		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
			intent.setData(Uri.parse(url1)); 
			parentActivity.startActivity(intent);
        } else if (url.startsWith("mbfx-logout://")) {
			// Reloading happens only when the parent's class is exactly WebViewActivity, because
			// getClass().equals does not match subclasses.
			MBFXContext.invalidateSession();
			DialogUtil.showAlert(parentActivity, "Logout", "Successful!");
			if(parentActivity.getClass().equals(WebViewActivity.class)) {
				((WebViewActivity)parentActivity).reloadWebView();
			}
        } else if (url.startsWith("mbfx-home://")) {
			// Set Main Run App tab
			Intent intent = new Intent(parentActivity, MyAppTabActivity.class);
			// CLEAR_TOP brings an existing MyAppTabActivity in the task forward and finishes the
			// activities above it.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			parentActivity.startActivity(intent);
		} else if (url.startsWith("bgplayer-play://")) {
			final String source = url.substring(16);
			Log.v(TAG, "Background player PLAY: " + source);
			final ProgressDialog dialog = new ProgressDialog(parentActivity);
			dialog.setMessage("Connecting...");
	        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			dialog.setCancelable(true);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					backgroundMediaPlayer.forceStop();
				}
			});
			if (source.indexOf("://") != -1) {
				dialog.show();
			}
			
			(new Thread(new Runnable() {
				@Override
				public void run() {
					// playAudioSource blocks on this thread. The failure toast and the stop are
					// then posted to the UI thread.
					final boolean success = backgroundMediaPlayer.playAudioSource(source);
					
					dialog.dismiss();
	
					parentActivity.runOnUiThread(new Runnable() {
						public void run() {
							if (!success) {
								Toast.makeText(parentActivity, "Could not load and play\n" + source, Toast.LENGTH_LONG).show();
								backgroundMediaPlayer.stop();
							}
						}});
				}})).start();
		} else if (url.startsWith("bgplayer-stop://")) {
			String url1 = url.substring(16);
			Log.v(TAG, "Background player STOP: " + url1);
			backgroundMediaPlayer.stop();
		} else if(thePage != null && thePage.getPagetype().equalsIgnoreCase("mosaic")){
			Intent intent = new Intent(parentActivity, MosaicActivity.class);
			intent.putParcelableArrayListExtra("mosaicimages", (ArrayList) thePage.mosaicImages);
			parentActivity.startActivity(intent);
		} else if(thePage != null && (thePage.getPagetype().equalsIgnoreCase("feedback") || thePage.getPagetype().equalsIgnoreCase("locationfinder"))){
			Intent intent = new Intent(parentActivity, FeedbackActivity.class);
			intent.putParcelableArrayListExtra("feedbackfields", (ArrayList) thePage.fields);
			intent.putExtra("headerimage", thePage.getHeaderimage());
			intent.putExtra("pageid", thePage.getPageid());				
			intent.putExtra("sendtoaddress", thePage.getSendtoaddress());
			intent.putExtra("submitbutton", thePage.getSubmitbutton());
			intent.putExtra("confirmmessage", thePage.getConfirmmessage());
			parentActivity.startActivity(intent);
		} else if(thePage != null && thePage.getPagetype().equalsIgnoreCase("mbfxphotoupload")){
			// targeturl stays null when the page has none. Otherwise its MBFX context placeholders
			// are replaced before it is passed to PhotoUploader.
			String targeturl = null;
			if (thePage.getTargetURL() != null){
				Log.e(TAG, "targeturl: " + thePage.getTargetURL());
				targeturl = DynamicHTML.replaceMBFXContextinURL(thePage.getTargetURL());
			}
			Log.e(TAG, "targeturl: " + targeturl);
			Intent intent = new Intent(parentActivity, PhotoUploader.class);
			intent.putExtra("targetURL", targeturl);
			parentActivity.startActivity(intent);
		} else if(thePage != null && thePage.getPagetype().equalsIgnoreCase("mbfxlogin")){
			Intent intent = new Intent(parentActivity, LoginActivity.class);
			intent.putExtra("loginURL", thePage.getLoginURL());
			intent.putExtra("facebookLoginURL", thePage.getFacebookLoginURL());
			intent.putExtra("forgotPasswordURL", thePage.getForgotPasswordURL());
			intent.putExtra("registerURL", thePage.getRegisterURL());
			// Started for a result, so the parent receives the outcome in onActivityResult under
			// loginRequestCode.
			parentActivity.startActivityForResult(intent, LoginActivity.loginRequestCode);
		} else if(thePage != null && thePage.getPagetype().equalsIgnoreCase("map")){
			Intent intent = new Intent(parentActivity, MultiMapActivity.class);
			intent.putParcelableArrayListExtra("locationsList", (ArrayList) thePage.locationsArray);
			parentActivity.startActivity(intent);
		} else if(thePage != null && thePage.getPagetype().equalsIgnoreCase("edituserprofile")){
			// A non-empty JSON parameter in the URL overrides the page's configured JSON URL. The
			// request is a POST with only a 30-second connect timeout. Its raw body reaches
			// FeedbackActivity as jsonstring, next to the usual feedback extras.
			final ProgressDialog dialog = new ProgressDialog(parentActivity);
					jsonURL = DynamicHTML.getJsonParamFromUrl(url);
					String strUrl;
					if (jsonURL.equalsIgnoreCase("")) {
						strUrl = thePage.getJsonURL();
					} else {
						strUrl = jsonURL;
					}					
					String processedURL = DynamicHTML.replaceMBFXContextinURL(strUrl);
					HttpPost postMethod = new HttpPost(processedURL);
					HttpParams httpParameters = new BasicHttpParams();
					// Set the timeout in milliseconds until a connection is established.
					// The default value is zero, that means the timeout is not used.
					int timeoutConnection = 30000;	//30 sec
					HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
					DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
					dialog.setMessage("Loading...");
					dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
					dialog.setCancelable(true);
					dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
	
						@Override
						public void onCancel(DialogInterface dialog) {
	
						}
					});
					dialog.show();
					// The request runs on its own thread, and the form opens on the UI thread.
					(new Thread(new Runnable() {
						@Override
						public void run() {
							try{
								BasicHttpResponse httpResponse = (BasicHttpResponse) httpClient.execute(postMethod);
								String rawJson = Requester.getResponseBody(httpResponse);
								Log.v(TAG, "rawJson: " + rawJson);
								dialog.dismiss();
								parentActivity.runOnUiThread(new Runnable() {
									public void run() {
										Intent intent = new Intent(parentActivity, FeedbackActivity.class);
										intent.putExtra("jsonstring", rawJson);
										intent.putParcelableArrayListExtra("feedbackfields", (ArrayList) thePage.fields);
										intent.putExtra("headerimage", thePage.getHeaderimage());
										intent.putExtra("pageid", thePage.getPageid());				
										intent.putExtra("sendtoaddress", thePage.getSendtoaddress());
										intent.putExtra("submitbutton", thePage.getSubmitbutton());
										intent.putExtra("confirmmessage", thePage.getConfirmmessage());
										parentActivity.startActivity(intent);
									}});
							}catch (ConnectTimeoutException ex) {
								dialog.dismiss();
								Log.e(TAG, "newPage: " + ex);
							}catch (ClientProtocolException ex) {
								dialog.dismiss();
								Log.e(TAG, "newPage: " + ex);
							}catch (IOException ex) {
								dialog.dismiss();
								Log.e(TAG, "newPage: " + ex);
							}
						}})).start();
			} else if (thePage != null && thePage.getPagetype().equalsIgnoreCase("locationDetector")) {
				// Opens LocationDetectorActivity without extras.
				Intent intent = new Intent(parentActivity, LocationDetectorActivity.class);
				parentActivity.startActivity(intent);
			}
			else if(thePage != null && thePage.getIsDynamicData() != null && thePage.getIsDynamicData().equalsIgnoreCase("true")) {
				dialog = new ProgressDialog(parentActivity);
				dialog.setMessage("Loading...");
				dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
				dialog.setCancelable(false);
				dialog.show();
				showDynamicPage(url, parentActivity);
			} else {
			// Full URL, query included, so the WebView receives any parameters.
			Intent intent = new Intent(parentActivity, WebViewActivity.class);
			intent.putExtra("url", url);
			parentActivity.startActivity(intent);
		}
	}
	/**
	 * Loads run on the single worker thread, so several requests are processed one after another.
	 * The worker reads the page's local HTML template, fetches JSON with a GET, merges the JSON
	 * into the template and opens WebViewActivity with the resulting HTML.
	 */
	public static void showDynamicPage(final String url, final Activity parentActivity)
    {
				  Runnable task = new Runnable()
				  {
				    public void run() 
				    {
				    	String rawHTML;
				    	String parturl;
				    	String pageId;
				    	String jsonURL;
				    	int sindex = url.indexOf("?");
				    	if (sindex != -1){
				    		parturl = url.substring(0, sindex);
				    	} else {
				    		parturl = url;
				    	}
				    	pageId = StringUtil.getLastPathComponentFromUrl(parturl);
				        final Page thePage = App.appConfig.getPages().get(pageId);
				       
				        // The same test as in newPage is repeated here, so a direct call with a
				        // page that is not dynamic does nothing.
				        if(thePage != null && thePage.getIsDynamicData() != null && thePage.getIsDynamicData().equalsIgnoreCase("true")){
		    	    		// Without a valid session, no request is made. The alert is posted to
		    	    		// the UI thread and the dialog is dismissed.
		    	    		if (!MBFXContext.isSessionValid()){
		    	    			parentActivity.runOnUiThread(new Runnable() {
		    							public void run() {
		    								DialogUtil.showAlert(parentActivity, "Unable to send request", "Please Log In first.");
		    	    			}});
		    	    			if(dialog != null){
		    	    				dialog.dismiss();
		    	    			}
		    	    		} else {
				    	    	try{
				    	    		// The template is the local file named by the page id. If it
				    	    		// is missing, the FileNotFoundException branch closes the
				    	    		// dialog without an alert.
				    	    		rawHTML = DataUtil.readString(App.getFileStreamWithExceptions(thePage.getPageid()));
				    				jsonURL = DynamicHTML.getJsonParamFromUrl(url);
				    				String strUrl;
				    				// Same override rule as edituserprofile: a non-empty JSON
				    				// parameter in the URL replaces the page's jsonURL.
				    				if (jsonURL.equalsIgnoreCase("")) {
				    					strUrl = thePage.getJsonURL();
				    				} else {
				    					strUrl = jsonURL;
				    				}
				    				String processedURL = DynamicHTML.replaceMBFXContextinURL(strUrl);
				    				Log.v(TAG, "processedURL: " + processedURL);
				    				HttpGet getMethod = new HttpGet(processedURL);
		
									HttpParams httpParameters = new BasicHttpParams();
									// Set the timeout in milliseconds until a connection is established.
									// The default value is zero, that means the timeout is not used.
									int timeoutConnection = 30000;	//30 sec
									HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
									DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
				
									BasicHttpResponse httpResponse = (BasicHttpResponse) httpClient.execute(getMethod);
				
									String rawJson = Requester.getResponseBody(httpResponse);
									Log.v(TAG, "rawJson: " + rawJson);
				    				// The body must be a JSON object. Anything else ends in the
				    				// JSONException branch, which only dismisses the dialog.
				    				JSONObject jsonObject = new JSONObject(rawJson);
				    				rawHTML = DynamicHTML.processDynamicBlock(rawHTML, jsonObject);
				    				rawHTML = DynamicHTML.replaceMBFXContext(rawHTML);
								} catch (ConnectTimeoutException ex) {
			    	    			parentActivity.runOnUiThread(new Runnable() {
		    							public void run() {
		    								DialogUtil.showAlert(parentActivity, "Unable to access data.", "Please make sure you have connection to Internet.");
		    	    			}});
				    				Log.e(TAG, "newPage ConnectTimeoutException: " + ex);
				    				if(dialog != null){
			    	    				dialog.dismiss();
			    	    			}
				    				return;
				    			}catch (FileNotFoundException ex) {
				    				Log.e(TAG, "newPage - File not found exception!: " + ex);
				    				if(dialog != null){
			    	    				dialog.dismiss();
			    	    			}
				    				return;
				    			}catch (IOException ex) {
				    				parentActivity.runOnUiThread(new Runnable() {
		    							public void run() {
		    								DialogUtil.showAlert(parentActivity, "Unable to access data.", "Please make sure you have connection to Internet.");
		    	    			}});
				    				Log.e(TAG, "newPage IOException: " + ex);
				    				if(dialog != null){
			    	    				dialog.dismiss();
			    	    			}
				    				return;		
				    			}catch (JSONException ex) {
				    				Log.e(TAG, "newPage JSONException: " + ex);
				    				if(dialog != null){
			    	    				dialog.dismiss();
			    	    			}
				    				return;		
				    			}
				    	    	// On success the dialog is dismissed first. The WebView opens only
				    	    	// when the merged HTML is non-null and non-empty.
				    	    	if(dialog != null){
		    	    				dialog.dismiss();
		    	    			}
				    	    	if(rawHTML != null && !rawHTML.equalsIgnoreCase("")){
									Intent intent = new Intent(parentActivity, WebViewActivity.class);
									intent.putExtra("rawHTML", rawHTML);
									parentActivity.startActivity(intent);
				    	    	}
		    	    		}
				    	}
				    }
				  };
		// A zero delay means the task runs as soon as the worker is free. Otherwise it waits
		// behind earlier dynamic-page loads.
		worker.schedule(task, 0, TimeUnit.SECONDS);
    }
	
}

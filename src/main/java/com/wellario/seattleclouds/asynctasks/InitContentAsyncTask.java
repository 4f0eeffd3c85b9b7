package com.wellario.seattleclouds.asynctasks;

import android.app.Activity;
import android.util.Log;

import com.wellario.seattleclouds.App;
import com.wellario.util.DataUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * First start: copies the bundled content (the Main assets folder) into the app's files folder,
 * where sync then updates it.
 */
public class InitContentAsyncTask extends ContentAsyncTask {
	private static final String TAG = "InitContentAsyncTask";

	public InitContentAsyncTask(Activity activity) {
		super(activity, "Initializing...");
	}

	@Override
	protected String doInBackground(String... params) {
		try {
			copyAssetFolder(App.usersAppFilesAssetFolder, new File(App.getAppFilePath()));
		} catch (IOException e) {
			Log.e(TAG, "doInBackground: " + e, e);
		}
		return "ok";
	}

	private void copyAssetFolder(String assetPath, File folder) throws IOException {
		folder.mkdirs();
		for (String name : App.assetManager.list(assetPath)) {
			String path = assetPath + "/" + name;
			String[] children = App.assetManager.list(path);
			if (children != null && children.length > 0) {
				copyAssetFolder(path, new File(folder, name));
			} else {
				FileOutputStream out = new FileOutputStream(new File(folder, name));
				out.write(DataUtil.readBytes(App.assetManager.open(path)));
				out.close();
			}
		}
	}
}

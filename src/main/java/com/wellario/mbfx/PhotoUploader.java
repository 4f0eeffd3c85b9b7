/*
 * Lets the user pick a photo from the camera or the media library, shows a scaled-down preview,
 * and uploads the chosen image's raw bytes as the body of a POST to the URL in the "targetURL"
 * extra. The pick button opens a context menu, and the chosen item starts a camera or picker
 * activity. onActivityResult decodes that result into the ImageView and keeps its Uri in imageUri,
 * which uploadAction reads later. Requester delivers the reply to onResponseReceived or
 * onResponseTimeout; each closes the counted progress dialog and shows an alert.
 */
package com.wellario.mbfx;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.wellario.seattleclouds.R;
import com.wellario.util.DataUtil;
import com.wellario.util.DialogUtil;
import com.wellario.util.asyncrequester.Requester;
import com.wellario.util.asyncrequester.ResponseListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;

public class PhotoUploader extends Activity implements ResponseListener {

	private final static String TAG = "PhotoUploader";
	/**
	 * Request codes matched in onActivityResult.
	 */
	private final static int SELECT_IMAGE = 1301;
	private final static int SELECT_CAMERA = 1302;
	/**
	 * Selectors for decodeBitmapFromUri: CONTENT opens the Uri through the content resolver, and
	 * FILE opens its path as a plain file.
	 */
	private final static int CONTENT = 1801;
	private final static int FILE = 1802;

	private ImageView imgView;
	private Button pickBtn;
	private Button uploadBtn;
	private LinearLayout activityIndicator;

	private int progressDialogCount = 0;
	private ProgressDialog progressDialog = null;//This progressDialog will be surfaced when communicating with the controller
	/**
	 * Uri of the last successful pick; while it is null, uploadAction only asks the user to choose
	 * an image.
	 */
	private Uri imageUri = null;
	private String targetFullUrl = null;
	/**
	 * Limit in pixels for the longer side of the preview, used to choose a power-of-two sample
	 * size.
	 */
	private static final int IMAGE_MAX_SIZE = 220;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			targetFullUrl = extras.getString("targetURL");
		}
		
		setContentView(R.layout.mbfxphotouploader);

		/* set image view, pick and upload buttons and activity indicator */
		imgView = (ImageView) this.findViewById(R.id.theImage);
		pickBtn = (Button) this.findViewById(R.id.pickBtn);
		uploadBtn = (Button) this.findViewById(R.id.uploadBtn);
		this.activityIndicator = (LinearLayout)findViewById(R.id.activityIndicator);
		this.activityIndicator.setVisibility(LinearLayout.INVISIBLE);
		//on click pick
		pickBtn.setOnClickListener( new View.OnClickListener() {
			public void onClick(View v) {
				pickAction(v);
			}
		});
    	// Returning true consumes long clicks, so the registered context menu opens only through
    	// the short click in pickAction.
    	pickBtn.setOnLongClickListener(new View.OnLongClickListener() {
    		public boolean onLongClick(View v) {
    			return true;
    		}
    	});
		//on click upload
		uploadBtn.setOnClickListener( new View.OnClickListener() {
			public void onClick(View v) {
				uploadAction();
			}
		});
	}

	private void pickAction(View v) {
		// The menu is registered here rather than in onCreate, and openContextMenu then shows it
		// at once.
		registerForContextMenu(v);
		openContextMenu(v);
	}

	private void uploadAction() {
		InputStream inputStream;
		Log.v(TAG, "imageUri = " + imageUri);
		
		if (targetFullUrl == null) {
			Log.e(TAG, "Target URL is NULL!");
			DialogUtil.showAlert(this, "ERROR", "This page has no address to upload the image to.");
		} else if (imageUri == null) {
			DialogUtil.showAlert(this, null, "Please choose an image first.");
		} else {
			try {
				inputStream = this.getContentResolver().openInputStream(imageUri);
				
				// The whole original image is read into memory and sent unchanged, not the scaled
				// preview.
				ByteArrayEntity bae = new ByteArrayEntity(DataUtil.readBytes(inputStream));
				
				HttpPost postMethod = new HttpPost(targetFullUrl);
				postMethod.setEntity(bae);
				
				showProgressDialog();
				// Uses Requester's two-argument form, with no explicit timeout.
				Requester.sendRequest(postMethod, this);

			} catch (FileNotFoundException e) {
				// Both failures occur before showProgressDialog, so the dialog count is untouched.
				Log.e(TAG, "FileNotFoundException!: " + imageUri);
				DialogUtil.showAlert(this, "ERROR", "The image could not be read.");
			} catch (IOException e) {
				Log.e(TAG, "IOException!: " + imageUri);
				DialogUtil.showAlert(this, "ERROR", "The image could not be read.");
			}
		}
	}
	
	/*** Context Menu ***/
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.photouploadcontextmenu,menu);
		menu.setHeaderTitle("Please choose the source of the image:");
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
        boolean result = true;
		switch(item.getItemId()) {
		case R.id.camera_menu:
			//pick from Camera
			pickFromCamera();
			break;
		case R.id.library_menu:
			// pick from Library
			pickFromLibrary();
			break;
        default:
            // Items not from this menu fall through to the default handling.
            result = super.onContextItemSelected(item);
            break;
		}
        return result;
	}

	private void pickFromCamera() {
		//standard Android capture intent with output in external storage
		Intent myIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		//output results stay in the same xyz.jpg file
        File file = new File(Environment.getExternalStorageDirectory(), "xyz.jpg");
        Uri fileUri = Uri.fromFile(file);
        myIntent.putExtra( MediaStore.EXTRA_OUTPUT, fileUri);
		startActivityForResult(myIntent,SELECT_CAMERA);
		Toast.makeText(this, "Pick From Camera", 3).show();
	}

	private void pickFromLibrary() {
		//starts up from library
		Intent myIntent = new Intent(android.content.Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		startActivityForResult(myIntent,SELECT_IMAGE);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == SELECT_IMAGE) {
			if(resultCode == Activity.RESULT_OK) {
				// Get image from Media Store
				Toast.makeText(this, "Chosen From Library", 3).show();
				// The picker returns a content Uri, so it is decoded through the content resolver.
				Uri selectedImage = data.getData();
				Bitmap bitmap = decodeBitmapFromUri(selectedImage,CONTENT);
				imgView.setImageBitmap(bitmap);
				// imageUri changes only on RESULT_OK, so a cancelled pick keeps the earlier image.
				imageUri = selectedImage;
			}
		} else if(requestCode == SELECT_CAMERA) {
			if(resultCode == Activity.RESULT_OK) {
				Toast.makeText(this, "Chosen From Camera", 3).show();
				
				File file = new File(Environment.getExternalStorageDirectory(), "xyz.jpg");

				Uri fileUri = Uri.fromFile(file);
				// Use fileUri
				Bitmap bitmap = decodeBitmapFromUri(fileUri, FILE);
				imgView.setImageBitmap(bitmap);
				imageUri = fileUri;
			}
		}
	}

	private Bitmap decodeBitmapFromUri(Uri imgUri, int which){
		Bitmap result = null;
		try{
			BitmapFactory.Options options = new BitmapFactory.Options(); 
			// The first pass fills only outWidth and outHeight without allocating pixels. The
			// stream is reopened for the second pass because the first one consumed it.
			options.inJustDecodeBounds = true; 

			InputStream in;
			if(which == CONTENT)
				in = getContentResolver().openInputStream(imgUri);
			else
				in = new FileInputStream(new File(imgUri.getPath()));
			BitmapFactory.decodeStream(in, null, options);
			in.close();

			// Find the correct scale value. It should be the power of 2.
			int width_tmp = options.outWidth, height_tmp = options.outHeight; 
			int scale = 1; 
			// Picks the power of two nearest, in log terms, to longerSide/220. For 1760x1320:
			// 220/1760 = 0.125, log ratio 3, scale 8, giving about 220x165. For 500x300: ratio
			// 1.18 rounds to 1, scale 2, giving 250x150, so the preview can exceed 220.
			if ((width_tmp > IMAGE_MAX_SIZE) || (height_tmp > IMAGE_MAX_SIZE)) { 
				scale = (int) Math.pow(2, (int) Math
						.round(Math.log(IMAGE_MAX_SIZE / (double) Math.max(width_tmp, height_tmp)) 
								/ Math.log(0.5)));
			}

			options = new BitmapFactory.Options();
			// A fresh Options clears inJustDecodeBounds, so this pass decodes pixels, keeping one
			// of every scale pixels in each direction.
			options.inSampleSize = scale;

			if(which == CONTENT)
				in = getContentResolver().openInputStream(imgUri);
			else
				in = new FileInputStream(new File(imgUri.getPath()));
			result = BitmapFactory.decodeStream(in, null, options);
			in.close();

		} catch (Exception e) {
			// Any failure is logged and null is returned, and setImageBitmap(null) then leaves the
			// preview empty.
			Log.e(TAG, "decodeBitmapFromUri: " + e.toString(), e);
		}
		return result;
	}

	/* Progress handling */
	private synchronized void showProgressDialog() {
		progressDialogCount++;
		Log.v(TAG, "showProgressDialog: " + progressDialogCount);

		if (progressDialogCount == 1) {
			progressDialog = new ProgressDialog(this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage("Please wait...");
			// Not cancelable, so the dialog stays until the reply or the timeout arrives.
			progressDialog.setCancelable(false);
			progressDialog.setTitle("Uploading image");
			progressDialog.show();
		}
	}

	private synchronized void dismissProgressDialog() {
		progressDialogCount--;
		if (progressDialogCount < 0) {
			progressDialogCount = 0;
		}
		Log.v(TAG, "dismissProgressDialog: " + progressDialogCount);
		if (progressDialogCount == 0 && progressDialog != null) {
			// The dialog closes only when the last outstanding upload has answered.
			progressDialog.dismiss();
		}
	}

	@Override
	public void onResponseReceived(HttpResponse response) {
		dismissProgressDialog();
		String respStr = Requester.getResponseBody(response);
		// Only a body equal to "ok", ignoring case, counts as success; anything else is shown
		// verbatim as the error.
		if (respStr.equalsIgnoreCase("ok")) {
			DialogUtil.showAlert(this, null, "Image Uploaded Successfully!");
		} else {
			DialogUtil.showAlert(this, "ERROR", respStr);
		}
	}
	
	@Override
	public void onResponseTimeout() {
		dismissProgressDialog();
		DialogUtil.showAlert(this, "ERROR", "Server is NOT responding.");
	}

}

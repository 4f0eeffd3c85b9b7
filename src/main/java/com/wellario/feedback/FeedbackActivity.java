package com.wellario.feedback;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.wellario.mbfx.DynamicHTML;
import com.wellario.seattleclouds.App;
import com.wellario.seattleclouds.Field;
import com.wellario.seattleclouds.R;
import com.wellario.util.DialogUtil;
import com.wellario.util.asyncrequester.Requester;
import com.wellario.util.asyncrequester.ResponseListener;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A form page: one PickerView row per field. Submit sends the values by e-mail to the page's
 * address; a profile form (the "jsonstring" extra) starts filled from that JSON and posts each
 * value to its target URL instead.
 */
public class FeedbackActivity extends Activity implements ResponseListener {
	private static final String TAG = "FeedbackActivity";

	private final List<PickerView> rows = new ArrayList<PickerView>();
	private String pageId;
	private String sendToAddress;
	private String confirmMessage;
	private String jsonString;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedback);

		Bundle extras = getIntent().getExtras();
		List<Field> fields = extras.getParcelableArrayList("feedbackfields");
		pageId = extras.getString("pageid");
		sendToAddress = extras.getString("sendtoaddress");
		confirmMessage = extras.getString("confirmmessage");
		jsonString = extras.getString("jsonstring");

		String headerImage = extras.getString("headerimage");
		if (headerImage != null) {
			((ImageView) findViewById(R.id.feedbackLogo)).setImageDrawable(App.getScaledDrawable(headerImage));
		}

		JSONObject json = null;
		if (jsonString != null) {
			try {
				json = new JSONObject(jsonString);
			} catch (JSONException e) {
				Log.e(TAG, "onCreate: " + e, e);
			}
		}

		LinearLayout form = (LinearLayout) findViewById(R.id.feedbackLL);
		for (Field field : fields) {
			final PickerView row = new PickerView(this, field, typeCode(field.fieldType));
			row.fJsonSourcePath = field.fieldJsonSourcePath;
			row.fTargetParam = field.fieldTargetParam;
			row.fTargetURL = field.fieldTargetURL;
			if (json != null && row.ev != null && row.fJsonSourcePath != null) {
				String value = valueAtPath(json, row.fJsonSourcePath);
				if (value != null) {
					row.ev.setText(value);
				}
			}
			if (row.btn != null) {
				row.btn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						openPicker(row);
					}
				});
			}
			rows.add(row);
			form.addView(row);
		}

		Button submitBtn = (Button) getLayoutInflater().inflate(R.layout.feedbacksubmitbutton, form, false);
		String submitText = extras.getString("submitbutton");
		submitBtn.setText(submitText != null ? submitText : "Submit");
		submitBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				submit();
			}
		});
		form.addView(submitBtn);
	}

	private static int typeCode(String type) {
		String[] types = { "date", "time", "location", "image", "camera", "text", "email", "list" };
		for (int i = 0; i < types.length; i++) {
			if (types[i].equalsIgnoreCase(type)) {
				return i;
			}
		}
		return PickerView.Text;
	}

	/** The value at a dotted path ("user.firstName") of the JSON object, or null when there is none. */
	private static String valueAtPath(JSONObject json, String path) {
		String[] keys = path.split("\\.");
		for (int i = 0; i < keys.length - 1 && json != null; i++) {
			json = json.optJSONObject(keys[i]);
		}
		return json == null || !json.has(keys[keys.length - 1]) ? null : json.optString(keys[keys.length - 1]);
	}

	private File cameraFile(int rowIndex) {
		return new File(Environment.getExternalStorageDirectory(), "feedback" + rowIndex + ".jpg");
	}

	private void openPicker(final PickerView row) {
		int rowIndex = rows.indexOf(row);
		switch (row.type) {
		case PickerView.Date:
			new DatePickerDialog(this, row.mDateSetListener, row.mYear, row.mMonth, row.mDay).show();
			break;
		case PickerView.Time:
			new TimePickerDialog(this, row.mTimeSetListener, row.mHour, row.mMinute, true).show();
			break;
		case PickerView.Location:
			startActivityForResult(new Intent(this, MapsActivity.class), rowIndex);
			break;
		case PickerView.Image:
			startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), rowIndex);
			break;
		case PickerView.Camera:
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraFile(rowIndex)));
			startActivityForResult(intent, rowIndex);
			break;
		case PickerView.List:
			final String[] values = row.field.fieldValues.toArray(new String[0]);
			new AlertDialog.Builder(this).setTitle(row.field.fieldLabel)
					.setItems(values, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							row.ev.setText(values[which]);
						}
					}).show();
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != RESULT_OK || requestCode < 0 || requestCode >= rows.size()) {
			return;
		}
		PickerView row = rows.get(requestCode);
		if (row.type == PickerView.Location) {
			row.ev.setText(data.getStringExtra("data"));
			row.latitude = data.getDoubleExtra("latitude", 0);
			row.longitude = data.getDoubleExtra("longitude", 0);
		} else if (row.type == PickerView.Image || row.type == PickerView.Camera) {
			row.imageUri = row.type == PickerView.Image ? data.getData() : Uri.fromFile(cameraFile(requestCode));
			try {
				row.imgView.setImageBitmap(BitmapFactory.decodeStream(getContentResolver().openInputStream(row.imageUri)));
			} catch (IOException e) {
				Log.e(TAG, "onActivityResult: " + e, e);
			}
		}
	}

	private static String valueOf(PickerView row) {
		if (row.ev == null) {
			return row.imageUri != null ? "picture attached" : "";
		}
		String value = row.ev.getText().toString();
		if (row.type == PickerView.Location && (row.latitude != 0 || row.longitude != 0)) {
			value += " (" + row.latitude + ", " + row.longitude + ")";
		}
		return value;
	}

	private void submit() {
		for (PickerView row : rows) {
			if (!row.requirementSatisfied()) {
				DialogUtil.showAlert(this, null, row.getRequirementMessage());
				return;
			}
		}
		if (jsonString != null) {
			postProfile();
			return;
		}

		StringBuilder text = new StringBuilder();
		ArrayList<Uri> pictures = new ArrayList<Uri>();
		for (PickerView row : rows) {
			text.append(row.field.fieldLabel).append(": ").append(valueOf(row)).append("\n");
			if (row.imageUri != null) {
				pictures.add(row.imageUri);
			}
		}
		Intent emailIntent = new Intent(pictures.isEmpty() ? Intent.ACTION_SEND : Intent.ACTION_SEND_MULTIPLE);
		emailIntent.setType(pictures.isEmpty() ? "plain/text" : "image/*");
		emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { sendToAddress });
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, pageId);
		emailIntent.putExtra(Intent.EXTRA_TEXT, text.toString());
		if (!pictures.isEmpty()) {
			emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, pictures);
		}
		startActivity(Intent.createChooser(emailIntent, "Send mail..."));
		if (confirmMessage != null) {
			DialogUtil.showAlert(this, null, confirmMessage);
		}
	}

	/** Posts the values to their target URLs, one request per URL. */
	private void postProfile() {
		Map<String, List<NameValuePair>> valuesByURL = new LinkedHashMap<String, List<NameValuePair>>();
		for (PickerView row : rows) {
			if (row.fTargetURL != null && row.fTargetParam != null) {
				if (!valuesByURL.containsKey(row.fTargetURL)) {
					valuesByURL.put(row.fTargetURL, new ArrayList<NameValuePair>());
				}
				valuesByURL.get(row.fTargetURL).add(new BasicNameValuePair(row.fTargetParam, valueOf(row)));
			}
		}
		for (Map.Entry<String, List<NameValuePair>> entry : valuesByURL.entrySet()) {
			try {
				HttpPost postMethod = new HttpPost(DynamicHTML.replaceMBFXContextinURL(entry.getKey()));
				postMethod.setEntity(new UrlEncodedFormEntity(entry.getValue(), "UTF-8"));
				Requester.sendRequest(postMethod, this);
			} catch (UnsupportedEncodingException e) {
				Log.e(TAG, "postProfile: " + e, e);
			}
		}
	}

	public void onResponseReceived(HttpResponse response) {
		DialogUtil.showAlert(this, null, Requester.getResponseBody(response));
	}

	public void onResponseTimeout() {
		DialogUtil.showAlert(this, "ERROR", "Server is NOT responding.");
	}
}

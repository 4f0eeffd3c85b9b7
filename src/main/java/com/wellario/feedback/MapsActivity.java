/*
 * Lets the user pick a point on a map and returns it to the caller. The shared GeoPoint p starts
 * at the last known device position (or 0,0). It changes when the user types an address and
 * presses Enter, which forward-geocodes and takes the first match. It also changes on a double
 * tap, which converts the screen pixels to a point and reverse-geocodes it into the text field.
 * moveToPoint recenters the map and replaces every overlay with one pin at p. The return button
 * sends back the address text and p in degrees through setResult.
 */
package com.wellario.feedback;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.wellario.seattleclouds.R;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Used to display current location on a google map and return the selection to the calling code.
 */
public class MapsActivity extends MapActivity {
	private final static String TAG = "MapsActivity";

	private EditText edittext;
	private Button returnBtn;
	
	/**
	 * Sent back as the "data" extra. Reverse geocoding sets it, or pressing Enter sets it to the
	 * typed text as entered.
	 */
	private String address = "";

	private MapView mMapView;
	private MapController mc;
	/**
	 * Stored in integer microdegrees; divide by 1E6 to get degrees.
	 */
	private GeoPoint p;

	private void getAddress() {
		Geocoder geoCoder = new Geocoder(
				this.getBaseContext(), Locale.getDefault());
		try {
			List<Address> addresses = geoCoder.getFromLocation(
					p.getLatitudeE6() / 1E6,
					p.getLongitudeE6() / 1E6, 1);

			// The reset comes after the geocoder call, so a failed lookup keeps the old address.
			// No result leaves an empty string in the field.
			address = "";
			if (addresses.size() > 0) {
				int lastInd = addresses.get(
						0).getMaxAddressLineIndex() + 1;
				for (int i = 0; i < lastInd; i++) {
					if (i != (lastInd - 1))
						address += addresses.get(0)
								.getAddressLine(i) + ", ";
					else
						address += addresses.get(0)
								.getAddressLine(i);
				}
			}

			edittext.setText(address);
		} catch (IOException ex) {
			Log.e(TAG, "getAddress " + ex, ex);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedbackmapview);

		edittext = (EditText) findViewById(R.id.addressET);
		edittext.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {

				// Only key-down is handled. Returning true consumes Enter; other keys and key-up
				// return false, so normal typing still works.
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					switch (keyCode) {
					case KeyEvent.KEYCODE_ENTER:
						Geocoder geoCoder = new Geocoder(
								MapsActivity.this,
								Locale.getDefault());
						try {
							address = edittext.getText().toString();
							List<Address> addresses = geoCoder
									.getFromLocationName(
											address, 5);
							// Up to five matches are requested but only the first is used. With no
							// match, p and the map stay unchanged while address still holds the
							// typed text.
							if (addresses.size() > 0) {
								// Degrees times 1E6, truncated to int; for example, latitude
								// 12.3456789 becomes 12345678.
								p = new GeoPoint(
										(int) (addresses
												.get(0)
												.getLatitude() * 1E6),
										(int) (addresses
												.get(0)
												.getLongitude() * 1E6));
								moveToPoint();
							}
						} catch (IOException e) {
							Log.e(TAG, "onCreate " + e,
									e);
						}
						return true;
					}
				}
				return false;
			}
		});

		returnBtn = (Button) findViewById(R.id.mapViewBtn);
		returnBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent resultIntent = new Intent();
				resultIntent.putExtra("data", address);
				// Converts microdegrees back to degrees, so the caller gets double extras.
				resultIntent.putExtra("latitude", p.getLatitudeE6()/1E6);
				resultIntent.putExtra("longitude", p.getLongitudeE6()/1E6);

				setResult(RESULT_OK, resultIntent);
				MapsActivity.this.finish();
			}
		});

		mMapView = (MapView) findViewById(R.id.mapView);
		mMapView.setBuiltInZoomControls(true);
		mc = mMapView.getController();
		mc.setZoom(17);

		// p must be set before getAddress and moveToPoint, because both read it.
		p = getGPSPosition();
		getAddress();

		moveToPoint();
	}

	/**
	 * Animates to p. Setting the zoom to the current level keeps the user's zoom.
	 */
	private void moveToPoint() {
		mc.animateTo(p);
		mc.setZoom(mMapView.getZoomLevel());

		MapOverlay mapOverlay = new MapOverlay();
		List<Overlay> listOfOverlays = mMapView.getOverlays();
		// Clearing first keeps a single pin overlay on the map instead of adding one per move.
		listOfOverlays.clear();
		listOfOverlays.add(mapOverlay);

		// Forces a redraw so the new overlay appears.
		mMapView.invalidate();
	}

	@Override
	protected boolean isRouteDisplayed() {
		// MapActivity requires this; no route is shown.
		return false;
	}

	/**
	 * Draws the pin at the shared point p and passes touches to a GestureDetector. Only the
	 * double-tap event callback changes anything.
	 */
	class MapOverlay extends Overlay
			implements GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener {

		private GestureDetector gd;

		public MapOverlay() {
			super();

			gd = new GestureDetector(MapsActivity.this, this);
		}

		@Override
		public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when) {
			super.draw(canvas, mapView, shadow);

			Point screenPts = new Point();
			// Converts p into screen pixels using the map's current projection.
			mapView.getProjection().toPixels(p, screenPts);

			// The bitmap is decoded again on every draw call.
			Bitmap bmp = BitmapFactory.decodeResource(
					MapsActivity.this.getResources(), R.drawable.pinorange);
			canvas.drawBitmap(bmp, screenPts.x, screenPts.y - 39, null);

			return true;
		}

		@Override
		public boolean onTouchEvent(MotionEvent event, MapView mapView) {
			return gd.onTouchEvent(event);
		}

		public boolean onDown(MotionEvent e) {
			return false;
		}

		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			return false;
		}

		public void onLongPress(MotionEvent e) {}

		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			return false;
		}

		public void onShowPress(MotionEvent e) {}

		public boolean onSingleTapUp(MotionEvent e) {
			return false;
		}

		public boolean onDoubleTap(MotionEvent e) {
			return false;
		}

		/**
		 * GestureDetector calls this for each event inside a double tap (down, move, up), so a
		 * double tap can reverse-geocode and recenter more than once.
		 */
		public boolean onDoubleTapEvent(MotionEvent e) {
			p = mMapView.getProjection().fromPixels(
					(int) e.getX(),
					(int) e.getY());

			getAddress();
			moveToPoint();

			return true;
		}

		public boolean onSingleTapConfirmed(MotionEvent e) {
			return false;
		}

	}

	/**
	 * Returns the last known location from the best enabled provider. Falls back to (0,0) when no
	 * provider is enabled or no location is known yet.
	 */
	private GeoPoint getGPSPosition() {
		GeoPoint point = new GeoPoint(0, 0);

		LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
		String provider = lm.getBestProvider(new Criteria(), true);
		if (provider != null) {
			Location loc = lm.getLastKnownLocation(provider);
			if (loc != null) {
				point = new GeoPoint((int) (loc.getLatitude() * 1E6),
						(int) (loc.getLongitude() * 1E6));
			}
		}
		return point;
	}
}

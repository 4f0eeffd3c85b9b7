/*
 * Shows every location from the "locationsList" extra as a pin on one map, plus the device's own
 * position. Pins and pin taps are handled by MultiMapItemizedOverlay, which is built from the
 * received list. The inner MapOverlay and getAddress share the point p and the address string, and
 * a double tap handled by MapOverlay feeds getAddress.
 */
package com.wellario.feedback;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Overlay;
import com.wellario.seattleclouds.R;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class MultiMapActivity extends MapActivity {
	private final static String TAG = "MultiMapActivity";

	/**
	 * Filled from the intent extra; it must be present before the overlay and camera code in
	 * onCreate run.
	 */
	private List<LocationModel> locationsList;
	
	private MapView mMapView;
	private MapController mc;
	private GeoPoint p;

	private String address = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.multimapview);

		mMapView = (MapView) findViewById(R.id.multimap_view);
		mMapView.setBuiltInZoomControls(true);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
        	// Same key that LocationsListActivity uses when it starts this activity.
        	locationsList = extras.getParcelableArrayList("locationsList");
        }

        List<Overlay> mapOverlays = mMapView.getOverlays();
        // One marker drawable is used for every pin; the overlay anchors it at its bottom center.
        Drawable drawable = this.getResources().getDrawable(R.drawable.pinorange);
        // The overlay builds and populates its items in its constructor, so getCenter and the span
        // getters below already reflect every location.
        MultiMapItemizedOverlay itemizedoverlay = new MultiMapItemizedOverlay(drawable, this, locationsList);  
        mapOverlays.add(itemizedoverlay);  
        
        mc = mMapView.getController();
        // A single location is centered at zoom 17. Several are centered on their middle, and
        // zoomToSpan replaces that zoom with one whose span fits all pins' latitude and longitude range.
        if (locationsList.size() == 1) {
        	mc.setZoom(17);
        	// Uses the same degrees-to-microdegrees truncation as the overlay, so the center lands
        	// exactly on the pin.
        	mc.animateTo(new GeoPoint((int) (locationsList.get(0).latitude * 1E6), 
        			(int) (locationsList.get(0).longitude * 1E6)));
        } else {
        	mc.setZoom(17);
        	mc.animateTo(itemizedoverlay.getCenter());
        	mc.zoomToSpan(itemizedoverlay.getLatSpanE6(), itemizedoverlay.getLonSpanE6());
        }

        MyLocationOverlay myLocationOverlay = new MyLocationOverlay(this, mMapView);
        // Starts location updates so the overlay can show the device's position.
        myLocationOverlay.enableMyLocation();
        // Added after the pins, so it is drawn over them.
        mapOverlays.add(myLocationOverlay);

	}

	private void getAddress() {
		Geocoder geoCoder = new Geocoder(
				this.getBaseContext(), Locale.getDefault());
		try {
			List<Address> addresses = geoCoder.getFromLocation(
					p.getLatitudeE6() / 1E6,
					p.getLongitudeE6() / 1E6, 1);

			address = "";
			if (addresses.size() > 0) {
				int lastInd = addresses.get(
						0).getMaxAddressLineIndex();
				for (int i = 0; i < lastInd; i++) {
					if (i != (lastInd - 1))
						address += addresses.get(0)
								.getAddressLine(i) + ", ";
					else
						address += addresses.get(0)
								.getAddressLine(i);
				}
			}
		} catch (IOException ex) {
			Log.e(TAG, "getAddress " + ex, ex);
		}
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	/**
	 * Draws a pin at p and passes touches to a GestureDetector. Its double-tap event callback
	 * moves p and looks up the address but does not recenter the map.
	 */
	class MapOverlay extends Overlay
			implements GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener {

		private GestureDetector gd;

		public MapOverlay() {
			super();

			gd = new GestureDetector(MultiMapActivity.this, this);
		}

		@Override
		public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when) {
			super.draw(canvas, mapView, shadow);

			Point screenPts = new Point();
			mapView.getProjection().toPixels(p, screenPts);

			Bitmap bmp = BitmapFactory.decodeResource(
					MultiMapActivity.this.getResources(), R.drawable.pinorange);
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
		 * Converts the touch pixels to a map point with the current projection before the lookup.
		 */
		public boolean onDoubleTapEvent(MotionEvent e) {
			p = mMapView.getProjection().fromPixels(
					(int) e.getX(),
					(int) e.getY());

			getAddress();
			return true;
		}

		public boolean onSingleTapConfirmed(MotionEvent e) {
			return false;
		}

	}
	
}

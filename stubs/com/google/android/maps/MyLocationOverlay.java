/* Stand-in for the Google Maps add-on (a map renderer no registry serves): the user's position, fed by LocationManager. */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class MyLocationOverlay extends Overlay implements LocationListener {
	private final LocationManager locationManager;
	private final MapView mapView;
	private final List<Runnable> firstFixRunnables = new ArrayList<Runnable>();
	private volatile GeoPoint myLocation;

	public MyLocationOverlay(Context context, MapView mapView) {
		this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		this.mapView = mapView;
	}

	public synchronized boolean enableMyLocation() {
		List<String> providers = locationManager.getProviders(true);
		for (String provider : providers) {
			locationManager.requestLocationUpdates(provider, 0, 0, this, Looper.getMainLooper());
			Location last = locationManager.getLastKnownLocation(provider);
			if (last != null && myLocation == null) {
				onLocationChanged(last);
			}
		}
		return !providers.isEmpty();
	}

	public synchronized void disableMyLocation() {
		locationManager.removeUpdates(this);
	}

	public GeoPoint getMyLocation() {
		return myLocation;
	}

	/** Runs the runnable now when a fix is known, else on the first fix. */
	public synchronized boolean runOnFirstFix(Runnable runnable) {
		if (myLocation != null) {
			runnable.run();
			return true;
		}
		firstFixRunnables.add(runnable);
		return false;
	}

	@Override
	public synchronized void onLocationChanged(Location location) {
		myLocation = new GeoPoint((int) (location.getLatitude() * 1E6), (int) (location.getLongitude() * 1E6));
		for (Runnable runnable : firstFixRunnables) {
			runnable.run();
		}
		firstFixRunnables.clear();
		mapView.postInvalidate();
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		GeoPoint location = myLocation;
		if (location != null && !shadow) {
			Point at = mapView.getProjection().toPixels(location, null);
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setColor(Color.BLUE);
			// Only a plain dot of radius 8 is drawn, while the Google Maps add-on also draws a
			// circle for the accuracy of the fix.
			canvas.drawCircle(at.x, at.y, 8, paint);
		}
	}
}

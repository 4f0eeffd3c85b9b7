package com.wellario.util;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

/**
 * An invisible overlay that hands every touch on the map to the listener given to
 * setOnTouchListener. The listener's answer decides whether the map still gets the touch.
 */
public class MapGestureOverlay extends Overlay {
	private View.OnTouchListener onTouchListener = null;

	public MapGestureOverlay(Context context, MapView mapView) {
		super();
	}

	public void setOnTouchListener(View.OnTouchListener listener) {
		this.onTouchListener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event, MapView mapView) {
		if (onTouchListener != null) {
			return onTouchListener.onTouch(mapView, event);
		}
		return false;
	}
}

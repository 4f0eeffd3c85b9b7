/* Stand-in for the Google Maps add-on (a map renderer no registry serves): markers for a list of items, hit-tested on tap. */
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
	private final Drawable defaultMarker;
	private final List<Item> items = new ArrayList<Item>();

	public ItemizedOverlay(Drawable defaultMarker) {
		this.defaultMarker = defaultMarker;
	}

	/** Places the marker so that its bottom centre sits on the item's point. */
	protected static Drawable boundCenterBottom(Drawable marker) {
		int width = marker.getIntrinsicWidth();
		marker.setBounds(-width / 2, -marker.getIntrinsicHeight(), width - width / 2, 0);
		return marker;
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	/** Rereads size() and createItem(i); call after every change of the items. */
	protected final void populate() {
		items.clear();
		for (int i = 0; i < size(); i++) {
			items.add(createItem(i));
		}
	}

	public final Item getItem(int position) {
		return items.get(position);
	}

	public GeoPoint getCenter() {
		return new GeoPoint((bound(true, true) + bound(true, false)) / 2, (bound(false, true) + bound(false, false)) / 2);
	}

	public int getLatSpanE6() {
		return bound(true, true) - bound(true, false);
	}

	public int getLonSpanE6() {
		return bound(false, true) - bound(false, false);
	}

	private int bound(boolean latitude, boolean max) {
		int result = 0;
		for (int i = 0; i < items.size(); i++) {
			GeoPoint p = items.get(i).getPoint();
			int value = latitude ? p.getLatitudeE6() : p.getLongitudeE6();
			if (i == 0 || (max ? value > result : value < result)) {
				result = value;
			}
		}
		return result;
	}

	protected boolean onTap(int index) {
		return false;
	}

	@Override
	public boolean onTap(GeoPoint p, MapView mapView) {
		Projection projection = mapView.getProjection();
		Point tap = projection.toPixels(p, null);
		Rect bounds = defaultMarker.getBounds();
		for (int i = items.size() - 1; i >= 0; i--) {
			Point at = projection.toPixels(items.get(i).getPoint(), null);
			if (bounds.contains(tap.x - at.x, tap.y - at.y)) {
				return onTap(i);
			}
		}
		return false;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		// Shadow passes draw nothing here, while the Google Maps add-on draws a shadow of each
		// marker in that pass.
		if (shadow) {
			return;
		}
		Projection projection = mapView.getProjection();
		for (Item item : items) {
			Point at = projection.toPixels(item.getPoint(), null);
			canvas.save();
			canvas.translate(at.x, at.y);
			// Every item gets the default marker, while the Google Maps add-on draws an item's own
			// marker when it has one.
			defaultMarker.draw(canvas);
			canvas.restore();
		}
	}
}

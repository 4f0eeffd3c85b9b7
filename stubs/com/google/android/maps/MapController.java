/* Stand-in for the Google Maps add-on (a map renderer no registry serves): moves and zooms a MapView. */
package com.google.android.maps;

public class MapController {
	private final MapView map;
	private int[] pendingSpan;

	MapController(MapView map) {
		this.map = map;
	}

	public void animateTo(GeoPoint point) {
		setCenter(point);
	}

	public void setCenter(GeoPoint point) {
		map.center = point;
		map.postInvalidate();
	}

	public int setZoom(int zoomLevel) {
		map.zoom = Math.max(MapView.MIN_ZOOM, Math.min(MapView.MAX_ZOOM, zoomLevel));
		map.postInvalidate();
		return map.zoom;
	}

	/**
	 * Takes the closest zoom at which the given spans around the current centre fit in the view.
	 * Before layout it fits them to the display, and again to the view once the view has its size.
	 */
	public void zoomToSpan(int latSpanE6, int lonSpanE6) {
		pendingSpan = map.getWidth() > 0 ? null : new int[] { latSpanE6, lonSpanE6 };
		int lat = map.center.getLatitudeE6();
		int zoom = MapView.MAX_ZOOM;
		while (zoom > MapView.MIN_ZOOM) {
			double size = Projection.worldSize(zoom);
			double width = lonSpanE6 / 360e6 * size;
			double height = Math.abs(Projection.y(lat + latSpanE6 / 2, size) - Projection.y(lat - latSpanE6 / 2, size));
			if (width <= map.viewWidth() && height <= map.viewHeight()) {
				break;
			}
			zoom--;
		}
		setZoom(zoom);
	}

	void onSizeKnown() {
		if (pendingSpan != null) {
			zoomToSpan(pendingSpan[0], pendingSpan[1]);
		}
	}
}

/* Stand-in for the Google Maps add-on (a map renderer no registry serves): Web Mercator between points and view pixels. */
package com.google.android.maps;

import android.graphics.Point;

public class Projection {
	private static final int TILE_SIZE = 256;
	private final MapView map;

	Projection(MapView map) {
		this.map = map;
	}

	static double worldSize(int zoom) {
		return TILE_SIZE * Math.pow(2, zoom);
	}

	static double x(int longitudeE6, double size) {
		return (longitudeE6 / 1e6 / 360 + 0.5) * size;
	}

	static double y(int latitudeE6, double size) {
		// Latitudes are clamped to 85 degrees, a little inside the Web Mercator limit of about
		// 85.05 that the Google Maps add-on uses.
		double sin = Math.sin(Math.toRadians(Math.max(-85e6, Math.min(85e6, latitudeE6)) / 1e6));
		return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * size;
	}

	public Point toPixels(GeoPoint in, Point out) {
		if (out == null) {
			out = new Point();
		}
		double size = worldSize(map.zoom);
		out.x = (int) Math.round(x(in.getLongitudeE6(), size) - x(map.center.getLongitudeE6(), size) + map.viewWidth() / 2.0);
		out.y = (int) Math.round(y(in.getLatitudeE6(), size) - y(map.center.getLatitudeE6(), size) + map.viewHeight() / 2.0);
		return out;
	}

	public GeoPoint fromPixels(int x, int y) {
		double size = worldSize(map.zoom);
		double worldX = x(map.center.getLongitudeE6(), size) + x - map.viewWidth() / 2.0;
		double worldY = y(map.center.getLatitudeE6(), size) + y - map.viewHeight() / 2.0;
		double longitude = (worldX / size - 0.5) * 360;
		double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * worldY / size))));
		return new GeoPoint((int) Math.round(latitude * 1e6), (int) Math.round(longitude * 1e6));
	}
}

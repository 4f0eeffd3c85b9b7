/*
 * Keeps its items in a list and serves them to ItemizedOverlay by index.
 */
package com.wellario.util;

import android.graphics.drawable.Drawable;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Generic itemized overlay that holds items of any
 * OverlayItem subtype
 */
public class GenericItemizedOverlay<Item extends OverlayItem> extends ItemizedOverlay<OverlayItem> {
	protected List<Item> mItems = new ArrayList<Item>();
	
	public GenericItemizedOverlay(Drawable defaultMarker) {
		// Anchors the marker's bottom centre on each item's map point.
		super(boundCenterBottom(defaultMarker));
	}
	
	@Override
	protected Item createItem(int i) {
		return mItems.get(i);
	}
	
	@Override
	public int size() {
		return mItems.size();
	}

	public void addOverlayItem(Item item) {
		mItems.add(item);
		// populate() makes the overlay re-read size() and createItem(), so a newly added item
		// appears.
		populate();
	}
}

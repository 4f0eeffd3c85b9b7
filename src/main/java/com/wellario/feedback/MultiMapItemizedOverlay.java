/*
 * Turns a list of LocationModel into map pins, one OverlayItem per location in list order, so each
 * item index is also that location's index in the list. Tapping a pin shows a dialog with the
 * location's name and description. If the location has a non-blank page reference, a "More..."
 * button opens it with App.newPage, first passing values that contain no "/" through
 * App.getFileURL.
 */
package com.wellario.feedback;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.OverlayItem;
import com.wellario.seattleclouds.App;

import java.util.ArrayList;
import java.util.List;

//Class used to show the pins on the map for the given locations
public class MultiMapItemizedOverlay extends ItemizedOverlay<OverlayItem> {
	
    /**
     * The items the base overlay reads back through size and createItem.
     */
    private ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();
 
    private Activity mActivity;
    private List<LocationModel> locationsList;
    
    /**
     * Leaves mActivity and locationsList unset; items come only from addOverlay.
     */
    public MultiMapItemizedOverlay(Drawable defaultMarker) {
        // boundCenterBottom sets the marker's bounds so its bottom center sits on the item's
        // point.
        super(boundCenterBottom(defaultMarker));
    }

	public MultiMapItemizedOverlay(Drawable defaultMarker, Activity context, List<LocationModel> models) {
		super(boundCenterBottom(defaultMarker));
		this.mActivity = context;
		
		this.locationsList = models;
		// Build one overlay item per location and populate the Itemized Overlay
        mOverlays.clear();
        for (LocationModel lm : locationsList) {
        	// Degrees to truncated integer microdegrees, as GeoPoint requires.
        	GeoPoint point = new GeoPoint((int)(lm.latitude * 1E6),(int)(lm.longitude * 1E6));
        	// Title and snippet are empty because the tap dialog reads its text from the
        	// LocationModel.
        	OverlayItem overlayitem = new OverlayItem(point, "", "");
        	addOverlay(overlayitem);
        }
	}

	public void addOverlay(OverlayItem overlay) {
        mOverlays.add(overlay);
        // populate makes the base class read the items again through size and createItem. It runs
        // once per added item.
        populate();
    }
 
    @Override
    protected OverlayItem createItem(int i) {
      return mOverlays.get(i);
    }

    @Override
    public int size() {
        return mOverlays.size();
    } 
 
    @Override
    protected boolean onTap(int index) {
    	
        // Taps on items beyond the list, such as ones added later with addOverlay, show nothing
        // but are still reported as handled.
        if (index < locationsList.size()) {
        	LocationModel lm = locationsList.get(index);

        	AlertDialog.Builder dialog = new AlertDialog.Builder(mActivity);
        	dialog.setTitle(lm.locationName);
        	dialog.setMessage(lm.locationDescription);
        	dialog.setPositiveButton("Dismiss", null);
        	// A null, empty or whitespace-only target gets only the Dismiss button.
        	if (lm.locationTarget != null && !lm.locationTarget.trim().equalsIgnoreCase("")) {
        		dialog.setNegativeButton("More...", new DialogInterface.OnClickListener() {
        			public void onClick(DialogInterface dialog, int which) {
        				// the tapped location is stored as the button's tag
        				LocationModel auxLM = (LocationModel) ((AlertDialog) dialog).getButton(which).getTag();
        				String pageURLStr = auxLM.locationTarget;
        				if (pageURLStr != null) {
        					// A value with no "/" is treated as a file name and resolved by
        					// App.getFileURL; other values are passed through unchanged.
        					if (pageURLStr.indexOf("/") == -1) {
        						pageURLStr = App.getFileURL(pageURLStr);
        					}
        					App.newPage(pageURLStr, mActivity);
        				}
        			}
        		});
        		// getButton needs a shown dialog, so the tag is attached to the button returned
        		// after show().
        		dialog.show().getButton(DialogInterface.BUTTON_NEGATIVE).setTag(lm);
        	} else {
        		dialog.show();
        	}
    	}
    	
        // Returning true marks the tap as handled.
        return true;
    }

}

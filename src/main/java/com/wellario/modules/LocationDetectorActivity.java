package com.wellario.modules;

import android.app.SearchManager;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Overlay;
import com.wellario.seattleclouds.R;
import com.wellario.util.DialogUtil;
import com.wellario.util.MapGestureOverlay;

import java.io.IOException;
import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Shows the map center's coordinates and address, follows the user's location until the map is
 * touched, and centers on places found by search.
 */
public class LocationDetectorActivity extends MapActivity    {
	private static final String TAG = "LocationDetectorActivity";
	private Geocoder mGeoCoder;
	private NumberFormat mCoordFormatter;
	private TextView mLatTextView;
	private TextView mLonTextView;
	private EditText mAddressTextField;
	private MapView mMapView;
	private Timer mRefreshTimer;
	private MyLocationOverlay myLocationOverlay = null;
	private boolean mGeocodingServerAvailable = true;
	private boolean mRefreshAddressForCurrentCoordinatesOnTimer = true;
	private boolean mMapFollowsMyLocation = true;
	private volatile int mAddressLookupCount = 0;

	
	/** Called when the activity is first created. */
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.location_detector);
        
        mGeoCoder = new Geocoder(getBaseContext(), Locale.getDefault());

        mCoordFormatter = NumberFormat.getInstance();
        // Six fixed digits match GeoPoint's microdegree precision, e.g. 47.606209.
        mCoordFormatter.setMaximumFractionDigits(6);
        mCoordFormatter.setMinimumFractionDigits(6);
        
        mMapView = (MapView) findViewById(R.id.mapView);
        mLatTextView = (TextView) findViewById(R.id.latitudeTextView);
        mLonTextView = (TextView) findViewById(R.id.longitudeTextView);
        mAddressTextField = (EditText) findViewById(R.id.addressTextField);
        
        // Turn on the default Map Controls 
        mMapView.setBuiltInZoomControls(true);
        refreshCoordinates(mMapView.getMapCenter());
        
        //---show the user's current location on the map---
        List<Overlay> mapOverlays = mMapView.getOverlays();
        myLocationOverlay = new MyLocationOverlay(this, mMapView);
        mapOverlays.add(myLocationOverlay);
        
        // Gesture detection 
        MapGestureOverlay gestureOverlay = new MapGestureOverlay(this, mMapView);
        mapOverlays.add(gestureOverlay);

        // Add listener for our gesture overlay
        gestureOverlay.setOnTouchListener(new View.OnTouchListener() {
			// Any touch stops following the user and resumes address refresh for the center.
			// Returning false lets the map still handle the touch.
			public boolean onTouch(View v, MotionEvent event) {
				mRefreshAddressForCurrentCoordinatesOnTimer = true;
				mMapFollowsMyLocation = false;
				return false;
			}
        });
        
        // OnClick listener
        mAddressTextField.setOnClickListener(new View.OnClickListener() {
        	
			public void onClick(View v) {
				// Fire our startSearch() method
        		startSearch(mAddressTextField.getText().toString(), true, null, false);				
			}
		});
        
        // Get the intent, verify the action and get the query
        handleIntent(getIntent());
    }

    /** Called on new intent, not on init */
    @Override
	public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    	handleIntent(intent);
    }

    /** After onCreate, and after onNewIntent */
	private void handleIntent(Intent intent) {
		// Handle searches from the search bar
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
          // A search puts the searched name in the address field. Both flags go off so the timer
          // does not overwrite it and the map does not jump back to the user.
          mRefreshAddressForCurrentCoordinatesOnTimer = false;
          mMapFollowsMyLocation = false;
          String query = intent.getStringExtra(SearchManager.QUERY);
          refreshCoordinatesForLocationName(query);
        }
        else {
          // Center map on location. The callback might run immediately, or in the future when my location is known
    	  myLocationOverlay.runOnFirstFix(new Runnable() {
    		  public void run() {
    			  // Checked when the fix arrives, because a touch or search may have come first.
    			  if (mMapFollowsMyLocation) {
    				  MapController mapController = mMapView.getController();
    				  mapController.setZoom(15);
    				  mapController.animateTo(myLocationOverlay.getMyLocation());
    			  }
    		  }
    	  });
        }
	}
	
    @Override
    protected void onResume() {
        myLocationOverlay.enableMyLocation();
        mRefreshTimer = new Timer();
        // First run after 500 ms, then every 500 ms. A new Timer is made on each resume because
        // onPause cancels it, and a cancelled Timer cannot schedule again.
        mRefreshTimer.schedule(new RefreshMapInfoTimerTask(), 500, 500);
    	super.onResume();
    }

    @Override
    protected void onPause() {
        myLocationOverlay.disableMyLocation();
        mRefreshTimer.cancel();
        mRefreshTimer = null;
        super.onPause();
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
      // The key is not the field name. onRestoreInstanceState must read the same key.
      outState.putBoolean("mFollowUserLocation", mMapFollowsMyLocation);
      outState.putBoolean("mRefreshAddressForCurrentCoordinatesOnTimer", mRefreshAddressForCurrentCoordinatesOnTimer);
      super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
      mMapFollowsMyLocation = savedInstanceState.getBoolean("mFollowUserLocation");
      mRefreshAddressForCurrentCoordinatesOnTimer = savedInstanceState.getBoolean("mRefreshAddressForCurrentCoordinatesOnTimer");
      super.onRestoreInstanceState(savedInstanceState);
    }
   
	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}
	
	/**
	 * Refresh the textviews with the given value
	 *
	 * Uses the format specified in mCoordFormatter. Currently
	 * accurate to 6 decimal places
	 *
	 * @param latitude
	 * @param longitude
	 */
	private void refreshCoordinates(double latitude, double longitude) {
		mLatTextView.setText(mCoordFormatter.format(latitude));
		mLonTextView.setText(mCoordFormatter.format(longitude));
	}
	
	/**
	 * Refresh the textviews with the coordinates of the passed 
	 * GeoPoint
	 *
	 * Converts to double value and passes along to refreshCoordinates(double, double)
	 *
	 * @param geoPoint
	 */
	private void refreshCoordinates(GeoPoint geoPoint) {
		// GeoPoint stores microdegrees: 47606209 / 1E6 = 47.606209.
		double latitude = geoPoint.getLatitudeE6()/1E6;
		double longitude = geoPoint.getLongitudeE6()/1E6;
		refreshCoordinates(latitude, longitude);
	}

	/**
	 * Convert the given location name to its geographical
	 * equivalent and center the map on that point
	 *
	 * Uses the worker thread pattern and may update the UI if
	 * successful or failure.
	 *
	 * @param locationName
	 */
	private void refreshCoordinatesForLocationName(final String locationName) {
	   new Thread(new Runnable() {
	      public void run() {
	    	 try {
	    	    final List<Address> addresses = mGeoCoder.getFromLocationName(locationName, 1);
	            mGeocodingServerAvailable = true;
	    	    // At most one result was requested. An empty list means no match.
	    	    if(addresses.size()>0) {
	    	       final double latitude =  addresses.get(0).getLatitude();
	    	       final double longitude =  addresses.get(0).getLongitude();
	    	       runOnUiThread(new Runnable() {
	    	          public void run() {
	    	             mRefreshAddressForCurrentCoordinatesOnTimer = false;
		              	 mAddressTextField.setText(locationName);
		              	 refreshCoordinates(latitude, longitude);
			             MapController mapController = mMapView.getController();
			             // Back to microdegrees. The cast truncates toward zero: -122.3320708
			             // becomes -122332070.
			             mapController.animateTo(new GeoPoint((int) (latitude*1000000), (int) (longitude*1000000)));
	    	           }
	                });
	    	    }
	    	    else {
	    	       runOnUiThread(new Runnable() {
	    	          public void run() {
	    	        	 DialogUtil.showAlert(LocationDetectorActivity.this, null, "Location not found");
	    	          }
	    		   });
	    	    }
	       } catch (IOException ex) {
	          Log.i(TAG, "refreshCoordinatesForLocationName " + ex);
	          runOnUiThread(new Runnable() {
     	          public void run() {
 	        	 DialogUtil.showAlert(LocationDetectorActivity.this, "Could not find location", "Internet connection is not available or some other error occured");
 	              }
	          });
	          // Marks the geocoder down so timer lookups show raw coordinates first. The next
	          // successful call sets it back to true.
	          mGeocodingServerAvailable = false;
	       }
	    }
	  }).start();
	}
	
	private class RefreshMapInfoTimerTask extends TimerTask {
		private static final String TAG = "RefreshMapInfoTimerTask";
		/**
		 * Starting values sit at the map's corner, so the first run refreshes unless the center is
		 * exactly that point.
		 */
		private GeoPoint currentCenterPoint = new GeoPoint(-90000000, -180000000);
		private GeoPoint currentMyLocation = new GeoPoint(-90000000, -180000000);
		
		@Override
		public void run() {
			// Runs on the Timer thread, so every view update goes through runOnUiThread.
			GeoPoint centerPoint = mMapView.getMapCenter();
			if (mRefreshAddressForCurrentCoordinatesOnTimer) {
				// Geocodes only when the center has moved, not on every 500 ms tick.
				if (!centerPoint.equals(currentCenterPoint)) {
					currentCenterPoint = centerPoint;
					final double latitude = centerPoint.getLatitudeE6()/1E6;
					final double longitude = centerPoint.getLongitudeE6()/1E6;
					runOnUiThread(new Runnable() {
						public void run() {
							refreshCoordinates(latitude, longitude);
						}
					});
					lookupAddress(latitude, longitude);
				}
			}
			GeoPoint myLocation = myLocationOverlay.getMyLocation();
			if (mMapFollowsMyLocation && myLocation != null) {
				if (!myLocation.equals(currentMyLocation)) {
					currentMyLocation = myLocation;
					runOnUiThread(new Runnable() {
						public void run() {
							MapController mapController = mMapView.getController();
							mapController.animateTo(myLocation);
						}
					});
				}
			}
		}
		
		/**
		 * Convert the passed lat/long to it's address equivalient 
		 * and display the results in the address field
		 *
		 * Uses the worker thread pattern, and will update the UI if 
		 * successful or failure.
		 *
		 * @param latitude
		 * @param longitude
		 */
		private void lookupAddress(final double latitude, final double longitude) {
			// Format in a string representing the properly formatted coordinates in this format
			// aaa.bbb, ccc.ddd
			final String initialAddress = mCoordFormatter.format(latitude) + ", " + mCoordFormatter.format(longitude);
			// Only the latest lookup may write the field, and none after a search: an older one can
			// finish after it.
			final int lookup = ++mAddressLookupCount;
			
			// While the geocoder is marked down, the coordinates appear at once. The lookup below
			// still runs and may replace them.
			if (!mGeocodingServerAvailable) {
				runOnUiThread(new Runnable() {
					public void run() {
						mAddressTextField.setText(initialAddress);
					}
				});
			}
			new Thread(new Runnable() {
				public void run() {
					try {
						List<Address> addresses = mGeoCoder.getFromLocation(latitude, longitude, 1);
						mGeocodingServerAvailable = true;
						if(addresses.size()>0) {
							String address = addresses.get(0).getAddressLine(0);

							// Joins every address line with ", ": "1 Main St" and "Springfield"
							// give "1 Main St, Springfield".
							for(int i=1, max=addresses.get(0).getMaxAddressLineIndex(); i<=max; i++) {
								address += ", " + addresses.get(0).getAddressLine(i);
							}
							final String geocodedAddress = address;
							runOnUiThread(new Runnable() {
								public void run() {
									if (lookup == mAddressLookupCount && mRefreshAddressForCurrentCoordinatesOnTimer) {
										mAddressTextField.setText(geocodedAddress);
									}
								}
							});
						}
						else {
							runOnUiThread(new Runnable() {
								public void run() {
									if (lookup == mAddressLookupCount && mRefreshAddressForCurrentCoordinatesOnTimer) {
										mAddressTextField.setText(initialAddress);
									}
								}
							});
						}
					} catch (IOException ex) {
						Log.i(TAG, "lookupAddress " + ex);
						// On failure the field keeps its current text. The flag makes the next
						// lookup show coordinates first.
						mGeocodingServerAvailable = false;
					}
				}
			}).start();
		}
	}
}

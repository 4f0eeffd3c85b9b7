/*
 * Takes a list of locations from the "locationsList" intent extra and shows their names in a list.
 * The button opens MultiMapActivity with the whole list. Tapping a row opens it with a one-element
 * list holding that row's location. The row position matches the list index because names are
 * added in list order.
 */
package com.wellario.feedback;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.wellario.seattleclouds.R;

import java.util.ArrayList;
import java.util.List;

/** Lists the given locations by name and shows them on a map, all together or one at a time.*/
public class LocationsListActivity extends ListActivity {

    /**
     * Comes from the intent extra and must be non-null before the names loop in onCreate runs.
     */
    private List<LocationModel> locationsList;
    
    private Button showOnMapBtn;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.locations_list);
        
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
        	// The key must match the one MultiMapActivity reads, because both activities pass the
        	// list under "locationsList".
        	locationsList = extras.getParcelableArrayList("locationsList");
        }
        
        showOnMapBtn = (Button)findViewById(R.id.show_on_map_button);
        showOnMapBtn.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		showOnMapAction();
        	}
        });
        
        List<String> locationNames = new ArrayList<String>();
        // Copying names in list order keeps each row position equal to its index in locationsList,
        // which the row click handler depends on.
        for (int i=0; i <locationsList.size(); i++) {
        	locationNames.add(locationsList.get(i).locationName);
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.locations_list_item, locationNames);
        setListAdapter(adapter);
        
        ListView lv = getListView();
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      	  public void onItemClick(AdapterView<?> parent, View view,
      	    int position, long id) {
      		  // A one-element list makes MultiMapActivity center on that single pin at zoom 17
      		  // instead of fitting a span.
      		  ArrayList<LocationModel> list = new ArrayList<LocationModel>();
      		  list.add(locationsList.get(position));
      		  Intent intent = new Intent(LocationsListActivity.this, MultiMapActivity.class);
      		  intent.putParcelableArrayListExtra("locationsList", list);
      		  LocationsListActivity.this.startActivity(intent);
      		  
      	  }
      	}); 
    }
    
    private void showOnMapAction() {
    	Intent intent = new Intent(LocationsListActivity.this, MultiMapActivity.class);
		// The cast holds because getParcelableArrayList returns an ArrayList.
		intent.putParcelableArrayListExtra("locationsList", (ArrayList<LocationModel>)locationsList);
		startActivity(intent);    	
    }
    
}

/*
 * Collects where to search for branches and ATMs, either as typed city, state and zip or as the
 * device's current position, and runs a LocationSearchTask on it. The location is appended to a
 * base query received in the "query" extra. The search buttons set the attributes field and call
 * nextActivity, which checks connectivity and, for near-me searches, location availability before
 * calling showResults. When no recent fix is cached, the search waits for a location request and
 * onLocationChanged completes it. Checkboxes built at creation add their own option parameters to
 * the query.
 */
package com.dralarex.android.lfcuv2;

import android.app.AlertDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.dralarex.locations.CustomLocationManager;
import com.dralarex.locations.LocationSearchTask;
import com.dralarex.util.CustomAlertDialog;
import com.dralarex.util.MshiftUtility;

import java.net.URLEncoder;

public class ActivityLocationByAddress extends MshiftMenuActivity implements LocationListener{
	
	/**
	 * Built from the searchType array; ActivitySearchOptions.getOptions turns their checked states
	 * into query parameters.
	 */
	private CheckedTextView[] options;
	private LocationSearchTask task;
	/**
	 * Query fragment for a typed address, e.g. "&zip=12345"; null means search by device position.
	 */
	private String attributes;
	private CustomLocationManager manager;
	
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// The activity is handed to the manager twice. It implements LocationListener, and
		// onLocationChanged stops the manager's search once a fix arrives.
		manager=new CustomLocationManager(this,this);
		setContentView(R.layout.location_search);
		
		LinearLayout container = (LinearLayout)findViewById(R.id.optionsContainer);
		options = ActivitySearchOptions.addCheckBoxes(this,container,getResources().getStringArray(R.array.searchType));		
	}
	
	@Override
	protected void onDestroy(){
		// A location request still waiting for a fix ends with the screen.
		manager.stopSearch();
		super.onDestroy();
	}
	
	public void onClickBack(View v){
		finish();
	}
	
	public void onClickSearch(View v){
		String zip = ((TextView)findViewById(R.id.zipText)).getText().toString();
		String city = ((TextView)findViewById(R.id.cityText)).getText().toString();
		// The spinner position is used as an index into statesAbbrev, so the spinner entries must
		// be in the same order as that array.
		int selectedState = ((Spinner)findViewById(R.id.stateSpinner)).getSelectedItemPosition();
		String[] states = getResources().getStringArray(R.array.statesAbbrev);
		
		String state = states[selectedState];
		// With both text fields empty, a dialog titled with the missingLocation text is shown and
		// no search starts. The state is not checked because it comes from the spinner.
		if(city.length()==0 && zip.length()==0){
			AlertDialog dialog = CustomAlertDialog.getDialog(this);
			String warning = getResources().getString(R.string.missingLocation);
			dialog.setTitle(warning);
			dialog.show();
		}else{
			try {
				// URL encoding
				String encoded_zip = URLEncoder.encode(zip,"UTF-8");
				String encoded_city = URLEncoder.encode(city,"UTF-8");
				String encoded_state = URLEncoder.encode(state,"UTF-8");
				
				// The pressed button decides which parameters are sent. The address button sends
				// city and state, the zip button sends only zip, and any other view sends all
				// three. Example: zip "12345" via zipSearchBtn gives "&zip=12345".
				if(v.getId()==R.id.addressSearchBtn){
					attributes = "&city="+encoded_city+"&state="+encoded_state;
				}else if(v.getId()==R.id.zipSearchBtn){
					attributes = "&zip="+encoded_zip;
				}else{
					attributes = "&city="+encoded_city+"&state="+encoded_state+"&zip="+encoded_zip;
				}
				nextActivity();
			}catch(Exception e){
				Toast.makeText(this,getResources().getString(R.string.locationError),
						Toast.LENGTH_LONG).show();
				e.printStackTrace();
			}
		}
	}
	
	
	public void onClickSearchNearMe(View v){
		// Clearing attributes makes nextActivity take the device-position path.
		attributes = null;
		nextActivity();
	}
	
	private void nextActivity(){
		if(!MshiftUtility.checkInternetConnection(this)){
			connectionDialog.show();
		}else{
			// Typed-address searches go straight to showResults with no position; only near-me
			// searches need a location fix.
			if(attributes!=null && attributes.length()!=0){
				showResults(null);
			}else{
				if(!MshiftUtility.checkInternetConnection(this)){
					connectionDialog.show();
				}else{
					if (!manager.isLocationAvailable()) {
						gpsDialog.show();
					}else{
						//To speed up the process, check if the system has any recent data 
						Location lastLoc = manager.getLastLocation();
						if(lastLoc!=null){
							showResults(lastLoc);
						}else{
							manager.requestLocation();
						}
					}
				}
			}
		}
	}
	
	/**
	 * Builds the final query in a fixed order: the base query from the intent extra, then the
	 * checkbox options, then lat/long if a position is given, then the typed attributes.
	 */
	private void showResults(Location location){		
		String query = getIntent().getStringExtra("query");	
		query += ActivitySearchOptions.getOptions(this,options);
		if(location!=null){
			query += "&lat="+location.getLatitude();
			query += "&long="+location.getLongitude();
		}
		if(attributes!=null){
			query += attributes;		
		}
		
		task = new LocationSearchTask(this,getResources().getString(R.string.resultsSubheader));
		task.execute(query);
	}
	
	/**
	 * Flips the checked state of the tapped view, which must be a CheckedTextView for the cast to
	 * succeed.
	 */
	public void toggle(View v){
		CheckedTextView checkbox = (CheckedTextView)v;
		checkbox.setChecked(!checkbox.isChecked());
	}
	
	private void addCheckBoxes(String[] options){
		LayoutInflater inflator = 
			(LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout container = (LinearLayout)findViewById(R.id.optionsContainer);
		this.options = new CheckedTextView[options.length];
		for(int i=0;i<options.length;i++){
			 CheckedTextView checkbox = 
				 (CheckedTextView)inflator.inflate(R.layout.checkbox_item,null);
			 checkbox.setText(options[i]);
			 checkbox.setChecked(false);
			 container.addView(checkbox);			 
			 this.options[i] = checkbox;
		}
	}
	
	public static final int COOP = 0, CUSC = 1, LOCATOR_SEARCH = 2;	
	
	@Override
	public void onLocationChanged(Location location) {		
		// The manager's search is stopped before results are shown, so the location request ends
		// after the first fix.
		manager.stopSearch();
		showResults(location);
	}	

	@Override
	public void onProviderDisabled(String provider) {
		Toast.makeText(this,"GPS is Disabled",Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}
}

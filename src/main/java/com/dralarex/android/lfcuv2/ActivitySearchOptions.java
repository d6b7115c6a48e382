/*
 * Lets the user choose which location types to search for, then builds a query string and hands it
 * to a LocationSearchTask. A search carrying an "attributes" extra runs without a position;
 * otherwise the last known location is used, or a fresh fix is requested and onLocationChanged
 * runs the search when it arrives. The checkboxes are matched by position to the searchTypeValues
 * resource, so that array and searchType must share order and length.
 */
package com.dralarex.android.lfcuv2;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.dralarex.locations.CustomLocationManager;
import com.dralarex.locations.LocationSearchTask;
import com.dralarex.util.MshiftUtility;

public class ActivitySearchOptions extends MshiftMenuActivity implements LocationListener {

	private CustomLocationManager manager;
	private CheckedTextView[] options;
	private LocationSearchTask task;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		manager = new CustomLocationManager(this, this);

		setContentView(R.layout.location_options);
		LinearLayout container = (LinearLayout) findViewById(R.id.optionsContainer);
		options = addCheckBoxes(this, container, getResources().getStringArray(R.array.searchType));

	}
	@Override
	protected void onPause() {
		// Requests cancellation of a running search when the screen is paused.
		if (task != null) {
			task.cancel(true);
		}
		super.onPause();
	}
	@Override
	protected void onDestroy() {
		// A location request still waiting for a fix ends with the screen.
		manager.stopSearch();
		super.onDestroy();
	}
	/**
	 * Inflates one box per label, starting checked, adds it to the container and returns the boxes
	 * in label order.
	 */
	public static CheckedTextView[] addCheckBoxes(Context context, LinearLayout container, String[] options) {
		LayoutInflater inflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		CheckedTextView[] boxes = new CheckedTextView[options.length];
		for (int i = 0; i < options.length; i++) {
			CheckedTextView checkbox = (CheckedTextView) inflator.inflate(R.layout.checkbox_item, null);
			checkbox.setText(options[i]);
			checkbox.setChecked(true);
			container.addView(checkbox);
			boxes[i] = checkbox;
		}
		return boxes;
	}

	public void toggle(View v) {
		CheckedTextView checkbox = (CheckedTextView) v;
		checkbox.setChecked(!checkbox.isChecked());
	}

	public void onClickContinue(View v) {
		if (!MshiftUtility.checkInternetConnection(this)) {
			connectionDialog.show();
		} else {
			String attributes = getIntent().getStringExtra("attributes");
			if (attributes != null && attributes.length() != 0) {
				showResults(null);
			} else {
				if (!MshiftUtility.checkInternetConnection(this)) {
					connectionDialog.show();
				} else if (!manager.isLocationAvailable())
					gpsDialog.show();
				else{
					Location lastLoc = manager.getLastLocation();
					// A cached fix is used at once; without one, the search waits for
					// onLocationChanged.
					if (lastLoc != null)
						showResults(lastLoc);
					else

						manager.requestLocation();
				}
			}
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		// Updates stop after the first fix so the search runs only once per request.
		manager.stopSearch();
		showResults(location);
	}

	/**
	 * Appends every checked type value followed by a comma, then a fixed radius. With query "a=1"
	 * and checked values "x" and "y", the result is "a=1&options=x,y,&radius=25".
	 */
	private String getQuery() {
		String query = getIntent().getStringExtra("query");
		query += "&options=";
		String[] typeValues = getResources().getStringArray(R.array.searchTypeValues);
		for (int i = 0; i < options.length; i++) {
			if (options[i].isChecked()) {
				query += typeValues[i] + ",";
			}
		}
		query += "&radius=25";
		return query;
	}

	/**
	 * Builds the same options segment as getQuery for any set of boxes, without the radius.
	 */
	public static String getOptions(Context context, CheckedTextView[] options) {
		String optionsString = "&options=";
		String[] typeValues = context.getResources().getStringArray(R.array.searchTypeValues);
		for (int i = 0; i < options.length; i++) {
			if (options[i].isChecked()) {
				optionsString += typeValues[i] + ",";
			}
		}
		return optionsString;
	}

	private void showResults(Location location) {
		String query = getQuery();
		if (location != null) {
			query += "&lat=" + location.getLatitude();
			query += "&long=" + location.getLongitude();
		}
		String attributes = getIntent().getStringExtra("attributes");
		// Attributes go last, after the optional coordinates.
		if (attributes != null)
			query += attributes;
		task = new LocationSearchTask(ActivitySearchOptions.this, getResources().getString(R.string.resultsSubheader));
		task.execute(query);
	}	

	@Override
	public void onProviderDisabled(String provider) {
		Toast.makeText(this, "GPS is Disabled", Toast.LENGTH_SHORT).show();
	}
	@Override
	public void onProviderEnabled(String provider) {
	}
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}
}

/*
 * Shows location search results passed in as a serialized LocationsList under the "data" extra,
 * grouped into sections of an expandable list. All sections stay expanded, and tapping an entry
 * opens ActivityLocationDetail for that LocationItem. A missing list closes the screen; an empty
 * first list shows a dialog from getFinishDialog instead.
 */
package com.dralarex.android.lfcuv2;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dralarex.locations.LocationItem;
import com.dralarex.locations.LocationSectionListAdapter;
import com.dralarex.locations.LocationsList;
import com.dralarex.util.CustomAlertDialog;

public class ActivitySearchResults extends MshiftMenuActivity {

	private Object data;
	private String errorMsg;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.expandablelistview);
		// display header
		String header = getResources().getString(R.string.locations);
		TextView headerView = (TextView)findViewById(R.id.header);
		headerView.setText(header);

		// Add subheader if needed
		data = getIntent().getSerializableExtra("data");
		if (data == null) {
			Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
			finish();
		} else {
			String subheader = getIntent().getStringExtra("subheader");
			// The subheader is shown only when the extra holds text; otherwise the view keeps the
			// visibility set in the layout.
			if (subheader != null && subheader.length() != 0) {
				TextView subheaderView = (TextView)findViewById(R.id.subheader);
				subheaderView.setText(subheader);
				subheaderView.setVisibility(View.VISIBLE);
			}

			displayList();
		}
	}
	@Override 
	public Object onRetainNonConfigurationInstance() {
		return data;
	}
	public void displayList() {
		// Only the first inner list is checked, so results count as empty exactly when it has no
		// entries.
		if (((LocationsList) data).get(0).size() == 0) {
			AlertDialog dialog = CustomAlertDialog.getFinishDialog(this);
			dialog.setTitle(getResources().getString(R.string.noResults));
			dialog.show();
		} else {
			ExpandableListView lv = (ExpandableListView) findViewById(R.id.expandableListView1);
			final LocationSectionListAdapter adapter = new LocationSectionListAdapter(this, (LocationsList) data);
			lv.setAdapter(adapter);
			lv.setGroupIndicator(null);
			lv.setChildIndicator(null);
			// Every section is expanded, and returning true from the group listener consumes the
			// tap so none can collapse.
			for (int i = 0; i < adapter.getGroupCount(); i++) {
				lv.expandGroup(i);
			}
			lv.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
				@Override
				public boolean onGroupClick(ExpandableListView parent, View v,
						int groupPosition, long id) {
					return true;
				}
			});
			lv.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
				@Override
				public boolean onChildClick(ExpandableListView parent, View v,
						int groupPosition, int childPosition, long id) {
					// The tapped item and the locations header are sent as extras to the detail
					// screen.
					LocationItem child = adapter.getChild(groupPosition, childPosition);
					Intent i = new Intent(ActivitySearchResults.this, ActivityLocationDetail.class);
					i.putExtra("header", ActivitySearchResults.this.getResources().getString(R.string.locations));
					i.putExtra("data", child);
					ActivitySearchResults.this.startActivity(i);
					return true;
				}
			});

		}
	}
	// FINISH ACTIVITY
	public void onClickBack(View v) {
		finish();
	}
}

/*
 * Shows the locations menu as a list built from the locationsMenu array and acts on the chosen
 * row. The first two rows run a LocationSearchTask on the branch or ATM stack URL from
 * MshiftUtility.getStack, using the row's label as subheader. The third row opens
 * ActivityLocationByAddress with the locator stack as its base query. The running task is kept in
 * a field so onPause can cancel it.
 */
package com.dralarex.android.lfcuv2;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dralarex.locations.LocationSearchTask;
import com.dralarex.util.CustomListAdapter;
import com.dralarex.util.MshiftUtility;

public class ActivityLocationsMenu extends MshiftMenuActivity {
	private LocationSearchTask task;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// display the listview
		setContentView(R.layout.listview);		
		
		String header = getResources().getString(R.string.locations);

		TextView headerView = (TextView) findViewById(R.id.header);		
		headerView.setText(header);

		displayList();
	}
	
	protected void onPause() {
		// Cancelling on pause stops a search whose results would otherwise arrive after the user
		// leaves. task stays null until a row that starts a search is tapped.
		if(task!=null){
			task.cancel(true);
		}
		super.onPause();
	}
	
	public void onClickBack(View v){
		finish();
	}
	
	public void displayList() {		
		ListView lv = (ListView) findViewById(R.id.listView1);
		// The row labels come from the same array later used as subheaders, so its order must
		// match the position checks: 0 branch, 1 ATM, 2 combined.
		String[] items = getResources().getStringArray(R.array.locationsMenu);
		CustomListAdapter aa = new CustomListAdapter(this, items, R.layout.menu_list_item);
		 
        lv.setAdapter(aa);
               
    	/***********************************************************************************
    	 * onItemClick Listener
    	 * 	When a menu item is clicked, perform an appropriate action
    	 * 	depending on the selected position
    	 * ***********************************************************************************/
		lv.setOnItemClickListener(
				new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent,
							View view,
							int position,
							long id) {
						String[] subheaders = getResources().
										getStringArray(R.array.locationsMenu);
						if(position == 0){	// Branch locator
							String url = MshiftUtility.getStack(ActivityLocationsMenu.this, R.string.branchStack);
							task = new LocationSearchTask(
										ActivityLocationsMenu.this,
										subheaders[position]);
							task.execute(url);
						}
						else if(position == 1){	//ATM locator
							String url = MshiftUtility.getStack(ActivityLocationsMenu.this, R.string.atmStack);
							task = new LocationSearchTask(
										ActivityLocationsMenu.this,
										subheaders[position]);
							task.execute(url);
						}
						else if(position == 2){	//Branch and ATM locator
							// The combined search is not run here. ActivityLocationByAddress reads
							// the "query" extra and appends the user's location before running its
							// own task.
							Intent intent = new Intent(
										ActivityLocationsMenu.this,
										ActivityLocationByAddress.class);
							
							String subheader = getResources().getString(R.string.resultsSubheader);
							intent.putExtra("subheader",subheader);
							
							String query = MshiftUtility.getStack(ActivityLocationsMenu.this, R.string.locatorStack);
							
							intent.putExtra("query",query);
							startActivity(intent);
						}
						else {
							// Any position past 2 shows a generic error toast.
							Toast.makeText(
								ActivityLocationsMenu.this,
								getResources().getString(R.string.genericError),
								Toast.LENGTH_LONG).show();
						}
					}
				});		
	}
}

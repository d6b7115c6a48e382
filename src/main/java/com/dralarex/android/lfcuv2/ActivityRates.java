/*
 * Shows one level of a rates tree held in a map keyed by string ids. A launch without an "id"
 * extra downloads and parses the tree in RatesTask and caches it on the application; a launch with
 * an id reuses that cached map. displayList looks up the entry for the current id, which is either
 * a pair of parallel lists that becomes a tappable menu or a RatesData that becomes a fully
 * expanded table. Tapping a menu row starts another ActivityRates with that row's id, so each
 * level of the tree is its own activity on the back stack.
 */
package com.dralarex.android.lfcuv2;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dralarex.rates.RatesData;
import com.dralarex.rates.RatesSectionListAdapter;
import com.dralarex.util.CustomListAdapter;
import com.dralarex.util.CustomXMLParser;
import com.dralarex.util.MshiftUtility;

import java.util.ArrayList;
import java.util.HashMap;

public class ActivityRates extends MshiftMenuActivity {
	
	/**
	 * Entry for the current id; its runtime type decides which layout displayList builds.
	 */
	private Object mapValue;
	private HashMap<String, Object> data;
	private RatesTask task;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.listview);

		TextView header = (TextView) findViewById(R.id.header);
		header.setText(getResources().getString(R.string.rates));
		String id = getIntent().getStringExtra("id");
		task = new RatesTask();
		
		// No id means the root screen, so the tree must be fetched; child screens rely on the root
		// having already stored it on the application.
		if (id == null) {
			task.execute();
		} else {
			data = ((MShiftApplication)getApplication()).getRatesData();
			displayList();
		}	
	}
	
	@Override 
	public Object onRetainNonConfigurationInstance() {
		return data;
	}
	
	public void displayList() {
		if (data == null) {
			Toast.makeText(this, getResources().getString(R.string.parseError), Toast.LENGTH_LONG).show();
			finish();
		} else {
			String id = getIntent().getStringExtra("id");
			// The root entry is stored under "0", the id used when no extra was given.
			if (id == null){
				id = "0";
			}
			mapValue = data.get(id);
			if (mapValue instanceof ArrayList<?>) {
				setContentView(R.layout.listview);
				ListView listView = (ListView) findViewById(R.id.listView1);
				// Index 0 holds the HTML row labels and index 1 holds the ids of the screens they
				// open, matched by position, so row 2 opens ids[2].
				ArrayList<ArrayList<String>> listItem = (ArrayList<ArrayList<String>>) mapValue;
				ArrayList<String> list  = listItem.get(0);
				CharSequence[] items = new CharSequence[list.size()];
				for (int i = 0; i < items.length; i++) {
					items[i] = Html.fromHtml(list.get(i));
				}
				list = listItem.get(1);
				final String[] ids = new String[list.size()];
				for (int i = 0; i < ids.length; i++) {
					ids[i] = list.get(i);
				}	
				listView.setAdapter(new CustomListAdapter(this,items, R.layout.menu_list_item));
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						String nextID = ids[position]; 
						Intent nextIntent = new Intent(ActivityRates.this, ActivityRates.class);
						nextIntent.putExtra("id", nextID);
						startActivity(nextIntent);
					}
				});

			} else if (mapValue instanceof RatesData) {
				RatesData ratesData = (RatesData) mapValue;
				setContentView(R.layout.expandablelistview);
				String subheader = ratesData.getName();
				TextView subheaderView = (TextView)findViewById(R.id.subheader);
				// The name is decoded twice: the first pass turns entities into markup and the
				// second strips it. For example, "&lt;b&gt;Rates" becomes "<b>Rates", then
				// "Rates".
				subheader = Html.fromHtml(Html.fromHtml(subheader).toString()).toString(); 
				subheaderView.setText(subheader);
				subheaderView.setVisibility(View.VISIBLE);
				ExpandableListView lv = (ExpandableListView) findViewById(R.id.expandableListView1);		
				lv.setGroupIndicator(null);
				lv.setChildIndicator(null);
				RatesSectionListAdapter adapter = new RatesSectionListAdapter(ActivityRates.this, ratesData, R.layout.tablelayout);
				lv.setAdapter(adapter);
				// Every group is expanded up front, and the group click listener below returns
				// true to consume the click so a section can't be collapsed.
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
				lv.setOnChildClickListener(null);
			} else {
				Toast.makeText(this, getResources().getString(R.string.invalidType), Toast.LENGTH_LONG).show();
				finish();
				return;
			}

			TextView header = (TextView) findViewById(R.id.header);
			header.setText(getResources().getString(R.string.rates));
		}
	}

	public void onClickBack(View v) {
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Stops the download when the user backs out; a cancelled AsyncTask skips
			// onPostExecute, so displayList is not called on a finishing screen.
			task.cancel(true);
		}
		return super.onKeyDown(keyCode, event);
	}
	class RatesTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected void onPreExecute() {
			findViewById(R.id.progressBar1).setVisibility(View.VISIBLE);
			super.onPreExecute();
		}
		@Override
		protected Void doInBackground(Void... params) {	
			String url = MshiftUtility.getStack(ActivityRates.this, R.string.ratesStack);
			// Runs off the main thread; the map is assigned here and read by displayList only
			// after onPostExecute runs on the UI thread. A null result makes displayList show the
			// parse error and finish.
			data = CustomXMLParser.parseRates(url);
			((MShiftApplication)getApplication()).setRatesData(data);

			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			findViewById(R.id.progressBar1).setVisibility(View.GONE);
			displayList();
			super.onPostExecute(result);
		}
	}

}

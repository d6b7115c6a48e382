/*
 * Shows the deposit accounts stored in the application's RDC map under
 * CustomXMLParser.accountsKey. A tap sends the row's position back to the caller as the "index"
 * extra with RESULT_OK. Only the index travels back, so the caller must look the account up in
 * that same list.
 */
package com.dralarex.android.lfcuv2;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.dralarex.rdc.AccountListAdapter;
import com.dralarex.rdc.RDCAccount;
import com.dralarex.util.CustomXMLParser;

import java.util.ArrayList;

/**
 * Lists the accounts of the RDC session. A tap returns its position as the "index" extra.
 */
public class ActivityAccountSelection extends MshiftMenuActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.listview);
		((TextView) findViewById(R.id.header)).setText(getResources().getString(R.string.accountSelect));

		// The list is read from the shared application object, so it must be stored there before
		// this screen opens. The unchecked cast assumes that key holds an ArrayList of RDCAccount.
		ArrayList<RDCAccount> accounts = (ArrayList<RDCAccount>) ((MShiftApplication) getApplication())
				.getRDC().get(CustomXMLParser.accountsKey);
		ListView lv = (ListView) findViewById(R.id.listView1);
		lv.setAdapter(new AccountListAdapter(this, accounts));
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				setResult(RESULT_OK, new Intent().putExtra("index", position));
				finish();
			}
		});
	}

	/**
	 * Back finishes without setResult, so the caller gets the default canceled result and no
	 * "index" extra.
	 */
	public void onClickBack(View v) {
		finish();
	}
}

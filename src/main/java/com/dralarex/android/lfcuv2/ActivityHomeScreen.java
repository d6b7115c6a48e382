/*
 * The home screen fetches a promotion image in the background on each resume, builds three option
 * rows by hand, and starts the login flow. AdTask starts in onResume and is cancelled in onPause.
 * On success it stores the image and target URL in the application. A tap on the image opens the
 * stored URL, if there is one. onClickLogin checks that both fields are filled, then passes a
 * URL-encoded form body to ActivitySecureWebView as "postData".
 */
package com.dralarex.android.lfcuv2;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dralarex.util.CustomAlertDialog;
import com.dralarex.util.CustomListAdapter;
import com.dralarex.util.CustomXMLParser;
import com.dralarex.util.MshiftUtility;

/**
 * The home screen: the promotion, the login and the rows to Locations, Rates and the near-me
 * search.
 */
public class ActivityHomeScreen extends MshiftMenuActivity {
	/**
	 * Holds the latest promotion fetch. Each onResume replaces it, so onPause cancels only the one
	 * that is running.
	 */
	private AdTask task;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.homescreen);

		findViewById(R.id.adImage).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String url = ((MShiftApplication) getApplication()).getTargetURL();
				// Before a fetch succeeds, or when the promotion carries no target, the tap does
				// nothing.
				if (url != null) {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				}
			}
		});
		displayOptions();
	}

	// The promotion is fetched on every return to the screen; parseAdXML keeps an image it has already.
	// Back here, the secure web view has finished: Home in the options menu opens this screen again.
	@Override
	protected void onResume() {
		super.onResume();
		((MShiftApplication) getApplication()).setAtSecurePage(false);
		task = new AdTask();
		task.execute();
	}

	@Override
	protected void onPause() {
		// cancel(true) interrupts the background fetch and keeps onPostExecute from updating a
		// paused screen.
		task.cancel(true);
		super.onPause();
	}

	// The rows follow the order of items: Locations, Rates, Search near me.
	private void displayOptions() {
		LinearLayout container = (LinearLayout) findViewById(R.id.optionsContainer);
		String[] items = new String[] {
				getResources().getString(R.string.locations),
				getResources().getString(R.string.rates),
				getResources().getString(R.string.searchNearMeHeader) };
		CustomListAdapter adapter = new CustomListAdapter(this, items, R.layout.menu_list_item);
		// Each row is a view taken from the adapter and added to a plain LinearLayout. Each row
		// gets its own listener holding its index.
		for (int i = 0; i < items.length; i++) {
			final int position = i;
			View row = adapter.getView(i, null, container);
			row.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					openOption(position);
				}
			});
			container.addView(row);
		}
	}

	private void openOption(int position) {
		// Indexes 0 and 1 are fixed. Any other index opens the near-me search, which receives the
		// locator stack URL as "query".
		if (position == 0) {
			startActivity(new Intent(this, ActivityLocationsMenu.class));
		} else if (position == 1) {
			startActivity(new Intent(this, ActivityRates.class));
		} else {
			Intent intent = new Intent(this, ActivitySearchOptions.class);
			intent.putExtra("query", MshiftUtility.getStack(this, R.string.locatorStack));
			startActivity(intent);
		}
	}

	public void onClickLogin(View v) {
		String username = ((EditText) findViewById(R.id.usernameText)).getText().toString();
		String password = ((EditText) findViewById(R.id.passwordText)).getText().toString();
		if (username.length() == 0 || password.length() == 0) {
			// When both fields are empty, the username warning is shown, since only one dialog
			// appears.
			int warning = username.length() == 0 ? R.string.missingUserName : R.string.missingPassword;
			AlertDialog dialog = CustomAlertDialog.getDialog(this);
			dialog.setTitle(getResources().getString(warning));
			dialog.show();
		} else {
			Intent intent = new Intent(this, ActivitySecureWebView.class);
			// Uri.encode percent-encodes each value, so "pass 123" becomes pass%20123 and an & or
			// = inside a value cannot split the body.
			intent.putExtra("postData", "username=" + Uri.encode(username)
					+ "&password=" + Uri.encode(password));
			startActivity(intent);
		}
	}

	/**
	 * Fetches the promotion: objs[0] is its image, objs[1] the URL it leads to.
	 */
	class AdTask extends AsyncTask<Void, Void, Object[]> {
		@Override
		protected Object[] doInBackground(Void... params) {
			String url = MshiftUtility.getStack(ActivityHomeScreen.this, R.string.promoStack);
			return CustomXMLParser.parseAdXML(url, (MShiftApplication) getApplication());
		}

		@Override
		protected void onPostExecute(Object[] objs) {
			// A null result or a missing image leaves the stored values and the image view
			// unchanged.
			if (objs != null && objs[0] != null) {
				MShiftApplication app = (MShiftApplication) getApplication();
				app.setAdImage((Bitmap) objs[0]);
				app.setTargetURL((String) objs[1]);
				ImageView adImage = (ImageView) findViewById(R.id.adImage);
				adImage.setImageBitmap((Bitmap) objs[0]);
				adImage.setVisibility(View.VISIBLE);
			}
		}
	}
}

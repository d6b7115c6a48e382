/*
 * Fetches and parses a locations list off the UI thread behind a cancellable "Loading..." dialog,
 * then acts on the result on the UI thread. A null result shows a parse-error toast, a result
 * carrying an error message shows that message in an alert, and an empty result shows a no-results
 * alert. Any other result opens ActivitySearchResults with the data and the subheader. It must be
 * executed with the URL as its first parameter.
 */
package com.dralarex.locations;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.WindowManager;
import android.widget.Toast;

import com.dralarex.android.lfcuv2.ActivitySearchResults;
import com.dralarex.android.lfcuv2.R;
import com.dralarex.util.CustomAlertDialog;
import com.dralarex.util.CustomXMLParser;

public class LocationSearchTask extends AsyncTask<String, Void, LocationsList> {
	private Context context;
	private ProgressDialog pDialog;

	/**
	 * Stays null when the single-argument constructor is used and is passed on unchanged as the
	 * "subheader" extra.
	 */
	private String subheader;

	public LocationSearchTask(Context context) {
		this.context = context;
	}

	public LocationSearchTask(Context context, String subHeader) {
		this(context);
		this.subheader = subHeader;
	}

	@Override
	protected void onCancelled() {
		// Get rid of the dialog
		if (pDialog != null)
			pDialog.dismiss();
		super.onCancelled();
	}

	@Override
	protected void onPreExecute() {
		// Show dialog
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				// Cancelling the task makes AsyncTask call onCancelled instead of onPostExecute,
				// which is where the dialog gets dismissed in that case.
				cancel(true);
			}
		};
		
		pDialog = ProgressDialog.show(context, "", "Loading...", true, true, cancelListener);
		pDialog.setCanceledOnTouchOutside(false);
		pDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		super.onPreExecute();
	}
	
	public LocationsList fetchData(String url)
	{
		return CustomXMLParser.parseLocations(url);
	}

	@Override
	protected LocationsList doInBackground(String... params) {
		// Only the first parameter is read; executing with no parameters throws.
		return fetchData(params[0]);
	}

	@Override
	protected void onPostExecute(LocationsList result) {
		// Dismiss the dialog
		pDialog.dismiss();

		processResult(result);

		super.onPostExecute(result);
	}
	
	private void processResult(LocationsList data) {
		if (data == null) {
			Toast.makeText(context,
					context.getResources().getString(R.string.parseError),
					Toast.LENGTH_LONG).show();
		} else if (data.getErrorMessage() != null) {
			AlertDialog alert = CustomAlertDialog.getDialog(context);
			alert.setTitle(data.getErrorMessage());
			alert.show();
		} else if (data.size() == 0 || data.get(0).size() == 0) {
			AlertDialog alert = CustomAlertDialog.getDialog(context);
			alert.setTitle(context.getResources().getString(R.string.noResults));
			alert.show();
		} else {
			Intent intent = new Intent(context, ActivitySearchResults.class);
			intent.putExtra("subheader", subheader);
			// The whole parsed result travels in the intent, and the next screen reads it back
			// under the "data" key.
			intent.putExtra("data", data);

			// Launch the new Activity
			context.startActivity(intent);
		}
	}
}

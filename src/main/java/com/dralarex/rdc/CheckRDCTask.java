/*
 * Fetches remote-deposit data on a background thread while a cancelable progress dialog is shown,
 * then opens the remote-deposit screen or shows an error. doInBackground runs a GET on the URL
 * passed to execute and parses the XML reply into a map. onPostExecute stores that map on the
 * application object and starts ActivityRemoteDeposit when the map holds at least one account. The
 * request field is shared so that a cancel can abort a call in progress.
 */
package com.dralarex.rdc;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.os.AsyncTask;
import android.webkit.WebView;

import com.dralarex.android.lfcuv2.ActivityRemoteDeposit;
import com.dralarex.android.lfcuv2.MShiftApplication;
import com.dralarex.android.lfcuv2.R;
import com.dralarex.util.CustomAlertDialog;
import com.dralarex.util.CustomXMLParser;
import com.dralarex.util.MshiftUtility;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.client.methods.HttpGet;

public class CheckRDCTask extends AsyncTask<String, Void, HashMap<String, Object>> {
	private Context context;
	private ProgressDialog pDialog;
	/**
	 * Set on the worker thread and read on the UI thread, where a cancel aborts it.
	 */
	private HttpGet request;

	public CheckRDCTask(Context context) {
		this.context = context;
	}
	
	@Override
	protected void onCancelled() {
		if(pDialog!=null)
			pDialog.dismiss();
		if(request!=null)
			request.abort();

		super.onCancelled();
	}

	@Override
	protected void onPreExecute() {
		OnCancelListener listener = new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// Once the task is cancelled, onPostExecute does not run; onCancelled runs on the
				// UI thread instead and dismisses the dialog.
				cancel(true);
				if(request!=null)
					request.abort();
			}
		};

		pDialog = ProgressDialog.show(context, "", "Loading...", true, true, listener);
	}

	@Override
	protected HashMap<String, Object> doInBackground(String... params) {
		// Only the first argument is used, as the URL.
		String url = params[0];
		
		request = new HttpGet(url);
		String xmlText = MshiftUtility.getHttpRequest(request);

		if(xmlText != null) {
			return CustomXMLParser.parseRDCResponse(xmlText, context);
		}
		// A null result sends onPostExecute to the error branch.
		return null;
	}

	@Override
	protected void onPostExecute(HashMap<String, Object> rdc) {
		pDialog.dismiss();
		// The parsed map must carry an account list under accountsKey; an empty list counts as
		// failure.
		if(rdc!=null && ((ArrayList<RDCAccount>)rdc.get(CustomXMLParser.accountsKey)).size() != 0) {
			MShiftApplication app = (MShiftApplication) (((Activity)context).getApplication());
			WebView webview = app.getWebview();
			String url = webview.getUrl();
			
			// Hand the current page to the JavaScript interface when leaving home or login
			if(url.contains("stk=home") || url.contains("stk=login")) {
				webview.loadUrl("javascript:window.HTMLOUT.goHome('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>');");
			}
			app.setRDC(rdc);
			Intent intent = new Intent(context, ActivityRemoteDeposit.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			context.startActivity(intent);
		} else {
			String text = context.getResources().getString(R.string.serverError);
			// When rdc is null the lookup throws and is swallowed, so the generic server-error
			// text stays. Otherwise the server's message replaces it.
			try {
				text=(String) rdc.get(CustomXMLParser.messageKey);
			} catch(Exception e){}
			AlertDialog dialog = CustomAlertDialog.getDialog(context);
			dialog.setMessage(text);
			dialog.show();			
		}
	}
	
}

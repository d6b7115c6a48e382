/*
 * Submits a check deposit on a background thread. It gathers session and member values from the
 * application's stored remote-deposit map, plus the chosen account, the amount and both check
 * images. These are posted as a form, and the reply text is returned. A progress dialog keeps the
 * screen on during the call, and cancelling it aborts the post and sets a flag that the worker and
 * onPostExecute both read. A non-null reply opens ActivityRDCResult for a result, while null shows
 * a cancelled or error title.
 */
package com.dralarex.rdc;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Base64;
import android.widget.EditText;

import com.dralarex.android.lfcuv2.ActivityCamera;
import com.dralarex.android.lfcuv2.ActivityRDCResult;
import com.dralarex.android.lfcuv2.ActivityRemoteDeposit;
import com.dralarex.android.lfcuv2.MShiftApplication;
import com.dralarex.android.lfcuv2.R;
import com.dralarex.util.CustomAlertDialog;
import com.dralarex.util.CustomHttpClient;
import com.dralarex.util.CustomXMLParser;
import com.dralarex.util.MshiftUtility;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

public class RDCDepositTask extends AsyncTask<Void, Void, String> {
	private String amount, xmlText;
	private Context context;
	private RDCAccount current;
	private HttpPost post;
	private HttpClient httpClient;
	private ProgressDialog pdialog;
	/**
	 * Written by the dialog's cancel listener on the UI thread and read by makeDeposit on the
	 * worker thread, hence volatile.
	 */
	private volatile boolean cancelled;

	public RDCDepositTask(Context context, RDCAccount current, String amount, String xmlText) {
		this.context = context;
		this.current = current;
		this.amount = amount;
		this.xmlText = xmlText;
		this.httpClient = CustomHttpClient.getHttpClient();
	}

	@Override
	protected void onPreExecute() {
	    	cancelled = false;
	    	OnCancelListener listener = new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// Aborting the live post makes httpClient.execute fail in the worker, and
				// makeDeposit turns that failure into null.
				if(post!=null) {
					post.abort();
					post = null;
				}
				cancelled = true;
			}
		};
		pdialog = ProgressDialog.show(context, "Contacting Server...", "Please wait while we process your transaction...", true, true, listener);
		// The back key still cancels through the listener; only a touch outside the dialog is
		// ignored.
		pdialog.setCanceledOnTouchOutside(false);
	    	pdialog.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onPreExecute();
	}

	@Override
	protected String doInBackground(Void... params) {
		return makeDeposit();
	}

	@Override
	protected void onPostExecute(String result) {
		pdialog.dismiss();

		if(result!=null) {
			Intent intent = new Intent(context, ActivityRDCResult.class);
			Activity activity = (Activity)context;
			// For these statuses the result screen also receives the account and amount along with
			// the reply.
			if(result.contains("NEEDSCONFIRM") || result.contains("TANDC")) {
				intent.putExtra("account", current);
				// With no amount given, it is rebuilt from the dollar and cent fields of the
				// calling activity, so "12" and "5" give "12.5". Those views must be in the
				// activity's current layout.
				if(amount==null) {
					String dollars = ((EditText)activity.findViewById(R.id.dollarText)).getText().toString();
					String cents = ((EditText)activity.findViewById(R.id.centText)).getText().toString();
					amount = dollars+"."+cents;
				}
				intent.putExtra("amount", amount);
			}
			intent.putExtra("response", result);
			intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			activity.startActivityForResult(intent, ActivityRemoteDeposit.REQUEST_RESULT);
		} else {
			// makeDeposit returns null both after a cancel and on any exception; this flag tells
			// the two cases apart.
			if(cancelled) {
				AlertDialog dialog = CustomAlertDialog.getDialog(context);
				String text=context.getResources().getString(R.string.transactionCancelled);
				dialog.setTitle(text);
				dialog.show();
			} else {
				AlertDialog dialog = CustomAlertDialog.getDialog(context);
				String text=context.getResources().getString(R.string.transactionError);
				dialog.setTitle(text);
				dialog.show();
			}
		}

		super.onPostExecute(result);
	}

	private String makeDeposit() {
		try {
			// Both flags default to "0". When an earlier reply is passed as xmlText, its status,
			// compared case-insensitively, sets at most one of them to "1".
			String needsConfirm = "0";
			String TandC = "0";
			if(xmlText != null) {
				HashMap<String, String> response = CustomXMLParser.parseRDCResult(xmlText);

				String status = response.get("status");
				if(status.equalsIgnoreCase("NEEDSCONFIRM")) {
					needsConfirm = "1";
				} else if(status.equalsIgnoreCase("TANDC")) {
					TandC = "1";
				}
			}

			// Needs the map saved through setRDC, as CheckRDCTask does. The casts assume context
			// is an Activity of this application.
			HashMap<String, Object> rdc = ((MShiftApplication)(((Activity)context).getApplication())).getRDC();

			String sessionId = (String) rdc.get(CustomXMLParser.sessionIdKey);
			String memberName = (String) rdc.get(CustomXMLParser.memberNameKey);
			String memberNumber = (String) rdc.get(CustomXMLParser.memberNumberKey);
			String accountName = current.getAccountName();
			String accountNumber = current.getAccountNumber();
			String accountType = current.getAccountType();
			// Each named image file is re-encoded as JPEG and then as Base64 text before it joins
			// the form.
			String front = encodeImage(ActivityCamera.front);
			String back = encodeImage(ActivityCamera.back);

			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("msdxid",sessionId));
			params.add(new BasicNameValuePair("sAccountHolderNumber",memberNumber));
			params.add(new BasicNameValuePair("sCustomerName",memberName));
			params.add(new BasicNameValuePair("sAcctName",accountName));
			params.add(new BasicNameValuePair("sAcctNumber",accountNumber));
			params.add(new BasicNameValuePair("sAcctType",accountType));
			params.add(new BasicNameValuePair("sCheckAmount",amount));
			params.add(new BasicNameValuePair("front",front));
			params.add(new BasicNameValuePair("back",back));
			params.add(new BasicNameValuePair("sTANDC",TandC));
			params.add(new BasicNameValuePair("sConfirm",needsConfirm));
			// Sends "1" when the app's logging switch is on.
			params.add(new BasicNameValuePair("debug",MshiftUtility.logging?"1":"0"));
			params.add(new BasicNameValuePair("sResponseFormat","xml"));

			MshiftUtility.log("amount", amount);

			String host = MshiftUtility.getStack(context, R.string.secureFile, R.string.rdcSubmitURL);
			MshiftUtility.log("rdc host", host);

			if(post!=null)
				post.abort();

			post = new HttpPost(host);
			// A cancel that lands before this check skips the request and returns null; one that
			// lands during execute aborts the post instead.
			if(!cancelled) {
				post.setEntity(new UrlEncodedFormEntity(params));
				HttpResponse r = httpClient.execute(post);
				return MshiftUtility.request(r);
			}
		} catch (Exception e) {
			// Any failure ends here and yields null, whether it comes from parsing, the stored
			// map, reading images or the network.
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Reads the file from the app's private storage and decodes it to a bitmap. It recompresses
	 * the bitmap at JPEG quality 50 and returns it as URL-safe Base64, which uses - and _ in place
	 * of + and /.
	 */
	private String encodeImage(String filename) throws IOException {
		FileInputStream in = context.openFileInput(filename);
		Bitmap bitmap = BitmapFactory.decodeStream(in);
		in.close();
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 50, baos);
		byte[] imageBytes=baos.toByteArray();
		baos.close();
		// Frees the bitmap's pixel memory once the compressed bytes are captured.
		bitmap.recycle();
		return Base64.encodeToString(imageBytes, Base64.URL_SAFE);
	}
}

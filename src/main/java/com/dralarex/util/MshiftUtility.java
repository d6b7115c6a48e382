package com.dralarex.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.dralarex.android.lfcuv2.BuildConfig;
import com.dralarex.android.lfcuv2.R;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

/**
 * Static helpers shared by the screens and tasks: logging, the connection check, the common
 * dialogs, the server URLs and plain HTTP reads.
 */
public class MshiftUtility {

	public static boolean logging = BuildConfig.DEBUG;

	public static void log(String tag, String message) {
		if (logging)
			Log.d(tag, message);
	}

	public static boolean checkInternetConnection(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static AlertDialog loadCheckConnectionDialog(Activity activity) {
		AlertDialog dialog = CustomAlertDialog.getDialog(activity);
		dialog.setTitle(activity.getResources().getString(R.string.networkHeader));
		dialog.setMessage(activity.getResources().getString(R.string.connectionError));
		return dialog;
	}

	public static AlertDialog loadCheckGPSDialog(Activity activity) {
		AlertDialog dialog = CustomAlertDialog.getDialog(activity);
		dialog.setMessage(activity.getResources().getString(R.string.locationError));
		return dialog;
	}

	public static void showAlert(Context context, String title, String message) {
		AlertDialog dialog = CustomAlertDialog.getDialog(context);
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.show();
	}

	/**
	 * The URL of a public stack: the stack string in the public stacks file on the host.
	 */
	public static String getStack(Context context, int stack) {
		return getStack(context, R.string.msestks, stack);
	}

	public static String getStack(Context context, int file, int stack) {
		Resources r = context.getResources();
		return r.getString(R.string.urlFormat, r.getString(R.string.host), r.getString(file), r.getString(stack));
	}

	/**
	 * The body of the answer to the request, or null when it fails or is aborted.
	 */
	public static String getHttpRequest(HttpGet request) {
		try {
			return request(CustomHttpClient.getHttpClient().execute(request));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static String request(HttpResponse response) throws IOException {
		return EntityUtils.toString(response.getEntity());
	}
}

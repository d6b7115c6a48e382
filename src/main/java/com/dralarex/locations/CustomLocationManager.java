/*
 * Runs a one-shot location search behind a cancellable progress dialog and delivers fixes to the
 * caller's LocationListener. requestLocation starts GPS updates when GPS is on and posts
 * networkChecker after timeToStartNetworkSearch, or at once otherwise. networkChecker then adds
 * network updates and arms the cancelSearch timeout, or alerts when no provider is enabled.
 * Cancelling the dialog, the timeout and outside callers all end in stopSearch. The Handler is
 * built in the constructor, so an instance must be created on a thread with a Looper.
 */
package com.dralarex.locations;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.view.WindowManager;

import com.dralarex.android.lfcuv2.R;
import com.dralarex.util.MshiftUtility;

public class CustomLocationManager {
	private LocationManager mlocManager;
	public ProgressDialog pDialog;
	private Context context;

	/**
	 * Maximum age in milliseconds of a cached GPS fix that getLastLocation still returns; these
	 * static values are shared by every instance.
	 */
	public static int timeWindow = 60000; // 1 minute
	public static int timeToStartNetworkSearch = 10000; // 10 seconds
	public static int timeToCancelSearch = 60000; // 1 minute

	private Handler locationHandler;
	private DialogInterface.OnCancelListener cancelListener;
	private Runnable networkChecker;
	private LocationListener listener;
	private Runnable cancelSearch;

	public CustomLocationManager(Context context, LocationListener listener) {
		mlocManager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		this.context = context;
		this.listener = listener;
		locationHandler = new Handler();

		cancelListener = new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				stopSearch();
				pDialog.dismiss();
			}
		};

		networkChecker = new Runnable() {
			@Override
			public void run() {
				if (mlocManager
						.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
					MshiftUtility.log("locator", "Finding location with network");
					mlocManager.requestLocationUpdates(
							LocationManager.NETWORK_PROVIDER, 0, 0,
							listener);
					// The timeout starts at this check, so with GPS on the search can last up to
					// 10 s + 60 s before cancelSearch fires.
					locationHandler.postDelayed(cancelSearch, timeToCancelSearch);
				} else if (mlocManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
					// With GPS only, there is no network request, just the timeout, while the GPS
					// updates started in requestLocation keep running.
					locationHandler.postDelayed(cancelSearch, timeToCancelSearch);
				} else {
					stopSearch();
					MshiftUtility.showAlert(context, "Location Error",
							context.getResources()
									.getString(R.string.locationError));
				}
			}
		};

		// Fires when nothing has called stopSearch within timeToCancelSearch of the network check;
		// the error text goes in as the alert title with an empty message.
		cancelSearch = new Runnable() {
			@Override
			public void run() {
				stopSearch();
				MshiftUtility.showAlert(context,
						context.getResources().getString(
								R.string.locationError), "");
			}
		};
	}

	/**
	 * Removing the callbacks stops a pending networkChecker from registering network updates, or
	 * cancelSearch from alerting, after the search has already ended.
	 */
	public void stopSearch() {
		if (pDialog != null)
			pDialog.dismiss();
		mlocManager.removeUpdates(listener);
		locationHandler.removeCallbacks(networkChecker);
		locationHandler.removeCallbacks(cancelSearch);
	}

	public Location getLastLocation() {
		Location lastLocGPS = mlocManager
				.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		// Example with timeWindow 60000: a fix taken 90000 ms ago is discarded and null is
		// returned. Only the GPS provider's cache is checked.
		if (lastLocGPS == null || System.currentTimeMillis() - lastLocGPS.getTime() > timeWindow)
			lastLocGPS = null;

		return lastLocGPS;
	}
	
	public boolean isLocationAvailable()
	{
		return mlocManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
				|| mlocManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}

	public void requestLocation() {
		// Each call builds a new dialog and overwrites pDialog, so only the latest dialog is
		// dismissed by stopSearch.
		pDialog = ProgressDialog.show(context, "", "Acquiring your location...", true,
				true, cancelListener);
		pDialog.setCanceledOnTouchOutside(false);
		pDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		if (mlocManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			mlocManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0,
					listener);
			// With GPS on, the timeline is: GPS updates from 0 s, network check at 10 s, timeout
			// at 70 s.
			locationHandler.postDelayed(networkChecker, timeToStartNetworkSearch);
		} else {
			locationHandler.postDelayed(networkChecker, 0);
		}
	}

}

/*
 * Stand-in for the Maps add-on's MapActivity, which no registry serves: an Activity that hosts a
 * MapView. Only the members that the app calls.
 */
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {

	protected abstract boolean isRouteDisplayed();
}

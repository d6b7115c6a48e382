/*
 * Checks the options menu on the app's screens by clicking items and reading the class name of the
 * activity each click starts. The contact and about items are followed into web content, where the
 * test checks the header and the URL built from the host string. Leaving the secure page through
 * its native home link is tested separately from the menu. The deposit item stays hidden until the
 * application holds an RDC session map.
 */
package com.dralarex.android.lfcuv2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

import java.util.HashMap;

public class OptionsMenuTest extends AppTestCase {

	/**
	 * Clicks the item and returns the class name of the next started activity, or null when the
	 * click started nothing; the null case lets a test assert that an item pointing at the current
	 * screen does nothing.
	 */
	private static String startedBy(MshiftMenuActivity activity, int item) {
		shadowOf(activity).clickMenuItem(item);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		return intent == null ? null : intent.getComponent().getClassName();
	}

	@Test
	public void itemsOpenTheirScreens() {
		ActivityRates rates = start(ActivityRates.class);
		assertEquals(ActivityLocationsMenu.class.getName(), startedBy(rates, R.id.findus));
		assertEquals(ActivityHomeScreen.class.getName(), startedBy(rates, R.id.home));

		// Contact is launched in full, so its header view and the URL the web view actually loaded
		// can be checked, not just the intent extras.
		shadowOf(rates).clickMenuItem(R.id.contactUs);
		ActivityContentWebView contact = startNext(rates, ActivityContentWebView.class);
		assertEquals(str(R.string.contact), ((TextView) contact.findViewById(R.id.header)).getText().toString());
		assertEquals("http://" + str(R.string.host) + "/msestks?stk=contactus",
				shadowOf((WebView) contact.findViewById(R.id.webview)).getLastLoadedUrl());

		// About is only checked through its intent: the "header" and "url" extras that the content
		// screen reads.
		shadowOf(rates).clickMenuItem(R.id.aboutUs);
		Intent about = nextStarted(rates);
		assertEquals(str(R.string.aboutUs), about.getStringExtra("header"));
		assertEquals("http://" + str(R.string.host) + "/msestks?stk=aboutus", about.getStringExtra("url"));

		ActivityLocationsMenu locations = start(ActivityLocationsMenu.class);
		// On the locations screen, find-us starts no new activity.
		assertEquals(null, startedBy(locations, R.id.findus));
	}

	@Test
	public void homeAfterLeavingTheSecurePageOpensTheHomeScreen() {
		ActivitySecureWebView secure = start(ActivitySecureWebView.class,
				new Intent(RuntimeEnvironment.getApplication(), ActivitySecureWebView.class).putExtra("postData", "username=member&password=pass123"));
		WebView view = secure.findViewById(R.id.webview);
		// Feeds the client a home link with nativeapp=true as if the page had followed it; the
		// secure activity must finish and start the home screen.
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "http://" + str(R.string.host) + "/msestks?stk=home&nativeapp=true");
		assertTrue(secure.isFinishing());
		startNext(secure, ActivityHomeScreen.class);
		assertEquals(ActivityHomeScreen.class.getName(), startedBy(start(ActivityRates.class), R.id.home));
	}

	@Test
	public void depositShowsOnlyWithAnRdcSession() {
		ActivityRates rates = start(ActivityRates.class);
		// A hand-made RoboMenu lets the test call onCreateOptionsMenu and onPrepareOptionsMenu
		// directly and recheck visibility after the session changes.
		Menu menu = new RoboMenu(rates);
		rates.onCreateOptionsMenu(menu);
		rates.onPrepareOptionsMenu(menu);
		assertFalse(menu.findItem(R.id.rdc).isVisible());

		((MShiftApplication) rates.getApplication()).setRDC(new HashMap<String, Object>());
		// Visibility changes only when onPrepareOptionsMenu runs again; an empty map is enough to
		// show the deposit item.
		rates.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.rdc).isVisible());
		assertEquals(ActivityRemoteDeposit.class.getName(), startedBy(rates, R.id.rdc));
	}
}

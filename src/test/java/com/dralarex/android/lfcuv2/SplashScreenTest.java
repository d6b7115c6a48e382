/*
 * Robolectric tests of the splash activity, each starting it through launch(), which builds and
 * sets up SplashScreen and then advances the main looper by three seconds so that anything it has
 * scheduled in that time has run. Online, the next started activity must be ActivityHomeScreen and
 * the splash must be finishing. Offline, a dialog with the connection-error text must appear
 * instead, nothing may start, and its negative button must finish the splash. The search-key test
 * skips that wait.
 */
package com.dralarex.android.lfcuv2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

public class SplashScreenTest extends AppTestCase {

	private SplashScreen launch() {
		SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
		return splash;
	}

	@Test
	public void opensHomeScreenWhenOnline() {
		SplashScreen splash = launch();
		assertEquals(ActivityHomeScreen.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
		assertTrue(splash.isFinishing());
	}

	@Test
	public void offlineShowsTheConnectionDialogWhoseCancelFinishes() {
		ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network is how the shadow connectivity manager reports that the device is
		// offline.
		shadowOf(manager).setActiveNetworkInfo(null);
		SplashScreen splash = launch();
		AlertDialog dialog = shownDialog();
		assertEquals(str(R.string.connectionError), shadowOf(dialog).getMessage().toString());
		assertEquals(null, shadowOf(splash).getNextStartedActivity());

		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// Idling runs whatever the click left queued on the main looper before isFinishing() is
		// checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(splash.isFinishing());
	}

	@Test
	public void searchKeyShowsTheHost() {
		SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		splash.onKeyDown(KeyEvent.KEYCODE_SEARCH, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SEARCH));
		assertEquals(str(R.string.host), ((TextView) splash.findViewById(R.id.serverText)).getText().toString());
	}
}

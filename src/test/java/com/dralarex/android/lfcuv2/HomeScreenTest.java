/*
 * Robolectric tests of the home screen against the server at R.string.host. They check that the
 * promotion appears, that tapping it opens its target, and that each option row starts the right
 * activity with the right extras. They also check that login warns about each missing field in
 * turn, then starts the secure web view with an encoded form body.
 */
package com.dralarex.android.lfcuv2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import org.junit.Test;

public class HomeScreenTest extends AppTestCase {

	@Test
	public void showsThePromotionAndOpensItsTargetAndTheRows() {
		ActivityHomeScreen home = start(ActivityHomeScreen.class);
		ImageView ad = (ImageView) home.findViewById(R.id.adImage);
		// The promotion arrives through AdTask, so the test idles until the image view becomes
		// visible.
		waitFor(() -> ad.getVisibility() == View.VISIBLE);
		assertNotNull(((BitmapDrawable) ad.getDrawable()).getBitmap());

		ad.performClick();
		// getNextStartedActivity consumes each recorded intent, so every click below is checked
		// against its own intent.
		Intent target = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, target.getAction());
		assertEquals("http://" + str(R.string.host) + "/msestks?stk=aboutus", target.getDataString());

		LinearLayout rows = (LinearLayout) home.findViewById(R.id.optionsContainer);
		rows.getChildAt(0).performClick();
		assertEquals(ActivityLocationsMenu.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		rows.getChildAt(1).performClick();
		assertEquals(ActivityRates.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		rows.getChildAt(2).performClick();
		Intent nearMe = shadowOf(home).getNextStartedActivity();
		assertEquals(ActivitySearchOptions.class.getName(), nearMe.getComponent().getClassName());
		assertEquals("http://" + str(R.string.host) + "/msestks?stk=locator", nearMe.getStringExtra("query"));
	}

	@Test
	public void loginAsksForMissingFieldsThenPostsThemToTheLoginStack() {
		ActivityHomeScreen home = start(ActivityHomeScreen.class);
		EditText username = (EditText) home.findViewById(R.id.usernameText);
		EditText password = (EditText) home.findViewById(R.id.passwordText);

		// With both fields empty, the username warning comes first; filling the username then
		// brings up the password warning.
		button(home, R.string.loginBtn).performClick();
		assertEquals(str(R.string.missingUserName), titleOf(shownDialog()).toString());
		username.setText("member");
		button(home, R.string.loginBtn).performClick();
		assertEquals(str(R.string.missingPassword), titleOf(shownDialog()).toString());

		password.setText("pass 123");
		button(home, R.string.loginBtn).performClick();
		Intent secure = nextStarted(home);
		assertEquals(ActivitySecureWebView.class.getName(), secure.getComponent().getClassName());
		// The space in the password is sent as %20 by Uri.encode.
		assertEquals("username=member&password=pass%20123", secure.getStringExtra("postData"));
	}
}

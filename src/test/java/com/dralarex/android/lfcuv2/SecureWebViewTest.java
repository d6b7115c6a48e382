/*
 * Tests ActivitySecureWebView with the Browser shadow, which records posted form bodies and
 * javascript: URLs instead of running them. No page really loads, so login() fetches the page from
 * the test server with the posted body. script() plays the page: it reads which HTMLOUT bridge
 * method the last javascript: URL calls and invokes it with given HTML. bridge() calls bridge
 * methods the way WebView does, on a separate thread, then idles the main looper so any UI work
 * they post runs before the checks. Each login replaces the activity, view, shadow, page and
 * session id fields.
 */
package com.dralarex.android.lfcuv2;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dralarex.rdc.RDCAccount;
import com.dralarex.server.MobileServer;
import com.dralarex.util.CustomXMLParser;
import com.dralarex.util.MshiftUtility;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@Config(shadows = SecureWebViewTest.Browser.class)
public class SecureWebViewTest extends AppTestCase {
	private final MShiftApplication app = (MShiftApplication) RuntimeEnvironment.getApplication();
	private ActivitySecureWebView activity;
	private WebView view;
	private Browser browser;
	private String page, msdxid;

	@Test
	public void logsInAndFollowsLinks() throws Exception {
		login("member", "pass123");
		assertEquals(MshiftUtility.getStack(activity, R.string.secureFile, R.string.loginStack), view.getUrl());
		assertEquals("username=member&password=pass123", browser.body);
		assertTrue(page, page.contains("Welcome, Alex Morgan"));

		WebViewClient client = shadowOf(view).getWebViewClient();
		// A same-site link returns false so the web view loads it. A tel link becomes ACTION_VIEW
		// with the digits only, and an outside link opens in another app.
		assertFalse(client.shouldOverrideUrlLoading(view, href("Accounts")));
		assertTrue(client.shouldOverrideUrlLoading(view, href("Call (512) 555-0142")));
		Intent call = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, call.getAction());
		assertEquals("tel:5125550142", call.getDataString());
		assertTrue(client.shouldOverrideUrlLoading(view, "http://example.com/offers"));
		assertEquals("http://example.com/offers", shadowOf(activity).getNextStartedActivity().getDataString());

		// The back-to-app link finishes the activity and starts the native home screen.
		assertTrue(client.shouldOverrideUrlLoading(view, href("Back to the App")));
		assertTrue(activity.isFinishing());
		assertEquals(ActivityHomeScreen.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void backKeyAndLogOutEndTheSession() throws Exception {
		login("member", "pass123");
		app.setRDC(new HashMap<>());
		// Back is handled by loading a script that hands the page's back URL to HTMLOUT.back.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(browser.script.contains("window.HTMLOUT.back(url)"));
		// A non-empty URL is loaded; an empty one asks whether to log out.
		bridge("back", href("Accounts"));
		assertEquals(href("Accounts"), view.getUrl());
		bridge("back", "");
		AlertDialog dialog = shownDialog();
		assertEquals(str(R.string.logOutMessage), shadowOf(dialog).getMessage());
		// Confirming logout finishes the activity and clears the RDC session.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(activity::isFinishing);
		assertNull(app.getRDC());

		login("member", "pass123");
		app.setRDC(new HashMap<>());
		// After the Log Out page finishes loading, the app runs checkSessionExpired on it, and a
		// normal logout shows no toast.
		String loggedOut = logOut();
		assertTrue(activity.isFinishing());
		assertNull(app.getRDC());
		assertEquals("checkSessionExpired", script(loggedOut));
		assertNull(ShadowToast.getTextOfLatestToast());

		login("member", "pass123");
		// Once the server has been reset, the same logout check shows the sessionExpired toast.
		server.reset();
		script(logOut());
		assertEquals(str(R.string.sessionExpired), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void homeFromTheMenuReturnsToTheSecureHome() throws Exception {
		login("member", "pass123");
		assertTrue(shadowOf(activity).clickMenuItem(R.id.home));
		// Home runs checkLogin on the current page, and a logged-in page loads the secure home
		// stack with the session id.
		assertEquals("checkLogin", script(page));
		assertEquals(MshiftUtility.getStack(activity, R.string.secureHomeStack) + "&msdxid=" + msdxid, view.getUrl());

		shadowOf(activity).clickMenuItem(R.id.home);
		// If the page is the login page instead, home finishes and returns to the native home
		// screen.
		script(fetch(MshiftUtility.getStack(activity, R.string.secureFile, R.string.loginStack), null));
		assertTrue(activity.isFinishing());
		assertEquals(ActivityHomeScreen.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void depositLinkOpensDepositWithTheMembersAccounts() throws Exception {
		login("member", "pass123");
		assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, href("Deposit a Check")));
		// getRDC requests rdcaccounts with the session id, stores the accounts and starts the
		// deposit screen, and the page gets a goHome script.
		assertEquals("getRDC", script(page));
		assertEquals(ActivityRemoteDeposit.class.getName(), nextStarted(activity).getComponent().getClassName());
		List<RDCAccount> accounts = (List<RDCAccount>) app.getRDC().get(CustomXMLParser.accountsKey);
		assertEquals(List.of("Share Savings", "Checking"), accounts.stream().map(RDCAccount::getAccountName).toList());
		assertTrue(browser.script.contains("window.HTMLOUT.goHome("));
		assertTrue(server.requests().contains("GET /secure?stk=rdcaccounts&msdxid=" + msdxid));
	}

	@Test
	public void depositRefusalsShowTheReason() throws Exception {
		login("newmember", "pass456");
		// Refusals shown: a member with no eligible accounts, a logged-out session, and a stopped
		// server. None leaves a session or starts an activity.
		assertEquals("No accounts are eligible for mobile deposit.", refusal());
		login("member", "pass123");
		fetch(href("Log Out"), null);
		assertEquals("Your session has expired. Please log in again.", refusal());
		MobileServer.stop();
		assertEquals(str(R.string.serverError), refusal());
		assertNull(app.getRDC());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	private String refusal() throws Exception {
		bridge("getRDC", page);
		// Waits until the progress dialog has been replaced by the result alert, then confirms it
		// and returns its message.
		waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		AlertDialog dialog = shownDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> !dialog.isShowing());
		return shadowOf(dialog).getMessage().toString();
	}

	private void login(String user, String password) throws Exception {
		activity = start(ActivitySecureWebView.class, new Intent(app, ActivitySecureWebView.class)
				.putExtra("postData", "username=" + user + "&password=" + password));
		view = activity.findViewById(R.id.webview);
		browser = Shadow.extract(view);
		page = fetch(view.getUrl(), browser.body);
		// The greedy match keeps the last msdxid in the page, across newlines; with no match the
		// whole page is left unchanged.
		msdxid = page.replaceAll("(?s).*msdxid=(\\w+).*", "$1");
	}

	/** Follows the Log Out link: the page that it loads, once the app has seen it finish loading. */
	private String logOut() throws Exception {
		String logout = href("Log Out");
		String loaded = fetch(logout, null);
		shadowOf(view).getWebViewClient().onPageFinished(view, logout);
		return loaded;
	}

	private String href(String text) {
		Matcher link = Pattern.compile("<a href=\"([^\"]+)\">" + Pattern.quote(text) + "<").matcher(page);
		assertTrue(text, link.find());
		return link.group(1);
	}

	/** The page's script: hands the page to the bridge method that the javascript: URL the app loaded calls. */
	private String script(String html) throws Exception {
		// The greedy prefix picks the last window.HTMLOUT.name( call in the recorded script.
		String method = browser.script.replaceAll("(?s).*window\\.HTMLOUT\\.(\\w+)\\(.*", "$1");
		bridge(method, html);
		return method;
	}

	/** As WebView's bridge does: only methods marked @JavascriptInterface, run on the bridge's own thread. */
	private void bridge(String method, String argument) throws Exception {
		Object bridge = shadowOf(view).getJavascriptInterface("HTMLOUT");
		Method m = bridge.getClass().getMethod(method, String.class);
		// Fails if the method lacks the annotation, since a page could not call it.
		assertTrue(method + " is hidden from the page", m.isAnnotationPresent(JavascriptInterface.class));
		// The array lets the thread report its error; getCause unwraps the
		// InvocationTargetException.
		Throwable[] failure = new Throwable[1];
		Thread thread = new Thread(() -> {
			try {
				m.invoke(bridge, argument);
			} catch (ReflectiveOperationException e) {
				failure[0] = e.getCause();
			}
		}, "JavaBridge");
		thread.start();
		// Joining makes the call synchronous before the looper is idled.
		thread.join();
		if (failure[0] != null)
			throw new AssertionError(failure[0]);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A browser that posts forms, and runs javascript: URLs in the page it is at. */
	@Implements(WebView.class)
	public static class Browser extends ShadowWebView {
		String body, script;

		@Implementation
		protected void postUrl(String url, byte[] data) {
			// The posted form is recorded as text, then loaded like an ordinary URL.
			body = new String(data, UTF_8);
			loadUrl(url);
		}

		@Implementation
		@Override
		protected void loadUrl(String url) {
			// javascript: URLs are only recorded, for script() to act on.
			if (url.startsWith("javascript:"))
				script = url;
			else
				super.loadUrl(url);
		}
	}
}

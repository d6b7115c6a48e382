/*
 * Hosts the logged-in web banking session in one WebView and links it to native screens. login
 * posts the intent's postData to the login URL, turns on JavaScript with a bridge object named
 * HTMLOUT, and stores the WebView in the application so the static helpers and the menu base class
 * can reach it. Native code gets the page's HTML by loading javascript: URLs that call back into
 * HTMLOUT methods. Those methods look for markers such as stk=exit and msdxid=, then load URLs,
 * start activities or finish. LoadLinkInView routes each navigation by markers in its URL, and
 * endRDC resets the shared remote-deposit state when the session view is left.
 */
package com.dralarex.android.lfcuv2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.dralarex.rdc.CheckRDCTask;
import com.dralarex.util.MshiftUtility;

import java.util.HashMap;

public class ActivitySecureWebView extends MshiftMenuActivity {
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent i = getIntent();
		login(i);
	}
	
	
	@Override
	protected void onNewIntent (Intent intent) {
		super.onNewIntent(intent);
		// A new intent without postData leaves the current session page as it is; only a new login
		// payload rebuilds the view.
		if (intent.getStringExtra("postData") != null) {
			login(intent);
		}		
	}
	
	
	/**
	 * The content view is rebuilt on each call, so a second login replaces the earlier WebView,
	 * and the application's stored WebView is pointed at the new one at the end.
	 */
	private void login(Intent i) {
		setContentView(R.layout.webview_full);
		CookieSyncManager.createInstance(this);

		WebView webview = (WebView)findViewById(R.id.webview);
		webview.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY); // remove webview padding

		webview.getSettings().setJavaScriptEnabled(true);
		// Page scripts reach MyJavaScriptInterface as window.HTMLOUT, and every javascript: URL in
		// this class and in the menu base class depends on that name.
		webview.addJavascriptInterface(new MyJavaScriptInterface(), "HTMLOUT");
		webview.getSettings().setSupportZoom(false);
		webview.setWebViewClient(new LoadLinkInView());
		webview.requestFocus();
		String loginURL = MshiftUtility.getStack(this, R.string.secureFile, R.string.loginStack);


		// The postData extra, turned into bytes with the named encoding, is sent as the POST body
		// to the login stack URL.
		webview.postUrl(loginURL, org.apache.http.util.EncodingUtils.getBytes(i.getStringExtra("postData"), "BASE64"));
		
		((MShiftApplication) getApplication()).setWebview(webview);
	}
	
	@Override
	protected void onResume () {
		// Marks the secure page as active. The menu base class reads this flag to send its home
		// item back here, and endRDC clears it.
		super.onResume();
		((MShiftApplication) getApplication()).setAtSecurePage(true);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // The page handles Back. The script reads the href of the first element named Back, else
	    // the first named Home, else uses an empty string, and passes it to HTMLOUT.back, which
	    // loads it or offers to log out. Returning true keeps the activity from closing.
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	        ((MShiftApplication) getApplication()).getWebview().loadUrl("javascript:var back = document.getElementsByName('Back')[0]; var home = document.getElementsByName('Home')[0]; var url = '';" +
	                "if (back != null) url = back.href;" +
	                "else if (home != null) url = home.href;" +
	                "window.HTMLOUT.back(url);");

	        return true;
	    }
	    return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Resets the remote-deposit state held by the application. It clears the RDC data and the
	 * pictures flag, finishes any tracked deposit and camera activities before dropping their
	 * references, and marks the secure page as left.
	 */
	public static void endRDC(Activity activity) {
		
		MShiftApplication application = ((MShiftApplication) activity.getApplication());
		
		application.setRDC(null);
		application.setPicturesTaken(false);
		
		if (application.getRdcActivity() != null) application.getRdcActivity().finish();
		
		application.setRdcActivity(null);
		
		if (application.getCameraActivity() != null) application.getCameraActivity().finish();
		
		application.setCameraActivity(null);
		
		application.setAtSecurePage(false);
	}
	
	public static void loadRDC(Activity activity) {

		HashMap<String, Object> rdc = ((MShiftApplication) activity.getApplication()).getRDC();
		
		// With no cached RDC data, the page HTML is sent to getRDC, which builds the deposit
		// request URL and starts CheckRDCTask. With data present, the deposit screen is brought to
		// the front instead.
		if (rdc == null) {
			
			((MShiftApplication) activity.getApplication()).getWebview().loadUrl("javascript:window.HTMLOUT.getRDC('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>');");
		
		}
		else {	

			Intent i = new Intent(activity, ActivityRemoteDeposit.class);
		
			i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			activity.startActivity(i);
		}	
	}
	
	public static void goHome(Activity activity) {
		
	    // The home screen is started with FLAG_ACTIVITY_REORDER_TO_FRONT, so an existing instance
	    // in the task is moved forward instead of a second one being created.
	    activity.finish();
		Intent intent = new Intent(activity, ActivityHomeScreen.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		activity.startActivity(intent);
	}
	
	
	/**
	 * Page scripts call these methods on a WebView background thread, so each one posts its work
	 * to the UI thread with runOnUiThread before it touches views or activities.
	 */
	class MyJavaScriptInterface
	{
		@JavascriptInterface
		public void checkLogin(String html) {
			runOnUiThread(new Runnable() { public void run() {

			try {
				
				// When the HTML contains stk=exit, its session id is copied into the secure home
				// URL and loaded. Otherwise this view finishes and the native home screen is
				// shown.
				if (html.contains("stk=exit")) {
	
					String startString = "msdxid=";
					// lastIndexOf picks the final msdxid= in the page. For HTML ending in
					// ...msdxid=AB12&stk=exit, start points at A and end at the next &, which
					// gives &msdxid=AB12. If no & follows, end is -1, substring throws, and the
					// catch below prints the trace.
					int start = html.lastIndexOf(startString) + startString.length();
					int end = html.indexOf("&", start);
	
					String msdxid = "&msdxid=" + html.substring(start, end);
	
					String url = MshiftUtility.getStack(ActivitySecureWebView.this, R.string.secureHomeStack) + msdxid;
	
					WebView webview = (WebView)findViewById(R.id.webview);
					webview.loadUrl(url);
				
				} else {
					
	    			finish();
					Intent intent = new Intent(ActivitySecureWebView.this, ActivityHomeScreen.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivity(intent);
				}
				
			} catch (Exception e) {

				e.printStackTrace();
			}
			}});
		}
		
	    @JavascriptInterface
	    public void back(String backLink) {
	    	runOnUiThread(new Runnable() { public void run() {
	    	
	    	MshiftUtility.log("backUrl", backLink);
	    	
	    	// A blank link means the page had neither a Back nor a Home element, so the user is
	    	// asked whether to log out. Yes clears the RDC state and closes this activity.
	    	if (backLink.trim().length() != 0) {
	    		((MShiftApplication) getApplication()).getWebview().loadUrl(backLink);
	    	}
	    	else {

	            AlertDialog dialog = new AlertDialog.Builder(ActivitySecureWebView.this).create();
	            dialog.setMessage(getResources().getString(R.string.logOutMessage));
	            dialog.setButton(DialogInterface.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener() {
				        public void onClick(DialogInterface dialog, int which) {
			        		
			        		endRDC(ActivitySecureWebView.this);
			        		finish();			        		
				        }
				});
	       
	            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						
						dialog.cancel();						
					}
				});
	            dialog.show();
	        }
	    	}});
	    }
	    
		@JavascriptInterface
		public void checkIfAtPublic(String html) {
			runOnUiThread(new Runnable() { public void run() {

			// Called after a stk=home page loads. If the HTML has no stk=exit, the session view is
			// closed and the RDC state reset. The home screen is started only when the HTML also
			// lacks stk=home.
			if (!html.contains("stk=exit")) {
				
	    		finish();
				endRDC(ActivitySecureWebView.this);
				if (!html.contains("stk=home")) {
		    		Intent intent = new Intent(ActivitySecureWebView.this, ActivityHomeScreen.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivity(intent);
				}
			}
			}});
		}
		
		@JavascriptInterface
		public void checkSessionExpired(String html) {
			runOnUiThread(new Runnable() { public void run() {

			// Only the exact text Session expired in the HTML triggers the toast.
			if (html.contains("Session expired")) {
				
	      		Toast.makeText(ActivitySecureWebView.this, getResources().getString(R.string.sessionExpired), Toast.LENGTH_LONG).show();
			}
			}});
		}
		
	    @JavascriptInterface
	    public void getRDC(String html) {
	    	runOnUiThread(new Runnable() { public void run() {
	    	
	    	// Uses the same msdxid extraction as checkLogin, here appended to the RDC request URL.
	    	// A page without stk=exit makes no request.
	    	if (html.contains("stk=exit")) {

	    		String startString = "msdxid=";
				int start = html.lastIndexOf(startString) + startString.length();
				int end = html.indexOf("&", start);
				
	    		
				String msdxid = "&msdxid=" + html.substring(start, end);					
				String url = MshiftUtility.getStack(ActivitySecureWebView.this, R.string.secureFile, R.string.rdcReqURL) + msdxid;
	    				 											
	    		MshiftUtility.log("rdc", "host = " + url);
	    		new CheckRDCTask(ActivitySecureWebView.this).execute(url);
	    	}
	    	}});
	    }
	    
	    @JavascriptInterface
	    public void goHome(String html) {
	    	runOnUiThread(new Runnable() { public void run() {

			// Reloads the secure home page with the session id taken from the HTML. Without
			// stk=exit, nothing happens.
			if (html.contains("stk=exit")) {
			
				String startString = "msdxid=";
				int start = html.lastIndexOf(startString) + startString.length();
				int end = html.indexOf("&", start);
				
	    		
				String msdxid = "&msdxid=" + html.substring(start, end);					
				String url = MshiftUtility.getStack(ActivitySecureWebView.this, R.string.secureHomeStack) + msdxid;
	    				 											
	    		((MShiftApplication) getApplication()).getWebview().loadUrl(url);
			}
	    	}});
	    }
	}
	
	
	/**
	 * Routes WebView navigation by markers in the URL, and drives the progress bar and the session
	 * checks around each page load.
	 */
	class LoadLinkInView extends WebViewClient {

	    @Override
	    public void onPageStarted(WebView view, String url, Bitmap favicon) {
	    	
	    	View progress = ActivitySecureWebView.this.findViewById(R.id.progressBar1);
	    	
	    	// A URL containing i= loads without showing the progress bar.
	    	if (url.contains("i=") == false && progress != null) {
	    		
	    		ActivitySecureWebView.this.findViewById(R.id.progressBar1).setVisibility(View.VISIBLE);
	    	}
	    	
	    	// The stk=homebase test is needed because that text also contains stk=home. Only a
	    	// home URL that also carries nativeapp=true leaves the web session for the native home
	    	// screen.
	    	if (url.contains("stk=home") && !url.contains("stk=homebase") && url.contains("nativeapp=true")) {
	    		goHome(ActivitySecureWebView.this);
	    	}
	    	
	         super.onPageStarted(view, url, favicon);
	    }
	     
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
		    	
			// The checks run in order and the first match wins, so a URL with both nativeapp=true
			// and rdc=true goes home. Returning true stops the WebView from loading the URL
			// itself.
			boolean result = true;
			  
		    if (url.startsWith("tel") || url.startsWith("mailto")) {  
		    	Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		    	startActivity(i);
		    }
		    else if (url.contains("nativeapp=true")) {
		   		goHome(ActivitySecureWebView.this);
		   	}
			else if (url.contains("rdc=true")) {
				loadRDC(ActivitySecureWebView.this);
	    	}
			else if (!getResources().getString(R.string.host).equals(Uri.parse(url).getAuthority())) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			}
		    else {
		    	result = super.shouldOverrideUrlLoading(view, url);
		    }
		    return result;
		}

		@Override
	    public void onPageFinished(WebView view, String url) {
	    	
			View progress = ActivitySecureWebView.this.findViewById(R.id.progressBar1);
			
			if (progress != null) {
	   			ActivitySecureWebView.this.findViewById(R.id.progressBar1).setVisibility(View.GONE);
	   		}
			
			// An exit page with i=2 closes the session view and resets the RDC state. It then
			// passes its HTML to checkSessionExpired, which shows a toast if the page says the
			// session expired.
			if (url.contains("stk=exit&i=2")) {
				
	    		finish();
	    		endRDC(ActivitySecureWebView.this);
	    		((MShiftApplication) getApplication()).getWebview().loadUrl("javascript:window.HTMLOUT.checkSessionExpired('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>');");
	    	}
	    	else {
	    		if (url.contains("stk=home") && !url.contains("stk=homebase")) {
	    			final WebView webview = ((MShiftApplication) getApplication()).getWebview();
	    			if (webview != null) {
	    				webview.loadUrl("javascript:window.HTMLOUT.checkIfAtPublic('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>');");
	    			}
	    		}
	    	
	    		// Flushes cookies to storage after each page load that does not end the session.
	    		CookieSyncManager.getInstance().sync();
	    	}
	    }
	}
	
}

/*
 * Base activity that gives each screen the shared options menu. onCreate maps menu item ids to
 * target activity classes and builds the connection and GPS dialogs. onPrepareOptionsMenu shows
 * the deposit item only when the application holds RDC data. onOptionsItemSelected checks the
 * connection first, handles home specially for the secure session, adds extras for the content
 * pages, sends deposit through ActivitySecureWebView.loadRDC, and otherwise starts the mapped
 * class unless it is the current one. onPause hides progressBar1 without a null check, so every
 * subclass layout must contain it.
 */
package com.dralarex.android.lfcuv2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;

import com.dralarex.util.MshiftUtility;

import java.util.HashMap;

public class MshiftMenuActivity extends Activity {

	AlertDialog connectionDialog;
	AlertDialog gpsDialog;
	ProgressDialog pDialog;
	/**
	 * Maps each menu item id to an activity class. contactUs and aboutUs share one class and are
	 * told apart by the header and url extras added in onOptionsItemSelected.
	 */
	private HashMap<Integer, Class> activities = new HashMap<Integer, Class>();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    activities.put(R.id.findus, ActivityLocationsMenu.class);
	    activities.put(R.id.home, ActivityHomeScreen.class);
	    activities.put(R.id.contactUs, ActivityContentWebView.class);
	    activities.put(R.id.aboutUs, ActivityContentWebView.class);
	    activities.put(R.id.rdc, ActivityRemoteDeposit.class);
	    
	    connectionDialog = MshiftUtility.loadCheckConnectionDialog(this);
	    gpsDialog = MshiftUtility.loadCheckGPSDialog(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();		
		inflater.inflate(R.menu.menuitems, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		
		HashMap<String, Object> RDC = ((MShiftApplication) getApplication()).getRDC();
		if (RDC != null) {
			menu.findItem(R.id.rdc).setVisible(true);
		}
		else {
			menu.findItem(R.id.rdc).setVisible(false);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    
	    boolean result = true;
	    
	    // When offline, no screen opens: the connection dialog is shown and false is returned.
	    if (!MshiftUtility.checkInternetConnection(this)) {
	    	connectionDialog.show();
	    	result = false;
	    }
	    else {
		    Class classType = activities.get(item.getItemId());
		    
		    if (item.getItemId() == R.id.home) {
	    		    		
	    		// Inside the secure view, home starts no activity. The page HTML goes to
	    		// checkLogin, which either reloads the secure home with the session id or leaves
	    		// for the native home screen.
	    		if (getClass() == ActivitySecureWebView.class) {
	    			WebView webview = (WebView)findViewById(R.id.webview);
	    			webview.loadUrl("javascript:window.HTMLOUT.checkLogin('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>');");
	    			return true;
	    		}
		    	else if (((MShiftApplication) getApplication()).isAtSecurePage()) {
		    		classType = ActivitySecureWebView.class;
		    	}
		    }
	     
		    if (classType == ActivityContentWebView.class) {
		    	
		    	Intent intent = new Intent(this, classType);
				
				Resources r = this.getResources();
				if (item.getItemId() == R.id.contactUs) {
					intent.putExtra("header", r.getString(R.string.contact));
					
					String url = MshiftUtility.getStack(this, R.string.contactUsStack);
					intent.putExtra("url", url);
				}
				else if (item.getItemId() == R.id.aboutUs) {
					intent.putExtra("header", r.getString(R.string.aboutUs));
					
					String url = MshiftUtility.getStack(this, R.string.aboutUsStack);
					intent.putExtra("url", url);
				}
				
				startActivity(intent);
			}
		    else if (classType != null && (getClass() != classType)) {
		    	
		    	Intent intent = new Intent(this, classType);
		    	if (classType == ActivityRemoteDeposit.class) {

		    		// Deposit goes through loadRDC, which first fetches RDC data through the page
		    		// if none is held.
		    		ActivitySecureWebView.loadRDC(this);
		    	}
		    	else {

		    		startActivity(intent);
		    	}
		    }
	    }
	    
   	    return result;
	}
	
	 @Override 
	 protected void onSaveInstanceState(Bundle savedInstanceState) { 
		super.onSaveInstanceState(savedInstanceState); 
	 }

	 public void onRestoreInstanceState(Bundle savedInstanceState) { 
		super.onRestoreInstanceState(savedInstanceState);
	 }
	 
	 @Override  
	 protected void onPause() {
	    
		 // Each pause hides the progress bar and dismisses both dialogs, so none of them is still
		 // showing when the screen resumes.
		 findViewById(R.id.progressBar1).setVisibility(View.GONE);
		 connectionDialog.dismiss();
		 gpsDialog.dismiss();
		 
		 super.onPause();
	 }
	 
	 public Object onRetainNonConfigurationInstance() {

	     return (true);
	 }
}

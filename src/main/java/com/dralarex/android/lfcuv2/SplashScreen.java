/*
 * Shows the splash layout, waits a delay, then checks for an internet connection and either opens
 * the home screen or shows a connection dialog whose Cancel button or cancellation closes the
 * activity. onCreate builds the dialog, the runnable and the handler. onResume schedules the
 * runnable and onPause cancels it and dismisses the dialog, so the check only fires while the
 * screen is in front. The search key shows the configured host on screen.
 */
package com.dralarex.android.lfcuv2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.TextView;

import com.dralarex.util.MshiftUtility;

public class SplashScreen extends Activity {
    /**
     * Delay in milliseconds before the connection check runs, so 3000 means three seconds.
     */
    protected int displayTime = 3000;
    protected Handler splashScreenHandler;
    protected Runnable splashRunnable;
    AlertDialog alertDialog;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        String server=this.getResources().getString(R.string.host);
		Log.i("server", server);
        
        setContentView(R.layout.splashpage);
        alertDialog = MshiftUtility.loadCheckConnectionDialog(this);
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				finish();
			}
		});
        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {		
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
				finish();
			}
		});
	    splashRunnable = new Runnable() {

			public void run() {				
				if(!MshiftUtility.checkInternetConnection(SplashScreen.this))
					alertDialog.show();
				else
					exitSplash();				
			}
		};
        splashScreenHandler = new Handler();
    }
    
    protected void onResume() {
        // Posted on every resume, so coming back to the screen restarts the full delay.
        splashScreenHandler.postDelayed(splashRunnable, displayTime);
        super.onResume();
    }
    
    @Override
    protected void onPause() {
        // Removing the pending runnable stops a backgrounded splash from later opening the home
        // screen or showing the dialog.
        splashScreenHandler.removeCallbacks(splashRunnable);
        alertDialog.dismiss();
        super.onPause();
    }
    
    private void exitSplash() {
        // Finishing removes the splash from the back stack, so Back from the home screen does not
        // return to it.
        this.finish();
        startActivity(new Intent().setClass(SplashScreen.this,
                        ActivityHomeScreen.class));
    }
    
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean returnValue = false;
		switch(keyCode) {
		case KeyEvent.KEYCODE_SEARCH:
			//check for host name
			String server=getResources().getString(R.string.host);
			// The host is shown only when it contains neither "my" nor "next"; a host containing
			// "next" leaves the text view unchanged.
			if(!(server.contains("my") || server.contains("next"))){
				TextView serverText=(TextView)this.findViewById(R.id.serverText);
				serverText.setText(server);
			}
			// The search key counts as handled even when no text is shown.
			returnValue = true;
			break;
		default:
			returnValue = super.onKeyDown(keyCode, event);
			break;
		}
		return returnValue;
	}
    
}

/*
 * Shows an app-private file named by the "path" intent extra in a zoomable WebView fitted to the
 * screen width. Without that extra it shows a generic error toast and closes.
 */
package com.dralarex.android.lfcuv2;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.Toast;

public class ActivityImagePreview extends MshiftMenuActivity{
	
	public void onCreate(Bundle savedInstance){
		super.onCreate(savedInstance);
		setContentView(R.layout.image_webview);
		
		WebView imagePreview = (WebView)findViewById(R.id.imagePreview);		
		imagePreview.getSettings().setBuiltInZoomControls(true);
		imagePreview.getSettings().setLoadWithOverviewMode(true);
		imagePreview.getSettings().setUseWideViewPort(true);			
		
		Intent i = getIntent();
		String path = i.getStringExtra("path");
		if(path!=null){
			imagePreview.loadUrl("file://"+getFileStreamPath(path).getAbsolutePath());	
		}else{
			Toast.makeText(this,
							getResources().getString(R.string.genericError),
							Toast.LENGTH_LONG).show();
			finish();
		}
	}		
}

package com.dralarex.android.lfcuv2;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

/**
 * Shows a page of the server (Contact us, About us) under the "header" extra.
 */
public class ActivityContentWebView extends MshiftMenuActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview);

		((TextView) findViewById(R.id.header)).setText(getIntent().getStringExtra("header"));
		((WebView) findViewById(R.id.webview)).loadUrl(getIntent().getStringExtra("url"));
	}

	public void onClickBack(View v) {
		finish();
	}
}

/*
 * Shows the outcome of a remote deposit, parsed from the XML in the "response" extra, and the
 * status decides what happens. Success clears the stored cheque images and sets RESULT_OK, a
 * failure shows the error message, and TANDC or NEEDSCONFIRM swap the Done button for a yes/no
 * pair. Pressing yes resubmits through RDCDepositTask with the original amount, account and
 * response. onNewIntent replaces the held intent and onResume redraws the screen from it, so a
 * re-delivered result replaces the one on screen.
 */
package com.dralarex.android.lfcuv2;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dralarex.rdc.RDCAccount;
import com.dralarex.rdc.RDCDepositTask;
import com.dralarex.util.CustomXMLParser;

import java.util.HashMap;

public class ActivityRDCResult extends Activity{		
	private HashMap<String, String> response;
	/**
	 * Held in a field instead of calling getIntent(), so that onNewIntent can substitute a newer
	 * result.
	 */
	private Intent intent;		
	
	@Override
	public void onCreate(Bundle savedInstanceState){
	    super.onCreate(savedInstanceState);			    		      
	    intent = getIntent();
	}
	
	@Override
	protected void onNewIntent(Intent intent){
		super.onNewIntent(intent);
		this.intent = intent;
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		// The layout is re-inflated on every resume, so a re-delivered result starts from a fresh
		// screen.
		setContentView(R.layout.rdc_response);
		String xmlText = intent.getStringExtra("response");
		showResult(xmlText);
		// When the application holds no RDC object, the screen closes right after drawing.
		if(((MShiftApplication)getApplication()).getRDC()==null){
			finish();
		}
	}	
	
	public void onClickBack(View v){
		finish();
	}
	
	private void showResult(String xmlText){
		findViewById(R.id.doneBtn).setVisibility(View.VISIBLE);
		findViewById(R.id.yesNo).setVisibility(View.GONE);
		WebView webview = (WebView)findViewById(R.id.resultMessage);
		webview.clearView();
		
		response = CustomXMLParser.parseRDCResult(xmlText);
		// These defaults apply when parsing returns null: status SYSTEMERROR, the title "Deposit
		// Failed" and the rdcResultError message. An empty parsed status is also treated as
		// SYSTEMERROR.
		String systemError = "SYSTEMERROR",
				status = systemError,
				title = "Deposit Failed",
				confirmationMessage = "",
				message = getResources().getString(R.string.rdcResultError);	

		if(response!=null){
			status = response.get("status");
			if(status.length()==0){
				status=systemError;
			}
			title = response.get("title");
			confirmationMessage = response.get("confirmationMsg");
			message = response.get("message");
		}			
		
		if(title.length()>0){
			TextView header = (TextView)findViewById(R.id.header);
			header.setText(title);
		}		
		
		// On success the front, back and temp captures are deleted and the pictures-taken flag is
		// cleared, so a new deposit needs new photos. RESULT_OK reaches whichever activity started
		// this one for a result.
		if(status.equalsIgnoreCase("SUCCESS")){
			((MShiftApplication)getApplication()).setPicturesTaken(false);
			setResult(Activity.RESULT_OK);
			deleteFile(ActivityCamera.front);
			deleteFile(ActivityCamera.back);
			deleteFile(ActivityCamera.temp);
		}
		
		ImageView statusIcon = (ImageView)findViewById(R.id.statusIcon);		
		if(status.equalsIgnoreCase("SUCCESS")){
			statusIcon.setImageResource(R.drawable.checkicon);
		}else if(status.equalsIgnoreCase("FAIL")||status.equalsIgnoreCase("SYSTEMERROR")){
			statusIcon.setImageResource(R.drawable.erroricon);
		}
		else if(status.equalsIgnoreCase("TANDC")||status.equalsIgnoreCase("NEEDSCONFIRM")){
			TextView confMessageView = (TextView)findViewById(R.id.confirmationMsg);
			confMessageView.setText(confirmationMessage);
			
			findViewById(R.id.doneBtn).setVisibility(View.GONE);
			findViewById(R.id.yesNo).setVisibility(View.VISIBLE);
			
			Button yesButton = (Button)findViewById(R.id.buttonYes);
			Button noButton = (Button)findViewById(R.id.buttonNo);
			if(status.equalsIgnoreCase("TANDC")){
				yesButton.setText(getResources().getString(R.string.yes));
				noButton.setText(getResources().getString(R.string.no));
			}else if(status.equalsIgnoreCase("NEEDSCONFIRM")){
				yesButton.setText(getResources().getString(R.string.continueBtn));
				noButton.setText(getResources().getString(R.string.cancel));
			}
			statusIcon.setImageResource(R.drawable.questionicon);
		}

		statusIcon.setVisibility(View.GONE);

		// Escaped "&lt;" is turned back into "<" so tags inside the message render as HTML.
		message = message.replaceAll("&lt;", "<");
				
		// LoadLinkInView also shows the loading indicator while a page loads and hides it when
		// loading finishes.
		webview.setWebViewClient(new LoadLinkInView());		
		webview.loadDataWithBaseURL(null, message, "text/html", "utf-8", null);
		webview.requestLayout();		
	}
	
	public void onClickYes(View v){
		if(response!=null){
			String status = response.get("status");			
			// Only the two confirm statuses resubmit; for any other status yes does nothing.
			if(status.equalsIgnoreCase("NEEDSCONFIRM")||status.equalsIgnoreCase("TANDC")){
				// resubmit the deposit with the amount, account and response of the result shown
				String amount = intent.getStringExtra("amount");
				String xmlText = intent.getStringExtra("response");
					
				// The task receives the previous response XML together with the account and amount
				// from the intent.
				new RDCDepositTask(this,(RDCAccount)intent.getSerializableExtra("account"),
							amount,xmlText).
							execute();
			}
		}
	}
	
	public void onClickDone(View v){
		finish();		
	}	
	
	//Keep the link inside of the webView
	class LoadLinkInView extends WebViewClient{
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon){
			super.onPageStarted(view, url, favicon);
			findViewById(R.id.loading).setVisibility(View.VISIBLE);
		}
		@Override
		public void onPageFinished(WebView view, String url){
			findViewById(R.id.loading).setVisibility(View.GONE);
		}
	}
}

/*
 * Drives a mobile check deposit screen: the user picks an account, photographs the check through
 * ActivityCamera, enters an amount and starts an RDCDepositTask. The screen toggles between a
 * take-picture panel and a picture-taken panel, and onActivityResult moves between them based on
 * which request code returned. The application object holds the deposit session map, read on
 * resume and on account selection, and an optional WebView that is refreshed before each step that
 * leaves or submits the screen.
 */
package com.dralarex.android.lfcuv2;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dralarex.rdc.RDCAccount;
import com.dralarex.rdc.RDCDepositTask;
import com.dralarex.util.CustomAlertDialog;
import com.dralarex.util.CustomXMLParser;
import com.dralarex.util.MshiftUtility;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class ActivityRemoteDeposit extends MshiftMenuActivity {

	/**
	 * Request codes passed to startActivityForResult and, for the camera, also sent as the
	 * "requestCode" extra; REQUEST_RESULT is only checked on return here.
	 */
	public static final int REQUEST_IMAGES = 0, REQUEST_FRONT = 1, REQUEST_BACK = 2, REQUEST_ACCOUNT = 3, REQUEST_RESULT = 4;
	/**
	 * Account chosen in the selection screen; null until then and after a reset, which blocks the
	 * deposit.
	 */
	private RDCAccount current;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((MShiftApplication) getApplication()).setRdcActivity(this);
		setContentView(R.layout.mobile_deposit);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// check hashmap
		if (((MShiftApplication) getApplication()).getRDC() == null) {
			Toast.makeText(this, getResources().getString(R.string.sessionExpired), Toast.LENGTH_LONG).show();
			finish();
		}
	}
	// FINISH ACTIVITY
	public void onClickBack(View v) {
		finish();
	}

	/* ACCOUNT SELECTION FUNCTIONS SPECIFIC TO THIS ACTIVITY */
	public void onClickSelectAccount(View v) {
		refreshWebView();
		Intent intent = new Intent(ActivityRemoteDeposit.this, ActivityAccountSelection.class);
		startActivityForResult(intent, ActivityRemoteDeposit.REQUEST_ACCOUNT);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// FETCH ACCOUNT INFORMATION
		if (data != null) {
			// The selection screen returns a position in the session's account list; -1 means no
			// index, and the result is used only when the request, result code, index and session
			// all line up.
			int index = data.getIntExtra("index", -1);
			HashMap<String, Object> rdc = ((MShiftApplication) getApplication()).getRDC();
			// LOAD TEXT
			if (requestCode == REQUEST_ACCOUNT && resultCode == RESULT_OK && index != -1 && rdc != null) {
				findViewById(R.id.accountInfo).setVisibility(View.VISIBLE);
				current = ((ArrayList<RDCAccount>) rdc.get(CustomXMLParser.accountsKey)).get(index);
				TextView accountName = (TextView) findViewById(R.id.accountName);
				accountName.setText(current.getAccountName());
				TextView accountNumber = (TextView) findViewById(R.id.accountNumber);
				accountNumber.setText("Account #" + current.getAccountNumber());
				TextView balance = (TextView) findViewById(R.id.accountBalance);
				balance.setText("Balance: $" + current.getBalance());
			}
		}
		// IF RETAKING PICTURES, DISPLAY 'TAKE PICTURE' VIEW
		if (requestCode == REQUEST_RESULT && resultCode == RESULT_OK) {
			displayTakePic();
		}
		// IF COMING FROM CAMERA, DISPLAY PICTURES YOU TOOK
		else if ((requestCode == REQUEST_IMAGES|| requestCode == REQUEST_FRONT || requestCode == REQUEST_BACK) && resultCode == RESULT_OK) {
			displayResult();
			// The hint follows only the first capture of both sides, not a retake of a single
			// side.
			if (requestCode == REQUEST_IMAGES) {
				MshiftUtility.showAlert(this, "", getResources().getString(R.string.postPicMessage));
			}
		}
	}

	/* IMAGE HANDLING */
	// TAKE PICTURES
	public void onClickTakePictures(View v) {	
		refreshWebView();
		Intent intent = new Intent(this, ActivityCamera.class);
		intent.putExtra("requestCode", REQUEST_IMAGES);
		startActivityForResult(intent, REQUEST_IMAGES);
	}
	// RETAKE FRONT
	public void onClickRetakeFront(View v) {
		refreshWebView();
		Intent intent = new Intent(this, ActivityCamera.class);
		intent.putExtra("requestCode", REQUEST_FRONT);
		startActivityForResult(intent, REQUEST_FRONT);
	}
	// RETAKE BACK
	public void onClickRetakeBack(View v) {
		refreshWebView();
		Intent intent = new Intent(this, ActivityCamera.class);
		intent.putExtra("requestCode", REQUEST_BACK);
		startActivityForResult(intent, REQUEST_BACK);
	}
	public void onClickImage(View v) {
		Intent intent = new Intent(this, ActivityImagePreview.class);
		// Tapping the back thumbnail previews the back image; any other view id previews the
		// front.
		intent.putExtra("path", v.getId() == R.id.back ? ActivityCamera.back : ActivityCamera.front);
		startActivity(intent);
	}
	// CLEAR DATA
	public void onClickClear(View v) {
		AlertDialog dialog = new AlertDialog.Builder(this).create();
		dialog.setTitle(getResources().getString(R.string.clearDataTitle));
		dialog.setMessage(getResources().getString(R.string.clearDataPrompt));
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// SWITCH TO 'TAKE PICTURES' VIEW AND RESET ALL DATA
				displayTakePic();
			}
		});
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				//RETURN TO DEPOSIT RESULT VIEW
				dialog.cancel();
			}
		});
		dialog.show();
	}
	/**
	 * Resets every input (account, amount fields and visible panel), so a clear or a finished
	 * deposit starts from an empty form.
	 */
	private void displayTakePic() {
		// CLEAR TEXT AND ACCOUNT INFO
		((TextView) findViewById(R.id.accountName)).setText(R.string.selectAccount);
		current = null;
		findViewById(R.id.accountInfo).setVisibility(View.GONE);
		((EditText) findViewById(R.id.dollarText)).setText("") ;
		((EditText) findViewById(R.id.centText)).setText("");
		// SWITCH VIEWS
		findViewById(R.id.prePicture).setVisibility(View.VISIBLE);
		LinearLayout postPicture = (LinearLayout) findViewById(R.id.pictureTaken);
		postPicture.setVisibility(View.GONE);
	}
	private void displayResult() {
		// SWITCH VIEWS
		findViewById(R.id.prePicture).setVisibility(View.GONE);
		findViewById(R.id.pictureTaken).setVisibility(View.VISIBLE);
		// GET PICTURES

		try {
			Bitmap b = decodeFile(ActivityCamera.front);
			ImageView imgview = (ImageView) findViewById(R.id.front);
			imgview.setImageBitmap(b);
			b = decodeFile(ActivityCamera.back);
			imgview = (ImageView) findViewById(R.id.back);
			imgview.setImageBitmap(b);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/* PERFORM DEPOSIT */
	public void onClickMakeDeposit(View v) {
		refreshWebView();
		String dollar = ((EditText) findViewById(R.id.dollarText)).getText().toString();
		String cents = ((EditText) findViewById(R.id.centText)).getText().toString();
		// Checks run in order: both amount fields filled, then an account chosen, then a positive
		// amount.
		if (dollar.length() == 0 || cents.length() == 0) {
			AlertDialog dialog = CustomAlertDialog.getDialog(this);
			String warning = getResources().getString(R.string.missingAmount);
			dialog.setTitle(warning);
			dialog.show();
		} else if (this.current == null) {
			AlertDialog dialog = CustomAlertDialog.getDialog(this);
			String warning = getResources().getString(R.string.missingAccount);
			dialog.setTitle(warning);
			dialog.show();
		} else {
			// Zero-pad cents if needed
			if (cents.length() == 1) {
				cents = "0" + cents;
				((EditText) findViewById(R.id.centText)).setText(cents);
			}
			String amount = dollar + "." + cents;
			// Make sure a positive amount is present
			try {
				// The sum only tests for zero: "0" and "00" give 0 and reject the amount, and text
				// that isn't an integer throws and rejects it too.
				int sum = Integer.parseInt(dollar) + Integer.parseInt(cents);
				amount = sum == 0 ? null : amount;
			} catch (Exception e) {
				amount = null;
			}
			// Perform deposit if amount is positive
			if (amount != null) {
				new RDCDepositTask(this, current, amount, null).execute();
			} else {
				AlertDialog dialog = CustomAlertDialog.getDialog(this);
				String warning = getResources().getString(R.string.invalidAmount);
				dialog.setTitle(warning);
				dialog.show();
			}
		}
	}
	/* UTILITY FUNCTIONS */
	// DECODE BITMAP FILE
	private Bitmap decodeFile(String f) throws IOException {
		// Loads a file from the app's private storage in two passes: the first reads only the
		// dimensions, the second decodes with a power-of-two sample size so the larger side lands
		// near 150dp.
		Bitmap b = null;
		try {
			// Decode image size
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			FileInputStream fis = openFileInput(f);
			BitmapFactory.decodeStream(fis, null, o);
			fis.close();
			int scale = 1;
			float IMAGE_MAX_SIZE = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 150, getResources().getDisplayMetrics());
			if (o.outHeight > IMAGE_MAX_SIZE || o.outWidth > IMAGE_MAX_SIZE) {
				// The exponent is the rounded log base 2 of the largest side over the limit. With
				// a 300px limit, a 2400px side gives 8, exponent 3, scale 8, about 300px; a 1000px
				// side gives 3.33, exponent 1.74 rounded to 2, scale 4, 250px.
				scale = (int) Math.pow(2, (int) Math.round(Math.log(IMAGE_MAX_SIZE / (double) Math.max(o.outHeight, o.outWidth)) / Math.log(0.5)));
			}
			// Decode with inSampleSize
			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inSampleSize = scale;
			fis = openFileInput(f);
			b = BitmapFactory.decodeStream(fis, null, o2);
			fis.close();
		} catch (FileNotFoundException e) {
		}
		return b;
	}
	// refresh activity and/or web view if needed
	private void refreshWebView() {
		WebView webview = ((MShiftApplication) getApplication()).getWebview();
		if (webview != null) {
			// Passes the page's current html content, wrapped in a head tag, to goHome on the
			// object the page sees as HTMLOUT.
			webview.loadUrl("javascript:window.HTMLOUT.goHome('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>');");
		}
	}
}

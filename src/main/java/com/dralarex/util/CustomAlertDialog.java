package com.dralarex.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Alert dialogs with a single OK button. The callers set the title or message.
 */
public class CustomAlertDialog {

	public static AlertDialog getDialog(Context context) {
		AlertDialog dialog = new AlertDialog.Builder(context).create();
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		return dialog;
	}

	/**
	 * As getDialog, but OK also finishes the activity.
	 */
	public static AlertDialog getFinishDialog(final Activity activity) {
		AlertDialog dialog = getDialog(activity);
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				activity.finish();
			}
		});
		return dialog;
	}
}

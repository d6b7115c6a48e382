/*
 * Takes check photos with the legacy Camera API and saves them as app-private files. The camera is
 * opened in onResume and released in onPause. The preview starts only when both the camera and the
 * surface holder exist, whichever comes last. Each shot is written to temp, then renamed to the
 * current side's name. For REQUEST_IMAGES, the front shot switches the overlay to the back and
 * restarts the preview; otherwise the activity marks the pictures as taken in the application and
 * finishes with RESULT_OK.
 */
package com.dralarex.android.lfcuv2;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Takes the pictures of a check: front then back for REQUEST_IMAGES, or the one side asked for.
 * Each picture is written to temp, then kept under the name of its side.
 */
public class ActivityCamera extends Activity implements SurfaceHolder.Callback, Camera.PictureCallback {

	public static String front = "front.jpg", back = "back.jpg", temp = "temp.jpg";
	private Camera camera;
	private SurfaceHolder holder;
	private int requestCode;
	private String side;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.camera);
		((MShiftApplication) getApplication()).setCameraActivity(this);

		// Without the extra, the screen behaves as REQUEST_IMAGES and takes both sides. Only
		// REQUEST_BACK starts on the back; any other code starts on the front.
		requestCode = getIntent().getIntExtra("requestCode", ActivityRemoteDeposit.REQUEST_IMAGES);
		showSide(requestCode == ActivityRemoteDeposit.REQUEST_BACK ? back : front);
		((SurfaceView) findViewById(R.id.cameraView)).getHolder().addCallback(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		camera = Camera.open();
		startPreview();
	}

	@Override
	protected void onPause() {
		camera.stopPreview();
		camera.release();
		camera = null;
		super.onPause();
	}

	/**
	 * side sets both the overlay label and the file name that the next picture is renamed to.
	 */
	private void showSide(String side) {
		this.side = side;
		((TextView) findViewById(R.id.overlayMsg)).setText(side.equals(front) ? R.string.frontOfCheck : R.string.backOfCheck);
	}

	private void startPreview() {
		try {
			// holder stays null until surfaceCreated, which calls startPreview again once the
			// display exists.
			if (holder != null)
				camera.setPreviewDisplay(holder);
			camera.startPreview();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void onClickSnapPhoto(View v) {
		camera.takePicture(null, null, this);
	}

	@Override
	public void onPictureTaken(byte[] data, Camera camera) {
		try {
			FileOutputStream out = openFileOutput(temp, MODE_PRIVATE);
			out.write(data);
			out.close();
			// Writing to temp first means the side's file name is only given to a picture that was
			// written out in full.
			getFileStreamPath(temp).renameTo(getFileStreamPath(side));
		} catch (IOException e) {
			Toast.makeText(this, getResources().getString(R.string.genericError), Toast.LENGTH_LONG).show();
			return;
		}
		// Example: with REQUEST_IMAGES, saving the front switches to the back and keeps shooting.
		// Saving the back, or the single side of any other request, finishes the activity.
		if (requestCode == ActivityRemoteDeposit.REQUEST_IMAGES && side.equals(front)) {
			showSide(back);
			startPreview();
		} else {
			((MShiftApplication) getApplication()).setPicturesTaken(true);
			setResult(RESULT_OK);
			finish();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		this.holder = holder;
		if (camera != null)
			startPreview();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		this.holder = null;
	}
}

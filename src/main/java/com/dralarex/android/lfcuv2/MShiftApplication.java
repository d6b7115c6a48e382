/*
 * Holds process-wide state shared between activities through plain getters and setters, with no
 * checks or synchronization; every field stays null or false until some screen sets it. The secure
 * web view stores its WebView and the secure-page flag here. The remote-deposit flow keeps its
 * data and open activities here so that endRDC can close them. The menu reads RDC and atSecurePage
 * to decide what to show and where home leads.
 */
package com.dralarex.android.lfcuv2;

import android.app.Application;
import android.graphics.Bitmap;
import android.webkit.WebView;

import java.util.HashMap;

public class MShiftApplication extends Application {

	private Bitmap adImage;
	private String locatorID;
	private boolean picturesTaken;
	private boolean atSecurePage;
	private boolean loggedIn;
	private HashMap<String, Object> ratesData;
	private String imageURL;
	/**
	 * Set by the secure view on each login. Static helpers and JavaScript callbacks load URLs into
	 * it, so it always points at the view from the latest login.
	 */
	private WebView webview;
	/**
	 * The deposit and camera activities are kept here so that endRDC can finish them from another
	 * screen.
	 */
	private ActivityRemoteDeposit rdcActivity;
	private String targetURL;
	private HashMap<String, Object> atmData;
	/**
	 * Null means no deposit data is loaded: the menu hides its RDC item and loadRDC asks the page
	 * for the data. A non-null value shows the item and opens the deposit screen directly.
	 */
	private HashMap<String, Object> RDC;
	private ActivityCamera cameraActivity;

	
	public void setLocatorID(String locatorID) {
		this.locatorID = locatorID;
	}

	public String getLocatorID() {
		return locatorID;
	}

	public void setAdImage(Bitmap adImage) {
		this.adImage = adImage;
	}

	public Bitmap getAdImage() {
		return adImage;
	}

	public void setPicturesTaken(boolean picturesTaken) {
		this.picturesTaken = picturesTaken;
	}

	public boolean isPicturesTaken() {
		return picturesTaken;
	}

	public void setAtSecurePage(boolean atSecurePage) {
		this.atSecurePage = atSecurePage;
	}

	public boolean isAtSecurePage() {
		return atSecurePage;
	}

	public void setTargetURL(String targetURL) {
		this.targetURL = targetURL;
	}

	public String getTargetURL() {
		return targetURL;
	}

	public void setRatesData(HashMap<String, Object> ratesData) {
		this.ratesData = ratesData;
	}

	public HashMap<String, Object> getRatesData() {
		return ratesData;
	}

	public void setImageURL(String imageURL) {
		this.imageURL = imageURL;
	}

	public String getImageURL() {
		return imageURL;
	}

	public void setWebview(WebView webview) {
		this.webview = webview;
	}

	public WebView getWebview() {
		return webview;
	}

	public void setRdcActivity(ActivityRemoteDeposit rdcActivity) {
		this.rdcActivity = rdcActivity;
	}

	public ActivityRemoteDeposit getRdcActivity() {
		return rdcActivity;
	}

	public void setAtmData(HashMap<String, Object> atmData) {
		this.atmData = atmData;
	}

	public HashMap<String, Object> getAtmData() {
		return atmData;
	}

	public void setRDC(HashMap<String, Object> rDC) {
		RDC = rDC;
	}

	public HashMap<String, Object> getRDC() {
		return RDC;
	}

	public void setCameraActivity(ActivityCamera cameraActivity) {
		this.cameraActivity = cameraActivity;
	}

	public ActivityCamera getCameraActivity() {
		return cameraActivity;
	}

	public void setLoggedIn(boolean loggedIn) {
		this.loggedIn = loggedIn;
	}

	public boolean isLoggedIn() {
		return loggedIn;
	}
}

/*
 * Drives the remote deposit flow end to end against the test server. login() opens a secure
 * session, fetches the RDC account response and stores the parsed map as the application's RDC
 * session; then ActivityRemoteDeposit is started. Helpers play the other screens: chooseAccount
 * runs ActivityAccountSelection and feeds its result back, takePictures runs ActivityCamera and
 * writes a JPEG for each side, and makeDeposit fills the amount and taps the button. The result
 * screen runs under an ActivityController, so each follow-up request reaches the same instance as
 * a new intent. Assertions cover visible text, visibility, the server's request log and whether
 * picture files remain.
 */
package com.dralarex.android.lfcuv2;

import static com.dralarex.android.lfcuv2.ActivityRemoteDeposit.REQUEST_BACK;
import static com.dralarex.android.lfcuv2.ActivityRemoteDeposit.REQUEST_IMAGES;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dralarex.util.CustomXMLParser;
import com.dralarex.util.MshiftUtility;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

import javax.imageio.ImageIO;

public class RemoteDepositTest extends AppTestCase {

	@Test
	public void depositsCheckToChosenAccount() throws Exception {
		ActivityRemoteDeposit deposit = openDeposit();
		ActivityAccountSelection selection = chooseAccount(deposit, 1);
		ListView list = selection.findViewById(R.id.listView1);
		assertEquals(2, list.getChildCount());
		assertEquals("Share Savings", text(list.getChildAt(0), R.id.accountName));
		assertEquals("Checking", text(list.getChildAt(1), R.id.accountName));
		// The picker returns the chosen row under "index"; row 1 is Checking.
		assertEquals(1, shadowOf(selection).getResultIntent().getIntExtra("index", -1));
		assertEquals("Checking", text(deposit, R.id.accountName));
		assertEquals("Account #100234-10", text(deposit, R.id.accountNumber));
		assertEquals("Balance: $842.17", text(deposit, R.id.accountBalance));
		// Opens the picker again, but clears the session before delivering index 0. The screen
		// must keep showing Checking, and the session is then restored for the rest of the test.
		deposit.findViewById(R.id.accountName).performClick();
		Intent pick = started(deposit, ActivityAccountSelection.class);
		var session = app().getRDC();
		app().setRDC(null);
		shadowOf(deposit).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("index", 0));
		assertEquals("Checking", text(deposit, R.id.accountName));
		app().setRDC(session);

		takeBothPictures(deposit);
		// Once both sides exist, the thumbnails replace the take-picture prompt.
		assertTrue(shown(deposit, R.id.pictureTaken));
		assertFalse(shown(deposit, R.id.prePicture));
		assertNotNull(((ImageView) deposit.findViewById(R.id.front)).getDrawable());
		assertNotNull(((ImageView) deposit.findViewById(R.id.back)).getDrawable());

		deposit.findViewById(R.id.front).performClick();
		// Tapping a thumbnail opens the preview with that side's file name as "path".
		assertEquals(ActivityCamera.front, started(deposit, ActivityImagePreview.class).getStringExtra("path"));
		deposit.findViewById(R.id.back).performClick();
		assertEquals(ActivityCamera.back, started(deposit, ActivityImagePreview.class).getStringExtra("path"));
		// Retake-back starts the camera with REQUEST_BACK and only the back side is shot.
		takePictures(deposit, button(deposit, R.string.retakeBack), REQUEST_BACK, ActivityCamera.back);

		makeDeposit(deposit, "12", "5");
		Intent result = started(deposit, ActivityRDCResult.class);
		// A cent value of "5" is padded to "05" on screen and submitted as 12.05.
		assertEquals("05", text(deposit, R.id.centText));
		String request = lastRequest();
		assertTrue(request, request.contains("stk=rdcsubmit") && request.contains("sCheckAmount=12.05")
				&& request.contains("sAcctNumber=100234-10"));
		// The server reply goes to the result screen as "response"; here its status is TANDC,
		// meaning terms must be accepted first.
		assertTrue(result.getStringExtra("response").contains("<Status>TANDC</Status>"));
	}

	@Test
	public void clearReturnsToTakingPictures() throws Exception {
		ActivityRemoteDeposit deposit = openDeposit();
		chooseAccount(deposit, 0);
		takeBothPictures(deposit);
		((TextView) deposit.findViewById(R.id.dollarText)).setText("20");
		button(deposit, R.string.clear).performClick();
		AlertDialog dialog = shownDialog();
		assertEquals(str(R.string.clearDataTitle), titleOf(dialog).toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> true);
		assertEquals(str(R.string.selectAccount), text(deposit, R.id.accountName));
		assertEquals("", text(deposit, R.id.dollarText));
		assertFalse(shown(deposit, R.id.accountInfo));
		assertTrue(shown(deposit, R.id.prePicture));
		assertFalse(shown(deposit, R.id.pictureTaken));
	}

	@Test
	public void refusesMissingOrInvalidAmountOrAccount() throws Exception {
		ActivityRemoteDeposit deposit = openDeposit();
		takeBothPictures(deposit);
		// Amount checks come before the account check: either field empty gives missingAmount, and
		// only a full amount with no account gives missingAccount.
		assertEquals(str(R.string.missingAmount), warning(deposit, "12", ""));
		assertEquals(str(R.string.missingAmount), warning(deposit, "", "50"));
		assertEquals(str(R.string.missingAccount), warning(deposit, "12", "50"));
		chooseAccount(deposit, 0);
		// With an account chosen, a zero total and non-numeric dollars are both invalid.
		assertEquals(str(R.string.invalidAmount), warning(deposit, "0", "00"));
		assertEquals(str(R.string.invalidAmount), warning(deposit, "12a", "50"));
		// No refused attempt reached the server.
		assertTrue(server.requests().stream().noneMatch(r -> r.contains("rdcsubmit")));
	}

	@Test
	public void resultAsksForTermsThenConfirmationThenSucceeds() throws Exception {
		ActivityRemoteDeposit deposit = openDeposit();
		chooseAccount(deposit, 1);
		takeBothPictures(deposit);
		makeDeposit(deposit, "1500", "00");
		// Built through a controller, not start, so answerYes can deliver the next response to
		// this same instance.
		var screen = Robolectric.buildActivity(ActivityRDCResult.class, started(deposit, ActivityRDCResult.class)).setup();
		ActivityRDCResult done = screen.get();
		assertQuestion(done, R.string.yes, R.string.no,
				"By tapping Accept you agree to the Mobile Deposit Terms and Conditions of Dralarex Credit Union.");

		answerYes(screen);
		// Accepting the terms resubmits with sTANDC=1, and the reply then asks for confirmation of
		// the amount and account.
		assertTrue(lastRequest().contains("sTANDC=1"));
		assertQuestion(done, R.string.continueBtn, R.string.cancel, "Please confirm that you want to deposit $1500.00 to Checking.");

		answerYes(screen);
		assertTrue(lastRequest().contains("sConfirm=1"));
		assertTrue(shown(done, R.id.doneBtn));
		assertFalse(shown(done, R.id.yesNo));
		assertEquals("Deposit Received", text(done, R.id.header));
		assertTrue(loadedMessage(done).contains("<b>$1500.00</b> was deposited to Checking."));
		// A successful deposit deletes both picture files.
		assertFalse(app().getFileStreamPath(ActivityCamera.front).exists());
		assertFalse(app().getFileStreamPath(ActivityCamera.back).exists());
	}

	@Test
	public void resultShowsFailureOrSystemErrorAndClosesWithoutSession() throws Exception {
		// Only a session and a front picture are needed to show a result directly.
		login();
		writeJpeg(app(), ActivityCamera.front);
		// On FAIL the screen stays open with the server's title and a done button, and the picture
		// files are kept.
		ActivityRDCResult fail = showResult("<RemoteDepositSubmissionResp><Title>Deposit Not Accepted</Title><Status>FAIL</Status>"
				+ "<Message>No.</Message><ConfirmationMsg></ConfirmationMsg></RemoteDepositSubmissionResp>");
		assertFalse(fail.isFinishing());
		assertEquals("Deposit Not Accepted", text(fail, R.id.header));
		assertTrue(shown(fail, R.id.doneBtn));
		assertFalse(shown(fail, R.id.yesNo));
		assertTrue(app().getFileStreamPath(ActivityCamera.front).exists());

		// A reply with no result XML shows the fixed "Deposit Failed" header and the
		// rdcResultError message.
		ActivityRDCResult error = showResult("Service unavailable");
		assertEquals("Deposit Failed", text(error, R.id.header));
		assertEquals(str(R.string.rdcResultError), loadedMessage(error));
		assertTrue(shown(error, R.id.doneBtn));

		// With no RDC session, the result screen finishes at once.
		app().setRDC(null);
		assertTrue(showResult("Service unavailable").isFinishing());
	}

	private static MShiftApplication app() {
		return (MShiftApplication) RuntimeEnvironment.getApplication();
	}

	/**
	 * Posts the credentials to the login stack, then takes the session id after the last "msdxid="
	 * up to the next "&". For "...msdxid=ab12&x=1" the id is "ab12", and a missing "&" makes
	 * substring throw. That id is appended to the RDC request URL, and the parsed reply becomes
	 * the session.
	 */
	private static void login() throws Exception {
		String home = fetch(MshiftUtility.getStack(app(), R.string.secureFile, R.string.loginStack), "username=member&password=pass123");
		int start = home.lastIndexOf("msdxid=") + "msdxid=".length();
		String url = MshiftUtility.getStack(app(), R.string.secureFile, R.string.rdcReqURL) + "&msdxid="
				+ home.substring(start, home.indexOf("&", start));
		app().setRDC(CustomXMLParser.parseRDCResponse(fetch(url, null), app()));
	}

	private static ActivityRemoteDeposit openDeposit() throws Exception {
		login();
		return start(ActivityRemoteDeposit.class);
	}

	private static ActivityAccountSelection chooseAccount(ActivityRemoteDeposit deposit, int row) {
		deposit.findViewById(R.id.accountName).performClick();
		Intent intent = started(deposit, ActivityAccountSelection.class);
		ActivityAccountSelection selection = start(ActivityAccountSelection.class, intent);
		ListView list = selection.findViewById(R.id.listView1);
		list.performItemClick(list.getChildAt(row), row, 0);
		assertTrue(selection.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(selection).getResultCode());
		// Hands the picker's own result intent back to the deposit screen as its activity result.
		shadowOf(deposit).receiveResult(intent, Activity.RESULT_OK, shadowOf(selection).getResultIntent());
		return selection;
	}

	/**
	 * Clicks the given button, checks the camera intent's requestCode, then for each side checks
	 * the overlay prompt, taps snap and writes the JPEG under that side's name. The camera must
	 * finish with RESULT_OK after the last side; the deposit screen then gets a result with no
	 * data.
	 */
	private static void takePictures(ActivityRemoteDeposit deposit, View button, int requestCode, String... sides) throws IOException {
		button.performClick();
		Intent intent = started(deposit, ActivityCamera.class);
		assertEquals(requestCode, intent.getIntExtra("requestCode", -1));
		ActivityCamera camera = start(ActivityCamera.class, intent);
		for (String side : sides) {
			int overlay = side.equals(ActivityCamera.front) ? R.string.frontOfCheck : R.string.backOfCheck;
			assertEquals(str(overlay), text(camera, R.id.overlayMsg));
			camera.findViewById(R.id.snapPhoto).performClick();
			writeJpeg(camera, side);
		}
		assertTrue(camera.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
		shadowOf(deposit).receiveResult(intent, Activity.RESULT_OK, null);
	}

	private static void takeBothPictures(ActivityRemoteDeposit deposit) throws IOException {
		takePictures(deposit, deposit.findViewById(R.id.prePicture), REQUEST_IMAGES, ActivityCamera.front, ActivityCamera.back);
	}

	private static void writeJpeg(Context context, String file) throws IOException {
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		// A 640x280 RGB image, all black as created, encoded as JPEG in memory.
		ImageIO.write(new BufferedImage(640, 280, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
		// Written privately to the app's files directory, where getFileStreamPath later looks for
		// it.
		try (OutputStream out = context.openFileOutput(file, Context.MODE_PRIVATE)) {
			out.write(jpeg.toByteArray());
		}
	}

	private static void makeDeposit(ActivityRemoteDeposit deposit, String dollars, String cents) {
		((TextView) deposit.findViewById(R.id.dollarText)).setText(dollars);
		((TextView) deposit.findViewById(R.id.centText)).setText(cents);
		button(deposit, R.string.makeDeposit).performClick();
	}

	private static String warning(ActivityRemoteDeposit deposit, String dollars, String cents) {
		makeDeposit(deposit, dollars, cents);
		AlertDialog dialog = shownDialog();
		// Dismissed so that the next attempt's dialog is the one found.
		dialog.dismiss();
		return titleOf(dialog).toString();
	}

	/**
	 * Taps yes, takes the ActivityRDCResult intent the screen starts with the next reply, and
	 * delivers it to the same instance by pausing, sending it as a new intent and resuming.
	 */
	private static void answerYes(ActivityController<ActivityRDCResult> screen) {
		screen.get().findViewById(R.id.buttonYes).performClick();
		screen.pause().newIntent(started(screen.get(), ActivityRDCResult.class)).resume();
	}

	private static void assertQuestion(ActivityRDCResult result, int yes, int no, String confirmation) {
		assertTrue(shown(result, R.id.yesNo));
		assertFalse(shown(result, R.id.doneBtn));
		assertEquals(str(yes), text(result, R.id.buttonYes));
		assertEquals(str(no), text(result, R.id.buttonNo));
		assertEquals(confirmation, text(result, R.id.confirmationMsg));
	}

	private static ActivityRDCResult showResult(String xml) {
		// Wraps the XML in an HTML page shaped like the server's reply.
		String page = "<HTML><HEAD><TITLE>Mobile</TITLE></HEAD><BODY>" + xml + "</BODY></HTML>";
		return start(ActivityRDCResult.class, new Intent(app(), ActivityRDCResult.class).putExtra("response", page));
	}

	private static String loadedMessage(Activity activity) {
		// Returns the data of the last loadDataWithBaseURL call on the result web view.
		return shadowOf((WebView) activity.findViewById(R.id.resultMessage)).getLastLoadDataWithBaseURL().data;
	}

	/**
	 * Instance method because server is an instance field; it fails if no request was logged.
	 */
	private String lastRequest() {
		var requests = server.requests();
		return requests.get(requests.size() - 1);
	}

	private static Intent started(Activity from, Class<? extends Activity> type) {
		// Takes the next started intent and asserts that it targets the given activity.
		Intent intent = nextStarted(from);
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return intent;
	}

	private static boolean shown(Activity activity, int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private static String text(Activity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}
}

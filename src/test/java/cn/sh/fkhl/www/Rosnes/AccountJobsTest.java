/*
 * Drives the app under Robolectric from the launcher screen through sign-in, the device list,
 * adding and removing cameras, exit and the ConnectionManager account calls. Each test checks both
 * sides: what the screens show (toasts, dialogs, list items) and what the service recorded in
 * TestHelper.service. Each test signs in on its own, and endApp runs after every test. The click
 * helpers drain the main looper after each tap so that work posted by the tap has run before the
 * next dialog or toast is read.
 */
package cn.sh.fkhl.www.Rosnes;

import static cn.sh.fkhl.www.Rosnes.TestHelper.service;
import static cn.sh.fkhl.www.Rosnes.TestHelper.signIn;
import static cn.sh.fkhl.www.Rosnes.TestHelper.string;
import static cn.sh.fkhl.www.Rosnes.TestHelper.waitFor;
import static cn.sh.fkhl.www.Rosnes.TestHelper.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import player.RtpPlayer;
import playerstub.ShadowPlayerV6;
import sOAP.SoapException;

/**
 * Sign-in and the account's devices through the service stand-in: adding and removing cameras,
 * the sign-out at exit and ConnectionManager's account calls.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

	/**
	 * Runs after every test, failed ones included, so the app is ended even when an assertion
	 * stops a test part-way.
	 */
	@After
	public void endApp() throws IllegalAccessException {
		TestHelper.endApp();
	}

	private static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Runs what the click posted to the main thread; without it the next dialog may not exist
		// yet when getLatestAlertDialog is read.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void click(int button) {
		// Acts on the most recently shown alert dialog, so it must be called only after the dialog
		// meant has appeared.
		click(ShadowAlertDialog.getLatestAlertDialog(), button);
	}

	/** The device list that VideoView shows for an account with several devices. */
	private static AlertDialog deviceList() {
		// Searches every shown dialog rather than the latest one, because after sign-in the
		// bulletin message is shown above the list; only a dialog still showing and holding a
		// ListView counts.
		for (android.app.Dialog dialog : ShadowAlertDialog.getShownDialogs()) {
			if (dialog.isShowing() && ((AlertDialog) dialog).getListView() != null) {
				return (AlertDialog) dialog;
			}
		}
		// fail throws, so the return after it is never reached and only satisfies the compiler.
		fail("no device list");
		return null;
	}

	@Test
	public void signInFromTheLauncher() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());
		// Checks the local form checks first: no user name gives one toast, then a user name with
		// no password gives the other.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
		login.findViewById(R.id.login_button).performClick();
		assertEquals(string(R.string.EMPTY_USERNAME), ShadowToast.getTextOfLatestToast());
		((EditText) login.findViewById(R.id.user_name_text)).setText("alice");
		login.findViewById(R.id.login_button).performClick();
		assertEquals(string(R.string.EMPTY_PASSWORD), ShadowToast.getTextOfLatestToast());

		// A wrong password comes back from the service as an error, which the screen shows as the
		// invalid-name-or-password toast.
		TestHelper.login("alice", "wrong");
		waitForToast(R.string.ERROR_INVALID_NAME_OR_PASSWORD);

		VideoView video = signIn("alice", "alice123").get();
		// The latest dialog after sign-in carries the bulletin text from the login answer.
		assertEquals("The service will be down for maintenance on Sunday 02:00-03:00.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		ListView list = deviceList().getListView();
		// Three devices are listed; item 0 is shown by name alone, while item 2 carries the "(Off)
		// " prefix.
		assertEquals(3, list.getCount());
		assertEquals("Hall", list.getItemAtPosition(0));
		assertEquals("(Off)  Garage", list.getItemAtPosition(2));
		assertTrue(video.findViewById(R.id.devlst) != null && video.findViewById(R.id.imgBtnHD) != null);
	}

	/** Opens the add-camera form from the toolbar's device list and submits it. */
	private static void addCamera(VideoView video, String serial, String code) {
		// The toolbar's device button opens the list, and its negative button opens the add-camera
		// form.
		video.findViewById(R.id.devlst).performClick();
		click(AlertDialog.BUTTON_NEGATIVE);
		AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) form.findViewById(R.id.ADD_CAMERA_SERIAL_NUMBER_EDITOR)).setText(serial);
		((EditText) form.findViewById(R.id.ADD_CAMERA_VERIFY_CODE)).setText(code);
		click(AlertDialog.BUTTON_POSITIVE);
	}

	@Test
	public void addCamera() throws Exception {
		VideoView video = signIn("alice", "alice123").get();
		// Empty fields are refused on the device with a toast and never reach the service.
		addCamera(video, "", "");
		assertEquals(string(R.string.EMPTY_DEVICE_NUMBER), ShadowToast.getTextOfLatestToast());
		// Code 1234 is refused by the service and shown as a failure dialog; with 9001 the service
		// records the signed-in account as the device's owner.
		addCamera(video, "900001", "1234");
		waitFor(() -> string(R.string.OPERATION_FAIL).equals(
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
		addCamera(video, "900001", "9001");
		waitForToast(R.string.OPERATION_SUCCESS);
		assertEquals("alice", service.data.devices.get("900001").owner);

		video.findViewById(R.id.devlst).performClick();
		AlertDialog list = deviceList();
		// The new camera sits at position 3, after the account's three devices; choosing it must
		// start video and put that camera into a call.
		list.getListView().performItemClick(null, 3, 3);
		click(list, AlertDialog.BUTTON_POSITIVE);
		RtpPlayer player = ((IPCData) video.getApplication()).getCurrentPlayer();
		waitFor(() -> player.videoIsPlaying() && ShadowPlayerV6.video.received > 0);
		assertTrue(service.camera("900001").inCall());
	}

	@Test
	public void removeCamera() throws Exception {
		VideoView video = signIn("alice", "alice123").get();
		AlertDialog list = deviceList();
		// Position 1 is device 100002; the neutral button asks to remove it and the positive
		// button confirms. The service must clear its owner, and the manager must then hold two
		// devices.
		list.getListView().performItemClick(null, 1, 1);
		click(list, AlertDialog.BUTTON_NEUTRAL);
		click(AlertDialog.BUTTON_POSITIVE);
		waitForToast(R.string.OPERATION_SUCCESS);
		assertNull(service.data.devices.get("100002").owner);
		assertEquals(2, ((IPCData) video.getApplication()).getConnectionManager().getDeviceNumbers().length);

		// The only device of an account is not removed.
		video = signIn("frank", "frank123").get();
		// An account with one device gets a refusal toast instead of a removal request.
		video.findViewById(R.id.devlst).performClick();
		deviceList().getListView().performItemClick(null, 0, 0);
		click(AlertDialog.BUTTON_NEUTRAL);
		click(AlertDialog.BUTTON_POSITIVE);
		assertEquals(string(R.string.CANNOT_REMOVE_THE_ONLY_DEVICE), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void exitSignsOut() throws Exception {
		VideoView video = signIn("alice", "alice123").get();
		ConnectionManager manager = ((IPCData) video.getApplication()).getConnectionManager();
		// After the exit is confirmed and the screen finishes, the session must be closed on the
		// service: a refresh through the same manager is answered with an "Invalid session" fault.
		video.findViewById(R.id.exitvideo).performClick();
		click(AlertDialog.BUTTON_POSITIVE);
		waitFor(video::isFinishing);
		try {
			manager.refreshDeviceList();
			fail("the session is still open");
		} catch (SoapException e) {
			assertEquals("Invalid session", e.getMessage());
		}
	}

	@Test
	public void accountCalls() throws Exception {
		VideoView video = signIn("bob", "bob123").get();
		ConnectionManager manager = ((IPCData) video.getApplication()).getConnectionManager();
		// Waits until the first device is open before changing the account.
		waitFor(() -> manager.getActiveCameraIndex() == 0);
		// Gives device 100001 to the account on the service side, so the refreshed list grows; the
		// active index must still point at 200001.
		service.data.devices.get("100001").owner = "bob";
		manager.refreshDeviceList();
		assertEquals("200001", manager.getDeviceNumbers()[manager.getActiveCameraIndex()]);

		// registerCamera returns false for the wrong verification code and true for the right one;
		// the third call must also be refused.
		assertFalse(manager.registerCamera("900002", "0000", "zoe", "zoe123", "zoe@mail.example"));
		assertTrue(manager.registerCamera("900002", "9002", "zoe", "zoe123", "zoe@mail.example"));
		assertFalse(manager.registerCamera("900001", "9001", "zoe", "other", "zoe@mail.example"));
		// The newly registered account can sign in, and its one device is the camera it registered
		// with.
		manager.login("zoe", "zoe123");
		assertEquals("900002", manager.getDeviceNumbers()[0]);

		// A known user gets true, and the service's sent mails record user, address and password
		// in that order; an unknown user gets false.
		assertTrue(manager.fetchCameraPassword("alice"));
		assertEquals("alice alice@mail.example alice123", service.soap.sentMails.get(0));
		assertFalse(manager.fetchCameraPassword("nobody"));
	}
}

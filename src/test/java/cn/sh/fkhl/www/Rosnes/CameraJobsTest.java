/*
 * Exercises camera control from VideoView against the camera objects that TestHelper.service keeps
 * per device number: opening and switching cameras, video keys, panning by drag, presets,
 * resolution, audio, motion detection, keep-alive and closing. Assertions check both the drawables
 * VideoView shows and what the camera recorded. SipOperation.ditOn and ditSensitivity are static,
 * so open zeroes the sensitivity to see when the camera's answer arrives, and tearDown puts back
 * false and 5. Because camera answers arrive after the tap that asked for them, most checks go
 * through waitFor rather than asserting at once.
 */
package cn.sh.fkhl.www.Rosnes;

import static cn.sh.fkhl.www.Rosnes.TestHelper.service;
import static cn.sh.fkhl.www.Rosnes.TestHelper.signIn;
import static cn.sh.fkhl.www.Rosnes.TestHelper.waitFor;
import static cn.sh.fkhl.www.Rosnes.TestHelper.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.EditText;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import cameraservice.Camera;
import globalconfig.GlobalConfig;
import playerstub.ShadowPlayerV6;
import sIP.SipOperation;

/**
 * The camera jobs through VideoView, the SIP side of ConnectionManager and the camera stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraJobsTest {

	/** Ends the app, and the motion state that its process keeps. */
	@After
	public void tearDown() throws IllegalAccessException {
		// Restored because static fields outlive the test and would otherwise carry this test's
		// motion state into the next.
		TestHelper.endApp();
		SipOperation.ditOn = false;
		SipOperation.ditSensitivity = 5;
	}

	private static ConnectionManager manager(VideoView video) {
		return ((IPCData) video.getApplication()).getConnectionManager();
	}

	private static int background(VideoView video, int id) {
		// Returns the resource id the background was built from, so drawables are compared as
		// R.drawable ids rather than as objects.
		return shadowOf(video.findViewById(id).getBackground()).getCreatedFromResId();
	}

	/** Signs in with an account of one device and waits until it is open and its motion state read. */
	private static VideoView open(String user) throws Exception {
		// Zero marks "not read yet": the wait below ends only when the camera's motion answer has
		// set a non-zero value, such as the 5 that openSingleCamera asserts.
		SipOperation.ditSensitivity = 0;
		VideoView video = signIn(user, user + "123").get();
		// An index of zero or more means a camera is open; -1, as oemIdRefused expects, means none
		// is.
		waitFor(() -> manager(video).getActiveCameraIndex() >= 0 && SipOperation.ditSensitivity != 0);
		return video;
	}

	/** Picks item in a fresh device list and taps OK. */
	private static void choose(VideoView video, int item) {
		video.findViewById(R.id.devlst).performClick();
		AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
		// A negative item taps OK with nothing chosen, which VideoView answers with the
		// select-a-device toast.
		if (item >= 0) {
			list.getListView().performItemClick(null, item, item);
		}
		list.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	/** Waits for the key dialog, types key and taps OK. */
	private static void enterKey(String key) {
		// The latest dialog may be a different one, so the wait lasts until it is showing and
		// holds the ENTERED_PASSWORD field.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.ENTERED_PASSWORD) != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.ENTERED_PASSWORD)).setText(key);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	/** Hands a result code of the presetting screen back to VideoView and waits for the camera's answer. */
	private static void preset(VideoView video, int resultCode) {
		video.findViewById(R.id.presetting).performClick();
		ShadowActivity activity = shadowOf(video);
		// The presetting button starts another screen for a result; handing its intent back with
		// resultCode makes VideoView act on it, and the wait dialog then closes once the camera
		// answers.
		activity.receiveResult(activity.getNextStartedActivityForResult().intent, resultCode, null);
		Dialog wait = ShadowDialog.getLatestDialog();
		waitFor(() -> !wait.isShowing());
	}

	@Test
	public void openSingleCamera() throws Exception {
		VideoView video = open("bob");
		Camera camera = service.camera("200001");
		int received = ShadowPlayerV6.video.received;
		// Takes a snapshot of the count first, so the wait needs more than five frames received
		// after the open rather than frames counted earlier.
		waitFor(() -> ShadowPlayerV6.video.received > received + 5);
		assertTrue(((IPCData) video.getApplication()).getCurrentPlayer().videoIsPlaying());
		assertEquals("127.0.0.1", ShadowPlayerV6.cameraVideoIp);
		assertEquals(camera.videoPort(), ShadowPlayerV6.cameraVideoPort);
		assertEquals(R.drawable.vga_selected, background(video, R.id.imgBtnVGA));
		assertEquals(R.drawable.preset, background(video, R.id.presetting));
		assertFalse(SipOperation.ditOn);
		assertEquals(5, SipOperation.ditSensitivity);
	}

	@Test
	public void openAndSwitchFromTheList() throws Exception {
		VideoView video = signIn("alice", "alice123").get();
		// OK with nothing picked, then the offline item 2, each ends in its own toast without
		// opening anything.
		choose(video, -1);
		waitForToast(R.string.Select_a_device);
		choose(video, 2);
		waitForToast(R.string.Device_not_online);
		// Gone offline since the list was read: the camera's refusal ends the open.
		service.data.devices.get("100001").online = false;
		choose(video, 0);
		waitForToast(R.string.OPERATION_FAIL);
		// Once the device is back online, the same choice opens 100001; switching to item 1 must
		// then end that call.
		service.data.devices.get("100001").online = true;
		choose(video, 0);
		waitFor(() -> manager(video).getActiveCameraIndex() == 0 && service.camera("100001").inCall());

		choose(video, 1);
		waitFor(() -> manager(video).getActiveCameraIndex() == 1 && service.camera("100002").inCall());
		assertFalse(service.camera("100001").inCall());
		assertTrue(service.sip.registrations.contains("alice 0"));
	}

	@Test
	public void oemIdRefused() throws Exception {
		// With the client OEM id set to "1", the open must end in the wrong-OEM-id toast with no
		// camera active. The finally block restores the universal id even if an assertion fails.
		GlobalConfig.clientOEMID = "1";
		try {
			VideoView video = signIn("dave", "dave123").get();
			choose(video, 0);
			waitForToast(R.string.WRONG_OEMID);
			assertEquals(-1, manager(video).getActiveCameraIndex());
		} finally {
			GlobalConfig.clientOEMID = GlobalConfig.universalOEMID;
		}
	}

	@Test
	public void videoKey() throws Exception {
		VideoView video = signIn("carol", "carol123").get();
		// Three wrong keys in a row end the screen with the too-many-times toast and hang up the
		// camera.
		enterKey("wrong1");
		enterKey("wrong2");
		enterKey("wrong3");
		waitForToast(R.string.VIDEO_KEY_ENTER_TOO_MANY_TIMES);
		waitFor(() -> video.isFinishing() && !service.camera("300001").inCall());

		// A fresh sign-in takes one wrong key and then the right one, and the player must end up
		// with exactly the right key's bytes.
		signIn("carol", "carol123");
		enterKey("wrong1");
		enterKey("key300001");
		waitFor(() -> Arrays.equals("key300001".getBytes(), ShadowPlayerV6.videoPassword));
	}

	@Test
	public void panByDragging() throws Exception {
		VideoView video = open("bob");
		// A drag from x=100 to x=300 in two moves, 200 pixels to the right; a wait dialog is up
		// until the camera answers.
		video.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
		video.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 200, 100, 0));
		video.onTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 300, 100, 0));
		Dialog wait = ShadowDialog.getLatestDialog();
		assertTrue(wait.isShowing());
		waitFor(() -> !wait.isShowing());
		Camera camera = service.camera("200001");
		assertEquals("pan", camera.lastInfoName);
		// The drag pans the camera to a negative X, and the value sent is the size of that move,
		// -panX.
		assertTrue(camera.panX < 0);
		assertEquals(-camera.panX, Integer.parseInt(camera.lastInfoValue));
	}

	@Test
	public void presets() throws Exception {
		VideoView video = open("bob");
		Camera camera = service.camera("200001");
		// Location 2 is stored while panX is 3, and recalled after panX is set to 0, so panX must
		// be 3 again.
		camera.panX = 3;
		preset(video, VideoView.SET_AS_LOCATION_2);
		camera.panX = 0;
		preset(video, VideoView.MOVE_TO_LOCATION_2);
		assertEquals(3, camera.panX);
		// Location 4 was never stored, so recalling it gives PRESET_NOT_EXIST; the exit afterwards
		// checks that the close still works after preset requests.
		preset(video, VideoView.MOVE_TO_LOCATION_4);
		waitForToast(R.string.PRESET_NOT_EXIST);
		exit(video);
	}

	@Test
	public void resolutionButtons() throws Exception {
		VideoView video = open("bob");
		Camera camera = service.camera("200001");
		// The QVGA icon changes at once, before the camera has answered.
		video.findViewById(R.id.imgBtnQVGA).performClick();
		assertEquals(R.drawable.qvga_selected, background(video, R.id.imgBtnQVGA));
		// The framerate info marks the end of the change; the "visual effect" setting must then
		// equal the exact string sent.
		waitFor(() -> "framerate".equals(camera.lastInfoName));
		assertEquals("R=2#Q=4#B=0", camera.settings.get("visual effect"));
	}

	@Test
	public void audioToggleWaitsForTheCamera() throws Exception {
		VideoView video = open("bob");
		Camera camera = service.camera("200001");
		// Two taps in a row; once audioMonitoringOpEnabled is set again, input must be off with
		// the off icon, so the state matches one toggle.
		video.findViewById(R.id.audioplay).performClick();
		video.findViewById(R.id.audioplay).performClick();
		waitFor(() -> video.audioMonitoringOpEnabled);
		assertFalse(camera.audioInput);
		assertEquals(R.drawable.audioplayoff, background(video, R.id.audioplay));
		// A third tap, after the camera has answered, turns input back on.
		video.findViewById(R.id.audioplay).performClick();
		waitFor(() -> camera.audioInput);
	}

	@Test
	public void motionDetection() throws Exception {
		VideoView video = open("bob");
		Camera camera = service.camera("200001");
		// Switching detection on and picking sensitivity 3 from the picker must reach the camera
		// as both values.
		video.findViewById(R.id.dit_switch).performClick();
		video.findViewById(R.id.dit_sensitivity).performClick();
		video.findViewById(R.id.sensitivity3).performClick();
		waitFor(() -> camera.motionDetection && camera.motionSensitivity == 3);
		// The picker hides after a choice and shows again on the next tap of the sensitivity
		// button.
		assertFalse(video.findViewById(R.id.sensitivity3).isShown());
		video.findViewById(R.id.dit_sensitivity).performClick();
		assertTrue(video.findViewById(R.id.sensitivity3).isShown());

		// The camera's values are changed directly, so only getDitConfig can bring 8 and "off"
		// into the static fields and the two icons.
		camera.motionDetection = false;
		camera.motionSensitivity = 8;
		manager(video).getDitConfig();
		waitFor(() -> SipOperation.ditSensitivity == 8);
		assertFalse(SipOperation.ditOn);
		assertEquals(R.drawable.dit_off, background(video, R.id.dit_switch));
		assertEquals(R.drawable.number_8, background(video, R.id.dit_sensitivity));
	}

	/** Exits by the exit button and waits until the camera's answers have ended the call and the registration. */
	private static void exit(VideoView video) {
		video.findViewById(R.id.exitvideo).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Finishing alone would also pass after the fallback, so assertClosed checks the camera's
		// side as well.
		waitFor(video::isFinishing);
		assertClosed();
	}

	/** Not the 5 s fallback: that finishes with neither unregister nor logout. */
	private static void assertClosed() {
		// The call has ended and the service holds the account's registration entry.
		assertFalse(service.camera("200001").inCall());
		assertTrue(service.sip.registrations.contains("bob 0"));
	}

	@Test
	public void exitClosesTheCall() throws Exception {
		exit(open("bob"));
	}

	@Test
	public void leavingTheScreenAfterACancelledExitClosesTheCall() throws Exception {
		ActivityController<VideoView> screen = signIn("bob", "bob123");
		VideoView video = screen.get();
		waitFor(() -> manager(video).getActiveCameraIndex() >= 0);
		// Back opens the exit dialog; its negative button cancels it and the screen stays.
		video.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Leaving the screen by pause and stop must still finish it and close the call as the exit
		// button does.
		screen.pause().stop();
		waitFor(video::isFinishing);
		assertClosed();
	}

	@Test
	public void keepAlive() throws Exception {
		VideoView video = open("bob");
		ConnectionManager manager = manager(video);
		// The refresh thread runs once a camera is open.
		assertTrue(manager.refreshThread.isAlive());
		// One heartbeat must reach the camera as exactly one re-invite while the call and the
		// active index stay as they were.
		manager.sendCameraHearbeat();
		waitFor(() -> service.camera("200001").reInvites == 1);
		assertTrue(service.camera("200001").inCall());
		assertEquals(0, manager.getActiveCameraIndex());
	}

	@Test
	public void managerCalls() throws Exception {
		VideoView video = open("bob");
		ConnectionManager manager = manager(video);
		Camera camera = service.camera("200001");
		// Manager calls reach the camera without the screen: audio off, and resolution 0, which
		// the camera records as framesize "3".
		manager.setAudioState(false);
		manager.setResolution(0);
		waitFor(() -> !camera.audioInput && "3".equals(camera.settings.get("framesize")));
		// The bitrate reaches the camera as the string "64".
		manager.setBitrate(64);
		waitFor(() -> "64".equals(camera.settings.get("bitrate")));

		// An open cancelled straight away must still leave the account's registration entry with
		// the service.
		manager.openCamera(0);
		manager.cancelOpen();
		waitFor(() -> service.sip.registrations.contains("bob 0"));
	}
}

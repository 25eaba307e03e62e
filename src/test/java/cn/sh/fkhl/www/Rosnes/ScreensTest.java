package cn.sh.fkhl.www.Rosnes;

import static cn.sh.fkhl.www.Rosnes.TestHelper.signIn;
import static cn.sh.fkhl.www.Rosnes.TestHelper.string;
import static cn.sh.fkhl.www.Rosnes.TestHelper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import cameraservice.CameraService;
import cameraservice.ServiceData;
import player.RtpPlayer;

/**
 * The screens VideoView reaches besides the camera: the QR scan, the presets dialog, the options
 * menu, the setting screen and the video config screen.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	@After
	public void endApp() throws IllegalAccessException {
		TestHelper.endApp();
	}

	/** Types a code in the scanner stand-in that the add-camera form starts, and hands its result back. */
	private static AlertDialog scan(VideoView video, String serial, String code) {
		// The add-camera form must be the latest dialog when this is called; the serial typed here
		// is what a cancelled scan should leave.
		AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) form.findViewById(R.id.ADD_CAMERA_SERIAL_NUMBER_EDITOR)).setText(serial);
		// The form's negative button starts the scanner for a result.
		form.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// Idling runs the click's posted work, so the start request is recorded before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		ShadowActivity shadow = shadowOf(video);
		Intent request = shadow.getNextStartedActivityForResult().intent;
		// The scanner is built from the exact intent VideoView sent.
		Activity capture = Robolectric.buildActivity(com.zf.myzxing.CaptureActivity.class, request).setup().get();
		if (code != null) {
			ViewGroup content = (ViewGroup) capture.findViewById(android.R.id.content);
			LinearLayout fields = (LinearLayout) content.getChildAt(0);
			((EditText) fields.getChildAt(0)).setText(code);
			fields.getChildAt(1).performClick();
		} else {
			// With no code the scanner just finishes, like a user backing out, returning whatever
			// result code it holds.
			capture.finish();
		}
		// The scanner's result code and intent are handed to VideoView with receiveResult,
		// standing in for the system returning the result.
		shadow.receiveResult(request, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
		// After the result, the form is expected to be the latest dialog again, carrying whatever
		// the code filled in.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static String field(AlertDialog form, int id) {
		return ((EditText) form.findViewById(id)).getText().toString();
	}

	@Test
	public void scanQrCode() throws Exception {
		VideoView video = signIn("alice", "alice123").get();
		// Several dialogs may be showing after sign-in; the camera list is the one with a list
		// view.
		AlertDialog list = ShadowAlertDialog.getShownDialogs().stream().map(d -> (AlertDialog) d)
				.filter(d -> d.getListView() != null).findFirst().get();
		// Its negative button opens the add-camera form that scan starts from.
		list.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Version 2 uses the short keys d, v and o: d fills the serial field and v the verify
		// code.
		AlertDialog form = scan(video, "typed", "version=2&d=900001&v=9001&o=0");
		assertEquals("900001", field(form, R.id.ADD_CAMERA_SERIAL_NUMBER_EDITOR));
		assertEquals("9001", field(form, R.id.ADD_CAMERA_VERIFY_CODE));

		// Version 1 spells the keys out in full and fills the same fields.
		form = scan(video, "typed", "version=1&devicenumber=900002&verificationcode=9002&oemid=0");
		assertEquals("900002", field(form, R.id.ADD_CAMERA_SERIAL_NUMBER_EDITOR));
		// An unknown version, here 3, brings the update prompt instead of filling the form.
		scan(video, "typed", "version=3&d=1&v=2&o=0");
		assertEquals(string(R.string.UPDATE_PROMPT), ShadowToast.getTextOfLatestToast());
		// Text that is not a key list is reported as an invalid barcode.
		scan(video, "typed", "hello");
		assertEquals(string(R.string.INVALID_BARCODE), ShadowToast.getTextOfLatestToast());
		// Backing out of the scanner leaves the serial that was typed on the form.
		form = scan(video, "typed", null);
		assertEquals("typed", field(form, R.id.ADD_CAMERA_SERIAL_NUMBER_EDITOR));
	}

	@Test
	public void presetsDialogResults() {
		PresettingActivity presets = Robolectric.buildActivity(PresettingActivity.class).setup().get();
		// Each button finishes the screen with its own result code; a second instance is built
		// because the first has already finished.
		presets.findViewById(R.id.btnSet2).performClick();
		assertEquals(VideoView.SET_AS_LOCATION_2, shadowOf(presets).getResultCode());
		assertTrue(presets.isFinishing());
		presets = Robolectric.buildActivity(PresettingActivity.class).setup().get();
		presets.findViewById(R.id.btnMove3).performClick();
		assertEquals(VideoView.MOVE_TO_LOCATION_3, shadowOf(presets).getResultCode());
	}

	@Test
	public void optionsMenu() throws Exception {
		VideoView video = signIn("alice", "alice123").get();
		Menu menu = new RoboMenu(video);
		video.onCreateOptionsMenu(menu);
		assertEquals(4, menu.size());
		// Clears earlier dialogs, such as the camera list, so the check below sees only the dialog
		// that item 0 opens.
		ShadowAlertDialog.reset();
		video.onOptionsItemSelected(menu.getItem(0));
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().getListView() != null);
		// Item 1 needs storage, so with it unmounted the item ends in the SD card toast.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		video.onOptionsItemSelected(menu.getItem(1));
		assertEquals(string(R.string.SD_CARD_NO_READY), ShadowToast.getTextOfLatestToast());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// With storage mounted, item 2 gets as far as the video check and reports that video is
		// not ready.
		video.onOptionsItemSelected(menu.getItem(2));
		assertEquals(string(R.string.VIDEO_NOT_READY), ShadowToast.getTextOfLatestToast());
		video.onOptionsItemSelected(menu.getItem(3));
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.audioCheckBox) != null);
	}

	@Test
	public void settingScreen() throws Exception {
		VideoView video = signIn("bob", "bob123").get();
		ConnectionManager manager = ((IPCData) video.getApplication()).getConnectionManager();
		RtpPlayer player = ((IPCData) video.getApplication()).getCurrentPlayer();
		// Waits until audio plays, so the setting screen's box starts checked.
		waitFor(() -> player.audioIsPlaying());
		ActivityController<SettingActivity> controller = Robolectric.buildActivity(SettingActivity.class).setup();
		SettingActivity setting = controller.get();
		CheckBox audio = (CheckBox) setting.findViewById(R.id.audioCheckBox);
		assertTrue(audio.isChecked());
		// The first click turns audio off. The second comes before the camera has answered and is
		// refused, so the box ends unchecked.
		audio.performClick();
		audio.performClick();
		assertFalse(audio.isChecked());
		assertFalse(player.audioIsPlaying());
		waitFor(() -> !TestHelper.service.camera("200001").audioInput);

		setting.findViewById(R.id.speakingBox).performClick();
		// The speaking box starts and stops talk-back on the player directly.
		assertTrue(player.audioIsTransferring());
		setting.findViewById(R.id.speakingBox).performClick();
		assertFalse(player.audioIsTransferring());

		// The camera's answers still reach the camera screen.
		manager.changeCameraParameter("set", "pan", "GoToPreset", "4");
		// The answer to a move to preset 4, which the camera does not have, shows as a toast while
		// the setting screen is in front.
		waitFor(() -> string(R.string.PRESET_NOT_EXIST).equals(ShadowToast.getTextOfLatestToast()));
		controller.pause();
		// Once the setting screen pauses, the connection manager's controller is VideoView again.
		assertSame(video, manager.getController());

		// Back on the screen, the camera's answer unlocks the box again.
		controller.resume();
		audio.performClick();
		waitFor(() -> TestHelper.service.camera("200001").audioInput);
		// Clicks repeat on each pass until one lands after the camera's answer and unchecks the
		// box; the final wait checks the camera saw audio turned off.
		waitFor(() -> {
			audio.performClick(); // refused until the answer has come
			return !audio.isChecked();
		});
		waitFor(() -> !TestHelper.service.camera("200001").audioInput);
	}

	private static VideoConfigActivity videoConfig(String number, String platform, String user, String password) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoConfigActivity.class);
		// The extras carry the camera's credentials, number and platform under the keys the screen
		// reads, spelling included.
		intent.putExtra("username", user);
		intent.putExtra("password", password);
		intent.putExtra("devicenumber", number);
		intent.putExtra("deivceplatform", platform);
		VideoConfigActivity screen = Robolectric.buildActivity(VideoConfigActivity.class, intent).setup().get();
		// Returns once no dialog is showing, meaning the screen's first exchange with the camera
		// has ended or none was shown.
		waitFor(() -> ShadowAlertDialog.getLatestDialog() == null || !ShadowAlertDialog.getLatestDialog().isShowing());
		return screen;
	}

	@Test
	public void videoConfig() throws Exception {
		ServiceData.Device device = CameraService.start().data.devices.get("300001");
		VideoConfigActivity screen = videoConfig("300001", "FHL3501", "admin", "admin5");
		// With the right credentials, the form loads the camera's encryption flag and key.
		assertTrue(((CheckBox) screen.findViewById(R.id.checkVideoEncrypt)).isChecked());
		assertEquals("key300001", ((EditText) screen.findViewById(R.id.editTxtRtpKey)).getText().toString());
		((EditText) screen.findViewById(R.id.editTxtRtpKey)).setText("newkey");
		((CheckBox) screen.findViewById(R.id.checkInvert)).setChecked(true);
		screen.findViewById(R.id.btnOk).performClick();
		// The screen finishes once the camera has answered the save; the toast then tells success.
		waitFor(screen::isFinishing);
		assertEquals(string(R.string.OPERATION_SUCCESS), ShadowToast.getTextOfLatestToast());
		assertEquals("newkey", device.videoKey);
		// The checked invert box is stored on the device as rotate 3.
		assertEquals(3, device.rotate);

		// Refused credentials leave the defaults, and the save is refused; not FHL3501: no invert row.
		screen = videoConfig("300001", "FHL3001", "admin", "wrong");
		assertFalse(((CheckBox) screen.findViewById(R.id.checkVideoEncrypt)).isChecked());
		assertEquals(View.GONE, screen.findViewById(R.id.layoutInvert).getVisibility());
		screen.findViewById(R.id.btnOk).performClick();
		waitFor(screen::isFinishing);
		assertEquals(string(R.string.OPERATION_FAIL), ShadowToast.getTextOfLatestToast());
		// The key is still the one saved before, so the refused save wrote nothing.
		assertEquals("newkey", device.videoKey);

		// No camera answers on the LAN: the form keeps its defaults.
		screen = videoConfig("100003", "FHL3001", "admin", "admin3");
		// With no answer from camera 100003, the encryption box keeps its unchecked default.
		assertFalse(((CheckBox) screen.findViewById(R.id.checkVideoEncrypt)).isChecked());
	}
}

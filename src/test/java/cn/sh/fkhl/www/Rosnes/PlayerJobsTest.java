package cn.sh.fkhl.www.Rosnes;

import static cn.sh.fkhl.www.Rosnes.TestHelper.boxes;
import static cn.sh.fkhl.www.Rosnes.TestHelper.service;
import static cn.sh.fkhl.www.Rosnes.TestHelper.string;
import static cn.sh.fkhl.www.Rosnes.TestHelper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import cameraservice.Camera;
import player.RtpPlayer;
import playerstub.ShadowPlayerV6;

/** The player's jobs through VideoView and the camera stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PlayerJobsTest {
	private VideoView view;
	private RtpPlayer player;
	private Camera camera;

	/** Signs bob in and waits until camera 200001's video arrives. */
	private void play() throws IOException {
		view = TestHelper.signIn("bob", "bob123").get();
		player = ((IPCData) view.getApplication()).getCurrentPlayer();
		camera = service.camera("200001");
		// Waiting on the stub's received count as well as the playing flag means at least one
		// video packet has arrived before a test goes on.
		waitFor(() -> player.videoIsPlaying() && ShadowPlayerV6.video.received > 0);
	}

	@After
	public void endApp() throws IllegalAccessException {
		TestHelper.endApp();
	}

	private void tap(int id) {
		view.findViewById(id).performClick();
	}

	private static File[] files(String pattern) {
		File dcim = new File(Environment.getExternalStorageDirectory(), "DCIM");
		// listFiles gives null when DCIM does not exist or is not a directory, as after the
		// screenshot test turns it into a file. The null is replaced by an empty array so callers
		// can always read length.
		File[] found = dcim.listFiles((dir, name) -> name.matches(pattern));
		return found == null ? new File[0] : found;
	}

	/** The latest dialog if it is the overflow alert, else null. */
	private AlertDialog overflowAlert() {
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		// Matched on the message text, because any other dialog may be the latest; a missing
		// dialog or another message gives null.
		boolean isIt = alert != null && string(R.string.VIDEO_BUFFER_OVERFLOW).equals(shadowOf(alert).getMessage());
		return isIt ? alert : null;
	}

	private static void pump(int ms) {
		// Lets ms of wall time pass while waitFor keeps idling the main looper, so posted work
		// such as alerts can run. It would fail only if ms went past waitFor's 10 s limit.
		long end = System.currentTimeMillis() + ms;
		waitFor(() -> System.currentTimeMillis() > end);
	}

	@Test
	public void playerAudioFollowsTheToolbarToggle() throws IOException {
		play();
		// Two passes, so the toggle is checked in both directions, whichever state the camera
		// setting starts in.
		for (int i = 0; i < 2; i++) {
			waitFor(() -> view.audioMonitoringOpEnabled);
			// The expected state comes from the stored camera setting, not from the player, so the
			// assertion checks that the tap flips the player relative to that setting.
			boolean wasOn = ((IPCData) view.getApplication()).getCameraSetting().getAudioState();
			tap(R.id.audioplay);
			assertEquals(!wasOn, player.audioIsPlaying());
		}
	}

	@Test
	public void talkBackReachesTheCamera() throws IOException {
		// A microphone: each read takes the 20 ms it holds.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
				try {
					// size/8 ms is the length of size samples at 8 samples per ms; for example,
					// 160 samples sleep 20 ms. Talk-back is thus paced like a real microphone
					// instead of flooding the camera.
					Thread.sleep(size / 8);
				} catch (InterruptedException e) {
				}
				// Reports the whole buffer as read; its contents are left as they were.
				return size;
			}
		});
		play();
		tap(R.id.audiospeak);
		// Waiting for more than 10 packets shows the stream keeps flowing, not just that one
		// packet was sent.
		waitFor(() -> camera.talkBackPackets > 10);
		tap(R.id.audiospeak);
		// The second tap on the same button ends the transfer.
		assertFalse(player.audioIsTransferring());
	}

	@Test
	public void screenshotNeedsStorageAndVideo() throws IOException {
		play();
		// With storage removed, the screenshot is refused with a toast.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		tap(R.id.scrshot);
		assertEquals(string(R.string.SD_CARD_NO_READY), ShadowToast.getTextOfLatestToast());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		tap(R.id.scrshot);
		// The name must be IMG- followed by eight digits, a dash and six digits. The length check
		// makes sure the two bytes read below are already on disk.
		waitFor(() -> files("IMG-\\d{8}-\\d{6}\\.jpg").length == 1 && files("IMG.*")[0].length() > 2);
		try (FileInputStream in = new FileInputStream(files("IMG.*")[0])) {
			// The first two bytes, read as one big-endian value, must be the JPEG start-of-image
			// marker 0xFFD8.
			assertEquals(0xFFD8, in.read() << 8 | in.read());
		}
		// A file where the folder should be: the write fails, and the main thread says so.
		File dcim = files("IMG.*")[0].getParentFile();
		// The image is deleted so the emptied DCIM folder can be removed, and a plain file of the
		// same name then blocks the next save.
		files("IMG.*")[0].delete();
		dcim.delete();
		dcim.createNewFile();
		tap(R.id.scrshot);
		// Waited for, because the toast follows the failed write rather than the tap.
		TestHelper.waitForToast(R.string.SCREENSHOT_FAIL);

		// Storage is mounted at this point, so the VIDEO_NOT_READY toast can only come from the
		// stopped video.
		player.stopPlayVideo();
		tap(R.id.scrshot);
		assertEquals(string(R.string.VIDEO_NOT_READY), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void recordingGrowsCountsDownAndStopsOnTap() throws IOException {
		play();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		new File(Environment.getExternalStorageDirectory(), "DCIM").mkdir(); // there on a phone
		TextView count = (TextView) view.findViewById(2); // VideoView's RECORD_TEXT_ID
		tap(R.id.recordvideo);
		// The countdown shows five minutes right after the tap, before any time has passed.
		assertEquals("05:00", count.getText().toString());
		File[] recs = files("REC-\\d{8}-\\d{6}\\.mp4");
		// Exactly one file exists as soon as recording starts, named REC- followed by eight
		// digits, a dash and six digits.
		assertEquals(1, recs.length);
		waitFor(() -> recs[0].length() > 0);
		long size = recs[0].length();
		// Reaching "04:58" means two seconds were counted down, and the size check shows the file
		// kept growing in that time.
		waitFor(() -> count.getText().toString().equals("04:58") && recs[0].length() > size);

		tap(R.id.recordvideo);
		assertFalse(player.videoIsRecording());
		assertFalse(count.isShown());
		// Reads the finished MP4 and takes the trak boxes inside moov; the first is checked as
		// video and the second as audio.
		List<ByteBuffer> tracks = boxes(ByteBuffer.wrap(Files.readAllBytes(recs[0].toPath())), "moov", "trak");
		// In the tkhd body the height sits at offset 80 as a 16.16 fixed-point value, so 480 << 16
		// means a track 480 pixels high.
		assertEquals(480 << 16, boxes(tracks.get(0), "tkhd").get(0).getInt(80));
		// Offset 8 of the stsz body is the sample count, so each track must hold at least one
		// sample.
		assertTrue(boxes(tracks.get(0), "mdia", "minf", "stbl", "stsz").get(0).getInt(8) > 0);
		assertTrue(boxes(tracks.get(1), "mdia", "minf", "stbl", "stsz").get(0).getInt(8) > 0);
	}

	@Test
	public void signalIconFollowsTheQuality() throws IOException {
		play();
		View signal = view.findViewById(R.id.signalview);
		// The icon reaches signal4 while packets flow; after stopRtp it must fall to signal1.
		waitFor(() -> shadowOf(signal.getBackground()).getCreatedFromResId() == R.drawable.signal4);
		camera.stopRtp();
		waitFor(() -> shadowOf(signal.getBackground()).getCreatedFromResId() == R.drawable.signal1);
	}

	@Test
	public void pinchZoomsOneToTwoTimesAndATapTogglesTheToolbars() throws IOException {
		play();
		touch(MotionEvent.ACTION_DOWN, 1, 400);
		// The pointer index 1 shifted into the action marks the second finger going down, 400 px
		// right of the first.
		touch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 2, 400);
		touch(MotionEvent.ACTION_MOVE, 2, 500); // the pinch begins
		// 1500 is three times the 500 at which the pinch began; the rate is expected to stop at 2,
		// its upper bound.
		touch(MotionEvent.ACTION_MOVE, 2, 1500); // x3
		assertEquals(2f, ShadowPlayerV6.zoomRate, 0);
		// 600 is 0.4 of the previous span of 1500; the rate is expected to stop at 1, its lower
		// bound.
		touch(MotionEvent.ACTION_MOVE, 2, 600); // x0.4
		assertEquals(1f, ShadowPlayerV6.zoomRate, 0);
		touch(MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 2, 600);
		touch(MotionEvent.ACTION_UP, 1, 400);

		// A one-finger down and up with no movement is a tap: the first one hides the device list
		// bar, and the second shows it again.
		touch(MotionEvent.ACTION_DOWN, 1, 0);
		touch(MotionEvent.ACTION_UP, 1, 0);
		assertFalse(view.findViewById(R.id.devlst).isShown());
		touch(MotionEvent.ACTION_DOWN, 1, 0);
		touch(MotionEvent.ACTION_UP, 1, 0);
		assertTrue(view.findViewById(R.id.devlst).isShown());
	}

	/** Gives VideoView a touch of one finger, or two span apart: the first held still, so the centre moves with the span. */
	private void touch(int action, int fingers, float span) {
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[fingers];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[fingers];
		for (int i = 0; i < fingers; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			// The first finger stays at x=600 and the others sit span further right, all at y=500;
			// for example, span 400 puts two fingers at 600 and 1000.
			coords[i].x = 600 + i * span;
			coords[i].y = 500;
		}
		long now = SystemClock.uptimeMillis();
		// The down time and event time are both now, with precision 1 and the other flags 0. The
		// event goes straight to onTouchEvent rather than through view dispatch.
		view.onTouchEvent(MotionEvent.obtain(now, now, action, fingers, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	@Test
	public void lostStreamReconnectsAndPlaysOn() throws IOException {
		play();
		ConnectionManager manager = ((IPCData) view.getApplication()).getConnectionManager();
		// The port in use before the loss, kept so a new one can be told apart.
		int port = manager.getLocalVideoPort();
		camera.stopRtp();
		// Reconnection is shown by three things together: a new local video port, the stub's
		// socket bound to it, and packets arriving on it.
		waitFor(() -> manager.getLocalVideoPort() != port
				&& ShadowPlayerV6.video.socket.getLocalPort() == manager.getLocalVideoPort()
				&& ShadowPlayerV6.video.received > 0);
		assertTrue(player.videoIsPlaying());
	}

	@Test
	public void overflowAlertOkDropsToQvgaAndCancelStopsMonitoring() throws IOException {
		play();
		// A burst of 200 packets at once is what brings up the overflow alert here.
		camera.burstRtp(200);
		waitFor(() -> overflowAlert() != null);
		AlertDialog alert = overflowAlert();
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		View qvga = view.findViewById(R.id.imgBtnQVGA);
		waitFor(() -> shadowOf(qvga.getBackground()).getCreatedFromResId() == R.drawable.qvga_selected);
		waitFor(() -> "5".equals(camera.settings.get("framerate")));

		// Each time, alerts are let in again, as VideoView's 15 s timer would.
		view.popFrameAlertEnabled = true;
		camera.burstRtp(200);
		// Requiring a dialog other than the first keeps the earlier alert from satisfying the
		// wait.
		waitFor(() -> overflowAlert() != null && overflowAlert() != alert);
		AlertDialog second = overflowAlert();
		second.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// Gives the Cancel time to take effect before alerts are let in again.
		pump(1500);
		view.popFrameAlertEnabled = true;
		camera.burstRtp(200);
		pump(2000);
		// With monitoring stopped by Cancel, the third burst raises no alert, so the latest dialog
		// is still the second one.
		assertSame(second, ShadowAlertDialog.getLatestAlertDialog());
	}
}

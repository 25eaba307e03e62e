package cn.sh.fkhl.www.Rosnes;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import cameraservice.CameraService;
import player.RtpPlayer;

/**
 * Starts the camera service stand-in and signs in through the app's own start screen.
 */
public class TestHelper {
	public static CameraService service;
	private static ActivityController<VideoView> video;

	/** Starts a fresh stand-in, then types the user name and password on the start screen and taps Login. */
	public static LoginActivity login(String user, String password) throws IOException {
		service = CameraService.start();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.user_name_text)).setText(user);
		((EditText) login.findViewById(R.id.password_text)).setText(password);
		login.findViewById(R.id.login_button).performClick();
		return login;
	}

	/** Signs in and starts the VideoView that the start screen asks for. */
	public static ActivityController<VideoView> signIn(String user, String password) throws IOException {
		final ShadowActivity login = shadowOf(login(user, password));
		waitFor(() -> login.peekNextStartedActivity() != null);
		Intent intent = login.getNextStartedActivity();
		video = Robolectric.buildActivity(VideoView.class, intent).setup();
		return video;
	}

	/**
	 * Leaves the camera screen, which closes the camera and signs out, then stops what the end of
	 * the app's process stops on a phone: the screen's timers, the player and the service's
	 * stand-in. For @After.
	 */
	public static void endApp() throws IllegalAccessException {
		if (video != null) {
			VideoView activity = video.get();
			if (!activity.isFinishing()) {
				video.pause().stop();
				run(activity::isFinishing, 6000);
			}
			for (Field field : VideoView.class.getDeclaredFields()) {
				field.setAccessible(true);
				if (field.getType() == Timer.class && field.get(activity) != null) {
					((Timer) field.get(activity)).cancel();
				}
			}
			RtpPlayer player = ((IPCData) activity.getApplication()).getCurrentPlayer();
			player.stopPlayVideo();
			player.stopPlayAudio();
			player.stopTransferringAudio();
			video = null;
		}
		if (service != null) {
			service.stop();
			service = null;
		}
	}

	/** The bodies of the MP4 boxes at path in data, e.g. "moov", "trak": each one found. */
	public static List<ByteBuffer> boxes(ByteBuffer data, String... path) {
		List<ByteBuffer> found = new ArrayList<ByteBuffer>();
		for (int at = 0; at + 8 <= data.limit() && data.getInt(at) >= 8; at += data.getInt(at)) {
			String type = new String(data.array(), data.arrayOffset() + at + 4, 4, StandardCharsets.US_ASCII);
			if (type.equals(path[0])) {
				ByteBuffer body = ByteBuffer.wrap(data.array(), data.arrayOffset() + at + 8, data.getInt(at) - 8).slice();
				found.addAll(path.length == 1 ? Arrays.asList(body) : boxes(body, Arrays.copyOfRange(path, 1, path.length)));
			}
		}
		return found;
	}

	public static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	public static void waitForToast(int id) {
		waitFor(() -> string(id).equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Runs the main looper until the condition holds, failing after 10 s. */
	public static void waitFor(BooleanSupplier condition) {
		if (!run(condition, 10000)) {
			fail("timed out waiting");
		}
	}

	private static boolean run(BooleanSupplier condition, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				return false;
			}
		}
	}
}

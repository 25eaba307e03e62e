/*
 * Stand-in for the phone (not the product's code): starts the app as its users do. It starts the
 * camera service stand-in, lets Robolectric launch the manifest's launcher activity, signs in with
 * the user name and password given as -Duser and -Dpassword, lets the app run for -Dseconds
 * (default 10) and prints what the screens then show.
 * Run: mvn -q test -Dtest=StartApp -Duser=bob -Dpassword=bob123
 */
package apphost;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import cameraservice.CameraService;
import cn.sh.fkhl.www.Rosnes.ConnectionManager;
import cn.sh.fkhl.www.Rosnes.IPCData;
import cn.sh.fkhl.www.Rosnes.R;
import player.RtpPlayer;
import sIP.SipOperation;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
	private int toastsShown = 0;

	@Test
	public void start() throws Exception {
		CameraService.start();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		@SuppressWarnings("unchecked")
		Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
		Activity login = Robolectric.buildActivity(launcher, launch).setup().get();
		System.out.println("Launched " + launcher.getSimpleName() + "; signing in as " + System.getProperty("user"));
		((EditText) login.findViewById(R.id.user_name_text)).setText(System.getProperty("user", ""));
		((EditText) login.findViewById(R.id.password_text)).setText(System.getProperty("password", ""));
		login.findViewById(R.id.login_button).performClick();
		for (int i = 0; i < 500 && shadowOf(login).peekNextStartedActivity() == null && toastsShown == 0; i++) {
			run(10);
		}
		Intent next = shadowOf(login).getNextStartedActivity();
		if (next == null) {
			System.out.println("The sign-in screen stays.");
			return;
		}
		@SuppressWarnings("unchecked")
		Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
		System.out.println("Signed in; " + screen.getSimpleName() + " starts.");
		Activity video = Robolectric.buildActivity(screen, next).setup().get();
		run(1000 * Integer.getInteger("seconds", 10));
		describe(video);
	}

	/** Runs the app's main looper for ms, printing the toasts as they show. */
	private void run(int ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (ShadowToast.shownToastCount() > toastsShown) {
				System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
				toastsShown = ShadowToast.shownToastCount();
			}
			Thread.sleep(10);
		}
	}

	private static void describe(Activity video) {
		for (Dialog dialog : ShadowAlertDialog.getShownDialogs()) {
			if (!dialog.isShowing() || !(dialog instanceof AlertDialog)) {
				continue;
			}
			ListView list = ((AlertDialog) dialog).getListView();
			CharSequence message = shadowOf((AlertDialog) dialog).getMessage();
			boolean hasMessage = message != null && message.length() > 0;
			System.out.println("Dialog: " + (hasMessage ? message : shadowOf((AlertDialog) dialog).getTitle()));
			for (int i = 0; list != null && i < list.getCount(); i++) {
				System.out.println("    " + list.getItemAtPosition(i));
			}
		}
		ConnectionManager manager = ((IPCData) video.getApplication()).getConnectionManager();
		int camera = manager.getActiveCameraIndex();
		System.out.println("Camera: " + (camera < 0 ? "none open" : manager.getDeviceNames()[camera] + " ("
				+ manager.getDeviceNumbers()[camera] + ")"));
		RtpPlayer player = ((IPCData) video.getApplication()).getCurrentPlayer();
		if (player != null) {
			System.out.println("Video " + (player.videoIsPlaying() ? "playing" : "stopped") + ", audio "
					+ (player.audioIsPlaying() ? "on" : "off") + ", talk-back "
					+ (player.audioIsTransferring() ? "on" : "off"));
		}
		System.out.println("Resolution buttons: HD " + drawable(video, R.id.imgBtnHD) + ", VGA "
				+ drawable(video, R.id.imgBtnVGA) + ", QVGA " + drawable(video, R.id.imgBtnQVGA));
		System.out.println("Signal: " + drawable(video, R.id.signalview) + ", audio: "
				+ drawable(video, R.id.audioplay) + ", presets: " + drawable(video, R.id.presetting));
		System.out.println("Motion detection: " + (SipOperation.ditOn ? "on" : "off") + ", level "
				+ SipOperation.ditSensitivity + " (icons " + drawable(video, R.id.dit_switch) + ", "
				+ drawable(video, R.id.dit_sensitivity) + ")");
		System.out.println("Clock: " + ((TextView) video.findViewById(R.id.timetext)).getText());
	}

	/** The name of the drawable a view shows as its background. */
	private static String drawable(Activity activity, int viewId) {
		View view = activity.findViewById(viewId);
		int id = shadowOf(view.getBackground()).getCreatedFromResId();
		return id == 0 ? "?" : activity.getResources().getResourceEntryName(id);
	}
}

package player;

import static cn.sh.fkhl.www.Rosnes.TestHelper.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import playerstub.ShadowPlayerV6;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayerTest.ShadowCpuDetector.class)
public class PlayerTest {
	/** The CPU detector's answer to PlayerAdapter. */
	@Implements(PlayerAdapter.class)
	public static class ShadowCpuDetector {
		static long feature;

		@Implementation
		protected static long getCpuFeature() {
			return feature;
		}
	}

	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void matchPlayerPicksTheVariantForTheCpu() {
		ShadowCpuDetector.feature = 0;
		assertEquals(PlayerV6.class, PlayerAdapter.matchPlayer(context).getClass());
		ShadowCpuDetector.feature = 0x5; // ARMv7 | NEON
		assertEquals(PlayerNeon.class, PlayerAdapter.matchPlayer(context).getClass());
		ShadowCpuDetector.feature = 0x3; // ARMv7 | VFPv3
		assertEquals(PlayerV7VFP3.class, PlayerAdapter.matchPlayer(context).getClass());
	}

	@Test
	public void monitorReportsOnTheMainThreadOverflowUntilDisabledAndTimeout() throws Exception {
		final List<String> reports = Collections.synchronizedList(new ArrayList<String>());
		int port = freePort();
		RtpPlayer player = session(port);
		player.setUIController(new RtpPlayerControllerInterface() {
			public void onReceiveRtpTimeout() {
				reports.add(Looper.myLooper() == Looper.getMainLooper() ? "timeout" : "off main");
			}

			public void onReceiveBufferOverflow() {
				reports.add(Looper.myLooper() == Looper.getMainLooper() ? "overflow" : "off main");
			}
		});
		player.startPlayVideo();
		sendVideo(port, 120);
		waitFor(() -> reports.contains("overflow"));

		player.disableMonitoringBuffer();
		shadowOf(Looper.getMainLooper()).idle();
		int reported = reports.size();
		sendVideo(port, 200);
		waitFor(() -> reports.contains("timeout"));
		player.stopPlayVideo();
		assertEquals(reported + 1, reports.size());
		assertFalse(reports.contains("off main"));
	}

	@Test
	public void recordingWritesTheStreamAndFailsWithoutAFile() throws Exception {
		int port = freePort();
		RtpPlayer player = session(port);
		File dir = Files.createTempDirectory("rec").toFile();
		assertFalse(player.setVideoRecordingVideo(dir + "/missing/REC.mp4", 15, 640, 480, 16));

		File file = new File(dir, "REC.mp4");
		assertTrue(player.setVideoRecordingVideo(file.getPath(), 15, 640, 480, 16));
		player.startRecordingVideo();
		assertTrue(player.videoIsRecording());
		sendVideo(port, 3);
		waitFor(() -> file.length() == 15);
		assertTrue(player.stopRecordingVideo());
		assertFalse(player.videoIsRecording());
		byte[] frame = {0, 0, 1, (byte) 0xB6, 1};
		assertArrayEquals(frame, Arrays.copyOfRange(Files.readAllBytes(file.toPath()), 5, 10));
	}

	@Test
	public void zoomGoesToTheScreen() {
		RtpPlayer player = new PlayerV6(context);
		player.scaleScreen(100, 50, 1.5f);
		assertEquals(1.5f, ShadowPlayerV6.zoomRate, 0);
		assertEquals(100, ShadowPlayerV6.zoomX);
		player.resetScreenScale();
		assertEquals(1f, ShadowPlayerV6.zoomRate, 0);
	}

	/** A player as a new session sets it up: fresh local ports, video on videoPort. */
	private RtpPlayer session(int videoPort) throws Exception {
		RtpPlayer player = new PlayerV6(context);
		player.resetConnectonInfo();
		player.setLocalAudioIpAndPort("127.0.0.1", freePort());
		player.setLocalVideoIpAndPort("127.0.0.1", videoPort);
		return player;
	}

	private static int freePort() throws IOException {
		DatagramSocket probe = new DatagramSocket(0);
		int port = probe.getLocalPort();
		probe.close();
		return port;
	}

	/** Sends count MPEG-4 frames as the camera does, one RTP packet each, at once. */
	private static void sendVideo(int port, int count) throws IOException {
		DatagramSocket socket = new DatagramSocket();
		for (int i = 0; i < count; i++) {
			byte[] packet = {(byte) 0x80, 97, 0, (byte) i, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 1, (byte) 0xB6, (byte) i};
			socket.send(new DatagramPacket(packet, packet.length, InetAddress.getByName("127.0.0.1"), port));
		}
		socket.close();
	}
}

/*
 * Tests the player package under Robolectric against real loopback UDP. session builds a PlayerV6
 * on fresh local ports, and send and sendVideo write hand-made RTP packets to those ports. The
 * tests then read the playerstub's received counts, the reports to an
 * RtpPlayerControllerInterface, or the MP4 a recording leaves, parsed with TestHelper.boxes.
 * ShadowCpuDetector replaces PlayerAdapter's CPU query with a settable value, so matchPlayer's
 * choice can be checked for each feature mask.
 */
package player;

import static cn.sh.fkhl.www.Rosnes.TestHelper.boxes;
import static cn.sh.fkhl.www.Rosnes.TestHelper.waitFor;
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
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import cameraservice.Camera;
import playerstub.ShadowPlayerV6;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayerTest.ShadowCpuDetector.class)
public class PlayerTest {
	/** The CPU detector's answer to PlayerAdapter. */
	@Implements(PlayerAdapter.class)
	public static class ShadowCpuDetector {
		/**
		 * Static and never reset, so any test that depends on it must set it first.
		 */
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
		// Both masks carry the 0x1 bit the comments mark as ARMv7; the other bit decides between
		// NEON and VFPv3.
		ShadowCpuDetector.feature = 0x5; // ARMv7 | NEON
		assertEquals(PlayerNeon.class, PlayerAdapter.matchPlayer(context).getClass());
		ShadowCpuDetector.feature = 0x3; // ARMv7 | VFPv3
		assertEquals(PlayerV7VFP3.class, PlayerAdapter.matchPlayer(context).getClass());
	}

	@Test
	public void monitorReportsOnTheMainThreadOverflowUntilDisabledAndTimeout() throws Exception {
		// Synchronized because reports may be added on other threads while the test thread reads
		// them. Each label records whether its callback ran on the main looper.
		final List<String> reports = Collections.synchronizedList(new ArrayList<String>());
		int port = freePort();
		RtpPlayer player = session(port, freePort());
		player.setUIController(new RtpPlayerControllerInterface() {
			public void onReceiveRtpTimeout() {
				reports.add(Looper.myLooper() == Looper.getMainLooper() ? "timeout" : "off main");
			}

			public void onReceiveBufferOverflow() {
				reports.add(Looper.myLooper() == Looper.getMainLooper() ? "overflow" : "off main");
			}
		});
		player.startPlayVideo();
		// A burst of 120 frames at once is expected to bring an overflow report.
		sendVideo(port, 120);
		waitFor(() -> reports.contains("overflow"));

		player.disableMonitoringBuffer();
		// Idles the main looper so any report already posted lands before the count is taken.
		shadowOf(Looper.getMainLooper()).idle();
		int reported = reports.size();
		// With monitoring off, these 200 frames must bring no new overflow; the silence after them
		// leads to the timeout.
		sendVideo(port, 200);
		waitFor(() -> reports.contains("timeout"));
		player.stopPlayVideo();
		// Exactly one report, the timeout, came after the count.
		assertEquals(reported + 1, reports.size());
		assertFalse(reports.contains("off main"));
	}

	@Test
	public void recordingIsAnMp4OfTheFramesAndTheAudioAndNeedsMpeg4AndAFile() throws Exception {
		int videoPort = freePort();
		int audioPort = freePort();
		RtpPlayer player = session(videoPort, audioPort);
		File dir = Files.createTempDirectory("rec").toFile();
		// A path in a directory that does not exist is refused.
		assertFalse(player.setVideoRecordingVideo(dir + "/missing/REC.mp4", 15, 640, 480, 16));
		File file = new File(dir, "REC.mp4");
		// A last argument of 0 is refused even with a valid path, while 16 is accepted on the next
		// call.
		assertFalse(player.setVideoRecordingVideo(file.getPath(), 15, 640, 480, 0));

		assertTrue(player.setVideoRecordingVideo(file.getPath(), 15, 640, 480, 16));
		player.startRecordingVideo();
		assertTrue(player.videoIsRecording());
		byte[] headers = Camera.headers(640, 480, 15);
		// A predicted frame before the headers, which is left out; an intra frame behind them, in
		// two packets; three predicted frames.
		send(videoPort, 97, 0, new byte[] {0, 0, 1, (byte) 0xB6, 0x50, 0});
		send(videoPort, 97, 1, headers);
		send(videoPort, 97, 2, new byte[] {0, 0, 1, (byte) 0xB6, 0x10, 1});
		// This packet continues the intra frame and ends in 00 00, the first half of the next
		// start code.
		send(videoPort, 97, 3, new byte[] {2, 3, 0, 0});
		// The start code completes with 01 B6 here, and a second frame starts in the same packet;
		// with the next packet, that makes three predicted frames.
		send(videoPort, 97, 4, new byte[] {1, (byte) 0xB6, 0x50, 4, 0, 0, 1, (byte) 0xB6, 0x50, 5});
		send(videoPort, 97, 5, new byte[] {0, 0, 1, (byte) 0xB6, 0x50, 6});
		for (int i = 0; i < 3; i++) {
			// Payload type 8 is A-law audio, so each 160-byte payload holds 160 one-byte samples.
			send(audioPort, 8, i, new byte[160]);
		}
		// Waits until the stub has taken all six video and three audio packets before the
		// recording is stopped.
		waitFor(() -> ShadowPlayerV6.video.received == 6 && ShadowPlayerV6.audio.received == 3);
		assertTrue(player.stopRecordingVideo());
		assertFalse(player.videoIsRecording());

		List<ByteBuffer> tracks = boxes(ByteBuffer.wrap(Files.readAllBytes(file.toPath())), "moov", "trak");
		ByteBuffer video = tracks.get(0);
		ByteBuffer audio = tracks.get(1);
		// The tkhd body holds the width at offset 76 and the height at 80, both as 16.16
		// fixed-point values.
		assertEquals(640 << 16, boxes(video, "tkhd").get(0).getInt(76));
		assertEquals(480 << 16, boxes(video, "tkhd").get(0).getInt(80));
		ByteBuffer entry = boxes(video, "mdia", "minf", "stbl", "stsd").get(0);
		// In the stsd body, offset 12 is the first sample entry's type, after the version and
		// flags, the entry count and the entry's size.
		assertEquals("mp4v", new String(entry.array(), entry.arrayOffset() + 12, 4, StandardCharsets.US_ASCII));
		// ISO-8859-1 maps each byte to one char, so this string search finds the headers byte for
		// byte inside the entry.
		assertTrue(new String(entry.array(), StandardCharsets.ISO_8859_1).contains(new String(headers, StandardCharsets.ISO_8859_1)));
		// Four samples: the intra frame and three predicted frames, without the one sent before
		// the headers.
		assertEquals(4, boxes(video, "mdia", "minf", "stbl", "stsz").get(0).getInt(8));
		entry = boxes(audio, "mdia", "minf", "stbl", "stsd").get(0);
		assertEquals("alaw", new String(entry.array(), entry.arrayOffset() + 12, 4, StandardCharsets.US_ASCII));
		// 3 packets × 160 bytes = 480 audio samples.
		assertEquals(480, boxes(audio, "mdia", "minf", "stbl", "stsz").get(0).getInt(8));
	}

	/** A player as a new session sets it up: fresh local ports. */
	private RtpPlayer session(int videoPort, int audioPort) throws Exception {
		RtpPlayer player = new PlayerV6(context);
		// Clears earlier connection info before the new local ports are set.
		player.resetConnectonInfo();
		player.setLocalAudioIpAndPort("127.0.0.1", audioPort);
		player.setLocalVideoIpAndPort("127.0.0.1", videoPort);
		return player;
	}

	private static int freePort() throws IOException {
		// Port 0 lets the system pick a free port, and the socket is closed again so the player
		// can bind it.
		DatagramSocket probe = new DatagramSocket(0);
		int port = probe.getLocalPort();
		probe.close();
		return port;
	}

	/** Sends count MPEG-4 frames as the camera does, one RTP packet each, at once. */
	private static void sendVideo(int port, int count) throws IOException {
		for (int i = 0; i < count; i++) {
			// Each payload is a bare frame start code followed by the low byte of i.
			send(port, 97, i, new byte[] {0, 0, 1, (byte) 0xB6, (byte) i});
		}
	}

	/** Sends one RTP packet of the payload type and sequence number. */
	private static void send(int port, int type, int sequence, byte[] payload) throws IOException {
		DatagramSocket socket = new DatagramSocket();
		// The 12-byte RTP header: 0x80 is version 2 with no padding, extension or CSRCs, and the
		// marker bit is clear. Then come the sequence number, timestamp 0 and SSRC 1.
		byte[] packet = ByteBuffer.allocate(12 + payload.length).put((byte) 0x80).put((byte) type)
				.putShort((short) sequence).putInt(0).putInt(1).put(payload).array();
		socket.send(new DatagramPacket(packet, packet.length, InetAddress.getByName("127.0.0.1"), port));
		socket.close();
	}
}

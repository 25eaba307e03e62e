/*
 * Stand-in (not the product's code): one IP camera behind the SIP server. It answers the requests
 * to its device's SIP account: INVITE and re-INVITE with an SDP of its settings (and the proof of
 * its video key), INFO (pan, presets, stream settings), MESSAGE (audio input, motion detection),
 * BYE and CANCEL. While a call is up it sends RTP video and A-law audio to the caller at
 * 127.0.0.1 and counts the talk-back RTP it receives.
 */
package cameraservice;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Camera {
	private static final int AUDIO_FRAME_IN_MS = 20;
	private static final int VIDEO_SSRC = 0x1a2b3c4d;
	private static final int AUDIO_SSRC = 0x5e6f7081;

	private final SipServer server;
	private final ServiceData.Device device;
	private final long sessionId = System.nanoTime() & 0xffffffL;
	private int sessionVersion = 0;

	/** What the camera was told, for tests. */
	public volatile String lastInfoName;
	public volatile String lastInfoValue;
	public volatile int panX = 0;
	public volatile int panY = 0;
	public final Map<Integer, int[]> presets = new ConcurrentHashMap<Integer, int[]>();
	/** The stream settings by INFO name: "visual effect", "framerate", "framesize", "bitrate". */
	public final Map<String, String> settings = new ConcurrentHashMap<String, String>();
	public volatile boolean audioInput = true;
	public volatile boolean motionDetection = false;
	public volatile int motionSensitivity = 5;
	public volatile int reInvites = 0;
	public volatile int talkBackPackets = 0;
	public volatile int videoPacketsSent = 0;

	private String callId;
	private String offerRandom;
	private DatagramSocket audioSocket;
	private DatagramSocket videoSocket;
	private volatile int remoteAudioPort;
	private volatile int remoteVideoPort;
	private volatile boolean rtpStopped = false;
	private int audioSequence = 0;
	private int videoSequence = 0;
	private int audioTimestamp = 0;
	private int videoTimestamp = 0;

	Camera(SipServer server, ServiceData.Device device) {
		this.server = server;
		this.device = device;
		settings.put("visual effect", "R=1#Q=4#B=256");
		settings.put("framerate", "15");
		settings.put("bitrate", "256");
	}

	synchronized void handle(SipServer.Message request) {
		String method = request.method();
		boolean inCall = request.header("Call-ID").equals(callId);
		try {
			if (method.equals("INVITE")) {
				if (inCall) {
					reInvites++;
				} else {
					startCall(request);
				}
				readOffer(request.body);
				server.reply(request, 200, "OK", "Contact: <sip:" + device.account + "@" + CameraService.HOST + ":"
						+ server.getPort() + ">", "application/sdp", sdp());
			} else if (method.equals("MESSAGE")) {
				message(request);
			} else if (!inCall) {
				server.reply(request, 481, "Call Does Not Exist", null, null, null);
			} else if (method.equals("INFO")) {
				info(request);
			} else if (method.equals("BYE") || method.equals("CANCEL")) {
				endCall();
				server.reply(request, 200, "OK", null, null, null);
			} else {
				server.reply(request, 405, "Method Not Allowed", null, null, null);
			}
		} catch (IOException e) {
			server.reply(request, 500, "Server Error", null, null, null);
		}
	}

	public synchronized boolean inCall() {
		return callId != null;
	}

	/** The port the camera sends video from, as its answer names it. */
	public synchronized int videoPort() {
		return videoSocket.getLocalPort();
	}

	/** Stops sending RTP until resumeRtp or the next call. */
	public void stopRtp() {
		rtpStopped = true;
	}

	public void resumeRtp() {
		rtpStopped = false;
	}

	/** Sends n video packets at once. */
	public synchronized void burstRtp(int n) {
		for (int i = 0; i < n; i++) {
			sendVideo(videoSocket);
		}
	}

	synchronized void stop() {
		endCall();
	}

	private void startCall(SipServer.Message invite) throws IOException {
		endCall();
		InetAddress host = InetAddress.getByName(CameraService.HOST);
		final DatagramSocket audio = new DatagramSocket(0, host);
		final DatagramSocket video = new DatagramSocket(0, host);
		audioSocket = audio;
		videoSocket = video;
		callId = invite.header("Call-ID");
		rtpStopped = false;
		daemon(() -> receiveTalkBack(audio));
		daemon(() -> sendRtp(audio, video));
	}

	private void endCall() {
		if (callId != null) {
			audioSocket.close();
			videoSocket.close();
			callId = null;
		}
	}

	/** The offer's RTP ports and the random string of its Video-Security-Info line. */
	private void readOffer(String sdp) {
		Matcher audio = Pattern.compile("m=audio (\\d+)").matcher(sdp);
		Matcher video = Pattern.compile("m=video (\\d+)").matcher(sdp);
		Matcher security = Pattern.compile("a=Video-Security-Info:[^&\r\n]*&(\\S+)").matcher(sdp);
		remoteAudioPort = audio.find() ? Integer.parseInt(audio.group(1)) : 0;
		remoteVideoPort = video.find() ? Integer.parseInt(video.group(1)) : 0;
		offerRandom = security.find() ? security.group(1) : "";
	}

	/** The answer: media 0 audio, media 1 video, attributes where ConnectionManager reads them. */
	private String sdp() {
		String effect = settings.get("visual effect");
		Matcher quality = Pattern.compile("Q=(\\d+)").matcher(effect);
		String sdp = "v=0\r\n"
				+ "o=" + device.account + " " + sessionId + " " + (++sessionVersion) + " IN IP4 " + CameraService.HOST + "\r\n"
				+ "s=camera\r\n"
				+ "c=IN IP4 " + CameraService.HOST + "\r\n"
				+ "t=0 0\r\n";
		if (device.videoKey != null) {
			sdp += "a=Video-Security-Info:1&" + SipServer.md5(offerRandom + device.videoKey) + "\r\n";
		}
		return sdp + "m=audio " + audioSocket.getLocalPort() + " RTP/AVP 8\r\n"
				+ "c=IN IP4 " + CameraService.HOST + "\r\n"
				+ "a=rtpmap:8 PCMA/8000\r\n"
				+ "a=audio:" + (audioInput ? 1 : 0) + "\r\n"
				+ "m=video " + videoSocket.getLocalPort() + " RTP/AVP 97\r\n"
				+ "c=IN IP4 " + CameraService.HOST + "\r\n"
				+ "a=rtpmap:97 MPEG-4/90000\r\n"
				+ "a=framesize:" + (effect.contains("R=2") ? "320-240" : "640-480") + "\r\n"
				+ "a=framerate:" + settings.get("framerate") + "\r\n"
				+ "a=bitrate:" + settings.get("bitrate") + "\r\n"
				+ "a=visualeffect:" + (quality.find() ? quality.group(1) : "3") + "\r\n";
	}

	/** Pan moves and presets; other names are stored as stream settings. */
	private void info(SipServer.Message request) {
		String name = tag(request.body, "name");
		String action = tag(request.body, "action");
		String value = tag(request.body, "value");
		lastInfoName = name;
		lastInfoValue = value;
		int code = 200;
		if (name.equals("pan")) {
			int n = Integer.parseInt(value);
			if (action.equals("left")) {
				panX -= n;
			} else if (action.equals("right")) {
				panX += n;
			} else if (action.equals("top")) {
				panY -= n;
			} else if (action.equals("bottom")) {
				panY += n;
			} else if (action.equals("SetAsPreset")) {
				presets.put(n, new int[] {panX, panY});
			} else if (action.equals("GoToPreset")) {
				int[] preset = presets.get(n);
				if (preset == null) {
					code = 400;
				} else {
					panX = preset[0];
					panY = preset[1];
				}
			}
		} else {
			settings.put(name, value);
		}
		server.reply(request, code, code == 200 ? "OK" : "Bad Request", null, null, null);
	}

	/** "audio input" 1/0, and the motion detection config (get and set). */
	private void message(SipServer.Message request) {
		String body = request.body;
		String name = tag(body, "name");
		String answer = null;
		if (name.equals("audio input")) {
			audioInput = "1".equals(tag(body, "value"));
		} else if (name.equals("config") && "set".equals(tag(body, "method"))) {
			motionDetection = "yes".equals(configValue(body, "CONFIG_ALARM_BYMOTION"));
			motionSensitivity = Integer.parseInt(configValue(body, "CONFIG_MOTION_SENSITIVITY"));
		} else if (name.equals("config")) {
			answer = "<?xml version=\"1.0\" encoding=\"utf-8\"?><ipcam><operation><method>get</method>"
					+ "<name>config</name><params>"
					+ "<entry ID=\"1\">CONFIG_ALARM_BYMOTION</entry><value ID=\"1\">" + (motionDetection ? "yes" : "no") + "</value>"
					+ "<entry ID=\"2\">CONFIG_MOTION_SENSITIVITY</entry><value ID=\"2\">" + motionSensitivity + "</value>"
					+ "</params></operation></ipcam>";
		} else {
			server.reply(request, 400, "Bad Request", null, null, null);
			return;
		}
		server.reply(request, 200, "OK", null, answer == null ? null : "text/xml", answer);
	}

	private static String tag(String body, String name) {
		int start = body.indexOf("<" + name + ">");
		if (start < 0) {
			return null;
		}
		start += name.length() + 2;
		return body.substring(start, body.indexOf("</" + name + ">", start));
	}

	/** The value with the ID of the named entry: <entry ID="1">name</entry><value ID="1">v</value>. */
	private static String configValue(String body, String name) {
		Matcher entry = Pattern.compile("<entry ID=\"(\\w+)\">" + name + "</entry>").matcher(body);
		if (!entry.find()) {
			return null;
		}
		Matcher value = Pattern.compile("<value ID=\"" + entry.group(1) + "\">([^<]*)</value>").matcher(body);
		return value.find() ? value.group(1) : null;
	}

	//
	// RTP (RFC 3550), only to 127.0.0.1
	//
	private static void daemon(Runnable task) {
		Thread thread = new Thread(task, "camera-rtp");
		thread.setDaemon(true);
		thread.start();
	}

	/** Audio every 20 ms while audio input is on, a video frame at the framerate. */
	private void sendRtp(DatagramSocket audio, DatagramSocket video) {
		byte[] tone = tone();
		long nextFrame = System.currentTimeMillis();
		while (!video.isClosed()) {
			long now = System.currentTimeMillis();
			if (!rtpStopped) {
				if (audioInput) {
					send(audio, remoteAudioPort, packet(8, audioSequence++, audioTimestamp += 160, AUDIO_SSRC, tone));
				}
				if (now >= nextFrame) {
					sendVideo(video);
					// Never more than one frame behind, also after stopRtp.
					nextFrame = Math.max(nextFrame + 1000 / Integer.parseInt(settings.get("framerate")), now);
				}
			}
			try {
				Thread.sleep(AUDIO_FRAME_IN_MS);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/**
	 * One frame, marker bit set: an MPEG-4 VOP header that codes no picture data. Each second starts
	 * with an intra frame behind the stream's headers; the other frames are predicted.
	 */
	private synchronized void sendVideo(DatagramSocket video) {
		int rate = Integer.parseInt(settings.get("framerate"));
		boolean intra = videoSequence % rate == 0;
		// vop_coding_type, modulo_time_base, marker, vop_time_increment, marker, vop_coded 0.
		byte[] vop = bits(new int[] {0, 0, 1, 0xB6}, new int[][] {{intra ? 0 : 1, 2}, {0, 1}, {1, 1},
				{videoSequence % rate, 32 - Integer.numberOfLeadingZeros(Math.max(rate - 1, 1))}, {1, 1}, {0, 1}});
		byte[] payload = vop;
		if (intra) {
			boolean qvga = settings.get("visual effect").contains("R=2");
			byte[] headers = headers(qvga ? 320 : 640, qvga ? 240 : 480, rate);
			payload = ByteBuffer.allocate(headers.length + vop.length).put(headers).put(vop).array();
		}
		videoTimestamp += 90000 / rate;
		send(video, remoteVideoPort, packet(0x80 | 97, videoSequence++, videoTimestamp, VIDEO_SSRC, payload));
		videoPacketsSent++;
	}

	/**
	 * The visual object sequence (simple profile), visual object and video object start codes, and
	 * a rectangular video object layer of the frame size and rate (ISO/IEC 14496-2, 6.2.3).
	 */
	public static byte[] headers(int width, int height, int rate) {
		return bits(new int[] {0, 0, 1, 0xB0, 3, 0, 0, 1, 0xB5, 9, 0, 0, 1, 0, 0, 0, 1, 0x20}, new int[][] {{0, 1},
				{1, 8}, {0, 1}, {1, 4}, {0, 1}, {0, 2}, {1, 1}, {rate, 16}, {1, 1}, {0, 1}, {1, 1}, {width, 13},
				{1, 1}, {height, 13}, {1, 1}, {0, 1}, {1, 1}, {0, 3}, {3, 2}, {0, 2}});
	}

	/** The bytes, then each field's value in its number of bits, then a 0 and 1s to the byte boundary. */
	private static byte[] bits(int[] bytes, int[][] fields) {
		int bit = bytes.length * 8;
		for (int[] field : fields) {
			bit += field[1];
		}
		byte[] data = new byte[bit / 8 + 1];
		bit = 0;
		for (int value : bytes) {
			data[bit++ / 8] = (byte) value;
			bit += 7;
		}
		for (int[] field : fields) {
			for (int i = field[1] - 1; i >= 0; i--, bit++) {
				if ((field[0] >> i & 1) != 0) {
					data[bit / 8] |= 0x80 >> bit % 8;
				}
			}
		}
		for (bit++; bit < data.length * 8; bit++) {
			data[bit / 8] |= 0x80 >> bit % 8;
		}
		return data;
	}

	private static void send(DatagramSocket from, int port, byte[] packet) {
		try {
			from.send(new DatagramPacket(packet, packet.length, InetAddress.getByName(CameraService.HOST), port));
		} catch (IOException e) {
			// The call ended meanwhile.
		}
	}

	private static byte[] packet(int markerAndType, int sequence, int timestamp, int ssrc, byte[] payload) {
		return ByteBuffer.allocate(12 + payload.length).put((byte) 0x80).put((byte) markerAndType)
				.putShort((short) sequence).putInt(timestamp).putInt(ssrc).put(payload).array();
	}

	private void receiveTalkBack(DatagramSocket audio) {
		DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
		while (true) {
			try {
				audio.receive(packet);
			} catch (IOException e) {
				return;
			}
			if ((packet.getData()[0] & 0xC0) == 0x80) {
				talkBackPackets++;
			}
		}
	}

	/** 20 ms of a 1 kHz tone at 8000 Hz, G.711 A-law. */
	private static byte[] tone() {
		byte[] frame = new byte[160];
		for (int i = 0; i < frame.length; i++) {
			frame[i] = alaw((int) (8000 * Math.sin(2 * Math.PI * i / 8)));
		}
		return frame;
	}

	/** G.711 A-law of one 16-bit sample. */
	private static byte alaw(int sample) {
		int mask = 0xD5;
		int pcm = sample >> 3;
		if (pcm < 0) {
			mask = 0x55;
			pcm = -pcm - 1;
		}
		int segment = 0;
		while (segment < 8 && pcm > (0x20 << segment) - 1) {
			segment++;
		}
		if (segment >= 8) {
			return (byte) (0x7F ^ mask);
		}
		int mantissa = (segment < 2 ? pcm >> 1 : pcm >> segment) & 0x0F;
		return (byte) (((segment << 4) | mantissa) ^ mask);
	}
}

/*
 * Stand-in (not the product's code) for the player_v6 native library behind player.PlayerV6, the
 * RTP engine, decoder and renderer. It receives RTP on the local ports it is given, counts and
 * sequences it (RTP arrival, network quality, packets waiting for a decoder that takes one every
 * DECODE_PERIOD_IN_MS), decodes the G.711 A-law audio, encodes talk-back audio and sends it to the
 * camera's audio address, queues the payload while recording, keeps the screen state, and returns
 * the background bitmap as a BMP screenshot. Like the library's globals, its state is one per
 * process, so a player that binds a port closes the socket bound before it.
 */
package playerstub;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import player.PlayerSettingException;
import player.PlayerV6;

@Implements(PlayerV6.class)
public class ShadowPlayerV6 {
	/** What getCodecType reports once MPEG-4 video (a 00 00 01 start code) has arrived. */
	public static final int CODEC_MPEG4 = 16;
	public static final int CODEC_OTHER = 0;
	/** The decoder's pace: 30 frames a second, twice the camera's default. */
	private static final int DECODE_PERIOD_IN_MS = 33;
	/** rtpReceived tells whether video arrived within this time. */
	private static final int RTP_RECENT_IN_MS = 1000;
	/** Network quality is computed from the packets of this last stretch. */
	private static final int QUALITY_WINDOW_IN_MS = 2000;
	/** Audio waiting to be played is kept up to this many packets (1 s of 20 ms packets). */
	private static final int AUDIO_QUEUE_PACKETS = 50;
	private static final int RTP_HEADER_SIZE = 12;
	private static final int PT_PCMA = 8;

	/** One RTP socket and what arrived on it. */
	public static class Stream {
		public DatagramSocket socket;
		public volatile int received;
		long lastArrival;
		int lastSeq = -1;
		long seqCycles;
		/** Arrival time and extended sequence number of each packet in the quality window. */
		final ArrayDeque<long[]> window = new ArrayDeque<long[]>();
		/** Payload for fetchAudioData (audio only). */
		final ArrayDeque<byte[]> played = new ArrayDeque<byte[]>();
		/** Payload for fetchVideo / fetchAudio while recording. */
		final ArrayDeque<byte[]> recorded = new ArrayDeque<byte[]>();
	}

	public static final Stream audio = new Stream();
	public static final Stream video = new Stream();
	/** Video packets received and not yet decoded. */
	public static int waiting;
	public static volatile int codecType = -1;
	public static volatile boolean recording;
	private static volatile Thread decoder;

	public static String cameraAudioIp;
	public static int cameraAudioPort;
	public static String cameraVideoIp;
	public static int cameraVideoPort;
	public static byte[] videoPassword;
	public static int encryptType;
	public static String callId;
	public static String sessionId;
	public static int retransmission;
	private static int talkSeq;
	private static int talkTimestamp;

	public static int screenWidth;
	public static int screenHeight;
	public static int zoomX;
	public static int zoomY;
	public static float zoomRate = 1;
	private static byte[] background = new byte[0];
	private static int backgroundWidth;
	private static int backgroundHeight;

	@Implementation
	public void setLocalAudioIpAndPort(String ip, int port) throws PlayerSettingException {
		bind(audio, port);
	}

	@Implementation
	public void setLocalVideoIpAndPort(String ip, int port) throws PlayerSettingException {
		bind(video, port);
	}

	@Implementation
	public void setAudioIpAndPort(String ip, int port) {
		cameraAudioIp = ip;
		cameraAudioPort = port;
	}

	@Implementation
	public void setVideoIpAndPort(String ip, int port) {
		cameraVideoIp = ip;
		cameraVideoPort = port;
	}

	/** Forgets the camera and what arrived; the sockets stay until the ports are set again. */
	@Implementation
	public void resetConnectonInfo() {
		cameraAudioIp = null;
		cameraVideoIp = null;
		codecType = -1;
		for (Stream stream : new Stream[] {audio, video}) {
			synchronized (stream) {
				stream.received = 0;
				stream.lastSeq = -1;
				stream.window.clear();
				stream.played.clear();
				stream.recorded.clear();
			}
		}
		clearVideoCache();
	}

	@Implementation
	public boolean rtpReceived() {
		synchronized (video) {
			return now() - video.lastArrival < RTP_RECENT_IN_MS;
		}
	}

	/** 0 when nothing arrived in the window, else 3, 2 or 1 as the loss grows past 2% and 10%. */
	@Implementation
	public int getNetworkQuality() {
		long received = 0;
		long expected = 0;
		for (Stream stream : new Stream[] {audio, video}) {
			synchronized (stream) {
				dropOld(stream, now());
				long first = Long.MAX_VALUE;
				long last = Long.MIN_VALUE;
				for (long[] packet : stream.window) {
					first = Math.min(first, packet[1]);
					last = Math.max(last, packet[1]);
				}
				if (!stream.window.isEmpty()) {
					received += stream.window.size();
					expected += last - first + 1;
				}
			}
		}
		if (received == 0) {
			return 0;
		}
		long lossPercent = 100 * (expected - received) / expected;
		return lossPercent <= 2 ? 3 : lossPercent <= 10 ? 2 : 1;
	}

	@Implementation
	public int getBufferPacketAmount() {
		synchronized (video) {
			return waiting;
		}
	}

	@Implementation
	public void clearVideoCache() {
		synchronized (video) {
			waiting = 0;
		}
	}

	@Implementation
	public int getCodecType() {
		return codecType;
	}

	@Implementation
	public void videoStart() {
		decoder = new Thread(ShadowPlayerV6::decode);
		decoder.setDaemon(true);
		decoder.start();
	}

	@Implementation
	public void videoStop() {
		decoder = null;
	}

	@Implementation
	public int fetchAudioData(short[] pcmSamples, int samples) {
		byte[] alaw = new byte[samples];
		int n = take(audio, audio.played, alaw, 0);
		for (int i = 0; i < n; i++) {
			pcmSamples[i] = alawToLinear(alaw[i]);
		}
		return n;
	}

	/** Sends the samples as one PCMA RTP packet to the camera, from the local audio port. */
	@Implementation
	public void transferVoice(short[] pcmSamples, int samples) {
		DatagramSocket socket = audio.socket;
		if (socket == null || cameraAudioIp == null) {
			return;
		}
		ByteBuffer packet = ByteBuffer.allocate(RTP_HEADER_SIZE + samples);
		packet.put((byte) 0x80).put((byte) PT_PCMA).putShort((short) talkSeq++).putInt(talkTimestamp);
		// The local port serves as the SSRC.
		packet.putInt(socket.getLocalPort());
		talkTimestamp += samples;
		for (int i = 0; i < samples; i++) {
			packet.put(linearToAlaw(pcmSamples[i]));
		}
		try {
			socket.send(new DatagramPacket(packet.array(), packet.capacity(),
					InetAddress.getByName(cameraAudioIp), cameraAudioPort));
		} catch (IOException e) {
		}
	}

	@Implementation
	public void startRecordingVideoNative() {
		synchronized (video) {
			video.recorded.clear();
		}
		synchronized (audio) {
			audio.recorded.clear();
		}
		recording = true;
	}

	/** Stops queueing; what is queued can still be fetched. */
	@Implementation
	public void stopRecordingVideoNative() {
		recording = false;
	}

	@Implementation
	public int fetchVideo(byte[] data, int pos) {
		return take(video, video.recorded, data, pos);
	}

	@Implementation
	public int fetchAudio(byte[] data, int pos) {
		return take(audio, audio.recorded, data, pos);
	}

	/** data holds w * h pixels, 4 bytes each: A, R, G, B. */
	@Implementation
	public void displayBitMap(byte[] data, int w, int h) {
		background = data.clone();
		backgroundWidth = w;
		backgroundHeight = h;
	}

	/** The screen as a 24-bit BMP file: the background; no frame is drawn on the JVM. */
	@Implementation
	public byte[] catchBMPScreen() {
		int w = backgroundWidth;
		int h = backgroundHeight;
		int rowSize = (w * 3 + 3) & ~3;
		ByteBuffer bmp = ByteBuffer.allocate(54 + rowSize * h).order(ByteOrder.LITTLE_ENDIAN);
		bmp.put((byte) 'B').put((byte) 'M').putInt(bmp.capacity()).putInt(0).putInt(54);
		bmp.putInt(40).putInt(w).putInt(h).putShort((short) 1).putShort((short) 24).putInt(0)
				.putInt(rowSize * h).putInt(2835).putInt(2835).putInt(0).putInt(0);
		// Rows go bottom up, each pixel as B, G, R.
		for (int y = h - 1; y >= 0; y--) {
			int row = bmp.position();
			for (int x = 0; x < w; x++) {
				int i = (y * w + x) * 4;
				bmp.put(background[i + 3]).put(background[i + 2]).put(background[i + 1]);
			}
			bmp.position(row + rowSize);
		}
		return bmp.array();
	}

	@Implementation
	public void initScreen(int w, int h, int stride, int codec) {
		screenWidth = w;
		screenHeight = h;
	}

	@Implementation
	public void adjustScreen(int w, int h, float ratio) {
		zoomX = w;
		zoomY = h;
		zoomRate = ratio;
	}

	@Implementation
	public void resetScreen() {
		zoomX = 0;
		zoomY = 0;
		zoomRate = 1;
	}

	/** Draws the current frame; there is nothing to draw on the JVM. */
	@Implementation
	public void displayView() {
	}

	@Implementation
	public void destroyScreen() {
		screenWidth = 0;
		screenHeight = 0;
	}

	/** Closes the sockets and stops the decoder. */
	@Implementation
	public void releaseNativeResource() {
		videoStop();
		for (Stream stream : new Stream[] {audio, video}) {
			if (stream.socket != null) {
				stream.socket.close();
				stream.socket = null;
			}
		}
	}

	@Implementation
	public void setVideoPassword(byte[] password, int rtpType) {
		videoPassword = password.clone();
		encryptType = rtpType;
	}

	@Implementation
	public void disableVideoEncrypt() {
		videoPassword = null;
	}

	@Implementation
	public void setCallId(String sessionId) {
		callId = sessionId;
	}

	@Implementation
	public void setSessionId(String sessionId) {
		ShadowPlayerV6.sessionId = sessionId;
	}

	@Implementation
	public void setReTransmissionFlag(int retransmission_flag) {
		retransmission = retransmission_flag;
	}

	private static void bind(Stream stream, int port) throws PlayerSettingException {
		DatagramSocket socket;
		synchronized (stream) {
			if (stream.socket != null) {
				stream.socket.close();
			}
			try {
				socket = new DatagramSocket(port);
			} catch (SocketException e) {
				stream.socket = null;
				throw new PlayerSettingException(e.getMessage());
			}
			stream.socket = socket;
		}
		Thread receiver = new Thread(() -> receive(stream, socket));
		receiver.setDaemon(true);
		receiver.start();
	}

	/** Reads RTP until the socket closes. */
	private static void receive(Stream stream, DatagramSocket socket) {
		byte[] buffer = new byte[65536];
		while (true) {
			DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
			try {
				socket.receive(packet);
			} catch (IOException e) {
				return;
			}
			int length = packet.getLength();
			if (length < RTP_HEADER_SIZE || (buffer[0] & 0xC0) != 0x80) {
				continue;
			}
			// Skips the CSRCs and any header extension, and drops any padding.
			int offset = RTP_HEADER_SIZE + 4 * (buffer[0] & 0x0F);
			if ((buffer[0] & 0x10) != 0 && offset + 4 <= length) {
				offset += 4 + 4 * (((buffer[offset + 2] & 0xFF) << 8) | (buffer[offset + 3] & 0xFF));
			}
			if ((buffer[0] & 0x20) != 0) {
				length -= buffer[length - 1] & 0xFF;
			}
			if (offset > length) {
				continue;
			}
			arrived(stream, ((buffer[2] & 0xFF) << 8) | (buffer[3] & 0xFF),
					Arrays.copyOfRange(buffer, offset, length));
		}
	}

	private static void arrived(Stream stream, int seq, byte[] payload) {
		long now = now();
		synchronized (stream) {
			// Sequence numbers are 16 bits; a jump back by more than half the range is a wrap.
			if (stream.lastSeq - seq > 0x8000) {
				stream.seqCycles += 0x10000;
			}
			stream.lastSeq = seq;
			stream.received++;
			stream.lastArrival = now;
			stream.window.add(new long[] {now, stream.seqCycles + seq});
			dropOld(stream, now);
			if (recording) {
				stream.recorded.add(payload);
			}
			if (stream == audio) {
				stream.played.add(payload);
				if (stream.played.size() > AUDIO_QUEUE_PACKETS) {
					stream.played.poll();
				}
			} else {
				waiting++;
				if (codecType < 0) {
					boolean mpeg4 = payload.length > 3 && payload[0] == 0 && payload[1] == 0 && payload[2] == 1;
					codecType = mpeg4 ? CODEC_MPEG4 : CODEC_OTHER;
				}
			}
		}
	}

	private static void dropOld(Stream stream, long now) {
		while (!stream.window.isEmpty() && now - stream.window.peek()[0] > QUALITY_WINDOW_IN_MS) {
			stream.window.poll();
		}
	}

	/** Decodes one waiting video packet a tick. */
	private static void decode() {
		while (decoder == Thread.currentThread()) {
			synchronized (video) {
				if (waiting > 0) {
					waiting--;
				}
			}
			try {
				Thread.sleep(DECODE_PERIOD_IN_MS);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/**
	 * Wall time in ms. Robolectric instruments this class (its package name starts with the
	 * instrumented "player") and holds System.currentTimeMillis still; Instant is not held.
	 */
	private static long now() {
		return Instant.now().toEpochMilli();
	}

	/** Moves queued bytes into data from pos on, as many as fit; returns how many. */
	private static int take(Stream stream, ArrayDeque<byte[]> queue, byte[] data, int pos) {
		int n = pos;
		synchronized (stream) {
			while (!queue.isEmpty() && n < data.length) {
				byte[] chunk = queue.poll();
				int count = Math.min(chunk.length, data.length - n);
				System.arraycopy(chunk, 0, data, n, count);
				if (count < chunk.length) {
					queue.addFirst(Arrays.copyOfRange(chunk, count, chunk.length));
				}
				n += count;
			}
		}
		return n - pos;
	}

	/** G.711 A-law to 16-bit linear. */
	private static short alawToLinear(byte alaw) {
		int a = (alaw ^ 0x55) & 0xFF;
		int t = (a & 0x0F) << 4;
		int seg = (a & 0x70) >> 4;
		if (seg == 0) {
			t += 8;
		} else {
			t = (t + 0x108) << (seg - 1);
		}
		return (short) ((a & 0x80) != 0 ? t : -t);
	}

	/** 16-bit linear to G.711 A-law. */
	private static byte linearToAlaw(short sample) {
		int pcm = sample >> 3;
		int mask = 0xD5;
		if (pcm < 0) {
			mask = 0x55;
			pcm = -pcm - 1;
		}
		int seg = 0;
		while (seg < 8 && pcm > (0x20 << seg) - 1) {
			seg++;
		}
		if (seg >= 8) {
			return (byte) (0x7F ^ mask);
		}
		int aval = (seg << 4) | ((pcm >> (seg < 2 ? 1 : seg)) & 0x0F);
		return (byte) (aval ^ mask);
	}
}

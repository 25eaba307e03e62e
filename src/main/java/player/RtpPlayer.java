package player;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.io.IOException;
import java.nio.ByteBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Plays a camera's RTP stream. The natives of each variant receive, decode and draw it; this class
 * gives them a view, plays and sends the audio, records the stream to a file and watches it,
 * telling the controller on the main thread when RTP stops or packets pile up.
 * Each worker thread runs while it is the one stored in its field, so stopping is clearing the
 * field.
 */
public abstract class RtpPlayer {
	/** Screen size in pixels, set by the screen that shows the player. */
	public static int width;
	public static int height;

	/** Video RTP missing for this long is reported as a timeout. */
	private static final int RTP_TIMEOUT_IN_MS = 5000;
	/** More packets than this waiting to be decoded are reported as an overflow. */
	private static final int BUFFER_OVERFLOW_PACKETS = 50;
	private static final int MONITOR_PERIOD_IN_MS = 1000;
	private static final int RECORD_PERIOD_IN_MS = 100;
	private static final int RECORD_BUFFER_SIZE = 64 * 1024;
	private static final int SAMPLE_RATE = 8000;
	/** 20 ms of 8 kHz audio. */
	private static final int AUDIO_FRAME_SAMPLES = 160;
	private static final int AUDIO_FRAME_IN_MS = 20;
	/** getCodecType's MPEG-4 Part 2, the one video format that ConnectionManager's SDP offers. */
	private static final int CODEC_MPEG4 = 16;

	private GLSurfaceView view;
	private RtpPlayerControllerInterface controller;
	private Handler mainHandler = new Handler(Looper.getMainLooper());
	private int displayWidth;
	private int displayHeight;
	private volatile boolean monitoringBuffer = true;

	private volatile Thread monitorThread;
	private volatile Thread audioThread;
	private volatile Thread transferThread;
	private volatile Thread recordThread;
	private Mp4Writer recordFile;
	private volatile boolean recordFailed;

	public RtpPlayer(Context context) {
		view = new GLSurfaceView(context);
		view.setRenderer(new GLSurfaceView.Renderer() {
			@Override
			public void onSurfaceCreated(GL10 gl, EGLConfig config) {
			}

			@Override
			public void onSurfaceChanged(GL10 gl, int w, int h) {
				initScreen(displayWidth, displayHeight, displayWidth, getCodecType());
			}

			@Override
			public void onDrawFrame(GL10 gl) {
				displayView();
			}
		});
	}

	protected abstract void adjustScreen(int w, int h, float ratio);
	public abstract byte[] catchBMPScreen();
	public abstract void clearVideoCache();
	public abstract void destroyScreen();
	public abstract void disableVideoEncrypt();
	/** data holds w * h pixels, 4 bytes each: A, R, G, B. */
	protected abstract void displayBitMap(byte[] data, int w, int h);
	public abstract void displayView();
	protected abstract int fetchAudio(byte data[], int pos);
	protected abstract int fetchAudioData(short[] pcmSamples, int samples);
	protected abstract int fetchVideo(byte data[], int pos);
	protected abstract int getBufferPacketAmount();
	public abstract int getCodecType();
	public abstract int getNetworkQuality();
	protected abstract void resetScreen();
	protected abstract void releaseNativeResource();
	protected abstract void initScreen(int w, int h, int stride, int codec);
	public abstract void resetConnectonInfo();
	protected abstract void startRecordingVideoNative();
	protected abstract void stopRecordingVideoNative();
	protected abstract boolean rtpReceived();
	public abstract void setAudioIpAndPort(String ip, int port);
	public abstract void setCallId(String sessionId);
	public abstract void setLocalAudioIpAndPort(String ip, int port) throws PlayerSettingException;
	public abstract void setLocalVideoIpAndPort(String ip, int port) throws PlayerSettingException;
	public abstract void setReTransmissionFlag(int retransmission_flag);
	public abstract void setSessionId(String sessionId);
	public abstract void setVideoIpAndPort(String ip, int port);
	public abstract void setVideoPassword(byte[] password, int rtpType);
	public abstract void transferVoice(short[] pcmSamples, int samples);
	protected abstract void videoStart();
	protected abstract void videoStop();

	public View getView() {
		return view;
	}

	public void setUIController(RtpPlayerControllerInterface controller) {
		this.controller = controller;
	}

	/** Shown until video arrives. */
	public void setBackgroundBitMap(Bitmap bitmap) {
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		int[] pixels = new int[w * h];
		bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
		ByteBuffer data = ByteBuffer.allocate(w * h * 4);
		data.asIntBuffer().put(pixels);
		displayBitMap(data.array(), w, h);
	}

	/** The size the stream is shown at. */
	public void setDisplayInfo(int w, int h) {
		displayWidth = w;
		displayHeight = h;
		initScreen(w, h, w, getCodecType());
	}

	/**
	 * Starts the decoder and the monitor. The monitor reports a timeout each RTP_TIMEOUT_IN_MS
	 * without video RTP, and an overflow at each look that finds more than BUFFER_OVERFLOW_PACKETS
	 * waiting, unless disableMonitoringBuffer was called.
	 */
	public void startPlayVideo() {
		videoStart();
		monitorThread = daemon(new Runnable() {
			@Override
			public void run() {
				monitor();
			}
		});
		monitorThread.start();
	}

	public void stopPlayVideo() {
		monitorThread = null;
		videoStop();
	}

	public boolean videoIsPlaying() {
		return monitorThread != null;
	}

	/** Plays the decoded audio through an AudioTrack. */
	public void startPlayAudio() {
		audioThread = daemon(new Runnable() {
			@Override
			public void run() {
				playAudio();
			}
		});
		audioThread.start();
	}

	public void stopPlayAudio() {
		audioThread = null;
	}

	public boolean audioIsPlaying() {
		return audioThread != null;
	}

	/**
	 * Sends the microphone to the camera, one transferVoice per read.
	 * Returns false when the microphone cannot start.
	 */
	public boolean startTransferringAudio() {
		int size = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
		if (size <= 0) {
			return false;
		}
		final AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size);
		if (record.getState() != AudioRecord.STATE_INITIALIZED) {
			record.release();
			return false;
		}
		record.startRecording();
		if (record.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
			record.release();
			return false;
		}
		transferThread = daemon(new Runnable() {
			@Override
			public void run() {
				transfer(record);
			}
		});
		transferThread.start();
		return true;
	}

	public void stopTransferringAudio() {
		transferThread = null;
	}

	public boolean audioIsTransferring() {
		return transferThread != null;
	}

	/**
	 * Opens the MP4 file that startRecordingVideo writes the stream into, as the natives hand it
	 * over: w x h video at framerate frames a second. Returns false for a codec other than MPEG-4
	 * and when the file cannot be created.
	 */
	public boolean setVideoRecordingVideo(String path, int framerate, int w, int h, int codecType) {
		if (codecType != CODEC_MPEG4) {
			return false;
		}
		try {
			recordFile = new Mp4Writer(path, framerate, w, h);
		} catch (IOException e) {
			return false;
		}
		return true;
	}

	public void startRecordingVideo() {
		recordFailed = false;
		startRecordingVideoNative();
		recordThread = daemon(new Runnable() {
			@Override
			public void run() {
				record();
			}
		});
		recordThread.start();
	}

	/** Writes the file's index; returns true when the file is complete. */
	public boolean stopRecordingVideo() {
		Thread thread = recordThread;
		recordThread = null;
		stopRecordingVideoNative();
		try {
			thread.join();
			writeRecorded(new byte[RECORD_BUFFER_SIZE]);
			recordFile.finish();
		} catch (IOException | InterruptedException e) {
			return false;
		}
		return !recordFailed;
	}

	public boolean videoIsRecording() {
		return recordThread != null;
	}

	/** Zooms the picture by rate about the screen point x, y. */
	public void scaleScreen(int x, int y, float rate) {
		adjustScreen(x, y, rate);
	}

	public void resetScreenScale() {
		resetScreen();
	}

	/** Stops the overflow reports for the rest of this player's life. */
	public void disableMonitoringBuffer() {
		monitoringBuffer = false;
	}

	/** Counts its looks rather than reading the clock, which a test host may hold still. */
	private void monitor() {
		int silentLooks = 0;
		while (pause(MONITOR_PERIOD_IN_MS) && monitorThread == Thread.currentThread()) {
			final RtpPlayerControllerInterface c = controller;
			if (rtpReceived()) {
				silentLooks = 0;
			} else if (++silentLooks * MONITOR_PERIOD_IN_MS >= RTP_TIMEOUT_IN_MS) {
				// Counted again from here, so a stream that stays away is reported again.
				silentLooks = 0;
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						c.onReceiveRtpTimeout();
					}
				});
			}
			if (monitoringBuffer && getBufferPacketAmount() > BUFFER_OVERFLOW_PACKETS) {
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						c.onReceiveBufferOverflow();
					}
				});
			}
		}
	}

	private void playAudio() {
		int size = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
		AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE,
				AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, size, AudioTrack.MODE_STREAM);
		track.play();
		short[] samples = new short[AUDIO_FRAME_SAMPLES];
		while (audioThread == Thread.currentThread()) {
			int n = fetchAudioData(samples, samples.length);
			if (n > 0) {
				track.write(samples, 0, n);
			} else {
				pause(AUDIO_FRAME_IN_MS);
			}
		}
		track.stop();
		track.release();
	}

	private void transfer(AudioRecord record) {
		short[] samples = new short[AUDIO_FRAME_SAMPLES];
		while (transferThread == Thread.currentThread()) {
			int n = record.read(samples, 0, samples.length);
			if (n > 0) {
				transferVoice(samples, n);
			}
		}
		record.stop();
		record.release();
	}

	private void record() {
		byte[] buffer = new byte[RECORD_BUFFER_SIZE];
		while (pause(RECORD_PERIOD_IN_MS) && recordThread == Thread.currentThread()) {
			try {
				writeRecorded(buffer);
			} catch (IOException e) {
				recordFailed = true;
				return;
			}
		}
	}

	private void writeRecorded(byte[] buffer) throws IOException {
		int n;
		while ((n = fetchVideo(buffer, 0)) > 0) {
			recordFile.writeVideo(buffer, n);
		}
		while ((n = fetchAudio(buffer, 0)) > 0) {
			recordFile.writeAudio(buffer, n);
		}
	}

	private static Thread daemon(Runnable work) {
		Thread thread = new Thread(work);
		thread.setDaemon(true);
		return thread;
	}

	/** Sleeps; false when interrupted. */
	private static boolean pause(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			return false;
		}
		return true;
	}
}

/*
 * Binds each of RtpPlayer's abstract operations to a native method in the player_v7_vfp3 library.
 * RtpPlayer's worker threads and GL renderer make these calls.
 */
package player;

import android.content.Context;

/**
 * Chosen for ARMv7 CPUs with VFPv3 and without NEON, backed by the player_v7_vfp3 library.
 */
public class PlayerV7VFP3 extends RtpPlayer {

	static {
		// The library loads in the static initializer, so the natives are bound before any
		// constructor runs. A missing library fails class loading with UnsatisfiedLinkError.
		System.loadLibrary("player_v7_vfp3");
	}

	public PlayerV7VFP3(Context context) {
		// The superclass builds the GLSurfaceView whose renderer calls initScreen and displayView
		// on the GL thread.
		super(context);
	}

	protected native void adjustScreen(int w, int h, float ratio);
	public native byte[] catchBMPScreen();
	public native void clearVideoCache();
	public native void destroyScreen();
	public native void disableVideoEncrypt();
	protected native void displayBitMap(byte[] data, int w, int h);
	public native void displayView();

	protected native int fetchAudio(byte data[], int pos);
	protected native int fetchAudioData(short[] pcmSamples, int samples);
	/**
	 * The record loop calls this until it returns 0 or less, handing each chunk to
	 * Mp4Writer.writeVideo.
	 */
	protected native int fetchVideo( byte data[], int pos );

	protected native int getBufferPacketAmount();
	public  native int  getCodecType();

	public  native int  getNetworkQuality();

	protected native void resetScreen();

	protected native void releaseNativeResource();

	protected native void initScreen(int w, int h, int stride, int codec);

	public native void resetConnectonInfo();
	protected native void startRecordingVideoNative();
	protected native void stopRecordingVideoNative();
	/**
	 * The monitor polls this once a second; five false answers in a row post onReceiveRtpTimeout.
	 */
	protected native boolean rtpReceived();
	public native void setAudioIpAndPort(String ip, int port);
	public native void setCallId(String sessionId);
	public native void setLocalAudioIpAndPort(String ip, int port)
			throws PlayerSettingException;
	public native void setLocalVideoIpAndPort(String ip, int port)
			throws PlayerSettingException;
	public native void setReTransmissionFlag(int retransmission_flag);
	public native void setSessionId(String sessionId);
	public native void setVideoIpAndPort(String ip, int port);
	public native void setVideoPassword(byte[] password, int rtpType);

	public native void transferVoice(short[] pcmSamples, int samples);
	protected native void videoStart();

	protected native void videoStop();
}

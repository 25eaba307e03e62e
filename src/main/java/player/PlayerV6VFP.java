/*
 * Java side of the player backed by the player_v6_vfp native library. PlayerAdapter.matchPlayer
 * builds it when the architecture is ARMv6 and the features line mentions "vfp". The constructor
 * only passes the Context to RtpPlayer; all other methods are native.
 */
package player;

import android.content.Context;

public class PlayerV6VFP extends RtpPlayer {

	static {
		// Loaded once, on first class initialisation; if it is missing, UnsatisfiedLinkError is
		// thrown and the class cannot be used.
		System.loadLibrary("player_v6_vfp");
	}

	public PlayerV6VFP(Context context) {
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
	protected native boolean rtpReceived();
	public native void setAudioIpAndPort(String ip, int port);
	public native void setCallId(String sessionId);
	/**
	 * Declared to throw the checked PlayerSettingException, so callers must catch it or declare
	 * it.
	 */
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

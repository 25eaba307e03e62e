/*
 * Java side of the player backed by the player_neon native library. PlayerAdapter.matchPlayer
 * builds it when the architecture is ARMv7 and NEON was found in /proc/cpuinfo or by
 * getCpuFeature. The constructor only passes the Context to RtpPlayer; every other operation is
 * native. Unlike the other player classes here, it also declares firstFrameDecoded and
 * newScreenInfo.
 */
package player;

import android.content.Context;

public class PlayerNeon extends RtpPlayer {

	static {
		// Runs once, when the class is first initialised and before any native call. If the
		// library cannot be loaded, UnsatisfiedLinkError is thrown and later uses of the class
		// fail with NoClassDefFoundError.
		System.loadLibrary("player_neon");
	}

	public PlayerNeon(Context context) {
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

	protected native boolean firstFrameDecoded();
	protected native int getBufferPacketAmount();
	public  native int  getCodecType();

	public  native int  getNetworkQuality();

	protected native void resetScreen();

	protected native void newScreenInfo(int w, int h, int stride, int codec);
	protected native void initScreen(int w, int h, int stride, int codec);

	protected native void releaseNativeResource();

	public native void resetConnectonInfo();
	protected native void startRecordingVideoNative();
	protected native void stopRecordingVideoNative();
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

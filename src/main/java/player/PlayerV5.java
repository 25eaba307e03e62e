/*
 * Java side of the player backed by the ffmp07 and player_v5 native libraries.
 * PlayerAdapter.matchPlayer builds it for ARMv5 without VFP, and also whenever reading
 * /proc/cpuinfo throws IOException. The constructor only hands the Context to RtpPlayer; all other
 * behaviour is native.
 */
package player;

import android.content.Context;

public class PlayerV5  extends RtpPlayer{


    static {
    	// Both libraries load in this order when the class is first initialised. If either fails,
    	// UnsatisfiedLinkError is thrown and later uses fail with NoClassDefFoundError.
    	System.loadLibrary("ffmp07");
		System.loadLibrary("player_v5");
	}

	public PlayerV5(Context context) {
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

	@Override
	protected native void initScreen(int w, int h, int stride, int codec);

}

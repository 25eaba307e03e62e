package player;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

/**
 * SKELETON: to be written for real.
 */
public abstract class RtpPlayer {
	public static int width;
	public static int height;

	public RtpPlayer(Context context) {
	}

	protected abstract void adjustScreen(int w, int h, float ratio);
	public abstract byte[] catchBMPScreen();
	public abstract void clearVideoCache();
	public abstract void destroyScreen();
	public abstract void disableVideoEncrypt();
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

	public View getView() { return null; }
	public void setUIController(RtpPlayerControllerInterface controller) { }
	public void setBackgroundBitMap(Bitmap bitmap) { }
	public void setDisplayInfo(int w, int h) { }
	public void startPlayVideo() { }
	public void stopPlayVideo() { }
	public boolean videoIsPlaying() { return false; }
	public void startPlayAudio() { }
	public void stopPlayAudio() { }
	public boolean audioIsPlaying() { return false; }
	public boolean startTransferringAudio() { return false; }
	public void stopTransferringAudio() { }
	public boolean audioIsTransferring() { return false; }
	public boolean setVideoRecordingVideo(String path, int framerate, int w, int h, int codecType) { return false; }
	public void startRecordingVideo() { }
	public boolean stopRecordingVideo() { return false; }
	public boolean videoIsRecording() { return false; }
	public void scaleScreen(int x, int y, float rate) { }
	public void resetScreenScale() { }
	public void disableMonitoringBuffer() { }
}

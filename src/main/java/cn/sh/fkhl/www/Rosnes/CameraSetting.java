package cn.sh.fkhl.www.Rosnes;

/**
 * What the camera's SDP answer says of its stream: audio on or off, compression format, the
 * stream's origin size, the size to show it at and its visual effect.
 */
public class CameraSetting {
	private boolean audioState = false;
	private int videoCompressFormat;
	private int videoOriginWidth;
	private int videoOriginHeight;
	private int videoWidth = 320;
	private int videoHeight = 240;
	private int visualEffect = 3;

	public boolean getAudioState() {
		return audioState;
	}

	public void setAudioState(boolean state) {
		audioState = state;
	}

	public void setVideoCompressFormat(int format) {
		videoCompressFormat = format;
	}

	public int getVideoOriginWidth() {
		return videoOriginWidth;
	}

	public void setVideoOriginWidth(int width) {
		videoOriginWidth = width;
	}

	public int getVideoOriginHeight() {
		return videoOriginHeight;
	}

	public void setVideoOriginHeight(int height) {
		videoOriginHeight = height;
	}

	public int getVideoWidth() {
		return videoWidth;
	}

	public void setVideoWidth(int width) {
		videoWidth = width;
	}

	public int getVideoHeight() {
		return videoHeight;
	}

	public void setVideoHeight(int height) {
		videoHeight = height;
	}

	public int getVisualEffect() {
		return visualEffect;
	}

	public void setVisualEffect(int effect) {
		visualEffect = effect;
	}
}

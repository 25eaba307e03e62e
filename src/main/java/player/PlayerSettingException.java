package player;

/**
 * Raised from the native side when a local RTP address cannot be used.
 */
@SuppressWarnings("serial")
public class PlayerSettingException extends Exception {

	public PlayerSettingException() {
	}

	public PlayerSettingException(String message) {
		super(message);
	}
}

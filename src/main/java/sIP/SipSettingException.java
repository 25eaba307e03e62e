package sIP;

/**
 * A SIP request could not be built from the values it was given.
 */
@SuppressWarnings("serial")
public class SipSettingException extends Exception {

	public SipSettingException() {
	}

	public SipSettingException(String message) {
		super(message);
	}
}

package sIP;

/**
 * A SIP request could not be sent or the SIP stack is not running.
 */
@SuppressWarnings("serial")
public class SipRunningException extends Exception {

	public SipRunningException() {
	}

	public SipRunningException(String message) {
		super(message);
	}
}

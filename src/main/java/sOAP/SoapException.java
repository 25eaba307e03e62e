package sOAP;

/**
 * The service answered with an error, such as a wrong user name or password.
 */
@SuppressWarnings("serial")
public class SoapException extends Exception {

	public SoapException() {
	}

	public SoapException(String message) {
		super(message);
	}
}

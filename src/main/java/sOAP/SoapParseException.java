package sOAP;

/**
 * The service's answer is not the answer that was asked for.
 */
@SuppressWarnings("serial")
public class SoapParseException extends Exception {

	public SoapParseException() {
	}

	public SoapParseException(String message) {
		super(message);
	}
}

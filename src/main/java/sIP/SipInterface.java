package sIP;

/**
 * The events that SipOperation reports to its handler, on the thread that created the
 * SipOperation.
 */
public interface SipInterface {
	/** The registrar accepted a REGISTER and granted expire seconds. */
	public void onRegisterSuccess(String expire);
	/** The INVITE, or a re-INVITE, was answered with 200. */
	public void onCallAnswered();
	/** A request inside the call (method "INFO" or "BYE") was answered with 200. */
	public void onCallMessageAnswered(String method);
	/** A MESSAGE outside the call was answered with 200. */
	public void onMessageAnswered();
	public void onCallFail();
	public void onMessageFail();
	public void onCallMessageFail();
	/** A request inside the call was refused with code. */
	public void onCallMessageFail(int code);
	public void onCallTerminatedUnexpectedly();
	public void onError(int code);
}

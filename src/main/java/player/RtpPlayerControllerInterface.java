package player;

/**
 * What the player tells its screen, on the main thread.
 */
public interface RtpPlayerControllerInterface {
	/** No RTP has arrived for a while. */
	public void onReceiveRtpTimeout();
	/** More packets wait to be decoded than the player can keep up with. */
	public void onReceiveBufferOverflow();
}

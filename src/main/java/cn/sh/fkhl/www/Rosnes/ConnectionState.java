/*
 * Holds one flag for each exchange with the camera or SIP server: open, register, invite, close,
 * bye, reconnect, re-invite, info, message and refresh. Every flag is false until its setter
 * stores true, and the class checks no combination of flags, so whoever sets a flag must also
 * clear it.
 */
package cn.sh.fkhl.www.Rosnes;

/**
 * The flags of what ConnectionManager has under way with the camera and the SIP server.
 */
public class ConnectionState {
	/**
	 * A new instance therefore reports nothing under way.
	 */
	private boolean openInProgress = false;
	private boolean registerInProgress = false;
	private boolean inviteInProgress = false;
	private boolean closeInProgress = false;
	private boolean byeInProgress = false;
	private boolean reConnectInProgress = false;
	private boolean reInviteInProgress = false;
	private boolean infoInProgress = false;
	private boolean messageInProgress = false;
	private boolean refreshInProgress = false;

	/**
	 * Each getter returns the value its setter last stored. Setting the same value twice changes
	 * nothing, because a flag is not a count.
	 */
	public boolean openIsInProgress() {
		return openInProgress;
	}

	public void setOpenInProgress(boolean state) {
		openInProgress = state;
	}

	public boolean registerInProgress() {
		return registerInProgress;
	}

	public void setRegisterInProgress(boolean state) {
		registerInProgress = state;
	}

	public boolean inviteIsInProgress() {
		return inviteInProgress;
	}

	public void setInviteInProgress(boolean state) {
		inviteInProgress = state;
	}

	public boolean closeIsInProgress() {
		return closeInProgress;
	}

	public void setCloseInProgress(boolean state) {
		closeInProgress = state;
	}

	public boolean byeIsInProgress() {
		return byeInProgress;
	}

	public void setByeInProgress(boolean state) {
		byeInProgress = state;
	}

	public boolean reConnectIsInProgress() {
		return reConnectInProgress;
	}

	public void setReConnectInProgress(boolean state) {
		reConnectInProgress = state;
	}

	public boolean reInviteIsInProgress() {
		return reInviteInProgress;
	}

	public void setReInviteInProgress(boolean state) {
		reInviteInProgress = state;
	}

	public boolean infoIsInProgress() {
		return infoInProgress;
	}

	public void setInfoInProgress(boolean state) {
		infoInProgress = state;
	}

	/**
	 * Stores the message flag. The class reads it nowhere.
	 */
	public void setMessageInProgress(boolean state) {
		messageInProgress = state;
	}

	public boolean refreshIsInProgress() {
		return refreshInProgress;
	}

	public void setRefreshInProgress(boolean state) {
		refreshInProgress = state;
	}
}

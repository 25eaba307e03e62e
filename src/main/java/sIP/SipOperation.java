package sIP;

/**
 * SKELETON: to be written for real.
 */
public class SipOperation {
	public static boolean ditOn = false;
	public static int ditSensitivity = 5;

	public void initSip() { }
	public void exitSip() { }
	public void setEvnethandler(SipInterface handler) { }
	public void listenToProxy(String proxyIp, int localPort) throws SipRunningException { }
	public void startEventLoop() throws SipRunningException { }
	public void setRegisterCallId(String callId) { }
	public void initRegisterInfo(String from, String proxy, String contact, int expires) throws SipSettingException { }
	public void setAuthenticationInfo(String user, String authUser, String password, String algorithm, String realm) throws SipSettingException { }
	public void setRegisterContentTypeAndBody(String type, String body) throws SipSettingException { }
	public void sendRegisterRequest() throws SipRunningException { }
	public void sendCurrentRegister(int expires) throws SipRunningException, SipSettingException { }
	public void clearRegister() { }
	public void setSessionCallId(String callId) { }
	public void initInviteInfo(String to, String from, String route, String subject) throws SipSettingException { }
	public void setInviteHeadValue(String name, String value) throws SipSettingException { }
	public void setInviteContentTypeAndBody(String type, String body) throws SipSettingException { }
	public void sendInviteRequest() throws SipRunningException { }
	public void clearInvite() { }
	public void terminateSession() throws SipRunningException, SipSettingException { }
	public void reInvite() throws SipRunningException { }
	public void buildReInviteRequest() throws SipSettingException { }
	public void setReInviteHeadValue(String name, String value) throws SipSettingException { }
	public void setReInviteContentTypeAndBody(String type, String body) throws SipSettingException { }
	public void sendReInviteRequest() throws SipRunningException { }
	public void sendInfo(String type, String body) throws SipRunningException { }
	public void sendRequest(String method, String route, String from, String to, String type, String body) throws SipRunningException { }
	public void lockOperation() { }
	public void unlockOperation() { }
	public boolean isLocked() { return false; }
	public String getAttributeField(int mediaPos, int attrPos) { return null; }
	public String getAttributeValue(int mediaPos, int attrPos) { return null; }
	public String getAudioIp() { return null; }
	public String getAudioPort() { return null; }
	public String getVideoIp() { return null; }
	public String getVideoPort() { return null; }
	public String getSessionId() { return null; }
	public boolean streamIsEncrypted() { return false; }
	public int getVideoEncryptType() { return 0; }
	public byte[] authenStreamPassword(String key) { return null; }
}

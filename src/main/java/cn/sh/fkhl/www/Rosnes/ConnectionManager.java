/*
 * Connects an Android client to remote cameras: SOAP calls log in, manage devices and supply each
 * device's SIP and STUN server data, and SIP then registers the client and sets up a media session
 * with the chosen camera. Call login first, because it creates soapParser and fills the device
 * arrays that every later step indexes. Opening a camera runs registerClient, which sends a
 * REGISTER; onRegisterSuccess then sends the INVITE, and onCallAnswered starts two background
 * threads, one for periodic re-INVITEs and one for REGISTER refreshes. Closing sends a BYE, then a
 * REGISTER with expiry 0, and onRegisterSuccess reports the close to the UI controller. The
 * callbacks share currentState flags and the sipOp lock to tell which request an answer belongs
 * to.
 */
package cn.sh.fkhl.www.Rosnes;

import android.util.Log;

import globalconfig.GlobalConfig;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.client.ClientProtocolException;
import org.xml.sax.SAXException;

import sIP.NetTools;
import sIP.SipInterface;
import sIP.SipOperation;
import sIP.SipRunningException;
import sIP.SipSettingException;

import sOAP.SoapException;
import sOAP.SoapOperation;
import sOAP.SoapParseException;
import sOAP.SoapParser;
import sOAP.SoapRegisterParser;

public class ConnectionManager implements SipInterface {
	/**
	 * onRegisterSuccess compares the returned expiry text with these two values: "0" marks the
	 * unregister that ends a close, and "180" marks a normal refresh, which matches
	 * SIP_EXPIRES_IN_S.
	 */
	private final static String FINAL_REGISTER_EXPIRE = "0";
	private final static String NORMAL_REGISTER_EXPIRE = "180";
	/**
	 * Compared against the method name that onCallMessageAnswered receives, to decide whether an
	 * INFO or a BYE was answered.
	 */
	private static final String CALL_MESSAGE_METHOD_BYE = "BYE";
	private static final String CALL_MESSAGE_METHOD_INFO = "INFO";
	
	/**
	 * Stays -1 until registerClient runs STUN detection. It then holds the larger of the audio and
	 * video NAT types and is sent in the REGISTER body and in the INVITE.
	 */
	private int natType = -1;
	private int audioNatType = 4;
	private int videoNatType = 4;
	/**
	 * External address and port that STUN reported for each local RTP port. inviteCamera
	 * advertises them in its SDP.
	 */
	private String audioExternalIp = null;
	private String videoExternalIp = null;
	private int audioExternalPort = -1;
	private int videoExternalPort = -1;
	private String localIp;
	private NetTools netTool;
	/**
	 * -1 means no camera. activeCameraIndex is set only when an INVITE is answered. reqCameraIndex
	 * holds the camera that is being opened or reconnected.
	 */
	private int activeCameraIndex = -1;
	private int reqCameraIndex = -1;
	private String currentRegisterCallId;
	/**
	 * Built from the answered SDP by parseCameraSetting; null until the first answer.
	 */
	private CameraSetting currentSetting;
	
	/**
	 * Set once per instance so that listenToProxy runs only once. unInit does not reset it, so
	 * later registrations keep the same localSipPort.
	 */
	private boolean sipPortIsBinded = false;
	private static final int SIP_START_PORT = 3020;
	private static final int SIP_END_PORT = 65535;
	private static final int SIP_EXPIRES_IN_S = 180;
	private int localSipPort;
	
	/**
	 * Bounds passed to NetTools.genRandomUdpPort. Video ports start from RTP_VIDEO_START_PORT + 2,
	 * which is 4002.
	 */
	private static final int RTP_VIDEO_START_PORT = 4000;
	private static final int RTP_VIDEO_END_PORT = 5000;
	private static final int RTP_AUDIO_START_PORT = 3000;
	private static final int RTP_AUDIO_END_PORT = 4000;
	private static final int BIT_STREAM_NO = 98;
	private int rtpAudioPort;
	private int rtpVideoPort;
	
	// Cycle variables for periodical sending of Invite request;
	Thread reInviteThread = null;
	Thread refreshThread = null;
	/**
	 * The thread loops poll these flags. Stopping a thread also interrupts it, so a thread in a
	 * sleep exits without waiting out the period.
	 */
	boolean inviteThreadShouldRun = false;
	boolean refreshThreadShouldRun = false;
	/**
	 * 60000 ms. The re-INVITE thread waits one period before its first send. The refresh thread
	 * waits half a period, 30000 ms, then sends once per period.
	 */
	private static final int REFRESH_PERIOD_IN_MS = 60 * 1000;
	
	/**
	 * Parallel arrays that ReInviteThread copies into each re-INVITE as header name/value pairs.
	 * inviteCamera fills all three slots; reConnectInvite overwrites only the Nattype value.
	 */
	private String[] REINVITE_FIELDS = new String[] {"Localmode", "Nattype", "Expires"};
	private String[] REINVITE_VALUES = new String[3];
	/**
	 * Body and type of the last INVITE, replayed by ReInviteThread so that each re-INVITE repeats
	 * the current SDP.
	 */
	private String reInviteContentType = null;
	private String reInviteContentBody = null;

	// Reference into the Rosnes architecture
	private UIControllerInterface uiController;
	private SoapOperation soapOp;
	private SoapParser soapParser;
	private SipOperation sipOp;
	private String userName;
	private String password;
	
	private IPCData soapData;
	
	/**
	 * Replaced by openCamera and unInit. The SIP callbacks read its in-progress flags to decide
	 * what an incoming answer means.
	 */
	ConnectionState currentState;
	
	private  String[] deviceList;
	/**
	 * Parallel arrays indexed the same way as soapParser's device list. login and
	 * refreshDeviceList fill them; they are null before the first login.
	 */
	private String[] deviceNameArray;
	private String[] deviceNumberArray;
	private String[] devicePlatformArray;
	private String[] deviceFirmwareArray;
	
	/**
	 * Registers this object as sipOp's event handler, so the SipInterface callbacks below run
	 * here.
	 */
	public ConnectionManager() {
		soapOp = new SoapOperation(GlobalConfig.soapUrl);
		currentState = new ConnectionState();
		sipOp = new SipOperation();
		sipOp.initSip();
		sipOp.setEvnethandler(this);
	}

	/**
	 * A new register call ID is made on each registerClient call, and a new session call ID on
	 * each INVITE. Both take the form of generateCallId plus "@" plus the local IP.
	 */
	private String sipRegCallIdString;
	private String sipSessionCallIdString;
	
	//
	// Methods related to generate random strings for RegId or PuId;
	//
	private String generateCallId() {
		String randomString = "";
		
		for (int i = 0; i < 4; i++) {
			randomString += NetTools.genRandomString(4);
			if ( i != 3) {
				randomString += "-";
			}
		}
		
		return randomString;
	}
	
	//
	// Methods for retrieving sdp parameters from SipOperation
	//
	
	public String getSdpAttrField(int mediaPos, int attrPos) {
		return sipOp.getAttributeField(mediaPos, attrPos);
	}
	
	public String getSdpAttrValue(int mediaPos, int attrPos) {
		return sipOp.getAttributeValue(mediaPos, attrPos);
	}
	
	//
	// Methods for random generation of local ports
	
	private int generateSipPort() {
		return NetTools.genRandomUdpPort(SIP_START_PORT, SIP_END_PORT);
	}
	
	private int generateRtpAudioPort() {
		return NetTools.genRandomUdpPort(RTP_AUDIO_START_PORT, RTP_AUDIO_END_PORT);
	}
	
	private int generateRtpVideoPort() {
		return NetTools.genRandomUdpPort(RTP_VIDEO_START_PORT + 2, RTP_VIDEO_END_PORT);
	}
	
	public int getLocalRtpVideoPort() {
		return rtpVideoPort;
	}
	
	public int getLocalRtpAudioPort() {
		return rtpAudioPort;
	}
	
	public int getVideoEncryptType() {
		return sipOp.getVideoEncryptType();
	}
	
	// Get the dst video port from SipOperation;
	public int getDstRtpVideoPort() throws InvalidNetArgumentException {
		String ret = sipOp.getVideoPort();
		if (ret == null) {
			throw new InvalidNetArgumentException();
		}
		return Integer.parseInt(ret);
	}
	
	// Get the dst video ip from SipOperation;
	public String getDstRtpVideoIp() throws InvalidNetArgumentException {
		String ret = sipOp.getVideoIp();
		if (ret == null) {
			throw new InvalidNetArgumentException();
		}
		return ret;
	}
	
	// Get the dst audio port from SipOperation;
	public int getDstRtpAudioPort() throws InvalidNetArgumentException {
		String ret = sipOp.getAudioPort();
		if (ret == null) {
			throw new InvalidNetArgumentException();
		}
		return Integer.parseInt(ret);
	}
	
	// Get the dst audio ip from SipOperation;
	public String getDstRtpAudioIp() throws InvalidNetArgumentException {
		String ret = sipOp.getAudioIp();
		if (ret == null) {
			throw new InvalidNetArgumentException();
		}
		return ret;
	}
	
	/**
	 * Returns the same values as getLocalRtpAudioPort and getLocalRtpVideoPort.
	 */
	public int getLocalAudioPort() {
		return rtpAudioPort;
	}
	
	public int getLocalVideoPort() {
		return rtpVideoPort;
	}

	// Arg:		NULL
	// Return:	Local ip;
	// Expt:	NULL;
	public String getLocalIp() {
		if (localIp == null) {
			localIp = NetTools.getLocalIp();
		}
		return localIp;
	}
	
	public String getSessionId() {
		return sipOp.getSessionId();
	}
	
	// Arg:		NULL
	// Return:	Sip Register Call Id;
	// Expt:	NULL;
	public String getRegCallId() {
		return sipRegCallIdString;
	}
	
	// Arg:		NULL
	// Return:	Sip Invite Session Call Id;
	// Expt:	NULL;
	public String getSessionCallId() {
		return sipSessionCallIdString;
	}
	
	public boolean videoIsEncrypted() {
		return sipOp.streamIsEncrypted();
	}

	// Use SipOperation to authen stream password;
	public byte[] authenVideoPassword(String password) {
		return sipOp.authenStreamPassword(password);
	}
	
	@Override
	public void finalize() {
		sipOp.exitSip();
	}
	
	/**
	 * Resets the camera indexes and the state flags and clears sipOp's invite and register data.
	 * It does not stop the background threads or change the SIP port binding.
	 */
	public void unInit() {
		activeCameraIndex = -1;
		reqCameraIndex = -1;
		if (currentState != null) {
			currentState = null;
			currentState = new ConnectionState();
		}
		sipOp.clearInvite();
		sipOp.clearRegister();
	}
	
	public void setController(UIControllerInterface uiController) {
		this.uiController = uiController;
	}
	public UIControllerInterface getController() {
		return uiController;
	}
	
	//
	// Methods for SOAP operations related wtih camera 
	//
	public void login(String userName, String password) throws ClientProtocolException, IOException, InterruptedException, SAXException, ParserConfigurationException, SoapException{
		this.userName = userName;
		this.password = password;
		
		// The session ID has to be stored before any other SOAP operation, because later calls in
		// this session authenticate with it instead of the password.
		soapOp.setAuthInfo(userName, password);
		String resultString = soapOp.login();
		soapParser = new SoapParser();
		soapParser.parse(resultString);
		
		// Store the sessionid into soapOperation internal, other operation in current session
		// will use sessionId for authentication
		soapOp.setSessionId(soapParser.getSessionId());
		
		List<String> deviceNameList = new ArrayList<String>();
		List<String> deviceNumberList = new ArrayList<String>();
		List<String> devicePlatformList = new ArrayList<String>();
		List<String> deviceFirmwareList = new ArrayList<String>();
		int nCamera = soapParser.getDeviceAmount();
		
		for(int i=0;i<nCamera;i++){
			deviceNameList.add(soapParser.getDeviceName(i));
			deviceNumberList.add(soapParser.getDeviceNumber(i));
			devicePlatformList.add(soapParser.getDevicePlatform(i));
			deviceFirmwareList.add(soapParser.getDeviceFirmwareVersion(i));
		}
		
		this.deviceNameArray = new String[nCamera];
		this.deviceNumberArray = new String[nCamera];
		this.devicePlatformArray = new String[nCamera];
		this.deviceFirmwareArray = new String[nCamera];
		
		for(int j=0;j<nCamera;j++){
			this.deviceNameArray[j] = deviceNameList.get(j);
			this.deviceNumberArray[j] = deviceNumberList.get(j);
			this.devicePlatformArray[j] = devicePlatformList.get(j);
			this.deviceFirmwareArray[j] = deviceFirmwareList.get(j);
		}
	}
	
	public void logout() throws ClientProtocolException, IOException{
		soapOp.logout();
	}
	
	/**
	 * Sets plain auth info from the device and verification numbers before the call. Returns true
	 * only when the parsed error code is exactly "0"; a null or any other code gives false.
	 */
	public boolean registerCamera(String devNo, String verNo, String userName, String password, String email)
			throws ClientProtocolException, IOException, ParserConfigurationException, SAXException, SoapParseException{
		soapOp.setAuthInfoPlain(devNo, verNo);
		String result = soapOp.registerCamera(userName,password,email);
		SoapRegisterParser parser = new SoapRegisterParser();
		parser.parse(result);
		String resultString = parser.getErrorCode();
		if(resultString != null && resultString.equals("0") )
			return true;
		else
			return false;
	}
	
	/**
	 * Uses the same success rule as registerCamera: only the error code "0" counts as success.
	 */
	public boolean fetchCameraPassword(String username) throws 
		ClientProtocolException, IOException, SAXException, ParserConfigurationException, SoapException, SoapParseException{
		String result = soapOp.fetchPassword(username);
		SoapRegisterParser parser = new SoapRegisterParser();
		parser.parse(result);
		
		String resultString = parser.getErrorCode();
		if(resultString != null && resultString.equals("0") )
			return true;
		else
			return false;
	}

	/**
	 * These getters return the field arrays themselves, not copies, so changes made by a caller
	 * show up here. They return null before login.
	 */
	public String[] getDeviceNames() {
		return deviceNameArray;
	}
	
	public String[] getDeviceNumbers() {
		return deviceNumberArray;
	}
	
	public String[] getDevicePlatforms() {
		return devicePlatformArray;
	}
	
	public String[] getDeviceFirmwares() {
		return deviceFirmwareArray;
	}
	
	/**
	 * Needs login to have created soapParser; index follows the device arrays.
	 */
	public boolean deviceIsOnline(int index){
		return soapParser.deviceIsOnline(index);
		
	}
	
	/**
	 * An index outside the device arrays returns silently and sends nothing. Otherwise all six
	 * server values are checked before anything is sent, and any missing value or non-numeric port
	 * raises SoapException at once. On success it fixes the register call ID, URIs, RTP ports and
	 * NAT data that inviteCamera later uses, then sends the REGISTER, whose answer arrives in
	 * onRegisterSuccess.
	 */
	public void registerClient(int index) throws SipRunningException, SipSettingException, SoapException {
		int sipPort = 0;
		int stunPort = 0;
		if (index < 0 || index >= this.deviceNumberArray.length) {
			return;
		}
		
		String equipNo = this.deviceNumberArray[index];
				
		boolean shouldThrowException = false;
		String sipIp = soapParser.getSipServerIp(equipNo);
		if (sipIp == null) {
			shouldThrowException = true;
		}
		String sipPortString = soapParser.getSipServerPort(equipNo);
		if (sipPortString == null) {
			shouldThrowException = true;
		}
		
		String stunIp = soapParser.getStunServerIp(equipNo); 
		if (stunIp == null) {
			shouldThrowException = true;
		}
		String stunPortString = soapParser.getStunServerPort(equipNo);
		if (stunPortString == null) {
			shouldThrowException = true;
		}
		
		String domainString = soapParser.getSipServerDomain(equipNo);
		if (domainString == null) {
			shouldThrowException = true;
		}
		
		String sipServerNameString = soapParser.getSipServerName(equipNo);
		if (sipServerNameString == null) {
			shouldThrowException = true;
		}
		
		localIp = NetTools.getLocalIp();
		
		// A null port string also ends up here, because Integer.parseInt(null) throws
		// NumberFormatException.
		try {
			sipPort = Integer.parseInt(sipPortString);
			stunPort = Integer.parseInt(stunPortString);
		} catch (Exception e) {
			shouldThrowException = true;
		}
		
		if (shouldThrowException) {
			throw new SoapException();
		}

		sipRegCallIdString = generateCallId() + "@" + localIp;
		
		// Start listen to SipMessage send and receive; only should listen once, so the port is
		// drawn once and the Contact keeps naming it;
		if (!sipPortIsBinded) {
			localSipPort = generateSipPort();
			sipOp.listenToProxy(sipIp, localSipPort);
			sipPortIsBinded = true;
		}
		currentRegisterCallId = sipRegCallIdString;
		sipOp.setRegisterCallId(sipRegCallIdString);
		
		// With user u, domain d and port 5060 these give From sip:u@d:5060 and proxy sip:<server
		// ip>:5060. The Contact names the local IP and the bound local SIP port.
		String fromString = "sip:" + userName + "@" + domainString + ":" + sipPort;
		String proxyString = "sip:" + sipIp + ":" + sipPort;
		String contactString = "sip:" + userName + "@" + localIp  + ":" + localSipPort;
		sipOp.initRegisterInfo(fromString, proxyString, contactString, SIP_EXPIRES_IN_S);
		
		// Audio detection runs before video detection. The external IP and port are read right
		// after each detection, so each pair belongs to the port that was just probed.
		netTool = new NetTools();
		rtpAudioPort = generateRtpAudioPort();
		audioNatType = netTool.detectNatType(stunIp, stunPort, rtpAudioPort);
		audioExternalIp = netTool.getExternalIp();
		audioExternalPort = netTool.getExternalPort();
		
		rtpVideoPort = generateRtpVideoPort();
		videoNatType = netTool.detectNatType(stunIp, stunPort, rtpVideoPort);
		videoExternalIp = netTool.getExternalIp();
		videoExternalPort = netTool.getExternalPort();
		
		//use the most restrictive Nat type;
		natType = (audioNatType > videoNatType) ? audioNatType : videoNatType;
		
		// The nat element carries the larger of the two detected types; for example, audio 2 and
		// video 4 give 4.
		String sipRegisterString = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
								"<ipcam>\n" +
								"<OEMID>" + GlobalConfig.clientOEMID + "</OEMID>\n" +
								"<DeviceType>2</DeviceType>\n" +
								"<SubType>2</SubType>" +
								"<nat>" + natType + "</nat>\n" +
								"</ipcam>";
		// Uses the credentials stored by login, so login must have run first.
		sipOp.setAuthenticationInfo(this.userName, this.userName, this.password, "md5", "proxy");
		sipOp.setRegisterContentTypeAndBody("text/xml", sipRegisterString);
		// Called on every registerClient, before the REGISTER is sent.
		sipOp.startEventLoop();
		sipOp.sendRegisterRequest();
	}
	
	/**
	 * SIP_EXPIRES_IN_S * 0 resends the current registration with expiry 0. While a close is in
	 * progress, onRegisterSuccess treats that answer as the end of the close.
	 */
	private void unregister() throws SoapException, SipRunningException, SipSettingException {
			sipOp.sendCurrentRegister(SIP_EXPIRES_IN_S * 0);
	}
	
	/**
	 * The flags are set only after registerClient returns. If it throws, they stay false and a
	 * later register answer does not lead to an INVITE.
	 */
	public void openCamera(int index) throws SipSettingException, SipRunningException, SoapException {		
		currentState = new ConnectionState();
		reqCameraIndex = index;
		registerClient(index);
		
		currentState.setOpenInProgress(true);
		currentState.setRegisterInProgress(true);
	}
	
	/**
	 * What cancelling does depends on the phase. While registering it unregisters; while inviting
	 * it ends the session. The close flag makes the following answer finish the close, either
	 * through onRegisterSuccess or through the BYE path in onCallMessageAnswered.
	 */
	public void cancelOpen() throws SipRunningException, SipSettingException, SoapException {
		currentState.setOpenInProgress(false);
		if (currentState.registerInProgress()) {
			currentState.setCloseInProgress(true);
			unregister();
		} else if (currentState.inviteIsInProgress()) {
			currentState.setCloseInProgress(true);
			sipOp.terminateSession();
		} else {
                 	Log.e("cancelOpen","unknown state");
		}
	}
	
	/**
	 * When a camera was requested or open, the close finishes in steps: the BYE answer triggers
	 * unregister, and the expiry-0 answer calls onCameraClosed. The refresh thread is interrupted
	 * and flagged, but its reference is kept.
	 */
	public void closeCurrentCamera() throws SipRunningException, SipSettingException {
		// Stop the reinvite and refresh threads;
		if (reInviteThread != null) {
			if (reInviteThread.isAlive()) {
				reInviteThread.interrupt();
				inviteThreadShouldRun = false;
			}
			reInviteThread = null;
		}
		if (refreshThread != null) {
			if (refreshThread.isAlive()) {
				refreshThread.interrupt();
			}
			refreshThreadShouldRun = false;
		}
		
		currentState.setCloseInProgress(true);
		currentState.setByeInProgress(true);
		
		
		// If no camera has ever been opened, report it closed right away;
		if (activeCameraIndex == -1 && reqCameraIndex == -1) {
                uiController.onCameraClosed();  
		}
		else {
			sipOp.terminateSession();
		}
	}
	
	public int getActiveCameraIndex() {
		return activeCameraIndex;
	}
	
	//
	// Methods related to send Message requests and respones 
	//
	public boolean changeCameraParameter(String method, String name, 
			String action, String value) {
		boolean ret = false;
		
		// No operation when reconnecting;
		if (!currentState.reConnectIsInProgress()) {
			boolean sipIsLocked = sipOp.isLocked();
			if (!sipIsLocked) {
				String setString = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
				        			"<ipcam>\n" +
				        			"<operation>\n" +
				        			"<method>" + method + "</method>\n" +
				        			"<name>" + name + "</name>\n" +
				        			"<params>\n" +
				        			"<action>"  + action + "</action>\n" +
				        			"<value>" + value + "</value>\n" +
				        			"</params>\n" +
				        			"</operation>\n" +
				        			"</ipcam>";
				try {
					sipOp.lockOperation();
					sipOp.sendInfo("text/xml", setString);
					currentState.setInfoInProgress(true);
					ret = true;
				} catch (SipRunningException e) {
					ret = false;
					currentState.setInfoInProgress(false);
					sipOp.unlockOperation();
				}
			}
		}
		
		return ret;
	}
	
	/**
	 * Unlike changeCameraParameter, this send takes no lock and sets no state flag.
	 */
	public void sendInfo(String type, String message)
	throws SipRunningException {
		sipOp.sendInfo(type, message);
	}
	
	/**
	 * Sent as a SIP MESSAGE to the active camera. A send failure is only printed.
	 */
	public void getDitConfig(){
		String msgData = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
				"<ipcam>" +
				"<operation>" +
				"<method>get</method>"+
				"<name>config</name>"+
					"<params>" +
					"<entry ID=\"1\">" +
					"CONFIG_ALARM_BYMOTION" +
					"</entry>" +
					"<entry ID=\"2\">" +
					"CONFIG_MOTION_SENSITIVITY" +
					"</entry>" +
					"</params>" +
					"</operation>" +
				"</ipcam>";
		try {
			this.sendMessage("text/xml", msgData);
		} catch (SipRunningException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The third entry is added only when state is exactly "yes". For example, state "no" with
	 * sensitivity 3 sends only entries 1 and 2. A null state throws at the equals call.
	 */
	public void setDitConfig(String state,int sensitivity){
		String msgData = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
						"<ipcam>" +
						"<operation>" +
						"<method>set</method>"+
						"<name>config</name>"+
						"<params>" +
						"<entry ID=\"1\">"+
						"CONFIG_ALARM_BYMOTION" +
						"</entry>"+
						"<value ID=\"1\">" + state + "</value>" +
						"<entry ID=\"2\">"+
						"CONFIG_MOTION_SENSITIVITY" +
						"</entry>"+
						"<value ID=\"2\">" +sensitivity+ "</value>";
		if (state.equals("yes")) {
			msgData += "<entry ID=\"3\">" + "CONFIG_ALARM_ENABLE" + "</entry>" +
				"<value ID=\"3\">" + state + "</value>";
		}
		msgData += "</params>" +
				 "</operation>" +
				 "</ipcam>";
		try {
			this.sendMessage("text/xml", msgData);
		} catch (SipRunningException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * activeCameraIndex must point into the device arrays; at -1 the array access throws. The
	 * target is account@domain:port, the From is user@domain:port, and the request is routed to
	 * account@server-ip:port.
	 */
	public void sendMessage(String type, String message) throws SipRunningException{
		
		int index = activeCameraIndex;
		String equipNo= this.deviceNumberArray[index];
		String accountString = soapParser.getDeviceAccount(index);
		String  domainString = soapParser.getSipServerDomain(equipNo);
		String sipPortString = soapParser.getSipServerPort(equipNo);
		String sipIpString = soapParser.getSipServerIp(equipNo);
		String deviceNumberString = soapParser.getDeviceNumber(index);
		String sipServerNameString = soapParser.getSipServerName(equipNo);
		String sipServerDomainString = soapParser.getSipServerDomain(equipNo);
		String sipServerIpString = soapParser.getSipServerIp(equipNo);
		
		String callAccountString = "sip:" + accountString + "@" + domainString + ":" + sipPortString;
		String callFromString = "sip:" + userName + "@" + domainString + ":" + sipPortString;
		String callRouteString = "sip:" + accountString + "@" + sipIpString + ":" + sipPortString;
		sipOp.sendRequest("MESSAGE", callRouteString, callFromString, callAccountString, "text/xml",
				                  message);			
	}
	
	/**
	 * Calls sipOp.reInvite directly, without the lock or the re-INVITE flag that ReInviteThread
	 * uses.
	 */
	public void sendCameraHearbeat() throws SipRunningException {
		// Send the reinvite packet;
		sipOp.reInvite();
	}
	
	//
	// Methods related to preference setting;
	//
	public void setAudioState(boolean state) throws SipRunningException {
		String message = null;
		String infoType = null;
		int index = activeCameraIndex;
		
		String accountString = soapParser.getDeviceAccount(index);
		String  domainString = soapParser.getSipServerDomain();
		String sipPortString = soapParser.getSipServerPort();
		String sipIpString = soapParser.getSipServerIp();
		
		String callAccountString = "sip:" + accountString + "@" + domainString + ":" + sipPortString;
		String callFromString = "sip:" + userName + "@" + domainString + ":" + sipPortString;
		String callRouteString = "sip:" + accountString + "@" + sipIpString + ":" + sipPortString;	
		infoType = "text/xml";		
	    if(state)
			message = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
					 	"<ipcam>" +
					 	"<operation>" +
					 	"<method>set</method>" +
					 	"<name>audio input</name>" +
					 	"<params>" +
					 	"<value>1</value>" +
					 	"</params>" +
					 	"</operation>" +
					 	"</ipcam>";
		else
			message = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
					 	"<ipcam>" +
					 	"<operation>" +
					 	"<method>set</method>" +
					 	"<name>audio input</name>" +
					 	"<params>" +
					 	"<value>0</value>" +
					 	"</params>" +
					 	"</operation>" +
					 	"</ipcam>";
		sipOp.sendRequest("MESSAGE", callRouteString, callFromString, callAccountString, infoType,
                message);
	}

	public void setVisualEffect(int visualEffect)
	{

	}
	
	/**
	 * Maps 0 to "3", 1 to "2" and 2 to "1"; any other input sends "2". Sent as INFO with no lock.
	 */
	public void setResolution(int res) throws SipRunningException{
		String resolution = null;
		
		switch (res) {
		case 0:
			resolution = "3";
			break;
		case 1:
			resolution = "2";
			break;
		case 2:
			resolution = "1";
			break;
		default:
			resolution = "2";
			break;
		}
		
		String infoMessage = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
							"<ipcam>" +
								"<operation>" +
									"<method>set</method>" +
									"<name>framesize</name>" +
									"<params>" +
										"<value>"+ resolution + "</value>" +
									"</params>" +
								"</operation>" +
							 "</ipcam>";
		sipOp.sendInfo("text/xml", infoMessage);				
	}
	
	// Arg: 	bitrate -- desired bitrate
	// Return: 	NULL
	// Expt: 	SipRunningException
	public void setBitrate(int bitrate) throws SipRunningException {
		String value;
		
		switch (bitrate) {
		case 32:
			value = "32";
			break;
		case 64:
			value = "64";
			break;
		case 128:
			value = "128";
			break;
		case 192:
			value = "192";
			break;
		case 256:
			value = "256";
			break;
		default:
			value = "256";
			break;
		}
		
		String infoMessage = 	"<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
								"<ipcam>" +
									"<operation>" +
										"<method>set</method>" +
										"<name>bitrate</name>" +
										"<params>" +
											"<value>" + value + "</value>" +
										"</params>" +
									"</operation>" +
								"</ipcam>";
		
		sipOp.sendInfo("text/xml", infoMessage);
	}
	
	//
	// Methods related to process asynchronous SIP events;
	//
	@Override
	public void onRegisterSuccess(String expire) {
		currentState.setRegisterInProgress(false);
		if (currentState.openIsInProgress()) {
			try {
				inviteCamera(reqCameraIndex);
			} catch (SipSettingException | SipRunningException e) {
				// No SIP answer code: the INVITE could not be sent.
				uiController.onReceiveError(0);
			}
		} else if (currentState.refreshIsInProgress()) {
			// If this register message is a refresh, finish resetting processing;
			if (expire != null && expire.equals(NORMAL_REGISTER_EXPIRE)) {
				currentState.setRefreshInProgress(false);
			}
		} else if (currentState.closeIsInProgress()) {
			// If this register message is the real final one to be finised,
			// end the close processing
			if (expire != null && expire.equals(FINAL_REGISTER_EXPIRE)) {
				if (reInviteThread != null) {
					if (reInviteThread.isAlive()) {
						reInviteThread.interrupt();
						inviteThreadShouldRun = false;
					}
					reInviteThread = null;
				}
				if (refreshThread != null) {
					if (refreshThread.isAlive()) {
						refreshThread.interrupt();
					}
					refreshThreadShouldRun = false;
				}
				
				currentState.setCloseInProgress(false);
			    activeCameraIndex = -1;
				reqCameraIndex = -1;
				uiController.onCameraClosed();
			}
		}
	}
	
	/**
	 * Reads the answered SDP by position. Media 0 attribute 1 sets audio on if it contains "1".
	 * Media 1 attribute 0 gives format 16 when it mentions MPEG-4 and 17 otherwise. Media 1
	 * attribute 1 gives the size, and attribute 4 the visual effect.
	 */
	private CameraSetting parseCameraSetting() {
		CameraSetting setting = new CameraSetting();
		
		// Get audio state;
		String audioEnableString = sipOp.getAttributeValue(0, 1);
		boolean audioIsEnabled;
		if ((audioEnableString != null) && (audioEnableString.indexOf("1") != -1)) {
			audioIsEnabled = true;
		} else {
			audioIsEnabled = false;
		}
		setting.setAudioState(audioIsEnabled);
		
		// Get video compress format;
		String videoFormatAttr = sipOp.getAttributeValue(1, 0);
		int videoFormat;
		if ((videoFormatAttr != null) && (videoFormatAttr.indexOf("MPEG-4") != -1)) {
			videoFormat = 16;
		} else {
			videoFormat = 17;
		}
		setting.setVideoCompressFormat(videoFormat);
		
		// Get resolution;
		String videoResolutionAttr = sipOp.getAttributeValue(1, 1);
		// A size such as "640-480" splits into width 640 and height 480. A non-numeric part makes
		// Integer.valueOf throw, and that exception is not caught here.
		String[] sizeArr = (videoResolutionAttr != null) ? videoResolutionAttr.split("-") : null;
		if (sizeArr != null && sizeArr.length >= 2) {
			/* Set Original resolution */
			int width = Integer.valueOf(sizeArr[0]);
			int height = Integer.valueOf(sizeArr[1]);
			setting.setVideoOriginWidth(width);
			setting.setVideoOriginHeight(height);

			/* Set view resolution */
			String currentDevice = soapParser.getDeviceAttributeValue(activeCameraIndex, "Platform");
			// The platform is looked up with activeCameraIndex, which onCallAnswered sets before
			// calling this method. For example, width 640 gives a view height of 360 on that
			// platform.
			if (currentDevice != null) {
				if (currentDevice.equals("FHL3501")) {
					/* For device FHL3501 the view height is derived
					 * from the width: height = width * 9 / 16
					 */
					height = width * 9 / 16;
				}
			}

			setting.setVideoWidth(width);
			setting.setVideoHeight(height);
		} else {
			// With no size or fewer than two parts the view defaults to 320x240 and the origin size is left
			// unset.
			setting.setVideoWidth(320);
			setting.setVideoHeight(240);
		}
		
		// Get visual effect
		String visualEffectAttr = sipOp.getAttributeValue(1, 4);
		// A missing attribute makes parseInt(null) throw NumberFormatException, so the value stays
		// 3. Values 1 to 5 are kept, and anything else becomes 5.
		int nVisualEffect = 3;
		try {
			nVisualEffect = Integer.parseInt(visualEffectAttr);
		} catch (NumberFormatException e) {
			// Do nothing;
		}
		switch (nVisualEffect) {
		case 1:
			setting.setVisualEffect(1);
			break;
		case 2:
			setting.setVisualEffect(2);
			break;
		case 3:
			setting.setVisualEffect(3);
			break;
		case 4:
			setting.setVisualEffect(4);
			break;
		case 5:
			setting.setVisualEffect(5);
			break;
		default:
			setting.setVisualEffect(5);
			break;
		}
		
		return setting;
	}
	
	public CameraSetting getCurrentSetting() {
		return currentSetting;
	}

	/**
	 * Starts the unregister step of a close. Errors are only printed.
	 */
	public void onByeSuccess() {
		try {
			unregister();
		} catch (SoapException e) {
			e.printStackTrace();
		} catch (SipRunningException e) {
			e.printStackTrace();
		} catch (SipSettingException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Releases the lock taken by changeCameraParameter.
	 */
	public void onInfoSuccess() {
		sipOp.unlockOperation();
		uiController.onCameraParameterChanged();
	}
	
	@Override
	public void onError(int code) {
		sipOp.unlockOperation();
		uiController.onReceiveError(code);
	}
	
	/**
	 * Releases the lock that ReInviteThread took before sending.
	 */
	public void onReInviteSuccess() {
		sipOp.unlockOperation();
	}
	
	public void onMessageSuccess() {
		uiController.onMessageSuccess();
	}

	public void updateSetting(CameraSetting newSetting) {
	}
	
	/**
	 * Returns true only for error code "0", the same rule as addDevice.
	 */
	public boolean removeDevice(String serialNo) throws ClientProtocolException, IOException, ParserConfigurationException, SAXException, SoapParseException {
		boolean ret;
		
		String retString = soapOp.removeDevice(serialNo);
		SoapRegisterParser parser = new SoapRegisterParser();
		parser.parse(retString);
		String resultString = parser.getErrorCode();
		if(resultString != null && resultString.equals("0")) {
			ret = true;
		} else {
			ret = false;
		}
		
		return ret;
	}
	
	public boolean addDevice(String serialNo, String verifyNo) throws ClientProtocolException, IOException, ParserConfigurationException, SAXException, SoapParseException {
		boolean ret;
		
		String retString = soapOp.addDevice(serialNo, verifyNo);
		SoapRegisterParser parser = new SoapRegisterParser();
		parser.parse(retString);
		String resultString = parser.getErrorCode();
		if(resultString != null && resultString.equals("0")) {
			ret = true;
		} else {
			ret = false;
		}
		return ret;
	}
	
	/**
	 * soapParser must exist, so login must have run. prevNumbers still refers to the old array,
	 * because the fields are replaced, not changed in place. For example, old list [A,B,C] with
	 * active 1 (B) and new list [B,C] moves active to 0. If the old number is not found, the index
	 * is left as it was.
	 */
	public void refreshDeviceList() throws ClientProtocolException, IOException, SAXException, ParserConfigurationException, SoapException {
		String reslutString = soapOp.refresh();
		// Device numbers are captured before the re-parse so the active camera can be found again
		// by number.
		String[] prevNumbers = getDeviceNumbers();
		soapParser.parse(reslutString);
		
		int nCamera = soapParser.getDeviceAmount();
		
		this.deviceNameArray = new String[nCamera];
		this.deviceNumberArray = new String[nCamera];
		this.devicePlatformArray = new String[nCamera];
		this.deviceFirmwareArray = new String[nCamera];
		
		for (int i = 0; i < nCamera; i++) {
			this.deviceNameArray[i] = soapParser.getDeviceName(i);
			this.deviceNumberArray[i] = soapParser.getDeviceNumber(i);
			this.devicePlatformArray[i] = soapParser.getDevicePlatform(i);
			this.deviceFirmwareArray[i] = soapParser.getDeviceFirmwareVersion(i);
		}
		
		if (prevNumbers == null || activeCameraIndex >= prevNumbers.length || activeCameraIndex < 0) {
			return;
		}
		
		// Keep the active camera pointing at the same device in the new list;
		String prevNumber = prevNumbers[activeCameraIndex];
		for (int j = 0; j < this.deviceNumberArray.length; j++) {
			if (prevNumber.equals(this.deviceNumberArray[j])) {
				activeCameraIndex = j;
				break;
			}
		}
	}
	
	/**
	 * Requires registerClient to have run, because it uses localIp, the STUN results and netTool.
	 * It stops any running re-INVITE thread and makes a new session call ID. It stores the headers
	 * and SDP for later re-INVITEs, sends the INVITE, and marks the invite as in progress.
	 */
	private void inviteCamera(int index) throws SipSettingException, SipRunningException {
		String equipNo;
		String accountString; 
		String domainString; 
		String sipPortString;
		String sipIpString;
		String deviceNumberString ;
		String sipServerNameString;
		String sipServerDomainString;
		String sipServerIpString;
		String sipServerPortString;
		
		// Stop the previous reinvite thread;
		if (reInviteThread != null) {
			if (reInviteThread.isAlive()) {
				reInviteThread.interrupt();
				inviteThreadShouldRun = false;
			}
			reInviteThread = null;
		}
		
		equipNo = this.deviceNumberArray[index];
		accountString = soapParser.getDeviceAccount(index);
		domainString = soapParser.getSipServerDomain(equipNo);
		sipPortString = soapParser.getSipServerPort(equipNo);
		sipIpString = soapParser.getSipServerIp(equipNo);
		deviceNumberString = soapParser.getDeviceNumber(index);
		sipServerNameString = soapParser.getSipServerName(equipNo);
		sipServerDomainString = soapParser.getSipServerDomain(equipNo);
		sipServerIpString = soapParser.getSipServerIp(equipNo);
		sipServerPortString = soapParser.getSipServerPort(equipNo);
		// A non-numeric port throws NumberFormatException before anything is sent.
		int sipServerPort = Integer.parseInt(sipServerPortString);

		// "1&" followed by 16 random characters, placed in the SDP Video-Security-Info attribute.
		String videoSecurityString = "1&" + NetTools.genRandomString(16);
		sipSessionCallIdString = generateCallId() + "@" + localIp;
		sipOp.setSessionCallId(sipSessionCallIdString);

		String callAccountString = "sip:" + accountString + "@" + domainString + ":" + sipPortString;
		String callFromString = "sip:" + userName + "@" + domainString + ":" + sipPortString;
		String callRouteString = "sip:" + accountString + "@" + sipIpString + ":" + sipPortString;
		sipOp.initInviteInfo(callAccountString, callFromString, callRouteString, "Call from Android");
		
		// A null result means no local camera was detected, so Localmode is "False"; any address
		// gives "True".
		String localCameraAddress =  netTool.dectectLocalCamera(deviceNumberString,
				accountString, sipServerNameString, sipServerDomainString, sipServerIpString, sipServerPort);
		String localModeString;
		if (localCameraAddress == null) {
			localModeString = "False";
		} else {
			localModeString = "True";
		}

		// Both media lines advertise the external addresses and ports found by STUN, not the local
		// RTP ports.
		String sdpString = "v=0\r\n" +
					"o=lt_sip 0 0 IN IP4 " + localIp + "\r\n" +
					"s=conversation\r\n" +
					"c=IN IP4 " + audioExternalIp + "\r\n" +
					"t=0 0\r\n" +
					"a=Link-ID:" + sipSessionCallIdString + "\r\n" +
					"a=Netmode:Normal\r\n" +
					"a=Localmode:" + localModeString + "\r\n" +
					"a=Nattype:" + natType + "\r\n" +
					"a=Video-Security-Info:" + videoSecurityString + "\r\n" +
					"m=audio " + audioExternalPort + " RTP/AVP 8\r\n" +
					"c=IN IP4 " + audioExternalIp + "\r\n" +
					"a=rtpmap:8 PCMA/8000\r\n" +
					"m=video " + videoExternalPort + " RTP/AVP 97\r\n" +
					"c=IN IP4 " + videoExternalIp + "\r\n" +
					"a=rtpmap:98 MPEG-4/90000\r\n" +
					"a=framesize:320-240\r\n" +
					"a=framerate:15\r\n";
		
		// Each header is set on the INVITE and also copied into REINVITE_FIELDS/VALUES, so later
		// re-INVITEs carry the same values.
		String natTypeString = "" + natType;
		String expireString = "60";
		sipOp.setInviteHeadValue("Localmode", localModeString);
		REINVITE_FIELDS[0] = "Localmode";
		REINVITE_VALUES[0] = localModeString;
		
		sipOp.setInviteHeadValue("Nattype", natTypeString);
		REINVITE_FIELDS[1] = "Nattype";
		REINVITE_VALUES[1] = natTypeString;
		
		sipOp.setInviteHeadValue("Expires", expireString);
		REINVITE_FIELDS[2] = "Expires";
		REINVITE_VALUES[2] = expireString;
		
		reInviteContentType = "application/sdp";
		reInviteContentBody = sdpString;
		
		sipOp.setInviteContentTypeAndBody("application/sdp", sdpString);
		
		sipOp.sendInviteRequest();
		currentState.setInviteInProgress(true);
		
		reqCameraIndex = index;
	}
	
	@Override
	public void onCallAnswered() {
		sipOp.unlockOperation();
		
		if (currentState.reInviteIsInProgress()) {
			currentState.setReInviteInProgress(false);
		} else if (currentState.openIsInProgress() && !currentState.reConnectIsInProgress()) {
			// Read from the answered SDP before the settings, with a default of 1 when the
			// attribute is missing.
			cameraFramerate = getCameraFramerate();
			
			currentState.setOpenInProgress(false);
			currentState.setInviteInProgress(false);
			activeCameraIndex = reqCameraIndex;
			currentSetting = parseCameraSetting();
			//starting a thread to send the reinvite packet periodically;
			inviteThreadShouldRun = true;
			
			// Stop the previous reinvite thread;
			if (reInviteThread != null) {
				if (reInviteThread.isAlive()) {
					reInviteThread.interrupt();
					inviteThreadShouldRun = false;
				}
				reInviteThread = null;
			}

			try {
				// Pauses 100 ms before the replacement thread is created.
				Thread.sleep(100);
			} catch (InterruptedException e) {}
			reInviteThread = new Thread(new ReInviteThread());
			// Set again because stopping the old thread just above may have cleared it.
			inviteThreadShouldRun = true;
			currentState.setReInviteInProgress(false);
			reInviteThread.start();
			refreshThreadShouldRun = true;
			refreshThread = new Thread(new RefreshThread());
			refreshThread.start();
			uiController.onCameraOpened();
		} else if (currentState.reConnectIsInProgress()) {
			cameraFramerate = getCameraFramerate();
						
			currentState.setReConnectInProgress(false);
			currentState.setOpenInProgress(false);
			currentState.setInviteInProgress(false);
			activeCameraIndex = reqCameraIndex;
			currentSetting = parseCameraSetting();
			//starting a thread to send the reinvite packet periodically;
			inviteThreadShouldRun = true;
			
			// Stop the previous reinvite thread;
			if (reInviteThread != null) {
				if (reInviteThread.isAlive()) {
					reInviteThread.interrupt();
					inviteThreadShouldRun = false;
				}
				reInviteThread = null;
			}

			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {}
			reInviteThread = new Thread(new ReInviteThread());
			inviteThreadShouldRun = true;
			currentState.setReInviteInProgress(false);
			reInviteThread.start();
			uiController.onCameraOpened();
		} 
	}
	
	@Override
	public void onCallMessageAnswered(String method) {
		if (method != null) {
			if (method.equals(CALL_MESSAGE_METHOD_INFO)) {
				currentState.setInfoInProgress(true);
			} else if (method.equals(CALL_MESSAGE_METHOD_BYE)) {
				currentState.setByeInProgress(true);
			}
		}
		sipOp.unlockOperation();
		if (currentState.infoIsInProgress()) {
			currentState.setInfoInProgress(false);
			uiController.onCameraParameterChanged();
		} else if(currentState.byeIsInProgress()) {
			currentState.setByeInProgress(false);
			if (currentState.closeIsInProgress()) {
				try {
					unregister();
				} catch (SoapException | SipRunningException | SipSettingException e) {
					;
				}
			} else if (currentState.reConnectIsInProgress()) {
				currentState.setReConnectInProgress(true);
				try {
					reConnectInvite();
				} catch (SipSettingException | SipRunningException e) {
					currentState.setReConnectInProgress(false);
					uiController.onReceiveError(0);
				}
			}
		}
	}
	
	@Override
	public void onMessageAnswered() {
		currentState.setMessageInProgress(false);
		uiController.onMessageSuccess();
		uiController.onUpdateDitState();
	}

	/**
	 * Sends a re-INVITE every REFRESH_PERIOD_IN_MS, starting one full period after launch. Each
	 * pass waits, polling once a second, until sipOp is unlocked. It then rebuilds the request
	 * from the stored REINVITE_FIELDS/VALUES and body, and takes the lock before sending. The lock
	 * is released by onReInviteSuccess, onCallAnswered or onError, or here if the send throws. Any
	 * SIP exception or an interrupt ends the thread.
	 */
	class ReInviteThread implements Runnable {
		@Override
		public void run() {
			// Wait one period before sending the first reinvite;
			try {
				Thread.sleep(REFRESH_PERIOD_IN_MS);
			} catch (InterruptedException e2) {
				return;
			}
			
			while (inviteThreadShouldRun) {
				// Waits while another request holds the lock. An interrupt during the wait ends
				// the thread.
				while (sipOp.isLocked()) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						return;
					}
				}
				
				try {
					// Set before the send so that onCallAnswered treats the answer as a re-INVITE
					// and only clears this flag.
					currentState.setReInviteInProgress(true);
					sipOp.buildReInviteRequest();
					for (int i = 0; i < REINVITE_FIELDS.length; i++) {
						// Pairs with a null name or value are skipped.
						if (REINVITE_FIELDS[i] != null && REINVITE_VALUES[i] != null) {
							sipOp.setReInviteHeadValue(REINVITE_FIELDS[i], REINVITE_VALUES[i]);
						}
					}
					sipOp.setReInviteContentTypeAndBody(reInviteContentType, reInviteContentBody);
					sipOp.lockOperation();
					sipOp.sendReInviteRequest();
					
					Thread.sleep(REFRESH_PERIOD_IN_MS);
				} catch (SipRunningException e1) {
					// Only the send throws this, after the lock was taken.
					currentState.setReInviteInProgress(false);
					sipOp.unlockOperation();
					break;
				} catch (InterruptedException e) {
					break;
				} catch (SipSettingException e) {
					e.printStackTrace();
					currentState.setReInviteInProgress(false);
					break;
				}
			}
		}
		
	}
	
	@Override
	public void onCallFail() {
		
	}
	
	@Override
	public void onMessageFail() {
		
	}
	
	@Override
	public void onCallMessageFail() {
		
	}
	
	/**
	 * A 400 is reported to the UI as PRESET_NOT_EXIST. Other codes only release the lock.
	 */
	@Override
	public void onCallMessageFail(int code) {
		currentState.setInfoInProgress(false);
		sipOp.unlockOperation();
		if (code == 400) {
			uiController.onReceiveError(GlobalConfig.PRESET_NOT_EXIST);
		}
	}
	
	@Override
	public void onCallTerminatedUnexpectedly(){
		
	}

	/**
	 * The BYE answer goes to onCallMessageAnswered, which sees the reconnect flag and calls
	 * reConnectInvite. Only the re-INVITE thread is stopped here, so the refresh thread keeps
	 * running. changeCameraParameter refuses to send until the reconnect ends.
	 */
	public void reConnect() throws SipRunningException, SipSettingException {
		currentState.setReConnectInProgress(true);
		currentState.setByeInProgress(true);
		sipOp.terminateSession();
		if (reInviteThread != null) {
			if (reInviteThread.isAlive()) {
				reInviteThread.interrupt();
				inviteThreadShouldRun = false;
			}
			reInviteThread = null;
		}
	}
	
	/**
	 * Differs from inviteCamera in several ways. It returns without sending when no camera is
	 * active, and it draws new local RTP ports. It always sends Localmode False and Nattype 4,
	 * with Expires 180. It does not set the invite flag, so onCallAnswered relies on the reconnect
	 * flag.
	 */
	private void reConnectInvite() throws SipSettingException, SipRunningException {
		String equipNo;
		String accountString; 
		String domainString; 
		String sipPortString;
		String sipIpString;
		String deviceNumberString ;
		String sipServerNameString;
		String sipServerDomainString;
		String sipServerIpString;
		String sipServerPortString;
		
		if (activeCameraIndex < 0 || activeCameraIndex >= deviceNumberArray.length) {
			return;
		}
		
		reqCameraIndex = activeCameraIndex;
		
		equipNo = this.deviceNumberArray[activeCameraIndex];
		accountString = soapParser.getDeviceAccount(activeCameraIndex);
		domainString = soapParser.getSipServerDomain(equipNo);
		sipPortString = soapParser.getSipServerPort(equipNo);
		sipIpString = soapParser.getSipServerIp(equipNo);
		deviceNumberString = soapParser.getDeviceNumber(activeCameraIndex);
		sipServerNameString = soapParser.getSipServerName(equipNo);
		sipServerDomainString = soapParser.getSipServerDomain(equipNo);
		sipServerIpString = soapParser.getSipServerIp(equipNo);
		sipServerPortString = soapParser.getSipServerPort(equipNo);
		int sipServerPort = Integer.parseInt(sipServerPortString);

		String videoSecurityString = "1&" + NetTools.genRandomString(16);
		sipSessionCallIdString = generateCallId() + "@" + localIp;
		sipOp.setSessionCallId(sipSessionCallIdString);

		String callAccountString = "sip:" + accountString + "@" + domainString + ":" + sipPortString;
		String callFromString = "sip:" + userName + "@" + domainString + ":" + sipPortString;
		String callRouteString = "sip:" + accountString + "@" + sipIpString + ":" + sipPortString;
		sipOp.initInviteInfo(callAccountString, callFromString, callRouteString, "Call from Android");

		netTool.dectectLocalCamera(deviceNumberString,
				accountString, sipServerNameString, sipServerDomainString, sipServerIpString, sipServerPort);
		String localModeString = "False";
		
		// The new local ports, not the STUN ones, go into the SDP media lines, and the media c=
		// lines use the local IP.
		rtpAudioPort = generateRtpAudioPort();
		rtpVideoPort = generateRtpVideoPort();

		String sdpString = "v=0\r\n" +
					"o=lt_sip 0 0 IN IP4 " + localIp + "\r\n" +
					"s=conversation\r\n" +
					"c=IN IP4 " + netTool.getExternalIp() + "\r\n" +
					"t=0 0\r\n" +
					"a=Link-ID:" + sipSessionCallIdString + "\r\n" +
					"a=Netmode:Normal\r\n" +
					"a=Localmode:" + localModeString + "\r\n" +
					"a=Nattype:4\r\n" +
					"a=Video-Security-Info:" + videoSecurityString + "\r\n" +
					"m=audio " + rtpAudioPort + " RTP/AVP 8\r\n" +
					"c=IN IP4 " + localIp + "\r\n" +
					"a=rtpmap:8 PCMA/8000\r\n" +
					"m=video " + rtpVideoPort + " RTP/AVP 97\r\n" +
					"c=IN IP4 " + localIp + "\r\n" +
					"a=rtpmap:98 MPEG-4/90000\r\n" +
					"a=framesize:320-240\r\n" +
					"a=framerate:15\r\n";
		
		String natTypeString = "" + natType;
		String expireString = "180";
		sipOp.setInviteHeadValue("Localmode", localModeString);
		sipOp.setInviteHeadValue("Nattype", "4");
		sipOp.setInviteHeadValue("Expires", expireString);
		sipOp.setInviteContentTypeAndBody("application/sdp", sdpString);
		
		// Only the body and the Nattype value are updated. The Localmode and Expires values saved
		// by inviteCamera are kept.
		reInviteContentType = "application/sdp";
		reInviteContentBody = sdpString;
		REINVITE_VALUES[1] = "4";
		
		sipOp.sendInviteRequest();
	}
	
	
	/**
	 * Every REFRESH_PERIOD_IN_MS it resends the registration with a 180-second expiry. It sets the
	 * refresh and register flags first so that onRegisterSuccess takes the refresh branch. SIP
	 * exceptions are ignored and the loop goes on; only an interrupt or the flag ends it.
	 */
	class RefreshThread implements Runnable {
		@Override
		public void run() {
			// Wait half a period before the first refresh;
			try {
				Thread.sleep(REFRESH_PERIOD_IN_MS / 2);
			} catch (InterruptedException e1) {
				return;
			}
			
			while (refreshThreadShouldRun) {
				try {
					currentState.setRefreshInProgress(true);
					currentState.setRegisterInProgress(true);
					sipOp.sendCurrentRegister(SIP_EXPIRES_IN_S);
					
					Thread.sleep(REFRESH_PERIOD_IN_MS);
				} catch (InterruptedException e) {
					break;
				} catch (SipRunningException e) {
					;
				} catch (SipSettingException e) {
					;
				}
			}
		}
		
	}
	
	private int cameraFramerate;

	/**
	 * Holds the value read when the last INVITE was answered, and 0 before any answer.
	 */
	public int getFramerate() {
		return cameraFramerate;
	}

	/**
	 * Reads media 1 attribute 2 of the answered SDP: "15" gives 15, and a missing attribute gives
	 * 1. A non-numeric value makes Integer.valueOf throw NumberFormatException.
	 */
	private int getCameraFramerate() {
		int ret = 1;

		String intStr = getSdpAttrValue(1, 2);

		if (intStr != null) {
			ret = Integer.valueOf(intStr);
		}
		return ret;
	}

	/**
	 * Returns true when the device's OEMID equals the client's, equals the universal ID, or when
	 * the client's own ID is the universal one. A null device OEMID always returns false.
	 */
	boolean deviceOEMIsOK(int index) {
		boolean result = false;
		String oemid = soapParser.getOEMID(index);
		// A different OEMID is ok when either side is "0";
		if (oemid != null && (oemid.equals(GlobalConfig.clientOEMID) 
				|| oemid.equals(GlobalConfig.universalOEMID) || GlobalConfig.clientOEMID.equals(GlobalConfig.universalOEMID))) {
			result = true;
		}

		return result;
	}
	
	/**
	 * Both bulletin getters read from the parser that login created.
	 */
	public String getBulletinMessage() {
		return soapParser.getBulletinMsg();
	}
	
	public String getBulletinType() {
		return soapParser.getBulletinType();
	}

}

package sOAP;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;

/**
 * SKELETON: to be written for real.
 */
public class SoapOperation {
	public SoapOperation(String url) { }
	public void setAuthInfo(String userName, String password) { }
	public void setAuthInfoPlain(String deviceNumber, String verificationCode) { }
	public void setSessionId(String sessionId) { }
	public String login() throws ClientProtocolException, IOException { return null; }
	public String logout() throws ClientProtocolException, IOException { return null; }
	public String registerCamera(String userName, String password, String email) throws ClientProtocolException, IOException { return null; }
	public String fetchPassword(String userName) throws ClientProtocolException, IOException { return null; }
	public String addDevice(String serialNo, String verifyNo) throws ClientProtocolException, IOException { return null; }
	public String removeDevice(String serialNo) throws ClientProtocolException, IOException { return null; }
	public String refresh() throws ClientProtocolException, IOException { return null; }
}

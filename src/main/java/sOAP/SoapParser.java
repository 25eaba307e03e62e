package sOAP;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * SKELETON: to be written for real.
 */
public class SoapParser {
	public void parse(String xml) throws SAXException, ParserConfigurationException, IOException, SoapException { }
	public String getSessionId() { return null; }
	public int getDeviceAmount() { return 0; }
	public String getDeviceName(int index) { return null; }
	public String getDeviceNumber(int index) { return null; }
	public String getDevicePlatform(int index) { return null; }
	public String getDeviceFirmwareVersion(int index) { return null; }
	public String getDeviceAccount(int index) { return null; }
	public String getOEMID(int index) { return null; }
	public boolean deviceIsOnline(int index) { return false; }
	public String getDeviceAttributeValue(int index, String name) { return null; }
	public String getSipServerIp(String deviceNumber) { return null; }
	public String getSipServerPort(String deviceNumber) { return null; }
	public String getSipServerDomain(String deviceNumber) { return null; }
	public String getSipServerName(String deviceNumber) { return null; }
	public String getSipServerIp() { return null; }
	public String getSipServerPort() { return null; }
	public String getSipServerDomain() { return null; }
	public String getStunServerIp(String deviceNumber) { return null; }
	public String getStunServerPort(String deviceNumber) { return null; }
	public String getBulletinMsg() { return null; }
	public String getBulletinType() { return null; }
}

package sOAP;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Reads the service's answer to login and refresh: the session id, the account's devices (one
 * Device element each, its fields as attributes, with the SipServer and StunServer it uses) and
 * the service's bulletin. Devices are read by index, servers by device number.
 */
public class SoapParser {
	private Document document;
	private NodeList devices;

	/**
	 * An answer that is a SOAP fault, such as a wrong password, throws SoapException with the
	 * fault's text.
	 */
	public void parse(String xml) throws SAXException, ParserConfigurationException, IOException, SoapException {
		Document parsed = parseXml(xml);
		NodeList faults = parsed.getElementsByTagNameNS("*", "Fault");
		if (faults.getLength() > 0) {
			throw new SoapException(text(parsed.getDocumentElement(), "faultstring"));
		}
		document = parsed;
		devices = document.getElementsByTagNameNS("*", "Device");
	}

	static Document parseXml(String xml) throws SAXException, ParserConfigurationException, IOException {
		if (xml == null) {
			throw new SAXException("no answer");
		}
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
	}

	/**
	 * The text of the first element with this name under parent, or null.
	 */
	static String text(Element parent, String name) {
		NodeList list = parent.getElementsByTagNameNS("*", name);
		if (list.getLength() == 0) {
			return null;
		}
		return list.item(0).getTextContent().trim();
	}

	public String getSessionId() {
		return text(document.getDocumentElement(), "SessionId");
	}

	public int getDeviceAmount() {
		return devices.getLength();
	}

	public String getDeviceName(int index) {
		return getDeviceAttributeValue(index, "Name");
	}

	public String getDeviceNumber(int index) {
		return getDeviceAttributeValue(index, "Number");
	}

	public String getDevicePlatform(int index) {
		return getDeviceAttributeValue(index, "Platform");
	}

	public String getDeviceFirmwareVersion(int index) {
		return getDeviceAttributeValue(index, "FirmwareVersion");
	}

	public String getDeviceAccount(int index) {
		return getDeviceAttributeValue(index, "Account");
	}

	public String getOEMID(int index) {
		return getDeviceAttributeValue(index, "OEMID");
	}

	public boolean deviceIsOnline(int index) {
		return "1".equals(getDeviceAttributeValue(index, "Online"));
	}

	/**
	 * An index out of range, or a missing attribute, gives null.
	 */
	public String getDeviceAttributeValue(int index, String name) {
		if (index < 0 || index >= devices.getLength()) {
			return null;
		}
		Element device = (Element) devices.item(index);
		return device.hasAttribute(name) ? device.getAttribute(name) : null;
	}

	public String getSipServerIp(String deviceNumber) {
		return serverAttribute(deviceNumber, "SipServer", "Ip");
	}

	public String getSipServerPort(String deviceNumber) {
		return serverAttribute(deviceNumber, "SipServer", "Port");
	}

	public String getSipServerDomain(String deviceNumber) {
		return serverAttribute(deviceNumber, "SipServer", "Domain");
	}

	public String getSipServerName(String deviceNumber) {
		return serverAttribute(deviceNumber, "SipServer", "Name");
	}

	/**
	 * The no-argument forms read the first SIP server of the answer.
	 */
	public String getSipServerIp() {
		return serverAttribute(null, "SipServer", "Ip");
	}

	public String getSipServerPort() {
		return serverAttribute(null, "SipServer", "Port");
	}

	public String getSipServerDomain() {
		return serverAttribute(null, "SipServer", "Domain");
	}

	public String getStunServerIp(String deviceNumber) {
		return serverAttribute(deviceNumber, "StunServer", "Ip");
	}

	public String getStunServerPort(String deviceNumber) {
		return serverAttribute(deviceNumber, "StunServer", "Port");
	}

	/**
	 * An attribute of the server element under the device with this number (the first such
	 * server in the answer when deviceNumber is null), or null.
	 */
	private String serverAttribute(String deviceNumber, String server, String name) {
		Element parent = document.getDocumentElement();
		if (deviceNumber != null) {
			parent = null;
			for (int i = 0; i < devices.getLength(); i++) {
				if (deviceNumber.equals(getDeviceNumber(i))) {
					parent = (Element) devices.item(i);
					break;
				}
			}
		}
		if (parent == null) {
			return null;
		}
		NodeList list = parent.getElementsByTagNameNS("*", server);
		if (list.getLength() == 0 || !((Element) list.item(0)).hasAttribute(name)) {
			return null;
		}
		return ((Element) list.item(0)).getAttribute(name);
	}

	/**
	 * Null when the answer carries no bulletin.
	 */
	public String getBulletinMsg() {
		return text(document.getDocumentElement(), "Bulletin");
	}

	public String getBulletinType() {
		NodeList list = document.getElementsByTagNameNS("*", "Bulletin");
		if (list.getLength() == 0) {
			return null;
		}
		return ((Element) list.item(0)).getAttribute("Type");
	}
}

/*
 * Feeds SoapParser and SoapRegisterParser fixed XML and checks how they read answers and faults.
 */
package sOAP;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

/**
 * The rules of reading the service's answers.
 */
public class SoapParserTest {
	/**
	 * There are two devices: Number 1 is online with a Platform and a STUN server, and Number 2 is
	 * offline with neither, so their lookups differ.
	 */
	private static final String ANSWER = "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>"
			+ "<LoginResponse><SessionId>abc</SessionId>"
			+ "<Device Number=\"1\" Name=\"A\" Online=\"1\" Platform=\"P1\">"
			+ "<SipServer Name=\"s1\" Ip=\"10.0.0.1\" Port=\"5060\" Domain=\"d1\"/><StunServer Ip=\"10.0.0.3\" Port=\"3478\"/></Device>"
			+ "<Device Number=\"2\" Name=\"B\" Online=\"0\">"
			+ "<SipServer Name=\"s2\" Ip=\"10.0.0.2\" Port=\"5070\" Domain=\"d2\"/></Device>"
			+ "</LoginResponse></s:Body></s:Envelope>";

	@Test
	public void devicesByIndexAndServersByNumber() throws Exception {
		SoapParser parser = new SoapParser();
		parser.parse(ANSWER);
		assertEquals("abc", parser.getSessionId());
		assertEquals(2, parser.getDeviceAmount());
		// Device getters take a 0-based index in document order and give null past the end; server
		// getters take the device Number as a string.
		assertEquals("B", parser.getDeviceName(1));
		assertTrue(parser.deviceIsOnline(0));
		assertFalse(parser.deviceIsOnline(1));
		assertEquals("P1", parser.getDeviceAttributeValue(0, "Platform"));
		assertNull(parser.getDevicePlatform(1));
		assertNull(parser.getDeviceName(2));
		assertEquals("10.0.0.2", parser.getSipServerIp("2"));
		assertEquals("5070", parser.getSipServerPort("2"));
		// Without an argument the domain read is d1, the first device's.
		assertEquals("d1", parser.getSipServerDomain());
		assertEquals("3478", parser.getStunServerPort("1"));
		assertNull(parser.getStunServerIp("2"));
		assertNull(parser.getSipServerIp("3"));
		// An answer without a bulletin gives null for both of its getters.
		assertNull(parser.getBulletinMsg());
		assertNull(parser.getBulletinType());
	}

	@Test
	public void faultsAndErrorCodes() throws Exception {
		String fault = "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><s:Fault>"
				+ "<faultcode>s:Client</faultcode><faultstring>Invalid user name or password</faultstring>"
				+ "</s:Fault></s:Body></s:Envelope>";
		try {
			// A SOAP Fault makes parse throw with the faultstring as its message: SoapException
			// here, and SoapParseException from SoapRegisterParser.
			new SoapParser().parse(fault);
			fail();
		} catch (SoapException e) {
			assertEquals("Invalid user name or password", e.getMessage());
		}
		SoapRegisterParser parser = new SoapRegisterParser();
		parser.parse("<AddDeviceResponse><ErrorCode>2</ErrorCode></AddDeviceResponse>");
		assertEquals("2", parser.getErrorCode());
		// The same parser that just read an ErrorCode still throws on a fault.
		try {
			parser.parse(fault);
			fail();
		} catch (SoapParseException e) {
			assertEquals("Invalid user name or password", e.getMessage());
		}
	}
}

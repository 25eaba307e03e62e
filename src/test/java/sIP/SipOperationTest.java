package sIP;

import static cn.sh.fkhl.www.Rosnes.TestHelper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * SipOperation's rules against a peer that answers each request as the test says.
 */
@RunWith(RobolectricTestRunner.class)
public class SipOperationTest {
	private DatagramSocket peer;
	private SipOperation sip;
	/**
	 * An entry is the callback name followed by its first argument, or the bare name when a call
	 * has no arguments. contains matches whole entries, so each wait below matches only an entry
	 * that is exactly the name.
	 */
	private List<String> events = new ArrayList<String>();

	@Before
	public void setUp() throws Exception {
		peer = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
		peer.setSoTimeout(5000);
		sip = new SipOperation();
		sip.initSip();
		sip.setEvnethandler((SipInterface) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] {SipInterface.class}, (proxy, method, args) -> {
					events.add(method.getName() + (args == null ? "" : "" + args[0]));
					return null;
				}));
		int port = NetTools.genRandomUdpPort(20000, 30000);
		sip.listenToProxy("127.0.0.1", port);
		sip.setRegisterCallId("reg-1");
		// The proxy URI carries the peer's port, so requests go to the peer; the contact carries
		// the port SipOperation listens on.
		sip.initRegisterInfo("sip:bob@ipcam.example", "sip:127.0.0.1:" + peer.getLocalPort(), "sip:bob@127.0.0.1:" + port, 180);
		sip.setAuthenticationInfo("bob", "bob", "bob123", "md5", "proxy");
		sip.startEventLoop();
	}

	@After
	public void tearDown() {
		sip.exitSip();
		peer.close();
		// ditOn and ditSensitivity are static and are set by config answers, so they go back to
		// false and 5 here to keep tests apart.
		SipOperation.ditOn = false;
		SipOperation.ditSensitivity = 5;
	}

	/** Receives one request and answers it with status, extra headers and body. */
	private String answer(String status, String headers, String body) throws Exception {
		DatagramPacket packet = new DatagramPacket(new byte[65535], 65535);
		peer.receive(packet);
		String request = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
		StringBuilder text = new StringBuilder("SIP/2.0 " + status + "\r\n");
		for (String line : request.split("\r\n")) {
			// Copying these headers from the request ties the reply to the request's transaction.
			if (line.matches("(Via|From|To|Call-ID|CSeq):.*")) {
				text.append(line + "\r\n");
			}
		}
		// headers must end each line with CRLF. Content-Length counts characters, which equals
		// bytes only because every body here is ASCII.
		text.append(headers + "Content-Length: " + body.length() + "\r\n\r\n" + body);
		byte[] data = text.toString().getBytes(StandardCharsets.UTF_8);
		peer.send(new DatagramPacket(data, data.length, packet.getSocketAddress()));
		return request;
	}

	@Test
	public void answerSdpIsReadByPositionAndProvesTheKey() throws Exception {
		sip.setSessionCallId("call-1");
		sip.initInviteInfo("sip:cam@ipcam.example", "sip:bob@ipcam.example", "sip:cam@127.0.0.1", "test");
		sip.setInviteContentTypeAndBody("application/sdp", "v=0\r\na=Video-Security-Info:1&abcdefghijklmnop\r\n");
		sip.sendInviteRequest();
		answer("200 OK", "Content-Type: application/sdp\r\n", "v=0\r\no=cam 4242 1 IN IP4 127.0.0.2\r\n"
				+ "c=IN IP4 127.0.0.2\r\na=Video-Security-Info:1&bc4a15b272644e05f54c5d9741f63032\r\n"
				+ "m=audio 5000 RTP/AVP 8\r\na=rtpmap:8 PCMA/8000\r\na=audio:1\r\n"
				+ "m=video 6000 RTP/AVP 97\r\nc=IN IP4 127.0.0.3\r\na=rtpmap:97 MPEG-4/90000\r\na=framesize:640-480\r\na=live\r\n");
		waitFor(() -> events.contains("onCallAnswered"));

		// Media are counted from 0 in answer order (audio 0, video 1), and attributes by their a=
		// lines within a media. Video index 2 is live, which has no value, and index 3 and media 2
		// give null.
		assertEquals("rtpmap", sip.getAttributeField(1, 0));
		assertEquals("97 MPEG-4/90000", sip.getAttributeValue(1, 0));
		assertEquals("1", sip.getAttributeValue(0, 1));
		assertEquals("640-480", sip.getAttributeValue(1, 1));
		assertEquals("live", sip.getAttributeField(1, 2));
		assertNull(sip.getAttributeValue(1, 2));
		assertNull(sip.getAttributeValue(1, 3));
		assertNull(sip.getAttributeField(2, 0));
		assertEquals("127.0.0.2", sip.getAudioIp());
		assertEquals("5000", sip.getAudioPort());
		assertEquals("127.0.0.3", sip.getVideoIp());
		assertEquals("6000", sip.getVideoPort());
		assertEquals("4242", sip.getSessionId());

		// The 1& in Video-Security-Info marks the stream encrypted with type 1. Of the two keys
		// tried against the hex after it, only key300001 passes and comes back as its bytes.
		assertTrue(sip.streamIsEncrypted());
		assertEquals(1, sip.getVideoEncryptType());
		assertEquals("key300001", new String(sip.authenStreamPassword("key300001"), StandardCharsets.UTF_8));
		assertNull(sip.authenStreamPassword("key300002"));
	}

	@Test
	public void digestFollowsRfc2617AndAChallengeIsAnsweredOnce() throws Exception {
		Method digest = SipOperation.class.getDeclaredMethod("digest", String.class, String.class, String.class,
				String.class, String.class, String.class, String.class, String.class, String.class);
		digest.setAccessible(true);
		// The arguments follow the RFC 2617 example: user, realm, password, nonce, method, URI,
		// qop, nc and cnonce. The expected hash is that example's response.
		assertEquals("6629fae49393a05397450978507c4ef1", digest.invoke(null, "Mufasa", "testrealm@host.com",
				"Circle Of Life", "dcd98b7102dd2f0e8b11d0f600bfb0c093", "GET", "/dir/index.html", "auth", "00000001", "0a4f113b"));

		sip.sendRegisterRequest();
		String challenge = "WWW-Authenticate: Digest realm=\"ipcam.example\", nonce=\"n1\"\r\n";
		// The first REGISTER carries no Authorization. After one 401 the retry carries a digest
		// with the challenge's realm and nonce, and a second 401 ends in onError401.
		assertFalse(answer("401 Unauthorized", challenge, "").contains("Authorization"));
		assertTrue(answer("401 Unauthorized", challenge, "").contains("Authorization: Digest username=\"bob\", realm=\"ipcam.example\", nonce=\"n1\""));
		waitFor(() -> events.contains("onError401"));
	}

	@Test
	public void configAnswerSetsMotionState() throws Exception {
		sip.sendRequest("MESSAGE", "sip:cam@127.0.0.1", "sip:bob@ipcam.example", "sip:cam@ipcam.example", "text/xml", "<ipcam/>");
		// Entries are matched to values by ID, not by order, so ID 2 listed first still gives
		// sensitivity 8, and ID 1 turns detection on.
		answer("200 OK", "Content-Type: text/xml\r\n", "<ipcam><entry ID=\"2\">CONFIG_MOTION_SENSITIVITY</entry><value ID=\"2\">8</value>"
				+ "<entry ID=\"1\">CONFIG_ALARM_BYMOTION</entry><value ID=\"1\">yes</value></ipcam>");
		waitFor(() -> events.contains("onMessageAnswered"));
		assertTrue(SipOperation.ditOn);
		assertEquals(8, SipOperation.ditSensitivity);

		sip.sendRequest("MESSAGE", "sip:cam@127.0.0.1", "sip:bob@ipcam.example", "sip:cam@ipcam.example", "text/xml", "<ipcam/>");
		answer("400 Bad Request", "", "");
		waitFor(() -> events.contains("onMessageFail"));
	}
}

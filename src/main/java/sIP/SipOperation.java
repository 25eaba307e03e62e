/*
 * Builds SIP requests as text, sends them from one UDP socket to the proxy, and matches their
 * final answers to the requests that wait in the pending map. Callers first call initSip,
 * listenToProxy and startEventLoop, then fill in a REGISTER or an INVITE with the init and set
 * methods before sending it. The receive thread calls onResponse or onRequest. These update the
 * call state under the object's lock, answer digest challenges, send the ACK, and post the
 * SipInterface callbacks to the Looper of the thread that called initSip. The answer's SDP is kept
 * for the audio, video and stream-key getters.
 */
package sIP;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A small SIP user agent over UDP (RFC 3261 message format): REGISTER with digest
 * authentication, one call (INVITE, ACK, re-INVITE, INFO, BYE or CANCEL) and MESSAGE requests
 * outside the call. Every request goes to the proxy. A receive thread reads the answers and
 * reports them to the SipInterface handler on the thread that called initSip.
 */
public class SipOperation {
	/** The camera's motion detection, as its answer to a config MESSAGE says. */
	public static boolean ditOn = false;
	/**
	 * Static, so every SipOperation shares it. readConfig sets it on the callback thread, and only
	 * when a MESSAGE answer carries the matching entry.
	 */
	public static int ditSensitivity = 5;

	private static final int DEFAULT_SIP_PORT = 5060;
	/**
	 * Group 1 is everything after the first '&' of the offer's Video-Security-Info line, up to the
	 * line's end. For "a=Video-Security-Info:1&abc" it is "abc".
	 */
	private static final Pattern SECURITY_RANDOM = Pattern.compile("a=Video-Security-Info:[^&\r\n]*&([^\r\n]*)");

	private SipInterface eventHandler;
	private Handler handler;
	/**
	 * Set by listenToProxy and closed by exitSip. The receive thread works on the socket it was
	 * started with, not on this field.
	 */
	private DatagramSocket socket;
	private Thread loopThread;
	private InetAddress proxyAddress;
	private int proxyPort = DEFAULT_SIP_PORT;
	/** Our host:port, for Via and Contact. */
	private String localAddress;
	/**
	 * One counter for every request this object numbers: REGISTERs, INVITEs, in-call requests and
	 * MESSAGEs alike. Each send without a branch increments it first, so the first request gets
	 * CSeq 1.
	 */
	private int cseq = 0;
	/** Sent requests that wait for their final answer, by Call-ID and CSeq. */
	private Map<String, Request> pending = new HashMap<String, Request>();
	/**
	 * An AtomicBoolean, so any thread can set or read the flag without taking the object's
	 * monitor.
	 */
	private AtomicBoolean locked = new AtomicBoolean(false);

	private String registerCallId;
	private String registerFrom;
	private String registerProxy;
	private String registerContact;
	/**
	 * Drawn once in initRegisterInfo, so every refresh and unregister keeps the same From tag.
	 */
	private String registerTag;
	private int registerExpires;
	private String registerType;
	private String registerBody;
	private String authUser;
	private String password;

	private String sessionCallId;
	/** The last INVITE; initInviteInfo starts a new one. */
	private Request invite;
	/**
	 * Built by buildReInviteRequest and dropped once sendReInviteRequest has sent it.
	 */
	private Request reInvite;
	/** Set by the 200 to the INVITE: the To header with the camera's tag, and its Contact. */
	private String remoteTo;
	private String remoteTarget;
	/**
	 * True from the INVITE's 200 until a BYE is sent or received, or a new INVITE or clearInvite
	 * resets it. sendInfo, reInvite and buildReInviteRequest require it.
	 */
	private boolean established = false;
	/** The random string of the Video-Security-Info line of the last offer. */
	private String offerRandom;

	// The answer's SDP
	private String sessionConnection;
	private String sessionId;
	/**
	 * What follows "Video-Security-Info:" on a session-level a= line of the answer, as
	 * "<type>&<proof>". It is null when no such line came.
	 */
	private String securityInfo;
	private List<Media> media = new ArrayList<Media>();

	/** One request, kept so it can be sent again with credentials. */
	private static class Request {
		String method;
		String uri;
		String from;
		String to;
		String callId;
		int cseq;
		String branch;
		List<String> headers = new ArrayList<String>();
		String authorization;
		String type;
		String body;

		Request(String method, String uri, String from, String to, String callId) {
			this.method = method;
			this.uri = uri;
			this.from = from;
			this.to = to;
			this.callId = callId;
		}

		/**
		 * The answer is matched by joining its Call-ID and CSeq headers. The CSeq header reads "7
		 * INVITE", so for Call-ID "x" both sides give "x 7 INVITE".
		 */
		String key() {
			return callId + " " + cseq + " " + method;
		}

		/**
		 * via is our host:port. The Via, From, To, Call-ID and CSeq lines come from the fields,
		 * and the extra headers and the Authorization line follow in that order.
		 */
		String write(String via) {
			StringBuilder text = new StringBuilder();
			text.append(method + " " + uri + " SIP/2.0\r\n");
			text.append("Via: SIP/2.0/UDP " + via + ";branch=" + branch + ";rport\r\n");
			text.append("Max-Forwards: 70\r\n");
			text.append("From: " + from + "\r\n");
			text.append("To: " + to + "\r\n");
			text.append("Call-ID: " + callId + "\r\n");
			text.append("CSeq: " + cseq + " " + method + "\r\n");
			for (String header : headers) {
				text.append(header + "\r\n");
			}
			if (authorization != null) {
				text.append(authorization + "\r\n");
			}
			if (body != null) {
				text.append("Content-Type: " + type + "\r\n");
			}
			// Counts UTF-8 bytes, not chars: a body "é" has length 1 as a String but
			// Content-Length 2.
			text.append("Content-Length: " + (body == null ? 0 : body.getBytes(StandardCharsets.UTF_8).length) + "\r\n\r\n");
			if (body != null) {
				text.append(body);
			}
			return text.toString();
		}
	}

	/** One received message: the first line, the header lines and the body. */
	private static class Message {
		String firstLine;
		List<String> headers;
		String body;

		/**
		 * Splits at the first blank line. Without one, the whole text is the first line plus
		 * headers, and the body is "".
		 */
		Message(String text) {
			int end = text.indexOf("\r\n\r\n");
			String[] lines = (end < 0 ? text : text.substring(0, end)).split("\r\n");
			firstLine = lines[0];
			// The header lines that follow the start line. With a message of only a start line
			// this list is empty.
			headers = Arrays.asList(lines).subList(1, lines.length);
			body = end < 0 ? "" : text.substring(end + 4);
		}

		/**
		 * Returns the first line whose name matches, case ignored, with the spaces around the
		 * value trimmed. It returns null when no line matches.
		 */
		String header(String name) {
			for (String line : headers) {
				int colon = line.indexOf(':');
				if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase(name)) {
					return line.substring(colon + 1).trim();
				}
			}
			return null;
		}
	}

	/** One m= section of the answer. */
	private static class Media {
		String type;
		String port;
		String connection;
		List<String> attributes = new ArrayList<String>();
	}

	/** The callbacks will run on this thread's Looper. */
	public void initSip() {
		// Every post goes through this handler, so initSip must run before any answer arrives.
		handler = new Handler(Looper.myLooper());
	}

	/** Closes the socket, which ends the receive thread. */
	public synchronized void exitSip() {
		// Closing the socket makes the blocked receive throw, and the receive loop then returns.
		if (socket != null) {
			socket.close();
			socket = null;
		}
		// Cleared so that startEventLoop can start a new thread after a later listenToProxy.
		loopThread = null;
	}

	public void setEvnethandler(SipInterface handler) {
		this.eventHandler = handler;
	}

	/** Binds localPort on any local address; requests go to proxyIp. */
	public synchronized void listenToProxy(String proxyIp, int localPort) throws SipRunningException {
		try {
			proxyAddress = InetAddress.getByName(proxyIp);
			socket = new DatagramSocket(localPort);
		} catch (IOException e) {
			throw new SipRunningException(e.getMessage());
		}
		// Used in Via, in Contact and in the Call-ID of sendRequest. It takes the first up,
		// non-loopback IPv4 address.
		localAddress = NetTools.getLocalIp() + ":" + localPort;
	}

	/** Starts the receive thread once; later calls do nothing. */
	public synchronized void startEventLoop() throws SipRunningException {
		if (socket == null) {
			throw new SipRunningException("not listening");
		}
		if (loopThread != null) {
			return;
		}
		// Captured in a final local so the thread keeps its own socket even when the field is
		// replaced or cleared.
		final DatagramSocket loopSocket = socket;
		loopThread = new Thread(new Runnable() {
			@Override
			public void run() {
				receive(loopSocket);
			}
		}, "sip-receive");
		// A daemon thread, so it does not keep the process alive.
		loopThread.setDaemon(true);
		loopThread.start();
	}

	//
	// REGISTER
	//
	public synchronized void setRegisterCallId(String callId) {
		registerCallId = callId;
	}

	/** The proxy URI, e.g. sip:127.0.0.1:5060, also names the proxy's port (5060 if none). */
	public synchronized void initRegisterInfo(String from, String proxy, String contact, int expires) throws SipSettingException {
		if (from == null || proxy == null || contact == null) {
			throw new SipSettingException("REGISTER needs From, proxy and Contact");
		}
		int colon = proxy.lastIndexOf(':');
		try {
			// This also sets the port that transmit uses for every request, INVITEs included.
			proxyPort = colon > 3 ? Integer.parseInt(proxy.substring(colon + 1)) : DEFAULT_SIP_PORT;
		} catch (NumberFormatException e) {
			throw new SipSettingException("bad proxy " + proxy);
		}
		registerFrom = from;
		registerProxy = proxy;
		registerContact = contact;
		registerExpires = expires;
		registerTag = NetTools.genRandomString(10);
		registerType = null;
		registerBody = null;
	}

	/** The realm comes from the server's challenge; only MD5 is known. */
	public synchronized void setAuthenticationInfo(String user, String authUser, String password, String algorithm, String realm) throws SipSettingException {
		// Anything but MD5, case ignored, is refused before any field changes.
		if (!"md5".equalsIgnoreCase(algorithm)) {
			throw new SipSettingException("unknown algorithm " + algorithm);
		}
		this.authUser = authUser;
		this.password = password;
	}

	public synchronized void setRegisterContentTypeAndBody(String type, String body) throws SipSettingException {
		if (registerFrom == null) {
			throw new SipSettingException("REGISTER not initialised");
		}
		registerType = type;
		registerBody = body;
	}

	public synchronized void sendRegisterRequest() throws SipRunningException {
		if (registerFrom == null) {
			throw new SipRunningException("REGISTER not initialised");
		}
		// newRegister gives a new Request without a branch, so send numbers it with the next CSeq.
		send(newRegister(registerExpires));
	}

	/** Registers again with the same Call-ID and the given expiry; 0 unregisters. */
	public synchronized void sendCurrentRegister(int expires) throws SipRunningException, SipSettingException {
		if (registerFrom == null) {
			throw new SipSettingException("REGISTER not initialised");
		}
		send(newRegister(expires));
	}

	public synchronized void clearRegister() {
		registerCallId = null;
		registerFrom = null;
	}

	private Request newRegister(int expires) {
		// The From carries the fixed register tag and the To has none. The Call-ID is whatever
		// setRegisterCallId last set, which may be null.
		Request request = new Request("REGISTER", registerProxy, "<" + registerFrom + ">;tag=" + registerTag,
				"<" + registerFrom + ">", registerCallId);
		request.headers.add("Contact: <" + registerContact + ">");
		request.headers.add("Expires: " + expires);
		request.type = registerType;
		request.body = registerBody;
		return request;
	}

	//
	// INVITE and the requests inside the call
	//
	public synchronized void setSessionCallId(String callId) {
		sessionCallId = callId;
	}

	/** Starts a new INVITE to 'to', sent as a request for 'route'. */
	public synchronized void initInviteInfo(String to, String from, String route, String subject) throws SipSettingException {
		if (to == null || from == null || route == null || sessionCallId == null) {
			throw new SipSettingException("INVITE needs To, From, route and Call-ID");
		}
		// Each new INVITE gets a fresh From tag. BYE, INFO and re-INVITE later reuse this From
		// through inCall.
		invite = new Request("INVITE", route, "<" + from + ">;tag=" + NetTools.genRandomString(10), "<" + to + ">",
				sessionCallId);
		// localAddress is only set by listenToProxy, so that call must come first.
		invite.headers.add("Contact: <sip:" + localAddress + ">");
		invite.headers.add("Subject: " + subject);
		established = false;
	}

	public synchronized void setInviteHeadValue(String name, String value) throws SipSettingException {
		if (invite == null) {
			throw new SipSettingException("INVITE not initialised");
		}
		invite.headers.add(name + ": " + value);
	}

	public synchronized void setInviteContentTypeAndBody(String type, String body) throws SipSettingException {
		if (invite == null) {
			throw new SipSettingException("INVITE not initialised");
		}
		invite.type = type;
		invite.body = body;
	}

	public synchronized void sendInviteRequest() throws SipRunningException {
		if (invite == null) {
			throw new SipRunningException("INVITE not initialised");
		}
		sendOffer(invite);
	}

	public synchronized void clearInvite() {
		invite = null;
		reInvite = null;
		established = false;
	}

	/** BYE inside an established call, CANCEL for an INVITE still unanswered. */
	public synchronized void terminateSession() throws SipRunningException, SipSettingException {
		// Cleared before the BYE goes out, so a BYE from the camera arriving meanwhile does not
		// report an unexpected end.
		if (established) {
			established = false;
			send(inCall("BYE"));
		} else if (invite != null && pending.remove(invite.key()) != null) {
			Request cancel = new Request("CANCEL", invite.uri, invite.from, invite.to, invite.callId);
			// Keeping the INVITE's CSeq and branch also makes send skip numbering, so the CANCEL
			// waits under key "callId N CANCEL".
			cancel.cseq = invite.cseq;
			cancel.branch = invite.branch;
			send(cancel);
		} else {
			throw new SipSettingException("no call");
		}
	}

	/** Sends the last INVITE's headers and body again inside the call. */
	public synchronized void reInvite() throws SipRunningException {
		if (!established) {
			throw new SipRunningException("no call");
		}
		Request request = inCall("INVITE");
		// Copies the first INVITE's Contact, Subject and set headers, then its body. sendOffer
		// then records that body's random again.
		request.headers.addAll(invite.headers);
		request.type = invite.type;
		request.body = invite.body;
		sendOffer(request);
	}

	public synchronized void buildReInviteRequest() throws SipSettingException {
		if (!established) {
			throw new SipSettingException("no call");
		}
		// Starts with only a Contact; callers add their headers and body before
		// sendReInviteRequest.
		reInvite = inCall("INVITE");
		reInvite.headers.add("Contact: <sip:" + localAddress + ">");
	}

	public synchronized void setReInviteHeadValue(String name, String value) throws SipSettingException {
		if (reInvite == null) {
			throw new SipSettingException("re-INVITE not built");
		}
		reInvite.headers.add(name + ": " + value);
	}

	public synchronized void setReInviteContentTypeAndBody(String type, String body) throws SipSettingException {
		if (reInvite == null) {
			throw new SipSettingException("re-INVITE not built");
		}
		reInvite.type = type;
		reInvite.body = body;
	}

	public synchronized void sendReInviteRequest() throws SipRunningException {
		if (reInvite == null) {
			throw new SipRunningException("re-INVITE not built");
		}
		sendOffer(reInvite);
		// Cleared after sending, so each re-INVITE must be built again.
		reInvite = null;
	}

	public synchronized void sendInfo(String type, String body) throws SipRunningException {
		if (!established) {
			throw new SipRunningException("no call");
		}
		Request request = inCall("INFO");
		request.type = type;
		request.body = body;
		send(request);
	}

	/** A request outside the call, e.g. MESSAGE, sent to route. */
	public synchronized void sendRequest(String method, String route, String from, String to, String type, String body) throws SipRunningException {
		Request request = new Request(method, route, "<" + from + ">;tag=" + NetTools.genRandomString(10), "<" + to + ">",
				NetTools.genRandomString(16) + "@" + localAddress);
		request.type = type;
		request.body = body;
		send(request);
	}

	private Request inCall(String method) {
		// Goes to the Contact of the 200 with the To that carries the camera's tag. Both are set
		// in answerInvite, so only an established call may use it.
		return new Request(method, remoteTarget, invite.from, remoteTo, invite.callId);
	}

	private void sendOffer(Request request) throws SipRunningException {
		Matcher matcher = SECURITY_RANDOM.matcher(request.body == null ? "" : request.body);
		// The random is remembered for authenStreamPassword. An offer without that line sets it to
		// null.
		offerRandom = matcher.find() ? matcher.group(1) : null;
		send(request);
	}

	/** A request without a branch gets the next CSeq and a new branch. */
	private synchronized void send(Request request) throws SipRunningException {
		// A request that already has a branch, such as a CANCEL, keeps its CSeq.
		if (request.branch == null) {
			request.cseq = ++cseq;
			request.branch = newBranch();
		}
		// A request sent again under the same key replaces the older entry.
		pending.put(request.key(), request);
		transmit(request.write(localAddress));
	}

	private synchronized void transmit(String text) throws SipRunningException {
		if (socket == null) {
			throw new SipRunningException("not listening");
		}
		byte[] data = text.getBytes(StandardCharsets.UTF_8);
		try {
			// Always to the proxy's address and port, never to the remote target, whatever the
			// request URI says.
			socket.send(new DatagramPacket(data, data.length, proxyAddress, proxyPort));
		} catch (IOException e) {
			throw new SipRunningException(e.getMessage());
		}
	}

	//
	// The operation lock
	//
	public void lockOperation() {
		locked.set(true);
	}

	public void unlockOperation() {
		locked.set(false);
	}

	public boolean isLocked() {
		return locked.get();
	}

	//
	// Receiving
	//
	private void receive(DatagramSocket loopSocket) {
		// One buffer serves all packets. A new DatagramPacket is made each time so its length
		// starts at the full 65535 bytes again.
		byte[] buffer = new byte[65535];
		while (true) {
			DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
			try {
				loopSocket.receive(packet);
			} catch (IOException e) {
				return;
			}
			// The text is decoded from UTF-8 using only the bytes received.
			Message message = new Message(new String(buffer, 0, packet.getLength(), StandardCharsets.UTF_8));
			try {
				// Answers start with "SIP/2.0 ", requests with their method.
				if (message.firstLine.startsWith("SIP/2.0 ")) {
					onResponse(message);
				} else {
					onRequest(message, packet);
				}
			} catch (SipRunningException e) {
				// The socket was closed meanwhile.
			}
		}
	}

	/** Final answers only; a 401/407 is answered once with credentials. */
	private void onResponse(Message response) throws SipRunningException {
		// The second word of "SIP/2.0 401 Unauthorized" is 401. Provisional codes below 200 are
		// dropped, and the request stays pending.
		final int code = Integer.parseInt(response.firstLine.split(" ")[1]);
		if (code < 200) {
			return;
		}
		Request request;
		synchronized (this) {
			// The entry is taken out whatever the code, so each request gets at most one final
			// handling.
			request = pending.remove(response.header("Call-ID") + " " + response.header("CSeq"));
			if (request == null) {
				return;
			}
			// authorize re-adds the request under a new CSeq and returns without a callback. The
			// second 401 finds authorization set and falls through to onError or a fail callback.
			if ((code == 401 || code == 407) && request.authorization == null && password != null) {
				authorize(request, response, code);
				return;
			}
		}
		String method = request.method;
		if (method.equals("REGISTER")) {
			if (code == 200) {
				String expires = response.header("Expires");
				if (expires == null) {
					// Without an Expires header, the expires parameter of the Contact is used.
					// When neither is present, null is reported.
					expires = param(response.header("Contact"), "expires");
				}
				final String granted = expires;
				// Callbacks are posted outside the lock, so handler code may call back into this
				// object.
				post(new Runnable() {
					@Override
					public void run() {
						eventHandler.onRegisterSuccess(granted);
					}
				});
			} else {
				post(new Runnable() {
					@Override
					public void run() {
						eventHandler.onError(code);
					}
				});
			}
		} else if (method.equals("INVITE")) {
			answerInvite(request, response, code);
		} else if (method.equals("MESSAGE")) {
			if (code == 200) {
				final String body = response.body;
				post(new Runnable() {
					@Override
					public void run() {
						// Reads the config values before the handler is told, so onMessageAnswered
						// already sees the new ditOn and ditSensitivity.
						readConfig(body);
						eventHandler.onMessageAnswered();
					}
				});
			} else {
				post(new Runnable() {
					@Override
					public void run() {
						eventHandler.onMessageFail();
					}
				});
			}
		} else {
			// INFO, BYE and CANCEL; CANCEL ends the session like BYE.
			final String answered = method.equals("INFO") ? "INFO" : "BYE";
			// Only 200 counts as success; any other final code, including 202, is reported as a
			// failure with that code.
			if (code == 200) {
				post(new Runnable() {
					@Override
					public void run() {
						eventHandler.onCallMessageAnswered(answered);
					}
				});
			} else {
				post(new Runnable() {
					@Override
					public void run() {
						eventHandler.onCallMessageFail(code);
					}
				});
			}
		}
	}

	private void authorize(Request request, Message response, int code) throws SipRunningException {
		// A 401 carries WWW-Authenticate and is answered with Authorization; a 407 carries
		// Proxy-Authenticate and is answered with Proxy-Authorization.
		String challenge = response.header(code == 401 ? "WWW-Authenticate" : "Proxy-Authenticate");
		String realm = param(challenge, "realm");
		String nonce = param(challenge, "nonce");
		// Any qop offer is answered with "auth". For qop="auth,auth-int", param gives "auth", and
		// only its presence is checked.
		String qop = param(challenge, "qop") == null ? null : "auth";
		String cnonce = NetTools.genRandomString(8);
		// nc is always 00000001, because each challenge is answered once with a fresh cnonce.
		String answer = digest(authUser, realm, password, nonce, request.method, request.uri, qop, "00000001", cnonce);
		request.authorization = (code == 401 ? "Authorization" : "Proxy-Authorization") + ": Digest username=\"" + authUser
				+ "\", realm=\"" + realm + "\", nonce=\"" + nonce + "\", uri=\"" + request.uri + "\", response=\"" + answer
				+ "\", algorithm=MD5" + (qop == null ? "" : ", qop=auth, nc=00000001, cnonce=\"" + cnonce + "\"");
		// A null branch makes send give the retry the next CSeq and a new branch, as a new
		// transaction.
		request.branch = null;
		send(request);
	}

	/** ACKs the answer; a 200 opens the call and brings the answer's SDP. */
	private void answerInvite(Request request, Message response, final int code) throws SipRunningException {
		synchronized (this) {
			// A 200 to a re-INVITE passes through here too, replacing remoteTo, remoteTarget and
			// the SDP.
			if (code == 200) {
				String contact = response.header("Contact");
				remoteTo = response.header("To");
				// The target is the text between '<' and '>' of the Contact. Without a Contact, it
				// falls back to the INVITE's request URI.
				remoteTarget = contact == null ? request.uri : contact.substring(contact.indexOf('<') + 1, contact.indexOf('>'));
				established = true;
				parseSdp(response.body);
			}
			// The ACK's To is the answer's To, with the camera's tag.
			Request ack = new Request("ACK", code == 200 ? remoteTarget : request.uri, request.from, response.header("To"),
					request.callId);
			ack.cseq = request.cseq;
			// An ACK for a 200 is its own transaction with a new branch. For other final codes it
			// reuses the INVITE's branch, as RFC 3261 requires.
			ack.branch = code == 200 ? newBranch() : request.branch;
			// Sent through transmit, not send, so the ACK never waits in pending or takes a new
			// CSeq.
			transmit(ack.write(localAddress));
		}
		if (code == 200) {
			post(new Runnable() {
				@Override
				public void run() {
					eventHandler.onCallAnswered();
				}
			});
		} else {
			post(new Runnable() {
				@Override
				public void run() {
					eventHandler.onError(code);
				}
			});
		}
	}

	/** Requests from the server are answered 200; a BYE ends the call. */
	private void onRequest(Message request, DatagramPacket packet) {
		// For "BYE sip:a SIP/2.0" the first word, BYE, is the method.
		String method = request.firstLine.split(" ")[0];
		if (method.equals("ACK")) {
			return;
		}
		StringBuilder text = new StringBuilder("SIP/2.0 200 OK\r\n");
		for (String line : request.headers) {
			// The 200 copies only these headers, in the order received, so the server can match it
			// to its request.
			if (line.matches("(?i)(Via|From|To|Call-ID|CSeq)\\s*:.*")) {
				text.append(line + "\r\n");
			}
		}
		text.append("Content-Length: 0\r\n\r\n");
		byte[] data = text.toString().getBytes(StandardCharsets.UTF_8);
		try {
			// The answer goes back to the packet's source address, not to the proxy.
			socket.send(new DatagramPacket(data, data.length, packet.getSocketAddress()));
		} catch (IOException e) {
			return;
		}
		synchronized (this) {
			// Only a BYE for the current INVITE's Call-ID, while the call is up, ends it; other
			// requests just get their 200.
			if (!method.equals("BYE") || !established || !request.header("Call-ID").equals(invite.callId)) {
				return;
			}
			established = false;
		}
		post(new Runnable() {
			@Override
			public void run() {
				eventHandler.onCallTerminatedUnexpectedly();
			}
		});
	}

	private void post(Runnable callback) {
		// Callbacks run later, on the Looper of the thread that called initSip.
		handler.post(callback);
	}

	/** Sets ditOn / ditSensitivity from the values a config answer carries. */
	private static void readConfig(String body) {
		// Each value changes only when its entry is present, so a reply with one setting leaves
		// the other as it was.
		String motion = configValue(body, "CONFIG_ALARM_BYMOTION");
		if (motion != null) {
			ditOn = motion.equals("yes");
		}
		String level = configValue(body, "CONFIG_MOTION_SENSITIVITY");
		if (level != null) {
			// The sensitivity text is parsed as a decimal int.
			ditSensitivity = Integer.parseInt(level);
		}
	}

	/** The value with the ID of the named entry: <entry ID="1">name</entry><value ID="1">v</value>. */
	private static String configValue(String body, String name) {
		// For <entry ID="3">CONFIG_ALARM_BYMOTION</entry> group 1 is "3". The name is placed into
		// the pattern as it stands.
		Matcher entry = Pattern.compile("<entry ID=\"(\\w+)\">\\s*" + name + "\\s*</entry>").matcher(body);
		if (!entry.find()) {
			return null;
		}
		// The value with the same ID is read and trimmed: <value ID="3"> yes </value> gives "yes".
		Matcher value = Pattern.compile("<value ID=\"" + entry.group(1) + "\">([^<]*)</value>").matcher(body);
		return value.find() ? value.group(1).trim() : null;
	}

	//
	// The answer's SDP
	//
	private void parseSdp(String sdp) {
		// Everything from an older answer is cleared first, so the getters never mix two answers.
		sessionConnection = null;
		sessionId = null;
		securityInfo = null;
		media.clear();
		Media current = null;
		// Both CRLF and bare LF line ends are accepted.
		for (String line : sdp.split("\r?\n")) {
			if (line.startsWith("m=")) {
				current = new Media();
				String[] fields = line.substring(2).split(" ");
				current.type = fields[0];
				current.port = fields[1];
				media.add(current);
			} else if (line.startsWith("c=")) {
				String address = line.substring(line.lastIndexOf(' ') + 1);
				if (current == null) {
					sessionConnection = address;
				} else {
					current.connection = address;
				}
			} else if (line.startsWith("o=")) {
				// The second field of "o=- 1234 1 IN IP4 ..." is "1234".
				sessionId = line.split(" ")[1];
			} else if (line.startsWith("a=")) {
				// Media-level a= lines are kept without "a=". At session level only the
				// Video-Security-Info line is kept.
				if (current != null) {
					current.attributes.add(line.substring(2));
				} else if (line.startsWith("a=Video-Security-Info:")) {
					securityInfo = line.substring(line.indexOf(':') + 1);
				}
			}
		}
	}

	/** The attrPos-th a= line of the mediaPos-th m= section, both from 0. */
	private synchronized String attribute(int mediaPos, int attrPos) {
		// Positions outside the lists give null instead of throwing.
		if (mediaPos < 0 || mediaPos >= media.size()) {
			return null;
		}
		List<String> attributes = media.get(mediaPos).attributes;
		return attrPos < 0 || attrPos >= attributes.size() ? null : attributes.get(attrPos);
	}

	/** "rtpmap" for "a=rtpmap:8 PCMA/8000". */
	public String getAttributeField(int mediaPos, int attrPos) {
		String attribute = attribute(mediaPos, attrPos);
		if (attribute == null) {
			return null;
		}
		int colon = attribute.indexOf(':');
		// An attribute without a colon, such as "sendrecv", is its own field.
		return colon < 0 ? attribute : attribute.substring(0, colon);
	}

	/** "8 PCMA/8000" for "a=rtpmap:8 PCMA/8000"; null without a value. */
	public String getAttributeValue(int mediaPos, int attrPos) {
		String attribute = attribute(mediaPos, attrPos);
		// A flag attribute such as "sendrecv" has no value and gives null.
		if (attribute == null || attribute.indexOf(':') < 0) {
			return null;
		}
		return attribute.substring(attribute.indexOf(':') + 1);
	}

	private synchronized Media media(String type) {
		for (Media m : media) {
			// The first m= section of that type wins, so a second video section is not reached.
			if (m.type.equals(type)) {
				return m;
			}
		}
		return null;
	}

	private synchronized String connection(Media m) {
		// A media-level c= wins over the session-level one. Without a section of that type the
		// result is null.
		return m == null ? null : m.connection != null ? m.connection : sessionConnection;
	}

	public String getAudioIp() {
		return connection(media("audio"));
	}

	public String getAudioPort() {
		Media m = media("audio");
		return m == null ? null : m.port;
	}

	public String getVideoIp() {
		return connection(media("video"));
	}

	public String getVideoPort() {
		Media m = media("video");
		return m == null ? null : m.port;
	}

	public synchronized String getSessionId() {
		return sessionId;
	}

	//
	// The stream key: the answer's "a=Video-Security-Info:<type>&<hex MD5(offer random + key)>"
	//
	public boolean streamIsEncrypted() {
		// Encryption is type 0 when there is no Video-Security-Info line, otherwise the number
		// before '&'.
		return getVideoEncryptType() != 0;
	}

	public synchronized int getVideoEncryptType() {
		// "1&abc" gives type 1.
		return securityInfo == null ? 0 : Integer.parseInt(securityInfo.split("&")[0]);
	}

	/** The key's bytes when the camera's answer proves that key, else null. */
	public synchronized byte[] authenStreamPassword(String key) {
		if (securityInfo == null || offerRandom == null) {
			return null;
		}
		// The proof is the hex text after the first '&'.
		String proof = securityInfo.substring(securityInfo.indexOf('&') + 1);
		// The key is accepted when the hex MD5 of the offer's random followed by the key matches
		// the proof, case ignored. With random "r" and key "k", MD5("rk") is compared.
		return proof.equalsIgnoreCase(md5(offerRandom + key)) ? key.getBytes(StandardCharsets.UTF_8) : null;
	}

	//
	// Helpers
	//
	private static String newBranch() {
		// The branch starts with "z9hG4bK", the RFC 3261 marker of a compliant branch, followed by
		// 12 random characters.
		return "z9hG4bK" + NetTools.genRandomString(12);
	}

	/** A parameter of a header, e.g. nonce in a challenge or expires in a Contact. */
	private static String param(String header, String name) {
		if (header == null) {
			return null;
		}
		// The leading space lets a parameter at the start match. Quotes are optional, and the
		// value stops at a quote, comma or semicolon: in realm="x", nonce="abc" nonce gives "abc".
		Matcher matcher = Pattern.compile("[ ,;]" + name + "=\"?([^\",;]*)").matcher(" " + header);
		return matcher.find() ? matcher.group(1) : null;
	}

	/** The digest response of RFC 2617, with qop "auth" or without qop (null). */
	private static String digest(String user, String realm, String password, String nonce, String method, String uri,
			String qop, String nc, String cnonce) {
		// HA1 covers user, realm and password; HA2 covers the method and the request URI.
		String ha1 = md5(user + ":" + realm + ":" + password);
		String ha2 = md5(method + ":" + uri);
		if (qop == null) {
			return md5(ha1 + ":" + nonce + ":" + ha2);
		}
		// With qop the nonce count, client nonce and qop join the hash in this order.
		return md5(ha1 + ":" + nonce + ":" + nc + ":" + cnonce + ":" + qop + ":" + ha2);
	}

	private static String md5(String text) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
				// Two lowercase hex digits per byte, so the result is always 32 characters long.
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}

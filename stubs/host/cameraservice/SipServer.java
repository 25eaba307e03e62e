/*
 * Stand-in (not the product's code): the SIP registrar and proxy of the camera service, on UDP at
 * 127.0.0.1. REGISTER is checked with digest authentication (MD5) against the accounts; the
 * requests of a registered user to a device's SIP account go to that device's Camera, which
 * answers them. Every answer goes back to where its request came from.
 */
package cameraservice;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SipServer {
	static final String REALM = "ipcam.example";
	/** What a register is granted; an unregister is granted the 0 that it asks for. */
	static final String REGISTER_EXPIRES = "180";
	static final String UNREGISTER_EXPIRES = "0";

	private final ServiceData data;
	private final DatagramSocket socket;
	private final Random random = new Random();
	private final Set<String> nonces = Collections.synchronizedSet(new HashSet<String>());
	private final Map<String, Camera> cameras = new HashMap<String, Camera>();
	/** Who is registered at which address, by user name. */
	public final Map<String, InetSocketAddress> registered = new ConcurrentHashMap<String, InetSocketAddress>();
	/** Each granted REGISTER as "user expires", e.g. "bob 0" for an unregister. */
	public final List<String> registrations = Collections.synchronizedList(new ArrayList<String>());

	/** A received request: first line, header lines, body, and the address it came from. */
	static class Message {
		final String firstLine;
		final List<String> headers;
		final String body;
		final InetSocketAddress from;

		Message(String text, InetSocketAddress from) {
			int end = text.indexOf("\r\n\r\n");
			String[] lines = (end < 0 ? text : text.substring(0, end)).split("\r\n");
			firstLine = lines[0];
			headers = Arrays.asList(lines).subList(1, lines.length);
			body = end < 0 ? "" : text.substring(end + 4);
			this.from = from;
		}

		String method() {
			return firstLine.split(" ")[0];
		}

		String uri() {
			return firstLine.split(" ")[1];
		}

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

	public SipServer(ServiceData data) throws IOException {
		this.data = data;
		socket = new DatagramSocket(0, InetAddress.getByName(CameraService.HOST));
		Thread thread = new Thread(this::receive, "sip-server");
		thread.setDaemon(true);
		thread.start();
	}

	public int getPort() {
		return socket.getLocalPort();
	}

	public synchronized Camera camera(String deviceNumber) {
		Camera camera = cameras.get(deviceNumber);
		if (camera == null) {
			camera = new Camera(this, data.devices.get(deviceNumber));
			cameras.put(deviceNumber, camera);
		}
		return camera;
	}

	public void stop() {
		socket.close();
		synchronized (this) {
			for (Camera camera : cameras.values()) {
				camera.stop();
			}
		}
	}

	private void receive() {
		byte[] buffer = new byte[65535];
		while (true) {
			DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
			try {
				socket.receive(packet);
			} catch (IOException e) {
				return;
			}
			Message request = new Message(new String(buffer, 0, packet.getLength(), StandardCharsets.UTF_8),
					(InetSocketAddress) packet.getSocketAddress());
			if (!request.firstLine.startsWith("SIP/2.0")) {
				handle(request);
			}
		}
	}

	private void handle(Message request) {
		String method = request.method();
		if (method.equals("REGISTER")) {
			register(request);
			return;
		}
		if (method.equals("ACK")) {
			return;
		}
		ServiceData.Device device = data.deviceByAccount(user(request.uri()));
		if (!request.from.equals(registered.get(user(request.header("From"))))) {
			reply(request, 403, "Forbidden", null, null, null);
		} else if (device == null) {
			reply(request, 404, "Not Found", null, null, null);
		} else if (!device.online) {
			reply(request, 480, "Temporarily Unavailable", null, null, null);
		} else {
			camera(device.number).handle(request);
		}
	}

	/** Challenges with a fresh nonce, then checks the digest answer (RFC 2617, without qop). */
	private void register(Message request) {
		String user = user(request.header("From"));
		ServiceData.Account account = data.accounts.get(user);
		String auth = request.header("Authorization");
		String nonce = param(auth, "nonce");
		if (auth == null || !nonces.remove(nonce)) {
			String fresh = Long.toHexString(random.nextLong());
			nonces.add(fresh);
			reply(request, 401, "Unauthorized", "WWW-Authenticate: Digest realm=\"" + REALM + "\", nonce=\"" + fresh
					+ "\", algorithm=MD5", null, null);
			return;
		}
		String expected = account == null ? null : md5(md5(user + ":" + REALM + ":" + account.password) + ":" + nonce
				+ ":" + md5("REGISTER:" + request.uri()));
		if (expected == null || !user.equals(param(auth, "username")) || !expected.equals(param(auth, "response"))) {
			reply(request, 403, "Forbidden", null, null, null);
			return;
		}
		registrations.add(user + " " + request.header("Expires"));
		if ("0".equals(request.header("Expires"))) {
			registered.remove(user);
			reply(request, 200, "OK", "Expires: " + UNREGISTER_EXPIRES, null, null);
		} else {
			registered.put(user, request.from);
			reply(request, 200, "OK", "Contact: " + request.header("Contact") + ";expires=" + REGISTER_EXPIRES
					+ "\r\nExpires: " + REGISTER_EXPIRES, null, null);
		}
	}

	/** Answers request; a To without a tag gets one that stays the same for the Call-ID. */
	void reply(Message request, int code, String reason, String headers, String type, String body) {
		StringBuilder text = new StringBuilder("SIP/2.0 " + code + " " + reason + "\r\n");
		for (String name : new String[] {"Via", "From", "To", "Call-ID", "CSeq"}) {
			String value = request.header(name);
			if (name.equals("To") && !value.contains(";tag=")) {
				value += ";tag=" + Integer.toHexString(request.header("Call-ID").hashCode());
			}
			text.append(name + ": " + value + "\r\n");
		}
		if (headers != null) {
			text.append(headers + "\r\n");
		}
		if (body != null) {
			text.append("Content-Type: " + type + "\r\n");
		}
		text.append("Content-Length: " + (body == null ? 0 : body.getBytes(StandardCharsets.UTF_8).length) + "\r\n\r\n");
		if (body != null) {
			text.append(body);
		}
		byte[] bytes = text.toString().getBytes(StandardCharsets.UTF_8);
		try {
			socket.send(new DatagramPacket(bytes, bytes.length, request.from));
		} catch (IOException e) {
			// Stopped meanwhile.
		}
	}

	/** The user of a SIP URI or of a From/To header, e.g. alice for <sip:alice@ipcam.example>;tag=1. */
	static String user(String uri) {
		int start = uri.indexOf("sip:") + 4;
		int at = uri.indexOf('@', start);
		return at < 0 ? null : uri.substring(start, at);
	}

	static String param(String header, String name) {
		if (header == null) {
			return null;
		}
		Matcher matcher = Pattern.compile("[ ,;]" + name + "=\"?([^\",;]*)").matcher(" " + header);
		return matcher.find() ? matcher.group(1) : null;
	}

	static String md5(String text) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}

package sIP;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Collections;
import java.util.Random;

/**
 * Network helpers of the SIP side: random strings and free ports, the local address, the NAT
 * type from a STUN server, and the probe that finds a camera on the local network.
 */
public class NetTools {
	/**
	 * NAT types, the higher the more restrictive: open (the mapped address is our own), full cone
	 * (the server can answer from another address and port), and symmetric, which is also assumed
	 * when the server cannot be reached.
	 */
	public static final int NAT_OPEN = 0;
	public static final int NAT_FULL_CONE = 1;
	public static final int NAT_SYMMETRIC = 4;

	/**
	 * The LAN probe goes to the broadcast address on a phone; these settings point it elsewhere.
	 */
	public static final String LAN_ADDRESS_PROPERTY = "ipcam.lan.address";
	public static final String LAN_PORT_PROPERTY = "ipcam.lan.port";
	private static final String LAN_BROADCAST_ADDRESS = "255.255.255.255";
	private static final int LAN_PROBE_PORT = 8600;

	private static final int STUN_TIMEOUT_IN_MS = 500;
	private static final int STUN_BINDING_REQUEST = 0x0001;
	private static final int STUN_BINDING_RESPONSE = 0x0101;
	private static final int STUN_MAPPED_ADDRESS = 0x0001;
	private static final int STUN_CHANGE_REQUEST = 0x0003;
	private static final int STUN_XOR_MAPPED_ADDRESS = 0x0020;
	private static final int STUN_MAGIC_COOKIE = 0x2112A442;
	private static final String CHARACTERS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

	private static Random random = new SecureRandom();

	private String externalIp;
	private int externalPort = -1;

	public static String genRandomString(int length) {
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < length; i++) {
			builder.append(CHARACTERS.charAt(random.nextInt(CHARACTERS.length())));
		}
		return builder.toString();
	}

	/**
	 * A UDP port from 'from' up to, not including, 'to' that could be bound just now.
	 */
	public static int genRandomUdpPort(int from, int to) {
		while (true) {
			int port = from + random.nextInt(to - from);
			try {
				new DatagramSocket(port).close();
				return port;
			} catch (SocketException e) {
				// Taken; draw again.
			}
		}
	}

	/**
	 * The first IPv4 address of an interface that is up and not the loopback, else 127.0.0.1.
	 */
	public static String getLocalIp() {
		try {
			for (NetworkInterface face : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (!face.isUp() || face.isLoopback()) {
					continue;
				}
				for (InetAddress address : Collections.list(face.getInetAddresses())) {
					if (address instanceof Inet4Address) {
						return address.getHostAddress();
					}
				}
			}
		} catch (SocketException e) {
		}
		return "127.0.0.1";
	}

	/**
	 * Asks the STUN server, from localPort, for the address it sees (RFC 5389 binding request).
	 * When that is an address of this host the network is open. Otherwise a second request asks
	 * the server to answer from another address and port: an answer means full cone, none means
	 * symmetric. getExternalIp and getExternalPort then give the mapped address, or the local
	 * one when the server did not answer.
	 */
	public int detectNatType(String stunIp, int stunPort, int localPort) {
		externalIp = getLocalIp();
		externalPort = localPort;
		DatagramSocket socket = null;
		try {
			socket = new DatagramSocket(null);
			socket.setReuseAddress(true);
			socket.bind(new InetSocketAddress(localPort));
			socket.setSoTimeout(STUN_TIMEOUT_IN_MS);
			InetSocketAddress server = new InetSocketAddress(stunIp, stunPort);
			InetSocketAddress mapped = bindingRequest(socket, server, 0);
			if (mapped == null) {
				return NAT_SYMMETRIC;
			}
			externalIp = mapped.getAddress().getHostAddress();
			externalPort = mapped.getPort();
			if (mapped.getPort() == localPort && NetworkInterface.getByInetAddress(mapped.getAddress()) != null) {
				return NAT_OPEN;
			}
			// Change IP (0x04) and change port (0x02).
			return bindingRequest(socket, server, 0x06) != null ? NAT_FULL_CONE : NAT_SYMMETRIC;
		} catch (IOException e) {
			return NAT_SYMMETRIC;
		} finally {
			if (socket != null) {
				socket.close();
			}
		}
	}

	/**
	 * Sends one binding request, with a CHANGE-REQUEST when changeFlags is not 0, and returns the
	 * mapped address of the answer, or null when none came.
	 */
	private static InetSocketAddress bindingRequest(DatagramSocket socket, InetSocketAddress server, int changeFlags)
			throws IOException {
		byte[] transactionId = new byte[12];
		random.nextBytes(transactionId);
		ByteBuffer request = ByteBuffer.allocate(changeFlags == 0 ? 20 : 28);
		request.putShort((short) STUN_BINDING_REQUEST);
		request.putShort((short) (changeFlags == 0 ? 0 : 8));
		request.putInt(STUN_MAGIC_COOKIE);
		request.put(transactionId);
		if (changeFlags != 0) {
			request.putShort((short) STUN_CHANGE_REQUEST);
			request.putShort((short) 4);
			request.putInt(changeFlags);
		}
		socket.send(new DatagramPacket(request.array(), request.capacity(), server));
		byte[] buffer = new byte[512];
		DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
		while (true) {
			try {
				socket.receive(packet);
			} catch (SocketTimeoutException e) {
				return null;
			}
			ByteBuffer answer = ByteBuffer.wrap(buffer, 0, packet.getLength());
			byte[] answerId = new byte[12];
			if (packet.getLength() < 20 || answer.getShort() != STUN_BINDING_RESPONSE) {
				continue;
			}
			int length = answer.getShort() & 0xffff;
			answer.getInt();
			answer.get(answerId);
			if (!Arrays.equals(answerId, transactionId)) {
				continue;
			}
			return mappedAddress(answer, Math.min(20 + length, packet.getLength()));
		}
	}

	private static InetSocketAddress mappedAddress(ByteBuffer answer, int end) throws IOException {
		InetSocketAddress mapped = null;
		while (answer.position() + 4 <= end) {
			int type = answer.getShort() & 0xffff;
			int length = answer.getShort() & 0xffff;
			int next = answer.position() + ((length + 3) & ~3);
			if ((type == STUN_MAPPED_ADDRESS || type == STUN_XOR_MAPPED_ADDRESS) && length >= 8) {
				answer.get();
				answer.get();
				int port = answer.getShort() & 0xffff;
				byte[] address = new byte[4];
				answer.get(address);
				if (type == STUN_XOR_MAPPED_ADDRESS) {
					port ^= STUN_MAGIC_COOKIE >>> 16;
					for (int i = 0; i < 4; i++) {
						address[i] ^= (byte) (STUN_MAGIC_COOKIE >>> (24 - 8 * i));
					}
					return new InetSocketAddress(InetAddress.getByAddress(address), port);
				}
				mapped = new InetSocketAddress(InetAddress.getByAddress(address), port);
			}
			answer.position(Math.min(next, end));
		}
		return mapped;
	}

	public String getExternalIp() {
		return externalIp;
	}

	public int getExternalPort() {
		return externalPort;
	}

	/**
	 * Asks the local network for the camera with this number ("SEARCH <number>") and returns the
	 * address its answer gives ("HERE <number> <ip> <port>") as "ip:port", or null when no camera
	 * answers within a second.
	 */
	public String dectectLocalCamera(String deviceNumber, String account, String serverName, String domain,
			String serverIp, int serverPort) {
		String address = System.getProperty(LAN_ADDRESS_PROPERTY, LAN_BROADCAST_ADDRESS);
		int port = Integer.getInteger(LAN_PORT_PROPERTY, LAN_PROBE_PORT);
		DatagramSocket socket = null;
		try {
			socket = new DatagramSocket();
			socket.setBroadcast(true);
			socket.setSoTimeout(1000);
			byte[] probe = ("SEARCH " + deviceNumber).getBytes("UTF-8");
			socket.send(new DatagramPacket(probe, probe.length, InetAddress.getByName(address), port));
			byte[] buffer = new byte[512];
			DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
			while (true) {
				socket.receive(packet);
				String[] answer = new String(buffer, 0, packet.getLength(), "UTF-8").trim().split(" ");
				if (answer.length == 4 && answer[0].equals("HERE") && answer[1].equals(deviceNumber)) {
					return answer[2] + ":" + answer[3];
				}
			}
		} catch (IOException e) {
			return null;
		} finally {
			if (socket != null) {
				socket.close();
			}
		}
	}
}

package cn.sh.fkhl.www.Rosnes;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

import sIP.NetTools;

/**
 * Reads and writes a camera's video settings over the local network: the camera is found with
 * the LAN probe, then asked with its own user name and password. Requests are text lines:
 * "GET user password", or "SET user password" followed by "name=value" lines; the camera answers
 * "OK" with "name=value" lines, or "ERR code".
 */
public class LocalSettingOp {
	private static final int TIMEOUT_IN_MS = 2000;

	/**
	 * The settings by name, such as "rtp key" and "rotate". IOException when no camera answers or
	 * it refuses.
	 */
	public static Map<String, String> getVideoConfig(String deviceNumber, String platform, String username,
			String password) throws IOException {
		String[] lines = request(deviceNumber, "GET " + username + " " + password).split("\n");
		if (!lines[0].equals("OK")) {
			throw new IOException("camera refused: " + lines[0]);
		}
		Map<String, String> config = new HashMap<String, String>();
		for (int i = 1; i < lines.length; i++) {
			String[] pair = lines[i].split("=", 2);
			if (pair.length == 2) {
				config.put(pair[0], pair[1]);
			}
		}
		return config;
	}

	/**
	 * 0 when the camera took the settings, else the code of its refusal. IOException when no
	 * camera answers.
	 */
	public static int setVideoConfig(String deviceNumber, String platform, String username, String password,
			String rtpKey, int rotateType) throws IOException {
		String answer = request(deviceNumber, "SET " + username + " " + password + "\nrtp key=" + rtpKey
				+ "\nrotate=" + rotateType);
		if (answer.equals("OK")) {
			return 0;
		}
		try {
			return Integer.parseInt(answer.substring(answer.indexOf(' ') + 1).trim());
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	private static String request(String deviceNumber, String request) throws IOException {
		String address = new NetTools().dectectLocalCamera(deviceNumber, null, null, null, null, 0);
		if (address == null) {
			throw new IOException("no camera " + deviceNumber + " on the local network");
		}
		String[] hostPort = address.split(":");
		DatagramSocket socket = new DatagramSocket();
		try {
			socket.setSoTimeout(TIMEOUT_IN_MS);
			byte[] bytes = request.getBytes("UTF-8");
			socket.send(new DatagramPacket(bytes, bytes.length,
					new InetSocketAddress(hostPort[0], Integer.parseInt(hostPort[1]))));
			byte[] buffer = new byte[1024];
			DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
			socket.receive(packet);
			return new String(buffer, 0, packet.getLength(), "UTF-8").trim();
		} finally {
			socket.close();
		}
	}
}

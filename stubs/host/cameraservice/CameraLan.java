/*
 * Stand-in (not the product's code) for the cameras' local-network side: answers the app's LAN
 * probe ("SEARCH <number>") for each online camera with "HERE <number> 127.0.0.1 <port>", and on
 * that port serves the camera's video config to its own user name and password:
 * "GET <user> <password>" -> "OK" and "rtp key=<key>" (when set), "rotate=<n>" lines;
 * "SET <user> <password>" with such lines -> "OK"; wrong credentials -> "ERR 401".
 */
package cameraservice;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

public class CameraLan {
	private ServiceData data;
	private DatagramSocket probeSocket;
	/** Each camera's config socket, by device number. */
	private Map<String, DatagramSocket> configSockets = new HashMap<String, DatagramSocket>();

	public CameraLan(ServiceData data) throws IOException {
		this.data = data;
		probeSocket = listen(null);
		for (ServiceData.Device device : data.devices.values()) {
			configSockets.put(device.number, listen(device));
		}
	}

	public int getProbePort() {
		return probeSocket.getLocalPort();
	}

	public void stop() {
		probeSocket.close();
		for (DatagramSocket socket : configSockets.values()) {
			socket.close();
		}
	}

	/**
	 * A socket on 127.0.0.1 answering the probe (device null) or one camera's config requests.
	 */
	private DatagramSocket listen(final ServiceData.Device device) throws IOException {
		final DatagramSocket socket = new DatagramSocket(new InetSocketAddress(CameraService.HOST, 0));
		Thread thread = new Thread(() -> {
			byte[] buffer = new byte[1024];
			while (!socket.isClosed()) {
				try {
					DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
					socket.receive(packet);
					String request = new String(buffer, 0, packet.getLength(), "UTF-8");
					String answer;
					synchronized (data) {
						answer = device == null ? probe(request) : config(device, request);
					}
					if (answer != null) {
						byte[] bytes = answer.getBytes("UTF-8");
						socket.send(new DatagramPacket(bytes, bytes.length, packet.getSocketAddress()));
					}
				} catch (IOException e) {
					// Closed, or one bad packet.
				}
			}
		}, "lan");
		thread.setDaemon(true);
		thread.start();
		return socket;
	}

	private String probe(String request) {
		String[] words = request.trim().split(" ");
		ServiceData.Device device = words.length == 2 && words[0].equals("SEARCH") ? data.devices.get(words[1]) : null;
		if (device == null || !device.online) {
			return null;
		}
		return "HERE " + device.number + " " + CameraService.HOST + " " + configSockets.get(device.number).getLocalPort();
	}

	private String config(ServiceData.Device device, String request) {
		String[] lines = request.split("\n");
		String[] words = lines[0].trim().split(" ");
		if (words.length != 3 || !words[1].equals(device.lanUser) || !words[2].equals(device.lanPassword)) {
			return "ERR 401";
		}
		if (words[0].equals("SET")) {
			for (int i = 1; i < lines.length; i++) {
				String[] pair = lines[i].split("=", 2);
				if (pair[0].equals("rtp key")) {
					device.videoKey = pair[1].isEmpty() ? null : pair[1];
				} else if (pair[0].equals("rotate")) {
					device.rotate = Integer.parseInt(pair[1].trim());
				}
			}
			return "OK";
		}
		return "OK" + (device.videoKey != null ? "\nrtp key=" + device.videoKey : "") + "\nrotate=" + device.rotate;
	}
}

/*
 * Stand-in (not the product's code) for the STUN server: on 127.0.0.1, answers each binding
 * request (RFC 5389) with the address and port it came from, as MAPPED-ADDRESS and
 * XOR-MAPPED-ADDRESS. It has no second address, so it never answers a request to change it.
 */
package cameraservice;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;

public class StunServer {
	private static final int MAGIC_COOKIE = 0x2112A442;

	private DatagramSocket socket;

	public StunServer() throws IOException {
		socket = new DatagramSocket(new InetSocketAddress(CameraService.HOST, 0));
		Thread thread = new Thread(this::serve, "stun");
		thread.setDaemon(true);
		thread.start();
	}

	public int getPort() {
		return socket.getLocalPort();
	}

	public void stop() {
		socket.close();
	}

	private void serve() {
		byte[] buffer = new byte[512];
		while (!socket.isClosed()) {
			try {
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				socket.receive(packet);
				ByteBuffer request = ByteBuffer.wrap(buffer, 0, packet.getLength());
				if (packet.getLength() < 20 || request.getShort(0) != 0x0001) {
					continue;
				}
				// A change request (attribute 0x0003 with a flag set) cannot be served from here.
				if (packet.getLength() >= 28 && request.getShort(20) == 0x0003 && request.getInt(24) != 0) {
					continue;
				}
				byte[] address = packet.getAddress().getAddress();
				int port = packet.getPort();
				ByteBuffer answer = ByteBuffer.allocate(44);
				answer.putShort((short) 0x0101).putShort((short) 24);
				answer.put(buffer, 4, 16);
				answer.putShort((short) 0x0001).putShort((short) 8).put((byte) 0).put((byte) 1);
				answer.putShort((short) port).put(address);
				answer.putShort((short) 0x0020).putShort((short) 8).put((byte) 0).put((byte) 1);
				answer.putShort((short) (port ^ (MAGIC_COOKIE >>> 16)));
				answer.putInt(ByteBuffer.wrap(address).getInt() ^ MAGIC_COOKIE);
				socket.send(new DatagramPacket(answer.array(), 44, packet.getSocketAddress()));
			} catch (IOException e) {
				// Closed, or one bad packet.
			}
		}
	}
}

/*
 * Checks NetTools' NAT detection against three kinds of STUN peer, and its local camera lookup.
 * The peers are the camera service's STUN server, fakeStun answering twice or once, and a socket
 * that never answers. Each gets detectNatType with the same local port, and the test then reads
 * the external address the tools kept.
 */
package sIP;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;

import org.junit.Test;

import cameraservice.CameraService;

/**
 * The NAT type from STUN and the LAN probe.
 */
public class NetToolsTest {

	/** A STUN server that maps every request to port 40000 and answers the first 'answers' of them. */
	private static int fakeStun(final int answers) throws Exception {
		final DatagramSocket socket = new DatagramSocket(new InetSocketAddress("127.0.0.1", 0));
		Thread thread = new Thread(() -> {
			try {
				// Once 'answers' replies are sent, the thread ends but the socket stays bound, so
				// later requests go unanswered.
				for (int i = 0; i < answers; i++) {
					byte[] buffer = new byte[100];
					DatagramPacket packet = new DatagramPacket(buffer, 100);
					socket.receive(packet);
					// This builds a 32-byte STUN Binding Success Response: a header with message
					// length 12, then one MAPPED-ADDRESS attribute (type 1, length 8) holding the
					// IPv4 family, port 40000 and 10.1.2.3. Bytes 4 to 19 of the request, the
					// magic cookie and transaction ID, are echoed.
					ByteBuffer answer = ByteBuffer.allocate(32).putShort((short) 0x0101).putShort((short) 12);
					answer.put(buffer, 4, 16).putShort((short) 1).putShort((short) 8).putShort((short) 1);
					answer.putShort((short) 40000).put(new byte[] {10, 1, 2, 3});
					socket.send(new DatagramPacket(answer.array(), 32, packet.getSocketAddress()));
				}
			} catch (Exception e) {
			}
		});
		thread.setDaemon(true);
		thread.start();
		return socket.getLocalPort();
	}

	@Test
	public void natTypeFromStun() throws Exception {
		CameraService service = CameraService.start();
		NetTools tools = new NetTools();
		int port = NetTools.genRandomUdpPort(20000, 30000);
		assertEquals(NetTools.NAT_OPEN, tools.detectNatType("127.0.0.1", service.stun.getPort(), port));
		assertEquals("127.0.0.1:" + port, tools.getExternalIp() + ":" + tools.getExternalPort());

		assertEquals(NetTools.NAT_FULL_CONE, tools.detectNatType("127.0.0.1", fakeStun(2), port));
		assertEquals("10.1.2.3:40000", tools.getExternalIp() + ":" + tools.getExternalPort());
		// When only the first request is answered the result is NAT_SYMMETRIC, and so is no answer
		// at all below.
		assertEquals(NetTools.NAT_SYMMETRIC, tools.detectNatType("127.0.0.1", fakeStun(1), port));

		DatagramSocket silent = new DatagramSocket(new InetSocketAddress("127.0.0.1", 0));
		assertEquals(NetTools.NAT_SYMMETRIC, tools.detectNatType("127.0.0.1", silent.getLocalPort(), port));
		// After the silent peer, the external address falls back to the local IP and the given
		// port.
		assertEquals(NetTools.getLocalIp() + ":" + port, tools.getExternalIp() + ":" + tools.getExternalPort());
		silent.close();
	}

	@Test
	public void localCameraProbe() throws Exception {
		CameraService.start();
		NetTools tools = new NetTools();
		String address = tools.dectectLocalCamera("100001", "cam100001", "sip1", "ipcam.example", "127.0.0.1", 5060);
		assertEquals("127.0.0.1", address.split(":")[0]);
		// Offline and unknown cameras do not answer.
		assertNull(tools.dectectLocalCamera("100003", "cam100003", "sip1", "ipcam.example", "127.0.0.1", 5060));
		assertNull(tools.dectectLocalCamera("999999", "x", "sip1", "ipcam.example", "127.0.0.1", 5060));
	}
}

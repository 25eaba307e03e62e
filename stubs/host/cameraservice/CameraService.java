/*
 * Stand-in (not the product's code): the camera service that the app talks to, in one program on
 * 127.0.0.1 - the SOAP account and device service over HTTP, the SIP registrar and proxy with each
 * device's camera behind it, a STUN server, and each camera's LAN side. Accounts and devices come
 * from service-data.txt.
 */
package cameraservice;

import java.io.IOException;

import sIP.NetTools;

public class CameraService {
	public static final String HOST = "127.0.0.1";

	private static CameraService current;

	public final ServiceData data;
	public final SoapService soap;
	public final SipServer sip;
	public final StunServer stun;
	public final CameraLan lan;

	private CameraService() throws IOException {
		data = ServiceData.load();
		sip = new SipServer(data);
		stun = new StunServer();
		lan = new CameraLan(data);
		soap = new SoapService(data, sip.getPort(), stun.getPort());
	}

	/**
	 * Starts the service with fresh data, stopping the one started before, and points this JVM's
	 * app at it: the SOAP URL through the standard HTTP proxy settings, the LAN probe through
	 * ipcam.lan.address and ipcam.lan.port.
	 */
	public static synchronized CameraService start() throws IOException {
		if (current != null) {
			current.stop();
		}
		current = new CameraService();
		System.setProperty("http.proxyHost", HOST);
		System.setProperty("http.proxyPort", "" + current.soap.getPort());
		System.setProperty(NetTools.LAN_ADDRESS_PROPERTY, HOST);
		System.setProperty(NetTools.LAN_PORT_PROPERTY, "" + current.lan.getProbePort());
		return current;
	}

	public Camera camera(String deviceNumber) {
		return sip.camera(deviceNumber);
	}

	public void stop() {
		soap.stop();
		sip.stop();
		stun.stop();
		lan.stop();
	}
}

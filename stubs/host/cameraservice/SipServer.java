/*
 * Stand-in (not the product's code): SKELETON.
 */
package cameraservice;

import java.io.IOException;

public class SipServer {
	public SipServer(ServiceData data) throws IOException { }
	public int getPort() { return 0; }
	public Camera camera(String deviceNumber) { return null; }
	public void stop() { }
}

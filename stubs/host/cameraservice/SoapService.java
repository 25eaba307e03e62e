/*
 * Stand-in (not the product's code): SKELETON.
 */
package cameraservice;

import java.io.IOException;

public class SoapService {
	public SoapService(ServiceData data, int sipPort, int stunPort) throws IOException { }
	public int getPort() { return 0; }
	public void stop() { }
}

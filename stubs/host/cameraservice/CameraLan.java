/*
 * Stand-in (not the product's code): SKELETON.
 */
package cameraservice;

import java.io.IOException;

public class CameraLan {
	public CameraLan(ServiceData data) throws IOException { }
	public int getProbePort() { return 0; }
	public void stop() { }
}

/*
 * Stand-in (not the product's code): SKELETON.
 */
package cameraservice;

import java.io.IOException;

public class StunServer {
	public StunServer() throws IOException { }
	public int getPort() { return 0; }
	public void stop() { }
}

package sIP;

/**
 * SKELETON: to be written for real.
 */
public class NetTools {
	public static String genRandomString(int length) { return null; }
	public static int genRandomUdpPort(int from, int to) { return 0; }
	public static String getLocalIp() { return null; }
	public int detectNatType(String stunIp, int stunPort, int localPort) { return 4; }
	public String getExternalIp() { return null; }
	public int getExternalPort() { return 0; }
	public String dectectLocalCamera(String deviceNumber, String account, String serverName, String domain, String serverIp, int serverPort) { return null; }
}

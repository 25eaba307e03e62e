package cn.sh.fkhl.www.Rosnes;

import java.io.IOException;
import java.util.Map;

/**
 * SKELETON: to be written for real.
 */
public class LocalSettingOp {
	public static Map<String, String> getVideoConfig(String deviceNumber, String platform, String username, String password) throws IOException { throw new IOException(); }
	public static int setVideoConfig(String deviceNumber, String platform, String username, String password, String rtpKey, int rotateType) throws IOException { throw new IOException(); }
}

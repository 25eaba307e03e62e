/*
 * Holds shared constants: string keys for extras and settings, success and fail codes, request
 * codes, the SOAP service URL, one-letter variants of three keys, and a platform name. clientOEMID
 * is the only non-final field; it starts as universalOEMID and any code can reassign it.
 */
package globalconfig;

public class GlobalConfig {
	public static final String kEquipNo = "devicenumber";
	public static final String kVerCode = "verificationcode";
	public static final String kOemid = "oemid";
	public static final String kEmail = "EMAIL";
	public static final String kVersion = "version";
	public static final String kUsername = "USERNAME";
	public static final String kPassword = "PASSWORD";
	public static final int kSuccessCode = 0;
	public static final int kFailCode = 1;
	public static final String kBarcodeString = "BARCODE";
	public static final int kRequestCodeScanQR = 2;
	public static final int kRequestCodePresetting = 3;
	public static final String soapUrl = "http://soap-host.example/ipcam/soapservice";
	
	public static final String kEquipNoNew = "d";
	public static final String kVerCodeNew = "v";
	public static final String kOemidNew = "o";
	
	public static final int kMaxQrVersion = 2;
	
	public static final String universalOEMID = "0";
	public static String clientOEMID = universalOEMID;
	
	public static final int PRESET_NOT_EXIST = 6;
	
	/**
	 * VideoConfigActivity shows its invert row only when the device platform equals this string
	 * exactly.
	 */
	public static final String PLATFORM_SUPPORT_REVERSE = "FHL3501";
}

package sOAP;

import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;

/**
 * The calls of the account and device service. Each posts a SOAP request to the service's URL
 * and returns the answer's XML. Every request carries the authentication set last: the user name
 * with the MD5 of the password (setAuthInfo), or a device number with its verification code as
 * given (setAuthInfoPlain), and the session id once login has returned one. The HTTP client
 * follows the JVM's proxy settings.
 */
public class SoapOperation {
	private static final String SOAP_NAMESPACE = "http://schemas.xmlsoap.org/soap/envelope/";

	private String url;
	private String authUser = "";
	private String authPassword = "";
	private String sessionId = "";
	private CloseableHttpClient client;

	public SoapOperation(String url) {
		this.url = url;
		client = HttpClients.custom().useSystemProperties()
				.setConnectionManager(new PoolingHttpClientConnectionManager(
						RegistryBuilder.<ConnectionSocketFactory>create()
						.register("http", PlainConnectionSocketFactory.getSocketFactory()).build()))
				.build();
	}

	public void setAuthInfo(String userName, String password) {
		authUser = userName;
		authPassword = md5(password);
	}

	public void setAuthInfoPlain(String deviceNumber, String verificationCode) {
		authUser = deviceNumber;
		authPassword = verificationCode;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public String login() throws ClientProtocolException, IOException {
		return call("Login", "");
	}

	public String logout() throws ClientProtocolException, IOException {
		return call("Logout", "");
	}

	public String registerCamera(String userName, String password, String email) throws ClientProtocolException, IOException {
		return call("RegisterCamera", element("UserName", userName) + element("Password", password)
				+ element("Email", email));
	}

	public String fetchPassword(String userName) throws ClientProtocolException, IOException {
		return call("FetchPassword", element("UserName", userName));
	}

	public String addDevice(String serialNo, String verifyNo) throws ClientProtocolException, IOException {
		return call("AddDevice", element("DeviceNumber", serialNo) + element("VerificationCode", verifyNo));
	}

	public String removeDevice(String serialNo) throws ClientProtocolException, IOException {
		return call("RemoveDevice", element("DeviceNumber", serialNo));
	}

	public String refresh() throws ClientProtocolException, IOException {
		return call("Refresh", "");
	}

	/**
	 * Posts one request and returns the body of the answer, whatever its HTTP status: a refused
	 * call comes back as a SOAP fault, which the parsers report.
	 */
	private String call(String operation, String parameters) throws ClientProtocolException, IOException {
		String envelope = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
				+ "<soap:Envelope xmlns:soap=\"" + SOAP_NAMESPACE + "\">"
				+ "<soap:Header><Auth>" + element("User", authUser) + element("Password", authPassword)
				+ element("SessionId", sessionId) + "</Auth></soap:Header>"
				+ "<soap:Body><" + operation + ">" + parameters + "</" + operation + "></soap:Body>"
				+ "</soap:Envelope>";
		HttpPost post = new HttpPost(url);
		post.setHeader("SOAPAction", "\"" + operation + "\"");
		post.setEntity(new StringEntity(envelope, ContentType.create("text/xml", "utf-8")));
		return client.execute(post, new ResponseHandler<String>() {
			@Override
			public String handleResponse(HttpResponse response) throws IOException {
				return EntityUtils.toString(response.getEntity(), "utf-8");
			}
		});
	}

	private static String element(String name, String value) {
		if (value == null) {
			value = "";
		}
		value = value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		return "<" + name + ">" + value + "</" + name + ">";
	}

	private static String md5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			return String.format("%032x", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException | IOException e) {
			throw new IllegalStateException(e);
		}
	}
}

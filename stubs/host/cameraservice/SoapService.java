/*
 * Stand-in (not the product's code) for the account and device service: answers the app's SOAP
 * calls over HTTP on 127.0.0.1 from the accounts and devices of ServiceData, keeping what the
 * calls change in memory. The app reaches it through the JVM's HTTP proxy settings.
 */
package cameraservice;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class SoapService {
	private static final String DOMAIN = "ipcam.example";
	private static final String SIP_SERVER_NAME = "sip1";

	private ServiceData data;
	private int sipPort;
	private int stunPort;
	private HttpServer server;
	/** Open sessions: session id to user name. */
	private Map<String, String> sessions = new HashMap<String, String>();
	/** The password mails the service would have sent, as "user email password". */
	public final List<String> sentMails = new ArrayList<String>();

	public SoapService(ServiceData data, int sipPort, int stunPort) throws IOException {
		this.data = data;
		this.sipPort = sipPort;
		this.stunPort = stunPort;
		server = HttpServer.create(new InetSocketAddress(CameraService.HOST, 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String answer;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			Document request = factory.newDocumentBuilder().parse(exchange.getRequestBody());
			answer = answer(request);
		} catch (Exception e) {
			answer = fault("Bad request");
		}
		byte[] body = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap="
				+ "\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>" + answer
				+ "</soap:Body></soap:Envelope>").getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		exchange.sendResponseHeaders(200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private static String text(Element parent, String name) {
		NodeList list = parent.getElementsByTagNameNS("*", name);
		return list.getLength() == 0 ? "" : list.item(0).getTextContent().trim();
	}

	private String answer(Document request) throws Exception {
		Element header = (Element) request.getElementsByTagNameNS("*", "Header").item(0);
		Element call = (Element) request.getElementsByTagNameNS("*", "Body").item(0).getFirstChild();
		String operation = call.getLocalName();
		String authUser = text(header, "User");
		String authPassword = text(header, "Password");
		String sessionId = text(header, "SessionId");
		synchronized (data) {
			if (operation.equals("Login")) {
				ServiceData.Account account = data.accounts.get(authUser);
				if (account == null || !SipServer.md5(account.password).equals(authPassword)) {
					return fault("Invalid user name or password");
				}
				String newSessionId = UUID.randomUUID().toString();
				sessions.put(newSessionId, authUser);
				return devices("LoginResponse", newSessionId, account);
			} else if (operation.equals("RegisterCamera")) {
				// Authenticated by the device's number and verification code, as given.
				ServiceData.Device device = data.devices.get(authUser);
				String user = text(call, "UserName");
				int code = 0;
				if (device == null || !device.code.equals(authPassword)) {
					code = 1;
				} else if (device.owner != null) {
					code = 2;
				} else if (user.isEmpty() || data.accounts.containsKey(user)) {
					code = 3;
				} else {
					ServiceData.Account account = new ServiceData.Account();
					account.user = user;
					account.password = text(call, "Password");
					account.email = text(call, "Email");
					data.accounts.put(user, account);
					device.owner = user;
				}
				return errorCode(operation, code);
			} else if (operation.equals("FetchPassword")) {
				ServiceData.Account account = data.accounts.get(text(call, "UserName"));
				if (account == null) {
					return errorCode(operation, 1);
				}
				sentMails.add(account.user + " " + account.email + " " + account.password);
				return errorCode(operation, 0);
			}
			String user = sessions.get(sessionId);
			if (user == null) {
				return fault("Invalid session");
			}
			if (operation.equals("Logout")) {
				sessions.remove(sessionId);
				return errorCode(operation, 0);
			} else if (operation.equals("Refresh")) {
				return devices("RefreshResponse", sessionId, data.accounts.get(user));
			}
			ServiceData.Device device = data.devices.get(text(call, "DeviceNumber"));
			if (operation.equals("AddDevice")) {
				if (device == null || device.owner != null) {
					return errorCode(operation, 2);
				} else if (!device.code.equals(text(call, "VerificationCode"))) {
					return errorCode(operation, 1);
				}
				device.owner = user;
				return errorCode(operation, 0);
			} else if (operation.equals("RemoveDevice")) {
				if (device == null || !user.equals(device.owner)) {
					return errorCode(operation, 1);
				}
				device.owner = null;
				return errorCode(operation, 0);
			}
		}
		return fault("Unknown operation " + operation);
	}

	private String devices(String response, String sessionId, ServiceData.Account account) {
		StringBuilder xml = new StringBuilder("<" + response + "><SessionId>" + sessionId + "</SessionId>");
		if (account.bulletin != null) {
			xml.append("<Bulletin Type=\"" + account.bulletinType + "\">" + account.bulletin + "</Bulletin>");
		}
		for (ServiceData.Device device : data.devicesOf(account.user)) {
			xml.append("<Device Number=\"" + device.number + "\" Name=\"" + device.name + "\" Platform=\""
					+ device.platform + "\" FirmwareVersion=\"" + device.firmware + "\" Online=\""
					+ (device.online ? 1 : 0) + "\" Account=\"" + device.account + "\" OEMID=\""
					+ device.oemid + "\">");
			xml.append("<SipServer Name=\"" + SIP_SERVER_NAME + "\" Ip=\"" + CameraService.HOST + "\" Port=\""
					+ sipPort + "\" Domain=\"" + DOMAIN + "\"/>");
			xml.append("<StunServer Ip=\"" + CameraService.HOST + "\" Port=\"" + stunPort + "\"/>");
			xml.append("</Device>");
		}
		return xml.append("</" + response + ">").toString();
	}

	private static String errorCode(String operation, int code) {
		return "<" + operation + "Response><ErrorCode>" + code + "</ErrorCode></" + operation + "Response>";
	}

	private static String fault(String text) {
		return "<soap:Fault><faultcode>soap:Client</faultcode><faultstring>" + text + "</faultstring></soap:Fault>";
	}
}

/*
 * Stand-in (not the product's code): the accounts and devices of the camera service, read from
 * service-data.txt; the stand-in's calls change them in memory.
 */
package cameraservice;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ServiceData {
	public final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
	public final Map<String, Device> devices = new LinkedHashMap<String, Device>();

	public static class Account {
		public String user;
		public String password;
		public String email;
		public String bulletinType;
		public String bulletin;
	}

	public static class Device {
		public String number;
		public String code;
		public String name;
		public String platform;
		public String firmware;
		public boolean online;
		public String oemid;
		public String account;
		/** User name of the owning account, null when the device is bound to none. */
		public String owner;
		public String lanUser;
		public String lanPassword;
		/** The stream key, null when the stream is not encrypted. */
		public String videoKey;
		public int rotate = 0;
	}

	public static ServiceData load() throws IOException {
		ServiceData data = new ServiceData();
		BufferedReader reader = new BufferedReader(new InputStreamReader(
				ServiceData.class.getResourceAsStream("service-data.txt"), StandardCharsets.UTF_8));
		String line;
		while ((line = reader.readLine()) != null) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			String[] f = line.split("\\s+");
			if (f[0].equals("account")) {
				Account account = new Account();
				account.user = f[1];
				account.password = f[2];
				account.email = f[3];
				data.accounts.put(account.user, account);
			} else if (f[0].equals("bulletin")) {
				Account account = data.accounts.get(f[1]);
				account.bulletinType = f[2];
				account.bulletin = line.split("\\s+", 4)[3];
			} else if (f[0].equals("device")) {
				Device device = new Device();
				device.number = f[1];
				device.code = f[2];
				device.name = f[3];
				device.platform = f[4];
				device.firmware = f[5];
				device.online = f[6].equals("1");
				device.oemid = f[7];
				device.account = f[8];
				device.owner = f[9].equals("-") ? null : f[9];
				device.lanUser = f[10];
				device.lanPassword = f[11];
				device.videoKey = f.length > 12 ? f[12] : null;
				data.devices.put(device.number, device);
			}
		}
		reader.close();
		return data;
	}

	public synchronized List<Device> devicesOf(String user) {
		List<Device> list = new ArrayList<Device>();
		for (Device device : devices.values()) {
			if (user.equals(device.owner)) {
				list.add(device);
			}
		}
		return list;
	}

	public synchronized Device deviceByAccount(String account) {
		for (Device device : devices.values()) {
			if (device.account.equals(account)) {
				return device;
			}
		}
		return null;
	}
}

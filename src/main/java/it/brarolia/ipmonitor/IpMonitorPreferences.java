/*
 * Reads and writes each setting directly on the preferences node through static methods, applying
 * a default whenever a key is absent. getAddresses and setAddresses turn the host list into the
 * two stored strings and back. Every timing is in milliseconds.
 */
package it.brarolia.ipmonitor;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.prefs.Preferences;

/**
 * Settings live in the user Preferences node for this package. Hosts are kept as two parallel
 * comma-joined lists, addresses and names; a name's commas and percent signs are stored as %2C and
 * %25.
 */
public class IpMonitorPreferences {
	private static final String SEPARATOR = ",";

	private static final Preferences props = Preferences
			.userNodeForPackage(IpMonitorPreferences.class);

	public static List<MonitoredHost> getAddresses() {
		List<MonitoredHost> list = new ArrayList<MonitoredHost>();

		// An absent key yields "", which split turns into one empty entry. split also drops
		// trailing empty entries, so the names array can be shorter than the addresses array.
		String[] addresses = props.get("addresses", "").split(SEPARATOR);
		String[] names = props.get("names", "").split(SEPARATOR);

		int nameIndex = 0;

		for (String address : addresses) {
			// A missing name falls back to the address, so "a" as the names string for two
			// addresses names the second host after its address. %2C is decoded before %25: a
			// stored "a%2Cb%252C" becomes "a,b%252C" and then "a,b%2C".
			String name = names.length > nameIndex ? names[nameIndex].replace("%2C", SEPARATOR)
					.replace("%25", "%") : address;

			// an empty entry would resolve to the local host
			if (!address.isEmpty()) {
				try {
					// An address that no longer resolves is dropped without a message.
					list.add(new MonitoredHost(address, name));
				} catch (UnknownHostException e) {
				}
			}

			// The index advances even for skipped or dropped entries, so names stay aligned with
			// their addresses.
			nameIndex++;
		}
		return list;
	}

	public static String getAuthToken() {
		return props.get("authToken", "");
	}

	public static String getMessage() {
		return props.get("message", "Host \"%name% - %ip%\" is %status%");
	}

	public static int getPingTime() {
		return props.getInt("pingTime", 1000);
	}

	public static int getRemindTime() {
		// 10 * 60 * 1000 = 600000 ms, that is ten minutes.
		return props.getInt("remindTime", 10 * 60 * 1000);
	}

	public static int getSleepTime() {
		return props.getInt("sleepTime", 1000);
	}

	public static boolean isUseOSPing() {
		return props.getBoolean("useOSPING", false);
	}

	public static void setAddresses(List<MonitoredHost> hosts) {
		List<String> addresses = new ArrayList<String>();
		List<String> names = new ArrayList<String>();

		for (MonitoredHost host : hosts) {
			// % must be encoded before commas; otherwise the % in each new %2C would become %252C.
			names.add(String.valueOf(host.getName()).replace("%", "%25")
					.replace(SEPARATOR, "%2C"));
			addresses.add(host.getAddress());
		}

		props.put("addresses", join(addresses));
		props.put("names", join(names));
	}

	public static void setAuthToken(String authToken) {
		props.put("authToken", authToken);
	}

	public static void setMessage(String msg) {
		props.put("message", msg);
	}

	public static void setPingTime(int time) {
		props.putInt("pingTime", time);
	}

	public static void setRemindTime(int time) {
		props.putInt("remindTime", time);
	}

	public static void setSleepTime(int time) {
		props.putInt("sleepTime", time);
	}

	public static void setUseOSPing(boolean value) {
		props.putBoolean("useOSPING", value);
	}

	/**
	 * Joins with the same separator that getAddresses splits on. A null list gives "".
	 */
	private static String join(List<String> elements) {
		if (elements == null) {
			return "";
		} else {
			StringBuilder sb = new StringBuilder();

			for (int i = 0; i < elements.size(); i++) {
				if (i != 0) {
					sb.append(SEPARATOR);
				}

				sb.append(elements.get(i));
			}

			return sb.toString();
		}
	}
}

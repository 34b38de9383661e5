/*
 * The phone and billing facts SmsPanel builds its paid text messages from. It decodes nothing and
 * holds no billing number or command: an absent value gives null.
 *
 * Device values are the phone's system properties:
 *   getImsi          com.nokia.mid.imsi, else IMSI
 *   getImei          com.nokia.IMEI, else IMEI
 *   getModel         microedition.platform
 *   getManufacturer  device.manufacturer (J2ME has no standard key for it)
 *   getVersion       microedition.profiles
 *
 * Billing parts are the MIDlet's application properties (JAD or manifest):
 *   Sms-Operator                  1 builds messages the second way; anything else or absent is 0
 *   Sms-Prefix-<n>, Sms-Port-<n>  getAddressParts(n): [0] message prefix, [1] port
 *   Sms-Prefix-<code>-<kind>, Sms-Port-<code>-<kind>
 *                                 encodeSmsAddress(kind, code): the same two parts for one offer
 */
import javax.microedition.midlet.MIDlet;

public final class DeviceInfo {

	/**
	 * Set by the constructor, which SmsPanel runs before any static call.
	 */
	private static MIDlet midlet;

	public DeviceInfo(MIDlet midlet) {
		DeviceInfo.midlet = midlet;
	}

	private static String appProperty(String name) {
		if (midlet == null) {
			return null;
		}
		return midlet.getAppProperty(name);
	}

	private static String systemProperty(String name, String other) {
		String value = System.getProperty(name);
		if (value == null && other != null) {
			value = System.getProperty(other);
		}
		return value;
	}

	public static int readOperator() {
		if ("1".equals(appProperty("Sms-Operator"))) {
			return 1;
		}
		return 0;
	}

	private static String[] addressParts(String key) {
		return new String[] { appProperty("Sms-Prefix-" + key), appProperty("Sms-Port-" + key) };
	}

	public static String[] getAddressParts(int index) {
		return addressParts(String.valueOf(index));
	}

	public final String[] encodeSmsAddress(int kind, int code) {
		return addressParts(code + "-" + kind);
	}

	public static String getImsi() {
		return systemProperty("com.nokia.mid.imsi", "IMSI");
	}

	public static String getImei() {
		return systemProperty("com.nokia.IMEI", "IMEI");
	}

	public static String getModel() {
		return systemProperty("microedition.platform", null);
	}

	public static String getManufacturer() {
		return systemProperty("device.manufacturer", null);
	}

	public static String getVersion() {
		return systemProperty("microedition.profiles", null);
	}
}

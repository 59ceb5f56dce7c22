/*
 * Builds cache keys by joining device names with '#' and substituting the literal "null" for null
 * or empty parts. matchPackageName reads the package part back out of such a key.
 */
package com.landicorp.android.eptapi.utils;

/**
 * 设备键值辅助工具类
 *
 */
public final class DeviceKeys {
	private DeviceKeys() {

	}

	public static String createKey(String packageName, String deviceName) {
		// For example, createKey("app", "") and createKey("app", null) both give "app#null", so
		// they map to the same key.
		String pkg = isEmpty(packageName) ? "null" : packageName;
		String dev = isEmpty(deviceName) ? "null" : deviceName;
		StringBuilder sb = new StringBuilder(pkg);
		return sb.append("#").append(dev).toString();
	}

	public static String createKey(String packageName, String deviceName, String subName) {
		return (isEmpty(packageName) ? "null" : packageName) + "#"
				+ (isEmpty(deviceName) ? "null" : deviceName) + "#"
				+ (isEmpty(subName) ? "null" : subName);
	}

	private static boolean isEmpty(CharSequence s) {
		return s == null || s.length() == 0;
	}

	/**
	 * 进行包名匹配
	 *
	 * @param key
	 *            针对某设备所建的，有 packageName#Dockername#Portname格式
	 * @param packageName
	 *            包名
	 */
	public static boolean matchPackageName(String key, String packageName) {
		if (isEmpty(key) || isEmpty(packageName)) {
			return false;
		}
		// Only the text before the first '#' is compared, so a key without '#' never matches.
		int index = key.indexOf("#");
		if (index == -1) {
			return false;
		}
		String kn = key.substring(0, index);
		return kn.equals(packageName);
	}
}

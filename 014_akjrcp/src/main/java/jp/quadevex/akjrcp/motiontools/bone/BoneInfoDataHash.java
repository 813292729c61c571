/*
 * Reads per-bone settings from a shared string-to-string map, where each setting lives under a key
 * made from the bone name plus a fixed suffix. The static key builders define that naming scheme,
 * and the instance getters use the same builders, so entries written with those keys are found
 * here. A missing entry falls back to a default, and numeric entries are parsed as floats and
 * truncated to int. The map is held by reference, so clear() and outside changes affect both this
 * object and the caller.
 */
package jp.quadevex.akjrcp.motiontools.bone;

import java.util.Map;

public class BoneInfoDataHash {
	/**
	 * Axis suffixes for rotation and mirror keys; for example, getRotKey("arm", X) gives
	 * "arm_rotX".
	 */
	public static final String X = "X";
	public static final String Y = "Y";
	public static final String Z = "Z";

	private Map<String, String> map;

	/**
	 * Only the exact text "1" counts as locked; an absent key or any other text, such as "true",
	 * gives false.
	 */
	public boolean isLocked(String boneName) {
		String key = getLockKey(boneName);
		String v = map.get(key);
		if (v != null && v.equals("1")) {
			return true;
		}
		return false;
	}

	/**
	 * Uses the same "1"-only rule as isLocked, applied to the "_disable" entry.
	 */
	public boolean isDisabled(String boneName) {
		String key = getDisableKey(boneName);
		String v = map.get(key);
		if (v != null && v.equals("1")) {
			return true;
		}
		return false;
	}

	public String getLabelName(String boneName) {
		String key = getLabelKey(boneName);
		return map.get(key);
	}

	/**
	 * Stores the given map itself, not a copy; its keys and values must be Strings, since the
	 * getters return and parse the values as text.
	 */
	public BoneInfoDataHash(Map map) {
		this.map = map;
	}

	public static String getBoneListKey() {
		return "bone_list";
	}

	public static String getLockKey(String boneName) {
		return boneName + "_lock";
	}

	public static String getDisableKey(String boneName) {
		return boneName + "_disable";
	}

	public static String getLabelKey(String boneName) {
		return boneName + "_label";
	}

	/**
	 * Builds keys such as "arm_rotX_min"; getMaxRotKey and getRotKey share the same "_rot" + axis
	 * middle, so the three keys stay distinct for one bone.
	 */
	public static String getMinRotKey(String boneName, String axis) {
		StringBuilder builder = new StringBuilder();
		builder.append(boneName).append("_rot").append(axis).append("_min");
		return builder.toString();
	}

	public static String getMaxRotKey(String boneName, String axis) {
		StringBuilder builder = new StringBuilder();
		builder.append(boneName).append("_rot").append(axis).append("_max");
		return builder.toString();
	}

	public static String getRotKey(String boneName, String axis) {
		StringBuilder builder = new StringBuilder();
		builder.append(boneName).append("_rot").append(axis);
		return builder.toString();
	}

	public static String getSyncMirrorKey(String boneName, String axis) {
		StringBuilder builder = new StringBuilder();
		builder.append(boneName).append("_sync_mirror").append(axis);
		return builder.toString();
	}

	public static String getSyncTargetKey(String boneName) {
		StringBuilder builder = new StringBuilder();
		builder.append(boneName).append("_sync_target");
		return builder.toString();
	}

	public String getSyncTargetName(String boneName) {
		String key = getSyncTargetKey(boneName);
		return map.get(key);
	}

	/**
	 * Returns 1 when there is no entry; otherwise the text is parsed as a float and truncated
	 * toward zero, so "-1" gives -1 and "0.5" gives 0. Text that is not a number makes
	 * Float.parseFloat throw NumberFormatException.
	 */
	public int getSyncMirrorX(String boneName) {
		int mirrorCoefficient = 1;
		if (map.get(getSyncMirrorKey(boneName, X)) != null) {
			mirrorCoefficient = (int) Float.parseFloat(map.get(getSyncMirrorKey(boneName, "X")));
		}
		return mirrorCoefficient;
	}

	public int getSyncMirrorY(String boneName) {
		int mirrorCoefficient = 1;
		if (map.get(getSyncMirrorKey(boneName, Y)) != null) {
			mirrorCoefficient = (int) Float.parseFloat(map.get(getSyncMirrorKey(boneName,Y)));
		}
		return mirrorCoefficient;
	}

	public int getSyncMirrorZ(String boneName) {
		int mirrorCoefficient = 1;
		if (map.get(getSyncMirrorKey(boneName, Z)) != null) {
			mirrorCoefficient = (int) Float.parseFloat(map.get(getSyncMirrorKey(boneName, Z)));
		}
		return mirrorCoefficient;
	}

	/**
	 * Uses the same parse-and-truncate rule as the mirror getters, but the caller supplies the
	 * default; "45.9" gives 45 and "-45.9" gives -45.
	 */
	public int getRotX(String boneName, int defaultValue) {
		int right = defaultValue;
		String key = getRotKey(boneName, X);
		if (map.get(key) != null) {
			right = (int) Float.parseFloat(map.get(key));
		}
		return right;
	}

	/**
	 * Splits the "bone_list" entry on commas without trimming, so "a, b" gives "a" and " b", and
	 * String.split drops trailing empty pieces, as in "a,b,". An absent entry gives an empty
	 * array.
	 */
	public String[] getBoneList() {
		String key = getBoneListKey();
		if (map.get(key) == null) {
			return new String[0];
		} else {
			String boneStr = map.get(key);
			return boneStr.split(",");
		}
	}

	public int getRotY(String boneName, int defaultValue) {
		int right = defaultValue;
		String key = getRotKey(boneName, Y);
		if (map.get(key) != null) {
			right = (int) Float.parseFloat(map.get(key));
		}
		return right;
	}

	public int getRotZ(String boneName, int defaultValue) {
		int right = defaultValue;
		String key = getRotKey(boneName, Z);
		if (map.get(key) != null) {
			right = (int) Float.parseFloat(map.get(key));
		}
		return right;
	}

	public int getMinRotX(String boneName, int defaultValue) {
		int right = defaultValue;
		String key = getMinRotKey(boneName, X);
		if (map.get(key) != null) {
			right = (int) Float.parseFloat(map.get(key));
		}
		return right;
	}

	public int getMinRotY(String boneName, int defaultValue) {
		int right = defaultValue;
		String key = getMinRotKey(boneName, Y);
		if (map.get(key) != null) {
			right = (int) Float.parseFloat(map.get(key));
		}
		return right;
	}

	public int getMinRotZ(String boneName, int defaultValue) {
		int right = defaultValue;
		String key = getMinRotKey(boneName, Z);
		if (map.get(key) != null) {
			right = (int) Float.parseFloat(map.get(key));
		}
		return right;
	}

	public int getMaxRotX(String boneName, int defaultValue) {
		int right = defaultValue;
		String key = getMaxRotKey(boneName, X);
		if (map.get(key) != null) {
			right = (int) Float.parseFloat(map.get(key));
		}
		return right;
	}

	public int getMaxRotY(String boneName, int defaultValue) {
		int right = defaultValue;
		String key = getMaxRotKey(boneName, Y);
		if (map.get(key) != null) {
			right = (int) Float.parseFloat(map.get(key));
		}
		return right;
	}

	public int getMaxRotZ(String boneName, int defaultValue) {
		int right = defaultValue;
		String key = getMaxRotKey(boneName, Z);
		if (map.get(key) != null) {
			right = (int) Float.parseFloat(map.get(key));
		}
		return right;
	}

	/**
	 * Empties the shared map itself, so the map the caller passed in is cleared as well.
	 */
	public void clear() {
		map.clear();
	}
}

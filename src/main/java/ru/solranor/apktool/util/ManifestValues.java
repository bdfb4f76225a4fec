/*
 * Turns integer values of manifest attributes back into the names written in manifest XML.
 * Single-value attributes map through a switch, and a value with no case is returned as eight hex
 * digits; for example, 20 becomes "0x00000014" and -2 becomes "0xFFFFFFFE". Flag attributes
 * collect one name per recognised bit or part and join the names with "|" through
 * StringUtils.join.
 */
package ru.solranor.apktool.util;

import java.util.ArrayList;
import java.util.List;

public class ManifestValues {
	
	/**
	 * Covers -1 through 14; for example, 15 becomes "0x0000000F".
	 */
	public static String screenOrientationName(int value) {
		String name;
		switch (value) {
			case -1:
		 		name = "unspecified"; break;
			case 0:
		 		name = "landscape"; break;
			case 1:
		 		name = "portrait"; break;
			case 2:
		 		name = "user"; break;
			case 3:
		 		name = "behind"; break;
			case 4:
		 		name = "sensor"; break;
			case 5:
		 		name = "nosensor"; break;
			case 6:
		 		name = "sensorLandscape"; break;
			case 7:
		 		name = "sensorPortrait"; break;
			case 8:
		 		name = "reverseLandscape"; break;
			case 9:
		 		name = "reversePortrait"; break;
			case 10:
		 		name = "fullSensor"; break;
			case 11:
		 		name = "userLandscape"; break;
			case 12:
		 		name = "userPortrait"; break;
			case 13:
		 		name = "fullUser"; break;
			case 14:
		 		name = "locked"; break;
			default:
				name = String.format("0x%08X", new Integer(value));
		}
		return name;
	}
	
	public static String launchModeName(int value) {
		String name;
		switch (value) {
			case 0:
		 		name = "standard"; break;
			case 1:
		 		name = "singleTop"; break;
			case 2:
		 		name = "singleTask"; break;
			case 3:
		 		name = "singleInstance"; break;
			default:
				name = String.format("0x%08X", new Integer(value));
		}
		return name;
	}
	
	/**
	 * Tests each known bit and emits names in the order of these checks, not in bit order; for
	 * example, 0x1480 gives "density|orientation|screenSize". Bits with no check, such as 0x10000,
	 * are dropped without trace.
	 */
	public static String configChangesName(int config) {
		List<String> list = new ArrayList<String>();
		if ((config & 0x1000) != 0) {
			list.add("density");
		}
		if ((config & 0x40000000) != 0) {
			list.add("fontScale");
		}
		if ((config & 0x10) != 0) {
			list.add("keyboard");
		}
		if ((config & 0x20) != 0) {
			list.add("keyboardHidden");
		}
		if ((config & 0x2000) != 0) {
			list.add("layoutDirection");
		}
		if ((config & 0x4) != 0) {
			list.add("locale");
		}
		if ((config & 0x1) != 0) {
			list.add("mcc");
		}
		if ((config & 0x2) != 0) {
			list.add("mnc");
		}
		if ((config & 0x40) != 0) {
			list.add("navigation");
		}
		if ((config & 0x80) != 0) {
			list.add("orientation");
		}
		if ((config & 0x100) != 0) {
			list.add("screenLayout");
		}
		if ((config & 0x400) != 0) {
			list.add("screenSize");
		}
		if ((config & 0x800) != 0) {
			list.add("smallestScreenSize");
		}
		if ((config & 0x8) != 0) {
			list.add("touchscreen");
		}
		if ((config & 0x200) != 0) {
			list.add("uiMode");
		}
		return StringUtils.join(list, "|");
	}
	
	/**
	 * Splits the mode into the adjust part (mask 0xf0) and the state part (mask 0x0f) and names
	 * each one separately. For example, 0x12 gives "adjustResize|stateHidden", while a zero part
	 * adds nothing, so 0x20 gives just "adjustPan". Bits above 0xff are ignored.
	 */
	public static String softInputModeName(int mode) {
		int adjust = mode & 0xf0;
		int state = mode & 0x0f;
		List<String> list = new ArrayList<String>(2);
		switch (adjust) {
			case 0:
		 		break;
			case 16:
		 		list.add("adjustResize");
		 		break;
			case 32:
		 		list.add("adjustPan");
		 		break;
			case 48:
		 		list.add("adjustNothing");
		 		break;
			// Any other adjust value, such as 0x40, is written in hex instead of as a name.
			default:
		 		list.add(String.format("0x%08X", new Integer(adjust)));
		}
		switch (state) {
			case 0:
		 		break;
			case 1:
		 		list.add("stateUnchanged");
		 		break;
			case 2:
		 		list.add("stateHidden");
		 		break;
			case 3:
		 		list.add("stateAlwaysHidden");
		 		break;
			case 4:
		 		list.add("stateVisible");
		 		break;
			case 5:
		 		list.add("stateAlwaysVisible");
		 		break;
			default:
		 		list.add(String.format("0x%08X", new Integer(state)));
		}
		return StringUtils.join(list, "|");
	}
	
	/**
	 * Names the flag bits 0x10 and 0x20 first and then clears them, so the remainder can match the
	 * base levels; for example, 0x12 gives "system|signature". Any other set bit leaves an
	 * unmatched remainder, so 0x102 gives "0x00000102".
	 */
	public static String permissionProtectionName(int protectionLevel) {
		List<String> list = new ArrayList<String>(3);
		if ((protectionLevel & 0x10) != 0) {
			// XOR clears the bit here because the check above has just shown it is set.
			protectionLevel ^= 0x10;
			list.add("system");
		}
		if ((protectionLevel & 0x20) != 0) {
			protectionLevel ^= 0x20;
			list.add("development");
		}
		switch (protectionLevel) {
			case 0:
				list.add("normal"); break;
			case 1:
				list.add("dangerous"); break;
			case 2:
				list.add("signature"); break;
			case 3:
				list.add("signatureOrSystem"); break;
			default:
		 		list.add(String.format("0x%08X", new Integer(protectionLevel)));
		}
		return StringUtils.join(list, "|");
	}
	
	public static String installLocationName(int value) {
		String name;
		switch (value) {
			case 0:
		 		name = "auto"; break;
			case 1:
		 		name = "internalOnly"; break;
			case 2:
		 		name = "preferExternal"; break;
			default:
				name = String.format("0x%08X", new Integer(value));
		}
		return name;
	}
	
	/**
	 * Cases cover 0 through 8; anything else, including -1, is shown in hex as "0xFFFFFFFF".
	 */
	public static String appCategoryName(int value) {
		String name;
		switch (value) {
		case 0:
			name = "game";
			break;
		case 1:
			name = "audio";
			break;
		case 2:
			name = "video";
			break;
		case 3:
			name = "image";
			break;
		case 4:
			name = "social";
			break;
		case 5:
			name = "news";
			break;
		case 6:
			name = "maps";
			break;
		case 7:
			name = "productivity";
			break;
		case 8:
			name = "accessibility";
			break;
		default:
			name = String.format("0x%08X", new Integer(value));
			break;
		}
		return name;
	}
	
	/**
	 * Only single flags have names; a combined value such as 3 (dataSync plus mediaPlayback) falls
	 * through to the hex form "0x00000003".
	 */
	public static String foregroundServiceTypeName(int value) {
		String name;
		switch (value) {
		case 1:
			name = "dataSync";
			break;
		case 2:
			name = "mediaPlayback";
			break;
		case 4:
			name = "phoneCall";
			break;
		case 8:
			name = "location";
			break;
		case 16:
			name = "connectedDevice";
			break;
		case 32:
			name = "mediaProjection";
			break;
		case 64:
			name = "camera";
			break;
		case 128:
			name = "microphone";
			break;
		default:
			name = String.format("0x%08X", new Integer(value));
			break;
		}
		return name;
	}
	
	public static String nightModeName(int value) {
		String name;
		switch (value) {
		case -1:
			name = "default";
			break;
		case 0:
			name = "never";
			break;
		case 1:
			name = "always";
			break;
		default:
			name = String.format("0x%08X", new Integer(value));
			break;
		}
		return name;
	}
	
	public static String uiOptionsName(int value) {
		String name;
		switch (value) {
		case 0:
			name = "none";
			break;
		case 1:
			name = "splitActionBarWhenNarrow";
			break;
		default:
			name = String.format("0x%08X", new Integer(value));
			break;
		}
		return name;
	}
	
}

package com.bramevia.uuttools;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Number and command text helpers. A command is its bytes as two hex digits, joined by single
 * spaces: "26 03 00 0b b8".
 */
public class UOpLangUtil {

	/**
	 * value as two hex digits: 7 gives "07".
	 */
	public static String oct2Hex(int value) {
		// Lowercase digits. Values over 255 give more than two digits, and negatives give eight:
		// -1 gives "ffffffff".
		String hex = Integer.toHexString(value);
		return hex.length() < 2 ? "0" + hex : hex;
	}

	/**
	 * Eight bits as two hex digits: "00011111" gives "1f".
	 */
	public static String bin2Hex(String bits) {
		// More than eight bits give more than two digits.
		return oct2Hex(Integer.parseInt(bits, 2));
	}

	/**
	 * Bytes start to end - 1 of command, joined by single spaces.
	 */
	public static String subString(String command, int start, int end) {
		// end is exclusive: ("26 03 00", 1, 3) gives "03 00". An end past the last byte throws
		// ArrayIndexOutOfBoundsException.
		String[] bytes = command.split(" ");
		StringBuffer buffer = new StringBuffer();
		for (int i = start; i < end; i++) {
			if (i > start) {
				buffer.append(" ");
			}
			buffer.append(bytes[i]);
		}
		return buffer.toString();
	}

	/**
	 * a of b as a whole percent, "35%"; "0%" when b is 0.
	 */
	public static String formatPercent(float a, float b) {
		if (b == 0) {
			return "0%";
		}
		// 7 of 20 gives "35%"; halves round up.
		return Math.round(a * 100 / b) + "%";
	}

	/**
	 * value rounded half up to scale decimals.
	 */
	public static String round(double value, int scale) {
		// valueOf goes through the double's shortest text, so 2.675 at scale 2 gives "2.68".
		return BigDecimal.valueOf(value).setScale(scale, RoundingMode.HALF_UP).toPlainString();
	}
}

/*
 * Builds band commands as strings of space-separated two-digit hex bytes. buildBitCommand returns
 * a fixed-size command. buildPersonalDataCommand and buildPhoneNumberCommand each assemble a
 * payload and wrap it in a header byte, a length byte from hexCount and an XOR byte from
 * xorChecksum; the length and XOR are computed over the payload alone.
 */
package com.ralnerix.utils;

import android.util.Log;

import com.ralnerix.wrist.entity.User;
import com.bramevia.uuttools.UOpLangUtil;

public final class CommandBuilder {

	/**
	 * startIndex must be 1 to 8, because it places a single 1 at position startIndex - 1 of an
	 * eight-character bit string and other values make substring throw. For 3 the string is
	 * 00100000, reversed to 00000100 before bin2Hex, so index 1 becomes the last character. The
	 * result is F1 02, that byte, and six 00 bytes.
	 */
	public static String buildBitCommand(int startIndex) {
		StringBuffer buffer = new StringBuffer();
		StringBuffer deleteCharAt = buffer.append("00000000".substring(0,
				startIndex - 1)
				+ 1
				+ "00000000".substring(startIndex, "00000000".length()));
		String bin2Hex = UOpLangUtil.bin2Hex(deleteCharAt.reverse().toString());
		StringBuffer hexFormatBuffer = new StringBuffer();
		hexFormatBuffer.append("F1 02 ");
		hexFormatBuffer.append(bin2Hex + " 00");
		hexFormatBuffer.append(" 00 00 00 00 00");
		return hexFormatBuffer.toString();
	}

	/**
	 * Build command which related to user's personal data
	 *
	 * @param personalData
	 *            the object of User
	 * @param dailySteps
	 *            daylySteps curent goal
	 * @return the result is according to the protocol
	 */
	public static String buildPersonalDataCommand(User personalData,
			int dailySteps) {
		StringBuffer dataBuffer = new StringBuffer();
		StringBuffer appendingBuffer = new StringBuffer();
		// Thirty-three zero bytes come before the user fields.
		appendingBuffer.append("00 00 00 00 00 ")
				.append("00 00 00 00 00 ")
				.append("00 00 00 00 00 ")
				.append("00 00 00 00 00 ")
				.append("00 00 00 00 00 00 ").append("00 00 00 00 00 00 00 ");

		dataBuffer.append(appendingBuffer);

		dataBuffer.append(UOpLangUtil.oct2Hex(personalData.getGender()))
				.append(" ");

		dataBuffer.append(UOpLangUtil.oct2Hex(personalData.getHeight()))
				.append(" ");

		dataBuffer.append(UOpLangUtil.oct2Hex(personalData.getWeight()))
				.append(" ");

		dataBuffer.append(UOpLangUtil.oct2Hex(personalData.getStride()))
				.append(" ");

		dataBuffer.append(UOpLangUtil.oct2Hex(personalData.getRunStride()))
				.append(" ");

		dataBuffer.append("00 00 00 00 ");

		StringBuffer stepsBuffer = new StringBuffer();
		// Steps are sent as three bytes, high byte first: 10000 is 2710 in hex, padded to 002710
		// and sent as 00 27 10.
		if (dailySteps != 0) {
			String steps = Integer.toHexString(dailySteps);
			int inserLength = 6 - steps.length();
			StringBuffer stringBuffer = new StringBuffer();
			if (inserLength != 0) {
				for (int i = 0; i < inserLength; i++) {
					stringBuffer.append("0");
				}
				stringBuffer.append(steps);
			}

			for (int i = 0; i < 3; i++) {
				String singleStep = stringBuffer.substring(i * 2, i * 2 + 2);
				stepsBuffer.append(singleStep).append(" ");
			}
		} else {
			stepsBuffer.append("00 00 00 ");
		}

		dataBuffer.append(stepsBuffer);

		dataBuffer.append(UOpLangUtil.oct2Hex(0)).append(" ");

		dataBuffer.append(UOpLangUtil.oct2Hex(0));

		// The length and checksum are taken before the 83 header is added, so they cover the
		// payload only.
		String toHexFormatString = hexCount(dataBuffer.toString());

		String xorToHexString = xorChecksum(dataBuffer.toString());

		StringBuffer finalBuffer = new StringBuffer();
		finalBuffer.append("83 ").append(toHexFormatString).append(" ")
				.append(dataBuffer).append(" ").append(xorToHexString);

		Log.i("CommandUtils", "个人数据命令：" + finalBuffer.toString());

		return finalBuffer.toString();
	}

	/**
	 * Trims the string, XORs every space-separated hex token and returns the result as lower-case
	 * hex padded to two digits; for 01 02 04 it returns 07.
	 */
	public static String xorChecksum(String hexFormatContent) {
		String[] hexArrays = hexFormatContent.trim().split(" ");
		int checksum = 0;
		for (int i = 0; i < hexArrays.length; i++) {
			checksum ^= Integer.valueOf(hexArrays[i], 16);
		}

		String hexString = Integer.toHexString(checksum);

		hexString = hexString.length() == 1 ? "0" + hexString : hexString;
		return hexString;
	}

	/**
	 * Build phone number command
	 *
	 * @param phoneNum
	 *            the number of phone
	 *
	 * @return the result is according to the protocol
	 */
	public static String buildPhoneNumberCommand(String phoneNum) {
		// only the digits are sent: "+", "-" and spaces are left out
		phoneNum = phoneNum.replaceAll("[^0-9]", "");
		// The first payload byte is the digit count, followed by one byte per digit, each
		// converted by toHexByte.
		String lengthByte = toHexByte(String.valueOf(phoneNum.length()));
		StringBuffer numBuffer = new StringBuffer();
		numBuffer.append(lengthByte).append(" ");
		for (int i = 0; i < phoneNum.length(); i++) {
			numBuffer.append(toHexByte(phoneNum.substring(i, i + 1))).append(
					" ");
		}

		String lengthString = hexCount(numBuffer.toString());

		StringBuffer finalBuffer = new StringBuffer();
		finalBuffer.append("FD").append(" ").append(lengthString).append(" ")
				.append(numBuffer);

		// Example: 123 gives the payload 03 01 02 03, length 04 and checksum 03^01^02^03 = 01, so
		// the command is FD 04 03 01 02 03 01.
		String checkSum = xorChecksum(numBuffer.toString());

		finalBuffer.append(checkSum);

		Log.e("CommandUtils", "phoneNumber:" + finalBuffer.toString());
		return finalBuffer.toString();
	}

	private static String hexCount(String command) {
		// A trailing space adds no token because split drops trailing empty strings, so 03 01 02
		// 03 followed by a space counts as 4.
		String lengthByte = Integer.toHexString(command.split(" ").length);
		lengthByte = lengthByte.length() == 1 ? "0" + lengthByte : lengthByte;
		return lengthByte;
	}

	private static String toHexByte(String param) {
		// Parses param as a decimal integer and returns lower-case hex padded to at least two
		// digits; 12 becomes 0c.
		String string = Integer.toHexString(Integer.valueOf(param));
		string = string.length() == 1 ? "0" + string : string;
		return string;
	}

}

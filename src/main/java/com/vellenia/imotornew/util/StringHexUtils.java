package com.vellenia.imotornew.util;

/**
 * 十六进制字符串、字节与二进制位之间的转换
 */
public class StringHexUtils {

	/**
	 * Two upper-case hex characters a byte: {0xAA, 0x01} gives "AA01".
	 */
	public static String Bytes2HexString(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte value : b) {
			sb.append(String.format("%02X", value & 0xff));
		}
		return sb.toString();
	}

	/**
	 * One hex byte to its 8 bits, index 0 the most significant: "16" gives {0,0,0,1,0,1,1,0}.
	 */
	public static byte[] hexToBitBytes(String hex) {
		String bits = ByteUtils.byteToBit((byte) Integer.parseInt(hex, 16));
		byte[] re = new byte[8];
		for (int i = 0; i < 8; i++) {
			re[i] = (byte) (bits.charAt(i) - '0');
		}
		return re;
	}

	/**
	 * Hex text to bytes, two characters a byte: "AB01" gives {0xAB, 0x01}.
	 */
	public static byte[] hexStr2Bytes(String hex) {
		byte[] re = new byte[hex.length() / 2];
		for (int i = 0; i < re.length; i++) {
			re[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		}
		return re;
	}

	public static byte[] hexString2Bytes(String hex) {
		return hexStr2Bytes(hex);
	}

	public static int sixteenStr2Ten(String hex) {
		return Integer.parseInt(hex, 16);
	}

	/**
	 * Eight binary digits a byte: "10111011" gives "BB".
	 */
	public static String binaryString2hexString(String binary) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i + 8 <= binary.length(); i += 8) {
			sb.append(ten2Sixteen(Integer.parseInt(binary.substring(i, i + 8), 2)));
		}
		return sb.toString();
	}

	/**
	 * At least two hex digits: 8 gives "08".
	 */
	public static String ten2Sixteen(int value) {
		return String.format("%02X", value);
	}
}

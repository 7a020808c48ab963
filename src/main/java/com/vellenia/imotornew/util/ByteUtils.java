/*
 * Converts ints to and from little- or big-endian byte arrays, XORs one-byte hex strings to build
 * a check value, and compares or prints bytes. getCheckStr splits a hex string into two-character
 * bytes and folds them left to right with the string xor, while the byte-array helpers work
 * element by element.
 */
package com.vellenia.imotornew.util;

import java.util.ArrayList;
import java.util.List;

/**
 * 字节与校验相关的工具类
 */
public class ByteUtils {
	
	/**
	 * Little-endian, b[0] being the lowest byte; the masks undo Java's sign extension of negative
	 * bytes, so {0xFF,0,0,0} gives 255, not -1. Needs at least four elements.
	 */
	public static int getIntOf4(byte[] b){
		return (b[0] & 0x000000ff)
				| ((b[1] << 8) & 0x0000ff00)
				| ((b[2] << 16) & 0x00ff0000)
				| ((b[3] << 24) & 0xff000000);
	}
    public static int getIntOf2(byte[] b){
    	return (b[0] & 0x000000ff)                
                | ((b[1] << 8) & 0x0000ff00);
    }	
    /**
     * Big-endian counterpart of getIntOf2: {0x01,0x02} gives 0x0102 = 258, where getIntOf2 gives
     * 0x0201 = 513.
     */
    public static int getIntOf2_1(byte[] b){
    	return (b[1] & 0x000000ff)                
                | ((b[0] << 8) & 0x0000ff00);
    }  

	/**
	 * Inverse of getIntOf4: 513 becomes {0x01,0x02,0,0}.
	 */
	public static byte[] getBytesTo4(int value) {
    	return new byte[] { (byte) (value & 0x000000ff),(byte)((value & 0x0000ff00) >> 8),(byte)((value & 0x00ff0000) >> 16),(byte)((value & 0xff000000) >> 24)};
	}	
	/**
	 * Returns four elements holding the low byte at index 0 and the next at index 1; indexes 2 and
	 * 3 stay zero and higher bits of value are dropped.
	 */
	public static byte[] getBytesTo2(int value) {
		byte[] result = new byte[4];
		result [0]= (byte)(value & 0x000000ff);
		result[1] = (byte)((value & 0x0000ff00) >> 8);
    	return result;
	}	
	
	/**
	 * Same four-element layout, but the higher of the two bytes goes to index 0.
	 */
	public static byte[] getBytesTo2_1(int value) {
		byte[] result = new byte[4];
		result [1]= (byte)(value & 0x000000ff);
		result[0] = (byte)((value & 0x0000ff00) >> 8);
    	return result;
	}
	
     //异或        
	public static String xor(String strHex_X,String strHex_Y){
		// Each input is parsed as hex and left-padded to eight binary digits, so one-byte values
		// are expected; the result is lower-case hex with no leading zero, e.g. "0f" with "0a"
		// gives 00000101, returned as "5".
		String anotherBinary=Integer.toBinaryString(Integer.valueOf(strHex_X,16));		
		String thisBinary=Integer.toBinaryString(Integer.valueOf(strHex_Y,16));		
		String result = "";		
		if (anotherBinary.length() != 8){
			for (int i = anotherBinary.length(); i <8; i++) {
				anotherBinary = "0" + anotherBinary;
			}
		}

		if (thisBinary.length() != 8) {
			for (int i = thisBinary.length(); i < 8; i++) {
				thisBinary = "0" + thisBinary;
			}
		}		
		for(int i = 0; i < anotherBinary.length(); i++){
			
			if (thisBinary.charAt(i) == anotherBinary.charAt(i))

				result += "0";

			else

				result += "1";
		}
		return Integer.toHexString(Integer.parseInt(result, 2));
	}
	
	
	/**
	 * 获取校验位
	 * @param dataStr 十六进制字符串
	 * @return 校验位
	 */
	public static String getCheckStr(String dataStr){
		List<String> dataStrList = new ArrayList<String>();
		//长度为奇数时无法按两位分组，直接返回null
		int length = dataStr.length();
		if(!(length % 2 == 0)){
			return null;
		}
		// For "010203" the pairs are 01, 02, 03; 01 xor 02 gives "3", then "3" xor 03 gives "0".
		for (int i = 0; i < length / 2; i++) {
			dataStrList.add(dataStr.substring(i * 2, i * 2 + 2));
		}	
		return getCheckStr(dataStrList);
	}
	/**
	 * 获取校验位
	 * @param dataStrList 两位一组的十六进制字符串
	 * @return 校验位
	 */
	public static String getCheckStr(List<String> dataStrList){
		// A null or empty list gives null; a single element is returned as given, unparsed,
		// keeping its case and any leading zero.
		if(dataStrList != null && dataStrList.size() != 0){
			String old = dataStrList.get(0);
			for (int i = 1; i < dataStrList.size(); i++) {
				String newStr = dataStrList.get(i);
				old = xor(old, newStr);
			}
			return old;
		}
		return null;
	}
	
    public	static byte[] xor(byte[] byte1,byte[] byte2){
		// Output length follows byte1, so byte2 must be at least as long.
		byte[] result =new byte[byte1.length];
	for(int i = 0; i < byte1.length; i++){
			result[i]=(byte) (byte1[i] ^ byte2[i]);
		}
		return result;
	}	
	public static boolean byteEq(byte[] byte1,byte[] byte2){
		boolean result=false;
		// Returns false as soon as the lengths or any element differ; two empty arrays count as
		// equal.
		if(byte1.length==byte2.length){
			for(int i = 0; i < byte1.length; i++){
				if (byte1[i] != byte2[i])
					return result;				
			}
			    result=true;
		}
		return result;
	}
	/**
     * 传入一个字节,将转换为8位2进制值,短的自动补0,按高位在前返回
     */
    public static String byteToBit(byte b){
        byte i1,i2,i3,i4,i5,i6,i7,i8;
        i1 = (byte)((b >> 7) & 0x1);  
        i2 = (byte)((b >> 6) & 0x1);    
        i3 = (byte)((b >> 5) & 0x1);    
        i4 = (byte)((b >> 4) & 0x1);  
        i5 = (byte)((b >> 3) & 0x1);    
        i6 = (byte)((b >> 2) & 0x1);    
        i7 = (byte)((b >> 1) & 0x1);    
        i8 = (byte)((b >> 0) & 0x1); 
        
        // Each shift is masked to one bit, so negative bytes work too: (byte)0xA5 gives
        // "10100101".
        String str = "" + i1+i2+i3+i4+i5+i6+i7+i8;
        return str;
    }
    
}

/*
 * Truncates toward zero instead of rounding: doubleDot2(3.456) gives 3.45 and doubleDot1(-1.29)
 * gives -1.2.
 */
package com.vellenia.imotornew.util;

public class FormatUtil {
	
	public static double doubleDot2(double d){
		return (int)(d*100)/100d;
	}
	public static double doubleDot1(double d){
		return (int)(d*10)/10d;
	}

}

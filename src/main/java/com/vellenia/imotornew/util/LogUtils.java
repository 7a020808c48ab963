/*
 * Forwards to android.util.Log only while the matching public static flag is on; ERROR starts
 * false, so error() writes nothing until a caller sets it. The Class overloads pass the class's
 * simple name as the tag.
 */
package com.vellenia.imotornew.util;

import android.util.Log;

public class LogUtils {
	/**
	 * These flags can be changed at run time and affect every caller at once.
	 */
	public static boolean DEBUG = true;
	public static boolean INFO = true;
	public static boolean WARN = true;
	public static boolean ERROR = false;
	public static void debug(String tag,String msg){
		if (DEBUG) {
			Log.d(tag, msg);
		}
	}
	
	public static void info(String tag,String msg){
		if (INFO) {
			Log.i(tag, msg);
		}
	}
	
	public static void warn(String tag,String msg,Throwable tr){
		if (WARN) {
			Log.w(tag, msg, tr);
		}
	}
	
	public static void error(String tag,String msg,Throwable tr){
		if (ERROR) {
			Log.e(tag, msg, tr);
		}
	}
	
	public static void debug(Class tag,String msg){
		debug(tag.getSimpleName(), msg);
	}
	
	public static void info(Class tag,String msg){
		info(tag.getSimpleName(), msg);
	}
	
	public static void warn(Class tag,String msg,Throwable tr){
		warn(tag.getSimpleName(), msg, tr);
	}
	
	public static void error(Class tag,String msg,Throwable tr){
		error(tag.getSimpleName(), msg, tr);
	}
}

package com.vellenia.imotornew.util;

/**
 * Each method takes the tag as a String or a Class. The warn and error forms also take a
 * Throwable.
 */
public class LogUtils {
	public static boolean DEBUG = true;
	public static boolean INFO = true;
	public static boolean WARN = true;
	public static boolean ERROR = false;
	public static void debug(String tag,String msg){
	}
	
	public static void info(String tag,String msg){
	}
	
	public static void warn(String tag,String msg,Throwable tr){
	}
	
	public static void error(String tag,String msg,Throwable tr){
	}
	
	public static void debug(Class tag,String msg){
	}
	
	public static void info(Class tag,String msg){
	}
	
	public static void warn(Class tag,String msg,Throwable tr){
	}
	
	public static void error(Class tag,String msg,Throwable tr){
	}
}

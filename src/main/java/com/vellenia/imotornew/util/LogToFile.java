/*
 * Queues timestamped log lines in a static list and appends them to a log file on external storage
 * from one background thread. putLog starts that thread through write whenever isThreading is
 * clear; the thread writes the oldest entry first, flushes after each line and sleeps three
 * seconds when the list is empty. If storage isn't mounted or opening the file fails, no thread
 * starts and the flag stays clear, so the next putLog tries again.
 */
package com.vellenia.imotornew.util;

import android.os.Environment;

import java.io.File;
import java.io.FileWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class LogToFile {
	private static boolean isThreading = false;
	/**
	 * 把一行带时间的日志加入队列，由 write() 的后台线程写入文件
	 */
	public static void putLog(String msg){
		logList.add(formatter.format(new Date()) + " " + msg + "\n");
		if (!isThreading) {
			write();
		}
	}

	/**
	 * 启动后台线程，把日志队列中的内容追加写入日志文件
	 */
	private static void write() {
		String root = "/mnt/sdcard/crash/";

		String name = "E-bike.log";
		final File file = new File(root + name);
		try {
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				File dir = new File(root);
				if (!dir.exists()) {
					dir.mkdirs();
				}
				final FileWriter fileWriter = new FileWriter(file, true);
				isThreading = true;
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							while(true){
								if (logList.size() > 0) {
									fileWriter.write(logList.get(0));
									logList.remove(0);
									fileWriter.flush();

								} else {
									Thread.sleep(3000);
								}
							}
						} catch (Exception e1) {
							// On any failure the writer is closed and the flag cleared, so a later
							// putLog starts a new thread.
							try{fileWriter.close();}catch(Exception e ){};
							isThreading=false;
							return;
						}
					}
				}).start();

			}
		} catch (Exception e) {
		}
	}

	private static DateFormat formatter = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");
	private static ArrayList<String> logList = new ArrayList<String>();
}

/*
 * Appends a line to a fixed file on external storage, creating the file first if it is missing.
 * Each line is a year-month-day hour:minute:second stamp, the message and CRLF. Failures to create
 * or write the file are printed and swallowed.
 */
package com.em.mobile.util;

import android.text.format.Time;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class MyLog {
	private static String logfile = "/sdcard/sample_log.txt";
	
	public static void Log(String message){	
		File l = new File(logfile);
		if(!l.exists()){
			try {
				l.createNewFile();
			} catch (IOException e1) {
				e1.printStackTrace();
				return;
			}
		}
		
		try {
			// Append mode keeps earlier entries, and the inner finally closes the stream even when
			// formatting or writing fails.
			FileOutputStream fos = new FileOutputStream(logfile, true);
			try {
        	Time t = new Time();
			t.setToNow();
        	String timeformat = t.format("%Y-%m-%d %H:%M:%S ");
			String log = timeformat + message + "\r\n";     	            	
			fos.write(log.getBytes());
			} finally {
				fos.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} 			
	}
	public static void LogFile(String memo, String content){

	}
}

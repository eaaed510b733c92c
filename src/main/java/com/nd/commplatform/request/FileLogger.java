/*
 * Static logger. When logging is enabled, each message goes to android Log at the matching level,
 * or, when file logging is also on, "time:class:message" plus CRLF is appended to a text file
 * through one shared RandomAccessFile. The first file write lazily creates the file and stream.
 * close releases the stream but does not reset the fields.
 */
package com.nd.commplatform.request;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Date;

public class FileLogger {
	
	private static String logPath = "/sdcard/sns/log.txt";
	
	private static RandomAccessFile logStream = null;
	
	private static File logFile = null;
	
	private static boolean fileLogEnabled = false;
	
	private static boolean loggingEnabled = false;

	public static boolean isEnabled () {
		
		return loggingEnabled;
	}
	
	public static void setEnabled (boolean enabled) {
		
		loggingEnabled = enabled;
	}
	public static boolean isFileLogEnabled () {
		
		return fileLogEnabled;
	}
	
	public static void setFileLogEnabled ( boolean enabled) {
		
		fileLogEnabled = enabled; 
	}
	
	public static void close() {
		
		if (logStream != null) {

			try {
				logStream.close();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
	}
	
	private static void initLogFile(Context context) {

		try {
		logFile = new File(logPath);
		} catch ( Exception ex) {
			ex.printStackTrace();
			
			logPath = context.getFilesDir().getPath() + "/log.txt";
			logFile = new File(logPath);
		}
		
		// A newly created file starts with the three UTF-8 byte-order-mark bytes; an existing file
		// is left untouched.
		if ( !logFile.exists()) {
			
			try {
				
				logFile.createNewFile();
				
				logStream = new RandomAccessFile(logPath, "rw");
				
				logStream.write(0xEF);
				logStream.write(0xBB);
				logStream.write(0xBF);
			} catch (IOException ex) {
				
				ex.printStackTrace();
			}
		}
	}
	
	/**
	 * loggingEnabled gates every message; fileLogEnabled only chooses between Log and the file.
	 * The context is used only when the log file is first set up.
	 */
	public static void debug(String className, String msg, Context context) {

		if (!loggingEnabled)
			return;
		if ( !fileLogEnabled) {
			
			Log.d(className, msg);
			
			return;
		}
		
		writeToFile(className, msg, context);
	}
	
	public static void warn(String className, String msg, Context context) {

		if (!loggingEnabled)
			return;
		
		
		if ( !fileLogEnabled) {
			
			Log.w(className, msg);
			
			return;
		}
		
		writeToFile(className, msg, context);
	}
	
	public static void error(String className, String msg, Context context) {

		if (!loggingEnabled)
			return;
		
		
		if ( !fileLogEnabled) {
			
			Log.e(className, msg);
			
			return;
		}
		
		writeToFile(className, msg, context);
	}
	
	public static void info(String className, String msg, Context context) {

		if (!loggingEnabled)
			return;
		
		
		if ( !fileLogEnabled) {
			
			Log.i(className, msg);
			
			return;
		}
		
		writeToFile(className, msg, context);
	}
	
	
	public static void verbose(String className, String msg, Context context) {

		if (!loggingEnabled)
			return;
		
		
		if ( !fileLogEnabled) {
			
			Log.v(className, msg);
			
			return;
		}
		
		writeToFile(className, msg, context);
	}
	
	private static void writeToFile(String className, String msg, Context context) {
		
		if (logFile == null) {
			initLogFile(context);
		}
		
		// The stream may already be open from initLogFile; otherwise it is opened here, and if
		// that fails the message is dropped.
		if ( logStream == null) {
			try {
				logStream = new RandomAccessFile(logPath, "rw");
				
			} catch (FileNotFoundException ex) {

				ex.printStackTrace();
				
				return;
			}
		}
		
		// Seeking to the current file length makes every write an append, so earlier entries are
		// kept across opens.
		int pos = Integer.parseInt(String.valueOf(logFile
				.length()));
		
		try {
			
			logStream.seek(pos);
			
		} catch (IOException ex) {
			
			ex.printStackTrace();
		}
		
		try {
			
			// Locking on logFile keeps a message and its line break together when several threads
			// write.
			synchronized (logFile) {
			
				String text = formatNow() + ":" + className + ":"
				+ msg;
					
				// getBytes() uses the platform default charset.
				logStream.write(text.getBytes());
			
				logStream.write("\r\n".getBytes());
			}
		} catch (UnsupportedEncodingException ex) {

			
		} catch (IOException ex) {
			
		}
		
	}
	
	/**
	 * Fields are not zero-padded and the month is shifted from Calendar's 0-based index; a time of
	 * 09:05:03 prints as "9:5:3", and month index 0 prints as 1.
	 */
	public static String formatNow() {
		
		Calendar calendar = Calendar.getInstance();
		Date now = new Date(System.currentTimeMillis());
		calendar.setTime(now);
		
		StringBuilder format = new StringBuilder(20);
		format.append(calendar.get(Calendar.YEAR));
		format.append("-");
		format.append(calendar.get(Calendar.MONTH) + 1); 
		format.append("-");
		format.append(calendar.get(Calendar.DAY_OF_MONTH));
		format.append(" ");
		format.append(calendar.get(Calendar.HOUR_OF_DAY));
		format.append(":");
		format.append(calendar.get(Calendar.MINUTE));
		format.append(":");
		format.append(calendar.get(Calendar.SECOND));
		
		return format.toString();
	}
	

}

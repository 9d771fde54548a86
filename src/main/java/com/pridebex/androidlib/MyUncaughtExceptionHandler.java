/*
 * Uncaught-exception handler that writes the crash timestamp and stack trace to a fixed-name file
 * in the app's internal files directory. When external storage is mounted, it also writes the file
 * to a Download folder under the app's external data directory. It then passes the crash to the
 * handler that was the default when it was constructed.
 */
package com.pridebex.androidlib;

import android.os.Build;
import android.os.Environment;
import android.text.format.Time;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

public class MyUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

	public static final String EXCEPTION_FILE_NAME = "phone_exception.txt";
	public static final String EXCEPTIONS_FILE_PREFIX = "phone_exception_";
	public static final String EXCEPTIONS_FILE_EXTENSION = ".txt";
	/**
	 * Captured in the constructor, so it is whichever handler was the default at that moment, not
	 * at crash time.
	 */
	private Thread.UncaughtExceptionHandler defaultUEH;

	public MyUncaughtExceptionHandler() {
		this.defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
	}

	public void uncaughtException(Thread t, Throwable e) {
		
		Time tm = new Time();
		tm.setToNow();
		// format3339(false) gives the full date and time rather than a date only.
		String timestamp = tm.format3339(false);
		
		final Writer result = new StringWriter();
		final PrintWriter printWriter = new PrintWriter(result);
		e.printStackTrace(printWriter);
		String stacktrace = result.toString();
		printWriter.close();
		String filename;

		String internaldir = "/data/data/com.pridebex.phoneandroid/files";
		
		// app specific directory on external storage
		String external_directory = Environment.getExternalStorageDirectory() + "/Android/data/com.pridebex.phoneandroid/files/Download";
		
		filename = EXCEPTIONS_FILE_PREFIX+timestamp+EXCEPTIONS_FILE_EXTENSION;
		
		// internal directory
		try {
			File f = new File(internaldir + "/"+ EXCEPTION_FILE_NAME);

			// Each crash overwrites the file, so only the latest trace is kept.
			BufferedWriter bos = new BufferedWriter(new FileWriter(f.getPath(), false)); // false means no append
			bos.write(timestamp);
			bos.newLine();
			bos.write(stacktrace);
			bos.flush();
			bos.close();
			// Build.VERSION.SDK is the API level as a string. With ownerOnly set to false, the
			// file is made readable and writable by all users.
			if (Integer.parseInt(Build.VERSION.SDK) >= 9) {
				f.setReadable(true, false);
				f.setWritable(true, false);
			}
		} catch (Exception ioe) {
			// A failed write is only printed, so the external copy and the chained handler still
			// run.
			ioe.printStackTrace();
		}
		
		// Check state of the external storage
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)) {
		    // external storage
			File external_dir = new File(external_directory);
			// The result of mkdirs is not checked; if the directory is missing, opening the file
			// below throws and is caught.
			external_dir.mkdirs();
			try {
				File f = new File(external_directory + "/"+ EXCEPTION_FILE_NAME);
	
				BufferedWriter bos = new BufferedWriter(new FileWriter(f.getPath(), false)); // false means no append
				bos.write(timestamp);
				bos.newLine();
				bos.write(stacktrace);
				bos.flush();
				bos.close();
				if (Integer.parseInt(Build.VERSION.SDK) >= 9) {
					f.setReadable(true, false);
					f.setWritable(true, false);
				}
			} catch (Exception ioe) {
				ioe.printStackTrace();
			}
		}
		
		// The crash is passed on last, after both writes have been tried.
		this.defaultUEH.uncaughtException(t, e);
	}
}

/*
 * Records an uncaught exception and then hands it to the handler that was the default when this
 * one was built. It captures the stack trace and a timestamp. It appends both to a log file in the
 * app's internal files folder and, when external storage is mounted, to a same-named file in the
 * app's external folder. If serverUrl is set, it posts them as a form. Each write or upload
 * catches its own errors, so a failed step does not stop the next one.
 */
package com.pridebex.phoneandroid;

import android.os.Environment;
import android.text.format.Time;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class MyUncaughtExceptionHandler implements
		Thread.UncaughtExceptionHandler {
	
	public static final String PACKAGE_NAME = "com.pridebex.phoneandroid";

	public static final String EXCEPTIONS_FILE_NAME = "phone_exceptions.txt";
	
	public static final String EXCEPTIONS_FILE_PREFIX = "phone_exception_";
	
	public static final String EXCEPTIONS_FILE_EXTENSION = ".txt";

	/**
	 * Captured by the constructor and called last in uncaughtException, so the platform's usual
	 * crash handling still runs after the logging.
	 */
	private Thread.UncaughtExceptionHandler defaultUEH;

	private String serverUrl;

	public MyUncaughtExceptionHandler() {
		this.defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
	}

	@Override
	public void uncaughtException(Thread t, Throwable e) {
		
		final Time tm = new Time();
		tm.setToNow();
		// format3339(false) gives the date and time in RFC 3339 form; it heads each log entry and
		// is part of the uploaded filename.
		String timestamp = tm.format3339(false);
		
		final StringWriter result = new StringWriter();
		final PrintWriter printWriter = new PrintWriter(result);
		e.printStackTrace(printWriter);
		final String stacktrace = result.toString();
		printWriter.close();
		
		final String filesDir = "/data/data/" + PACKAGE_NAME + "/files";
		final String externalDir = Environment.getExternalStorageDirectory()
				+ "/Android/data/" + PACKAGE_NAME + "/files";
		
		final String filename = EXCEPTIONS_FILE_PREFIX + timestamp
				+ EXCEPTIONS_FILE_EXTENSION;
		
		// Append exception to the internal log file
		if (filesDir != null)
			try {
				File file = new File(filesDir + "/" + EXCEPTIONS_FILE_NAME);
				// The true argument opens the file in append mode, so successive crashes
				// accumulate in one file, each as a timestamp line followed by the trace.
				BufferedWriter bos = new BufferedWriter(new FileWriter(
						file.getPath(), true));
				bos.write(timestamp);
				bos.newLine();
				bos.write(stacktrace);
				bos.flush();
				bos.close();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			File appExternalDirectory = new File(externalDir);
			// Creates the folder and any missing parents, since FileWriter does not create
			// directories; when they already exist the result is simply ignored.
			appExternalDirectory.mkdirs();
		
			// Append exception to the external log file
			try {
				File file = new File(externalDir + "/" + EXCEPTIONS_FILE_NAME);
				BufferedWriter bos = new BufferedWriter(new FileWriter(
						file.getPath(), true));
				bos.write(timestamp);
				bos.newLine();
				bos.write(stacktrace);
				bos.flush();
				bos.close();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
		
		// Send exception to server
		if (serverUrl != null) {
			DefaultHttpClient httpClient = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost(serverUrl);

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("filename", filename));
			nameValuePairs.add(new BasicNameValuePair("stacktrace", stacktrace));
			
			try {
				httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs,
						"UTF-8"));
				// The request runs synchronously on the crashing thread before delegation, and its
				// response is not read.
				httpClient.execute(httpPost);
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
		defaultUEH.uncaughtException(t, e);
	}
}

/*
 * Dumps the device log in the background to the file path given as the first parameter, then
 * copies the file named by the second parameter, if non-null, to the path in the third. Each
 * written file is passed to the service's scanFile after it is closed, so setContext must be
 * called before execute.
 */
package com.pridebex.phoneandroid;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Async task to read the device logcat data
 */
public class LogcatAsyncTask extends AsyncTask<String, Void, Void> {

	private PhoneAndroidService context;

	public void setContext(PhoneAndroidService context) {
		this.context = context;
	}

	@Override
	protected Void doInBackground(String... params) {
		
		byte[] buffer = new byte[1024];
		int read;

		// read the logcat data
		try {
			// "-d" dumps the current log and exits, so the process output ends and the copy loop
			// below terminates; "-v time" adds a timestamp to each line.
			String[] cmdLine = new String[]{"logcat", "-d", "-v", "time"};
			Process process = Runtime.getRuntime().exec(cmdLine);
			File writer = new File(params[0]);
			InputStream reader = process.getInputStream();
		
			FileOutputStream fos = new FileOutputStream(writer);
			read = reader.read(buffer);
	        // read returns -1 at end of stream, which stops the loop.
	        while(read >= 0) {
	            fos.write(buffer, 0, read);
	            read = reader.read(buffer);
	        }
	        fos.flush();      
	        fos.close();
	        process.destroy();
	        context.scanFile(params[0]);
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		}
		
		// copy the device firmware, if a source path is given
		if(params[1] != null) {
			try {
				// Reached only when params[1] is non-null; params[2] must then hold the
				// destination path.
				File inputFile = new File(params[1]);
				File outputFile = new File(params[2]);
		
		        FileInputStream fis = new FileInputStream(inputFile);
		    	FileOutputStream fos = new FileOutputStream(outputFile);

		    	read = fis.read(buffer);    	
		        while(read >= 0) {
		            fos.write(buffer, 0, read);
		            read = fis.read(buffer);
		        }
		    	fis.close();    	        
		    	fos.flush();      
		    	fos.close();
		        
		        context.scanFile(params[2]);			
			} catch (FileNotFoundException e) {
			} catch (IOException e) {
			}
		}
		return null;
	}
}

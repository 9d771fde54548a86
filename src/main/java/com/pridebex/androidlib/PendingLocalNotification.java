/*
 * Posts a local notification under a stored id after fetching its large icon from a URL on a
 * background task. If the download fails, it posts the notification without the icon. cancelNotify
 * stops the post if the task has not finished.
 */
package com.pridebex.androidlib;

import android.app.Notification;
import android.app.NotificationManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class PendingLocalNotification {
	/**
	 * Used as the notification id; set it before calling loadIconNotify.
	 */
	public int id;
	public String ref;
	
	private LoadIconTask loadIconTask = null;

	
	private class LoadIconTask extends AsyncTask<String, Void, Bitmap> {
		  
	    NotificationManager notificationManager;
	    int notif_id;
	    Notification.Builder notificationBuilder;
	      
	    public LoadIconTask(NotificationManager notificationManager, int notif_id, Notification.Builder notificationBuilder){
	        super();
	        this.notificationManager = notificationManager;
	        this.notif_id = notif_id;
	        this.notificationBuilder = notificationBuilder;
	    }    
	      
	    @Override
	    protected Bitmap doInBackground(String... args) {
	        Bitmap bmp = null;
	        try {
				// A malformed URL or any I/O failure yields null, which onPostExecute treats as no
				// icon.
				URL url = new URL(args[0]);
				try (InputStream stream = url.openConnection().getInputStream()) {
					bmp = BitmapFactory.decodeStream(stream);
				}
			} catch (MalformedURLException e) {
			} catch (IOException e) {
			}
	        return bmp;
	      }
	    
		@Override
		protected void onPostExecute(Bitmap result){
			if (result != null)
				notificationBuilder.setLargeIcon(result);
			notificationManager.notify(notif_id, notificationBuilder.build());
		}
	}
	
	
	
	public void loadIconNotify(NotificationManager notificationManager, Notification.Builder notificationBuilder, String icon_url) {
		// The id is read now, so changing id later does not affect this post.
		loadIconTask = new LoadIconTask(notificationManager, id, notificationBuilder);
		loadIconTask.execute(icon_url);
	}

	public void cancelNotify() {
		// cancel(false) does not interrupt a download in progress; it only prevents the notify
		// step.
		if (loadIconTask != null)
			loadIconTask.cancel(false);
	}
}

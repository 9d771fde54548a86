/*
 * Handles a dial request by making sure the service is running, then forwarding the request's data
 * URI to PhoneAndroidActivity and finishing. If the service is not ready yet, it shows a splash
 * image that matches the orientation, starts the service, and polls on a worker thread every 30
 * ms. Readiness is posted back to the main thread through mHandler. onDestroy sets
 * stopServiceWaiting and joins the thread, so the wait ends when the activity goes away.
 */
package com.pridebex.phoneandroid;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;


public class DialIntentActivity extends Activity
{
	private Handler 			mHandler;
	private ServiceWaitThread 	serviceWaitThread;
	/**
	 * Written on the main thread in onDestroy and read by the wait thread's loop.
	 */
	private boolean				stopServiceWaiting;
	private Configuration 		config;

	
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
    
    
        mHandler = new Handler();
        
        if (PhoneAndroidService.isReady()) 
        {
        	onServiceReady();
        } 
        else 
        {
            config = getResources().getConfiguration();
            setContentView(R.layout.launcher);
            ImageView iv = (ImageView)findViewById(R.id.image_view_launcher);
            iv.setImageResource(config.orientation == Configuration.ORIENTATION_LANDSCAPE ? R.drawable.splash_land : R.drawable.splash);
        	
            Intent service = new Intent(Intent.ACTION_MAIN)
                .setClass(this, PhoneAndroidService.class);
            startService(service);
 
        	serviceWaitThread = new ServiceWaitThread();
            serviceWaitThread.start();
        }
    }


    private class ServiceWaitThread extends Thread 
    {
        public void run() 
        {
            while (!stopServiceWaiting && !PhoneAndroidService.isReady()) 
            {
                try
                {
                       sleep(30);
                }
                catch (InterruptedException e)
                {
                       throw new RuntimeException("waiting thread sleep() has been interrupted");
                }
            }

            // Skips the post when onDestroy ended the wait, even if the service became ready at
            // the same moment.
            if (stopServiceWaiting == false)
            {
	            mHandler.post(new Runnable() 
	            {
	                public void run() 
	                {
	                	onServiceReady();
	                }
	            });
            }
        }
    }

    
    protected void onServiceReady() 
    {
		// Routes call presentation to PhoneAndroidActivity and resets outgoingCallIntentChecked to
		// false before the original data URI is forwarded.
		PhoneAndroidService.instance().setCallPresentationActivity(PhoneAndroidActivity.class);
		PhoneAndroidService.instance().outgoingCallIntentChecked = false;
		startActivity(new Intent().setClass(this, PhoneAndroidActivity.class).setData(getIntent().getData()));
		finish();
    }

    
    public synchronized void onDestroy() 
    {
    	if (serviceWaitThread != null)
    	{
	    	stopServiceWaiting = true;
	    	try 
	    	{
	    		// Blocks the main thread until the loop sees the flag, which is at most about one
	    		// 30 ms sleep.
	    		serviceWaitThread.join();
	    	} 
	    	catch (InterruptedException e) 
	    	{
	    	}
    	}
   	
        super.onDestroy();
    }
    
}

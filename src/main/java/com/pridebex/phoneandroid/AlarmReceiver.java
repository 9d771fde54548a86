/*
 * On an alarm broadcast, holds a partial wake lock while it brings up the background service, then
 * the main activity, and finally tells the service that both exist. Readiness is checked by worker
 * threads that poll every 30 ms. Each result is posted back through a Handler created in
 * onReceive, so onServiceReady and onActivityReady run on the receiving thread. The order is
 * fixed: service first, then activity, and the wake lock is released in onActivityReady.
 */
package com.pridebex.phoneandroid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.PowerManager;

public class AlarmReceiver extends BroadcastReceiver
{
	/**
	 * These fields are set on each onReceive and read by the wait threads and the posted
	 * callbacks.
	 */
	private Context				mContext;
	private Handler 			mHandler;
	private PowerManager.WakeLock	startupWakeLock;
	
	private ServiceWaitThread 	serviceWaitThread;
	private ActivityWaitThread 	activityWaitThread;

	
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		mContext = context;
	    // The Handler is bound to the looper of the thread running onReceive, and both wait
	    // threads post their results through it.
	    mHandler = new Handler();

		PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
        // The wake lock is tagged with the app name. It stays held across both waits and is
        // released only in onActivityReady.
        startupWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, context.getString(R.string.app_name));
        startupWakeLock.acquire();
        	
        if (PhoneAndroidService.isReady()) 
        {
        	onServiceReady();
        } 
        else 
        	
        {
        	startService();   	
        }
	}
		
	
	private void startService()
	{
        Intent service = new Intent(Intent.ACTION_MAIN);
        service.setClass(mContext, PhoneAndroidService.class);
        mContext.startService(service);	
        
        serviceWaitThread = new ServiceWaitThread();
        serviceWaitThread.start();
	}

    private class ServiceWaitThread extends Thread 
    {
        public void run() 
        {
            // Polls every 30 ms until the service reports ready. An interrupt aborts the thread
            // with a RuntimeException.
            while (!PhoneAndroidService.isReady()) 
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

            mHandler.post(new Runnable() 
            {
                public void run() 
                {
                	onServiceReady();
                }
            });

        }
    }


	private void onServiceReady() 
	{
	    if(PhoneAndroidActivity.instance() != null)
	    {
	        onActivityReady();
	    }
	    else
	    {
	    	// The activity is started from the service instance's context. FLAG_ACTIVITY_NEW_TASK
	    	// is needed because no activity is starting it.
	    	mContext.startActivity(new Intent()
			.setClass(PhoneAndroidService.instance(), PhoneAndroidActivity.class)
			.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	        
	        activityWaitThread = new ActivityWaitThread();
	        activityWaitThread.start();
	    }
	}
	
    private class ActivityWaitThread extends Thread 
    {
        public void run() 
        {
            // The loop also ends if the service stops being ready. In that case the posted
            // runnable calls startService again, and the whole service-then-activity sequence
            // repeats.
            while (PhoneAndroidService.isReady() && PhoneAndroidActivity.instance() == null) 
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

            mHandler.post(new Runnable() 
            {
                public void run() 
                {
    			    if(PhoneAndroidService.isReady())
    			    {
    				    onActivityReady();
    			    } 
    			    else 
    			    {
    				    startService();
    				}
                }
            });

        }
    }


	
	private void onActivityReady()
	{
    	// The service is notified first, then the wake lock taken in onReceive is released.
    	PhoneAndroidService.instance().onResetCompleted(); 
		startupWakeLock .release();			
	}
	

}

/*
 * On a connectivity broadcast, starts the service if it is not running and connectivity_autostart
 * permits it. Otherwise it passes the change to the running service.
 */
package com.pridebex.phoneandroid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ConnectivityChangeReceiver extends BroadcastReceiver 
{

	@Override
	public void onReceive(Context context, Intent intent) 
	{
		if (!PhoneAndroidService.isReady()) 
		{
			Context service_context = context;
			
			if (PhoneAndroidService.connectivity_autostart(service_context))
			{
		        Intent service = new Intent(Intent.ACTION_MAIN);
		        service.setClass(service_context, PhoneAndroidService.class);
		        service_context.startService(service);		
			}
		}
		else
		{
			PhoneAndroidService.instance().connectivityChanged();
		}
	}
	
}

/*
 * Intercepts outgoing-call broadcasts and, depending on the service's dialer_claim, takes the call
 * away from the regular dialer and reopens it in DialIntentActivity. Emergency numbers and
 * three-digit x11 numbers in NANP locales pass through untouched. So do all calls while the
 * service is not ready, not registered, or dialing GSM. With claim 3 every call is taken; with
 * claim 2 only calls judged internal; any other value leaves the broadcast alone.
 */
package com.pridebex.phoneandroid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.PhoneNumberUtils;

import java.util.Locale;

public class DialIntentReceiver extends BroadcastReceiver 
{	
	
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		
		// Result data reflects any rewriting by earlier receivers of the ordered broadcast. The
		// number extra is the fallback when no result data is set.
		String phoneNumber = getResultData();
		if (phoneNumber == null)
		{
			phoneNumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
		}

		//
		// emergency numbers and x11 numbers in NANP locales are left to the regular dialer
		//
		if (phoneNumber != null && (
			PhoneNumberUtils.isEmergencyNumber(phoneNumber) ||
			(phoneNumber.length() == 3 && 
			 PhoneNumberUtils.getFormatTypeForLocale(Locale.getDefault()) == PhoneNumberUtils.FORMAT_NANP && 
			 phoneNumber.charAt(1) == '1' && phoneNumber.charAt(2) == '1')))
		{
			return; 
		}

		
		if (!PhoneAndroidService.isReady()) return;
		
		if (!PhoneAndroidService.instance().registrationStateUp) return;

		if (PhoneAndroidService.instance().dialingGSM) return;

		
		if (phoneNumber != null && (PhoneNumberUtils.isEmergencyNumber(phoneNumber)))
		{
			return;
		}


		// A call counts as internal when the number has at most three digits or matches one of the
		// configured subscriber numbers.
		boolean call_is_internal = false;
		if (phoneNumber != null)
		{
			if (phoneNumber.length() <= 3)
			{
				call_is_internal = true;
			}
			else if (PhoneAndroidService.instance().dial_location_country_code != null && 
				PhoneAndroidService.instance().dial_location_country_code.length() != 0 &&				
				PhoneAndroidService.instance().dial_location_national_prefix != null &&
				PhoneAndroidService.instance().dial_location_international_prefix != null &&
				PhoneAndroidService.instance().dial_location_subscriber_numbers != null &&
				PhoneAndroidService.instance().dial_location_subscriber_numbers.length() != 0)
			{
				// Each comma-separated subscriber entry matches in one of two ways. An entry
				// starting with "+" matches as a direct prefix. Any other entry is prefixed with
				// "+", the country code and the optional area code. For example, with country code
				// "49", area code "89" and entry "123", a number starting "+4989123" is internal.
				String number = PhoneAndroidService.instance().contactNumber(phoneNumber);
				int msn = 0;				
				String[] msns = PhoneAndroidService.instance().dial_location_subscriber_numbers.split("\\,");
				while (msn < msns.length && 
					(msns[msn].startsWith("+") == false || number.startsWith(msns[msn]) == false) &&
					(msns[msn].startsWith("+") || 
					 number.startsWith("+" + 
							PhoneAndroidService.instance().dial_location_country_code + 
						(PhoneAndroidService.instance().dial_location_area_code != null ? 
							PhoneAndroidService.instance().dial_location_area_code : "") + 
							msns[msn]) == false))
				{
					msn++;
				}
				if (msn < msns.length) 
				{
					call_is_internal = true;
				}
			}
		}


		
		if (PhoneAndroidService.instance().dialer_claim == 3) 
		{
			//
			// dial all outgoing calls
			//
			
			setResultData(null);
			
			if (phoneNumber != null)
			{
				// With a known number, a fresh "tel:" URI is built; otherwise the broadcast's own
				// data URI is forwarded.
				context.startActivity(new Intent()
					.setClass(context, DialIntentActivity.class)
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
					.setData(Uri.parse("tel:" + phoneNumber)));
			}
			else
			{
				context.startActivity(new Intent()
					.setClass(context, DialIntentActivity.class)
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
					.setData(intent.getData()));
			}
		}
		else if (PhoneAndroidService.instance().dialer_claim == 2) 
		{
			// With claim 2, calls that are not internal keep their result data and go to the
			// regular dialer.
			if (call_is_internal)
			{
				//
				// dial internal calls only
				//
				
				setResultData(null);

				if (phoneNumber != null)
				{
					context.startActivity(new Intent()
						.setClass(context, DialIntentActivity.class)
						.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
						.setData(Uri.parse("tel:" + phoneNumber)));
				}
				else
				{
					context.startActivity(new Intent()
						.setClass(context, DialIntentActivity.class)
						.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
						.setData(intent.getData()));
				}
			}
		}
	}

}

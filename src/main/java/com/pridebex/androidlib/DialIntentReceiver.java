/*
 * Inspects outgoing calls and may cancel one to send the number either back through ACTION_CALL or
 * into DialIntentActivity, depending on the stored dialer claim. The number comes from the
 * broadcast's result data first, so edits by earlier receivers win, and falls back to the
 * EXTRA_PHONE_NUMBER extra.
 */
package com.pridebex.androidlib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.telephony.PhoneNumberUtils;
import android.util.Log;

import com.pridebex.phoneandroid.DialIntentActivity;
import com.pridebex.phoneandroid.PhoneAndroidService;
import com.pridebex.phoneandroid.R;

import java.util.Locale;

public class DialIntentReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String original_number = getResultData();
        if (original_number == null)
            original_number = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
        // leave emergency numbers and N11 numbers in NANP locales to the system dialer
        if ((original_number == null || (!PhoneNumberUtils.isEmergencyNumber(original_number) && !(original_number.length() == 3 && PhoneNumberUtils.getFormatTypeForLocale(Locale.getDefault()) == PhoneNumberUtils.FORMAT_NANP && original_number.charAt(1) == '1' && original_number.charAt(2) == '1'))) &&
                (!PhoneAndroidService.isReady() || !PhoneAndroidService.instance().dialingGSM) &&
                (original_number == null || !PhoneNumberUtils.isEmergencyNumber(original_number))) {
            // Reached only for numbers that are not emergency numbers and not three-digit N11
            // codes such as 411 in a NANP locale, and only while the service is not placing a GSM
            // call.
            int dialer_claim = PhoneAndroidService.read_dialer_claim(context);
            Log.e(context.getString(R.string.app_name), "DialIntentReceiver::onReceive " + dialer_claim);
            // With claim 0 on API 18+, the first broadcast is cancelled and reissued as
            // ACTION_CALL. choosingDialer is set only when the service is ready, so the reissued
            // call's broadcast finds it true, clears it and lets the call through instead of
            // cancelling again.
            if (Integer.parseInt(Build.VERSION.SDK) >= 18 && dialer_claim == 0) {
                if (PhoneAndroidService.choosingDialer)
                    PhoneAndroidService.choosingDialer = false;
                else {
                    // Null result data cancels the outgoing call in this ordered broadcast.
                    setResultData(null);
                    if (PhoneAndroidService.isReady()) {
                        PhoneAndroidService.choosingDialer = true;
                        PhoneAndroidService.instance().choosingDialerNow();
                    }
                    if (original_number != null)
                        context.startActivity(new Intent(Intent.ACTION_CALL).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).setData(Uri.parse("tel:" + original_number)));
                    else
                        context.startActivity(new Intent(Intent.ACTION_CALL).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).setData(intent.getData()));
                }
            }
            else if (dialer_claim == 3 || (dialer_claim == 2 && original_number != null && (original_number.length() <= (PhoneAndroidService.isReady() ? PhoneAndroidService.instance().dial_location_internal_length : 3) || (PhoneAndroidService.isReady() && PhoneAndroidService.instance().callIsInternal(PhoneAndroidService.instance().contactNumber(original_number)))))) {
            // Claim 3 always diverts. Claim 2 diverts only short or internal numbers: with
            // dial_location_internal_length 4, "1234" diverts, while "12345" diverts only if
            // callIsInternal accepts it. When the service is not ready, the length limit is 3 and
            // callIsInternal is not asked.
            setResultData(null);
                if (original_number != null)
                    context.startActivity(new Intent().setClass(context, DialIntentActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION).setData(Uri.parse("tel:" + original_number)));
                else
                    context.startActivity(new Intent().setClass(context, DialIntentActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION).setData(intent.getData()));
            }
        }
    }
}

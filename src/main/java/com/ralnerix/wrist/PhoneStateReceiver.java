/*
 * Turns incoming SMS and ringing calls into band alerts, gated by the phone_sms preference, which
 * defaults to on.
 */
package com.ralnerix.wrist;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.ralnerix.utils.CommandBuilder;

final class PhoneStateReceiver extends BroadcastReceiver {
    final BandService service;

    PhoneStateReceiver(BandService bandService) {
        this.service = bandService;
    }

    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.e("BandService", "action:" + action);
        if (this.service.prefs.getBoolean("phone_sms", true)) {
            if ("android.provider.Telephony.SMS_RECEIVED".equals(action)) {
                BandService.enqueueCommand(CommandBuilder.buildBitCommand(7));
            } else if ("android.intent.action.PHONE_STATE".equals(action)) {
                String number = intent.getStringExtra("incoming_number");
                // The call state is read from TelephonyManager, not from the intent extras.
                switch (((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getCallState()) {
                    case TelephonyManager.CALL_STATE_RINGING:
                        // The alert bit is queued before the number, so the band gets them in that
                        // order.
                        BandService.enqueueCommand(CommandBuilder.buildBitCommand(8));
                        BandService.enqueueCommand(CommandBuilder.buildPhoneNumberCommand(number));
                        return;
                    // During a call only a log line is written; idle sends nothing.
                    case TelephonyManager.CALL_STATE_OFFHOOK:
                        Log.i("BandService", "\u901a\u8bdd\u4e2d=" + number);
                        return;
                    default:
                        return;
                }
            }
        }
    }

}

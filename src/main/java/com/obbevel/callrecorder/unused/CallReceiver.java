/*
 * Follows the call state across broadcasts in static fields, because each broadcast can reach a
 * new receiver instance. An outgoing-call broadcast stores the dialled number and starts outgoing
 * recording. Phone-state broadcasts move lastState between idle, ringing and off-hook, and they
 * trigger the incoming start, the number update or the stop. Every service intent carries the
 * current number as the PHONE_NUMBER extra.
 */
package com.obbevel.callrecorder.unused;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.obbevel.callrecorder.recording.CallRecorderService;
import com.obbevel.callrecorder.util.CallRecorderUtils;

/**
 * Turns phone-state and outgoing-call broadcasts into CallRecorderService actions. The last known
 * number stays here until the service clears it after saving.
 */
public class CallReceiver extends BroadcastReceiver {
    private static String phoneNumber;
    /**
     * Starts at idle so the first ringing broadcast counts as a new call.
     */
    private static String lastState = TelephonyManager.EXTRA_STATE_IDLE;

    public static String getPhoneNumber() {
        return phoneNumber;
    }

    public static void clearPhoneNumber() {
        phoneNumber = null;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_NEW_OUTGOING_CALL.equals(intent.getAction())) {
            phoneNumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
            startService(context, "outgoing_call");
            return;
        }
        String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        if (state == null) {
            return;
        }
        // A new incoming call drops whatever number the previous call left.
        if (state.equals(TelephonyManager.EXTRA_STATE_RINGING) && lastState.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
            phoneNumber = null;
        }
        // Newer systems send each state twice, the second time with the number.
        String number = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
        // A number is taken only while none is known, so the repeated broadcast fills it once and
        // later ones never overwrite it during the call.
        boolean newNumber = !CallRecorderUtils.isNullOrEmpty(number) && CallRecorderUtils.isNullOrEmpty(phoneNumber);
        if (newNumber) {
            phoneNumber = number;
        }
        if (state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
            // Ringing then off-hook means an answered incoming call. Off-hook from any other state
            // only passes the number on, and only when it has just been learned.
            if (lastState.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                startService(context, "incoming_call");
            } else if (newNumber) {
                startService(context, "update_phone_number");
            }
        } else if (state.equals(TelephonyManager.EXTRA_STATE_IDLE) && !lastState.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
            startService(context, "stop_recording");
        }
        // Stored last so that every test above compares against the previous broadcast's state.
        lastState = state;
    }

    private void startService(Context context, String action) {
        Intent service = new Intent(context, CallRecorderService.class);
        service.setAction("com.obbevel.ucallrecorder.intent." + action);
        service.putExtra("PHONE_NUMBER", phoneNumber);
        context.startService(service);
    }
}

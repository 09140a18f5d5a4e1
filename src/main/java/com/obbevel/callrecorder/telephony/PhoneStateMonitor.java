/*
 * Holds one process-wide listener that, while registered with the telephony service, keeps the
 * last non-empty phone number reported with a call state change. Callers start and stop the
 * registration and read or overwrite the number; the listening flag stops a repeated
 * startListening from registering twice, and reset clears both the number and that flag.
 */
package com.obbevel.callrecorder.telephony;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.obbevel.callrecorder.util.AppLog;
import com.obbevel.callrecorder.util.CallRecorderUtils;

/**
 * Keeps track of the number of the current call through call state changes.
 */
public class PhoneStateMonitor extends PhoneStateListener {
    private static PhoneStateMonitor instance = null;
    private TelephonyManager telephonyManager = null;
    private String number = null;
    private boolean listening = false;

    private PhoneStateMonitor(Context context) {
        telephonyManager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
    }

    /**
     * The first context passed fixes the telephony manager; contexts passed on later calls are
     * ignored.
     */
    public static PhoneStateMonitor getInstance(Context context) {
        if(instance == null) {
            instance = new PhoneStateMonitor(context);
        }
        return instance;
    }

    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
        AppLog.logInfo("IncomingNumber1::" , "" + state + ", " + incomingNumber);

        // An empty or null number keeps the previous value, so the stored number outlives its call
        // until a new number, setNumber or reset replaces it.
        if(!CallRecorderUtils.isNullOrEmpty(incomingNumber)) {
            AppLog.logInfo("IncomingNumber1_::" , incomingNumber);
            number = incomingNumber;
        }
    }

    public void stopListening() {
        if(telephonyManager != null) {
            telephonyManager.listen(this, PhoneStateListener.LISTEN_NONE);

            AppLog.logInfo("IncomingNumber3", "RemoveListener:: " + (telephonyManager != null));
        }

        listening = false;
    }

    public void startListening() {
        if(!listening && telephonyManager != null) {
            telephonyManager.listen(this, PhoneStateListener.LISTEN_CALL_STATE);
            listening = true;

            AppLog.logInfo("IncomingNumber3", "StartListener:: " + (telephonyManager != null));
        }
        else if(telephonyManager != null) {
            AppLog.logInfo("IncomingNumber3", "is Already listening");
        }
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }

    /**
     * Clears the flag without unregistering from the telephony manager, so a later startListening
     * registers this same listener again.
     */
    public void reset() {
        number = null;
        listening = false;
    }
}

/*
 * Takes "listen" and "release" intents and passes them to the shared PhoneStateMonitor instance.
 * listen hands the monitor the number from EXTRA_TEXT and starts it listening. release stops the
 * listening and then stops this service. A null intent or any other action does nothing.
 */
package com.obbevel.callrecorder.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;

import com.obbevel.callrecorder.telephony.PhoneStateMonitor;
import com.obbevel.callrecorder.util.AppLog;

public class PhoneStateListenerService extends Service {
    private void handleCommand(Intent intent) {
        if ((intent == null) || (TextUtils.isEmpty(intent.getAction()))) {
            return;
        }
        String action = intent.getAction();
        if (action.equals("listen")) {
            String number  = intent.getStringExtra(Intent.EXTRA_TEXT);
            PhoneStateMonitor monitor = PhoneStateMonitor.getInstance(this);
            monitor.setNumber(number);
            monitor.startListening();

        } else if (action.equals("release")) {
            AppLog.logInfo("PhoneListener::","release");
            PhoneStateMonitor.getInstance(this).stopListening();
            // Stops the service only after the monitor has stopped listening.
            stopSelf();
        }
    }

    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onDestroy() {
        super.onDestroy();
        AppLog.logInfo("PhoneListener::","onDestroy");
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        handleCommand(intent);
        // The super result decides the restart behaviour after the command is handled.
        return super.onStartCommand(intent, flags, startId);
    }
}

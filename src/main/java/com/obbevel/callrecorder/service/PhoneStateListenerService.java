package com.obbevel.callrecorder.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;

import com.obbevel.callrecorder.telephony.PhoneStateMonitor;
import com.obbevel.callrecorder.util.AppLog;

public class PhoneStateListenerService extends Service {
    private void handleCommand(Intent paramIntent) {
        if ((paramIntent == null) || (TextUtils.isEmpty(paramIntent.getAction()))) {
            return;
        }
        String str = paramIntent.getAction();
        if (str.equals("listen")) {
            String number  = paramIntent.getStringExtra(Intent.EXTRA_TEXT);
            PhoneStateMonitor monitor = PhoneStateMonitor.getInstance(this);
            monitor.setNumber(number);
            monitor.startListening();

        } else if (str.equals("release")) {
            AppLog.logInfo("PhoneListener::","release");
            PhoneStateMonitor.getInstance(this).stopListening();
            stopSelf();
        }
    }

    public IBinder onBind(Intent paramIntent) {
        return null;
    }

    public void onDestroy() {
        super.onDestroy();
        AppLog.logInfo("PhoneListener::","onDestroy");
    }

    public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2) {
        handleCommand(paramIntent);
        return super.onStartCommand(paramIntent, paramInt1, paramInt2);
    }
}

/*
 * Carries one CallRecord, fixed at construction, as a value handed between components.
 */
package com.obbevel.callrecorder.event;

import com.obbevel.callrecorder.model.CallRecord;

public class CallHolder {
    private CallRecord call;

    public CallHolder(CallRecord call) {
        this.call = call;
    }

    public CallRecord getCall() {
        return call;
    }
}

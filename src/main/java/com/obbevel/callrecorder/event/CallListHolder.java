/*
 * Carries a list of CallRecord objects set at construction; getCalls returns that same list
 * reference.
 */
package com.obbevel.callrecorder.event;

import com.obbevel.callrecorder.model.CallRecord;

import java.util.List;

public class CallListHolder {
    private List<CallRecord> calls;

    public CallListHolder(List<CallRecord> calls) {
        this.calls = calls;
    }

    public List<CallRecord> getCalls() {
        return calls;
    }
}

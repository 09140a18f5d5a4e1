/*
 * Carries no data, so only its type tells a receiver anything.
 */
package com.obbevel.callrecorder.event;

public class EmptyHolder {
    public EmptyHolder() {}
}

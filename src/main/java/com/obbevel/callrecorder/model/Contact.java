/*
 * Pairs a phone number with a display name and falls back to the number when the name is missing.
 */
package com.obbevel.callrecorder.model;

/**
 * A phone number with the name it was picked under. Stored as JSON by RecorderSettings, which
 * compares contacts by number. A contact without a name (an unknown caller) goes by its number.
 */
public class Contact {
    private String number;
    private String name;

    public Contact(String number, String name) {
        this.number = number;
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    /**
     * Example: number "123" with a null or empty name returns "123". With a name set, the name is
     * returned unchanged.
     */
    public String getName() {
        return name == null || name.isEmpty() ? number : name;
    }
}

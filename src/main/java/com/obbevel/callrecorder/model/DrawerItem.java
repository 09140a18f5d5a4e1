/*
 * Holds the fixed title text and icon resource id of one drawer row; neither can change after
 * construction.
 */
package com.obbevel.callrecorder.model;

/**
 * A navigation drawer row: its title and icon resource.
 */
public class DrawerItem {
    private String title;
    private int icon;

    public DrawerItem(String title, int icon) {
        this.title = title;
        this.icon = icon;
    }

    public String getTitle() {
        return title;
    }

    public int getIcon() {
        return icon;
    }
}

/*
 * Pairs an icon id with a title in public fields.
 */
package com.garderio.socialapp.data;

public class SettingsItem {
    public int iconId;
    public String title;

    public SettingsItem() {
        super();
    }
}

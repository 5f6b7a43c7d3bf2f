/*
 * Static accessors over the app's default SharedPreferences, each reading one AppConst key with a
 * fixed fallback when the key is absent. Text sizes pass through getSize, which turns the stored
 * String into a float. Colours come back as the raw stored String, unchecked, and switches are
 * read with getBoolean. Nothing is cached, so each call sees the latest value the settings screen
 * wrote.
 */
package com.garderio.socialapp.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.garderio.socialapp.app.AppConst;

/**
 * Reads the user's settings from the default shared preferences (written by the settings
 * screen). Sizes and colours are stored as Strings ("16", "#FFFFFF"), switches as booleans.
 */
public class UserPreference {

    /**
     * Private, so the class is used only through its static methods.
     */
    private UserPreference() {
    }

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Reads the key as a String and parses it. A value that isn't a number, or a null stored
     * value, falls back to defaultValue, so "abc" under the message size key gives 16f. The
     * default itself must parse, or the fallback throws.
     */
    private static float getSize(Context context, String key, String defaultValue) {
        String value = prefs(context).getString(key, defaultValue);
        try {
            return Float.parseFloat(value);
        } catch (NumberFormatException | NullPointerException e) {
            return Float.parseFloat(defaultValue);
        }
    }

    public static float getTextSizeMessage(Context context) {
        return getSize(context, AppConst.text_size_message_key, "16");
    }

    public static float getTextSizeConversationName(Context context) {
        return getSize(context, AppConst.text_size_conversation_name_key, "16");
    }

    public static float getTextSizeConversationBody(Context context) {
        return getSize(context, AppConst.text_size_conversation_message_key, "14");
    }

    /**
     * Returns the stored text unchanged, so a caller parsing it as a colour gets whatever the
     * settings screen saved, and "#FFFFFF" when nothing was saved.
     */
    public static String getBackgroundMessages(Context context) {
        return prefs(context).getString(AppConst.background_messages_key, "#FFFFFF");
    }

    public static String getTextColorConversationName(Context context) {
        return prefs(context).getString(AppConst.text_color_conversation_name_key, "#000000");
    }

    public static String getTextColorConversationBody(Context context) {
        return prefs(context).getString(AppConst.text_color_conversation_message_key, "#757575");
    }

    /**
     * Defaults to false, unlike the other switches here, which default to true apart from
     * adsVisibility.
     */
    public static boolean hideKeyboardIsEnabled(Context context) {
        return prefs(context).getBoolean(AppConst.hide_keyboard_key, false);
    }

    public static boolean firstUpperLetterIsEnabled(Context context) {
        return prefs(context).getBoolean(AppConst.first_uppercase_key, true);
    }

    public static boolean AvatarMessages(Context context) {
        return prefs(context).getBoolean(AppConst.avatar_messages_visibility_key, true);
    }

    public static boolean AvatarToolbar(Context context) {
        return prefs(context).getBoolean(AppConst.avatar_toolbar_visibility_key, true);
    }

    public static boolean AvatarConversation(Context context) {
        return prefs(context).getBoolean(AppConst.avatar_conversation_visibility_key, true);
    }

    public static boolean setAnimationY(Context context) {
        return prefs(context).getBoolean(AppConst.set_animation_y_key, true);
    }

    public static boolean fabButtonAnimation(Context context) {
        return prefs(context).getBoolean(AppConst.fab_button_key, true);
    }

    /**
     * Without a stored choice, follows AppConst.SHOW_ADS.
     */
    public static boolean adsVisibility(Context context) {
        return prefs(context).getBoolean(AppConst.ads_visibility_key, AppConst.SHOW_ADS);
    }

    public static boolean notificationFeedsIsEnabled(Context context) {
        return prefs(context).getBoolean(AppConst.receiver_notification_feeds, true);
    }

    public static boolean notificationMessagesIsEnabled(Context context) {
        return prefs(context).getBoolean(AppConst.receiver_notification_messages, true);
    }

    public static boolean ChangeStatus(Context context) {
        return prefs(context).getBoolean(AppConst.change_status, true);
    }
}

/*
 * Holds app-wide constants: the API base URL and media URLs, request codes for picking and
 * uploading media, media type codes, broadcast action names and keys for stored display
 * preferences.
 */
package com.garderio.socialapp.app;

public class AppConst {
    /**
     * Base URL for API requests; the media URLs below each end in a slash, so a file name can be
     * appended directly.
     */
    public static final String MAIN = "https://app-server.example/Backend/";
    public static final String IMAGE_PROFILE_URL = "http://app-server.example/Backend/image/profile/";
    public static final String IMAGE_COVER_URL = "http://app-server.example/Backend/image/cover/";
    public static final String IMAGE_HOME_URL = "http://app-server.example/Backend/image/home/";
    public static final String VIDEO_URL = "http://app-server.example/Backend/video/";
    //intent request codes
    public static final int SELECT_PICTURE = 1;
    public static final int SELECT_COVER = 2;
    public static final int UPLOAD_PICTURE_REQUEST_CODE = 2;
    public static final int UPLOAD_VIDEO_REQUEST_CODE = 3;

    /**
     * header advertising visible
     */
    public static final boolean SHOW_ADS = true;

    /**
     * Media type codes that tell image items apart from video items.
     */
    public static final int TYPE_IMAGE = 1;
    public static final int TYPE_VIDEO = 2;

    public static final String IMAGE_DIRECTORY_NAME = "lumen";

    public static final String GOOGLE_PROJECT_ID = "YOUR_GOOGLE_PROJECT_ID";
    public static final int DOWNLOAD_THREAD_POOL_SIZE = 2;
    public static final String APK_KEY = "YOUR_API_KEY";

    //broadcast receiver

    public static final String receiver_notification_feeds = "receiver_notification_feeds";
    /**
     * Broadcast action strings whose values match the constant names.
     */
    public static final String receiver_notification_messages = "receiver_notification_messages";
    public static final String receiver_permission = "com.garderio.socialapp.app.permission.C2D_MESSAGE";

    //apk variable
    public static final String TAG = "lumen";
    /**
     * Keys for stored user preferences covering text sizes and colours, avatar visibility,
     * keyboard hiding, button and animation effects, and ads.
     */
    public static final String text_size_conversation_name_key = "text_size_conversation_name";
    public static final String text_color_conversation_name_key = "text_color_conversation_name";
    /**
     * This value begins with a space, so lookups must use this constant rather than a retyped key.
     */
    public static final String text_size_conversation_message_key = " text_size_conversation_message";
    public static final String text_color_conversation_message_key = "text_color_conversation_message";
    public static final String text_size_message_key = "text_size_message";
    public static final String background_messages_key = "background_message";
    public static final String first_uppercase_key = "first_upper_letter";
    public static final String avatar_toolbar_visibility_key = "avatar_toolbar_visibility";
    public static final String avatar_conversation_visibility_key = "avatar_conversation_visibility";
    public static final String avatar_messages_visibility_key = "avatar_messages_visibility";
    public static final String hide_keyboard_key = "hide_keyboard";
    public static final String fab_button_key = "fab_button_effect";
    public static final String set_animation_y_key = "animation_y_effect";
    public static final String change_status = "change_status";
    /**
     * Key for the stored header-ads setting, as opposed to SHOW_ADS above, which is a fixed
     * compile-time flag.
     */
    public static final String ads_visibility_key = "header_ads";
}

// Stand-in for Google's com.google.android.gms.gcm.GoogleCloudMessaging (play-services-gcm is not served): only the message-type lookup the app uses.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

/**
 * Each call gives a new object, unlike Google's class, which returns one shared instance.
 */
public class GoogleCloudMessaging {

    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";

    private static final String EXTRA_MESSAGE_TYPE = "message_type";

    private GoogleCloudMessaging() {
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging();
    }

    /**
     * The "message_type" extra of a received push intent; a plain message carries none.
     */
    public String getMessageType(Intent intent) {
        String type = intent.getStringExtra(EXTRA_MESSAGE_TYPE);
        return type != null ? type : MESSAGE_TYPE_MESSAGE;
    }
}

package com.garderio.socialapp.receiver;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.garderio.socialapp.services.GcmNotificationIntentService;

/**
 * Receives GCM pushes and hands them, holding a wake lock, to GcmNotificationIntentService,
 * which releases it with completeWakefulIntent.
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The explicit component sends the push to this package's service only, whatever action it
        // carries.
        ComponentName comp = new ComponentName(context.getPackageName(),
                GcmNotificationIntentService.class.getName());
        // startWakefulService holds a wake lock until the service calls completeWakefulIntent.
        startWakefulService(context, intent.setComponent(comp));
        // RESULT_OK reports the ordered broadcast as handled.
        setResultCode(Activity.RESULT_OK);
    }
}

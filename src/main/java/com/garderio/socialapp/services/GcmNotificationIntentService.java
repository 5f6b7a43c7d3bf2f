/*
 * Runs on the worker thread of an IntentService and handles Google Cloud Messaging intents handed
 * over by GcmBroadcastReceiver. Plain data messages go to parseRequest, which maps the payload's
 * "for" key to one of several app-internal broadcast actions. Each broadcast is limited to this
 * app's package and requires AppConst.receiver_permission, and MainService registers for exactly
 * these actions. A payload is forwarded only when its recipientID or userID equals M.getID(this).
 * The wake lock taken by the receiver is released once parseRequest returns.
 */
package com.garderio.socialapp.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import com.garderio.socialapp.app.AppConst;
import com.garderio.socialapp.helpers.M;
import com.garderio.socialapp.receiver.GcmBroadcastReceiver;
import com.google.android.gms.gcm.GoogleCloudMessaging;

public class GcmNotificationIntentService extends IntentService
{

    /**
     * Holds the most recently built broadcast intent; it is reassigned in every branch of
     * parseRequest, so no value carries over between messages.
     */
    private Intent mIntent;
    public GcmNotificationIntentService()
    {
        super("GcmNotificationIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you
        // received in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);

        // Only a non-empty extras bundle is examined, and reading it forces the Bundle to
        // unparcel.
        if(!extras.isEmpty())
        { // has effect of unparcelling Bundle

            // Send-error and deleted-message types are accepted but do nothing; only
            // MESSAGE_TYPE_MESSAGE reaches parseRequest.
            if( GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType) )
            {

            }
            else if( GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType) )
            {

            }
            else if( GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType) )
            {
                parseRequest(extras);
            }
        }

        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    /**
     * The payload comes in two shapes: one keyed by recipientID (chat, request, mention, comment,
     * like) and one keyed by userID (status message, request accept). The recipientID shape is
     * tested first, so a payload that has both keys never reaches the userID branch.
     */
    public void parseRequest(Bundle extras){
        if( (extras.containsKey("for") && extras.containsKey("recipientID")) )
        {
            // parseInt throws NumberFormatException on a non-numeric ID. A payload for another
            // user is dropped, for example recipientID "42" while M.getID returns 7.
            if( Integer.parseInt(extras.getString("recipientID")) == M.getID(this))
            {
                // -1 is the sentinel for an unknown "for" value. It matches no case in the second
                // switch, so nothing is broadcast.
                int messageCondition = -1;

                switch (extras.getString("for"))
                {
                    case "chat":
                        messageCondition = 0;
                        break;

                    case "NewRequest":
                        messageCondition = 1;
                        break;

                    case "NewMention":
                        messageCondition = 2;
                        break;
                    case "NewComment":
                        messageCondition = 3;
                        break;
                    case "NewLike":
                        messageCondition = 4;
                        break;
                }


                switch (messageCondition)
                {
                    // All chat fields are forwarded as strings. MainService parses id, Status,
                    // holderID, conversationID and recipientID as ints, so those values must be
                    // numeric.
                    case 0 :
                        /****** Text from a friend *****/
                        mIntent = new Intent("Message_Received");
                        // setPackage keeps the broadcast inside this app, and the permission
                        // argument means only receivers holding receiver_permission get it.
                        mIntent.setPackage(getPackageName());
                        mIntent.putExtra("id", extras.getString("id"));
                        mIntent.putExtra("reply", extras.getString("reply"));
                        mIntent.putExtra("Status", extras.getString("Status"));
                        mIntent.putExtra("Date", extras.getString("Date"));
                        mIntent.putExtra("holderUsername", extras.getString("holderUsername"));
                        mIntent.putExtra("holderFullName", extras.getString("holderFullName"));
                        mIntent.putExtra("holderImage", extras.getString("holderImage"));
                        mIntent.putExtra("holderID", extras.getString("holderID"));
                        mIntent.putExtra("conversationID", extras.getString("conversationID"));
                        mIntent.putExtra("recipientID", extras.getString("recipientID"));
                        sendBroadcast(mIntent, AppConst.receiver_permission);
                        break;
                    case 1 :
                        /*****  New Friend Request *****/
                        mIntent = new Intent("New_Request");
                        mIntent.setPackage(getPackageName());
                        mIntent.putExtra("UserImage", extras.getString("UserImage"));
                        mIntent.putExtra("UserName", extras.getString("UserName"));
                        mIntent.putExtra("recipientID", extras.getString("recipientID"));
                        sendBroadcast(mIntent, AppConst.receiver_permission);
                        break;
                    case 2:
                        /*****  New Mention *****/
                        mIntent = new Intent("New_Mention");
                        mIntent.setPackage(getPackageName());
                        // For a mention, the payload's own userID key travels alongside FeedID,
                        // and MainService opens SinglePostActivity with it.
                        mIntent.putExtra("FeedID", extras.getString("FeedID"));
                        mIntent.putExtra("userID", extras.getString("userID"));
                        mIntent.putExtra("recipientID", extras.getString("recipientID"));
                        mIntent.putExtra("UserImage", extras.getString("UserImage"));
                        mIntent.putExtra("UserName", extras.getString("UserName"));
                        sendBroadcast(mIntent, AppConst.receiver_permission);
                        break;
                    case 3:
                        /*****  New Comment *****/
                        mIntent = new Intent("New_Comment");
                        mIntent.setPackage(getPackageName());
                        mIntent.putExtra("FeedID", extras.getString("FeedID"));
                        mIntent.putExtra("UserImage", extras.getString("UserImage"));
                        mIntent.putExtra("UserName", extras.getString("UserName"));
                        sendBroadcast(mIntent, AppConst.receiver_permission);
                        break;
                    case 4:
                        /*****  New Like *****/
                        mIntent = new Intent("New_Like");
                        mIntent.setPackage(getPackageName());
                        mIntent.putExtra("FeedID", extras.getString("FeedID"));
                        // The like broadcast's userID extra is filled from recipientID, which by
                        // this point equals the current user's ID.
                        mIntent.putExtra("userID", extras.getString("recipientID"));
                        mIntent.putExtra("UserImage", extras.getString("UserImage"));
                        mIntent.putExtra("UserName", extras.getString("UserName"));
                        sendBroadcast(mIntent, AppConst.receiver_permission);
                        break;
                }

            }

        }
        else if( (extras.containsKey("for") && extras.containsKey("userID")) )
        {

            // This is the second payload shape, accepted only when userID is the current user.
            if( Integer.parseInt(extras.getString("userID")) == M.getID(this) )
            {
                int messageCondition = -1;
                switch (extras.getString("for"))
                {
                    case "statusMessage":
                        messageCondition = 0;
                        break;
                    case "RequestAccept":
                        messageCondition = 1;
                        break;
                }


                // Only statusMessage and RequestAccept produce a broadcast; any other "for" value
                // leaves -1 and nothing is sent.
                switch (messageCondition)
                {
                    case 0:
                        /*****  Status Message Changed   *****/
                        mIntent = new Intent("Status_Message_Changed");
                        mIntent.setPackage(getPackageName());
                        mIntent.putExtra("userID" ,extras.getString("userID"));
                        mIntent.putExtra("Status" ,extras.getString("Status"));
                        sendBroadcast(mIntent, AppConst.receiver_permission);
                        break;

                    case 1:
                        /*****  Accept Request   *****/
                        mIntent = new Intent("Request_Accept");
                        mIntent.setPackage(getPackageName());
                        // The userID extra is taken from the payload's providerID, and MainService
                        // opens that user's profile with it.
                        mIntent.putExtra("userID" ,extras.getString("providerID"));
                        mIntent.putExtra("UserImage" ,extras.getString("UserImage"));
                        mIntent.putExtra("UserName" ,extras.getString("UserName"));
                        sendBroadcast(mIntent, AppConst.receiver_permission);
                        break;
                }

            }

        }
    }
}

/*
 * A started service that keeps one dynamically registered receiver alive for the seven actions
 * GcmNotificationIntentService broadcasts. Each action becomes a system notification through
 * M.showNotification, subject to the UserPreference toggles. Chat messages and status changes are
 * also passed to every ReceiverCallback in a process-wide static list, which activities manage
 * through addCallback and removeCallback. The receiver is registered on the Application in
 * onCreate and unregistered in onDestroy, and START_STICKY asks the system to recreate the service
 * after it is killed.
 */
package com.garderio.socialapp.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.garderio.socialapp.activities.CommentsActivity;
import com.garderio.socialapp.activities.MessagingActivity;
import com.garderio.socialapp.activities.NewRequestsActivity;
import com.garderio.socialapp.activities.ProfilePreviewActivity;
import com.garderio.socialapp.activities.SinglePostActivity;
import com.garderio.socialapp.data.MessagesItem;
import com.garderio.socialapp.app.AppConst;
import com.garderio.socialapp.helpers.M;
import com.garderio.socialapp.preferences.UserPreference;
import com.garderio.socialapp.receiver.ReceiverCallback;

import java.util.ArrayList;

public class MainService extends Service
{
    private Context context;
    private int UserID;
    private BroadcastReceiver mReceiver;
    private Intent mIntent;

    /**
     * These fields are overwritten on every Message_Received. They hold only the latest chat
     * message and are read within the same onReceive call.
     */
    private String holderUsername;
    private int id;
    private String reply;
    private String Date;
    private  int Status;
    private  String holderFullName;
    private  String holderImage;
    private  int holderID;
    private  int conversationID;
    private  int recipientID;

    /**
     * The list is static and shared across the process, and it starts null until checkCallbacks
     * runs. Listeners must not add or remove callbacks from inside a callback, because the
     * for-each dispatch would throw ConcurrentModificationException.
     */
    public static ArrayList<ReceiverCallback> mCallbacks;

    /**
     * Lazy creation lets addCallback, removeCallback and dispatch work before any listener has
     * registered.
     */
    public static void checkCallbacks(){
        if (mCallbacks==null)
            mCallbacks = new ArrayList<>();
    }
    /**
     * Duplicates are kept, so a callback added twice is notified twice per event.
     */
    public static void addCallback(ReceiverCallback cb){
        checkCallbacks();
        mCallbacks.add(cb);
    }

    /**
     * ArrayList.remove drops only the first equal entry and does nothing if the callback is
     * absent.
     */
    public static void removeCallback(ReceiverCallback callback) {
        checkCallbacks();
        mCallbacks.remove(callback);
    }


    @Override
    public void onCreate()
    {
        super.onCreate();
        context = getApplicationContext();

        // The receiver is registered with no Handler, so onReceive runs on the main thread and its
        // calls never overlap.
        mReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {

                String action = intent.getAction();
                // When the Receiver Receives New Message
                if(action.equals("Message_Received"))
                {
                    // Each numeric extra goes through Integer.parseInt, so a missing or
                    // non-numeric value throws inside onReceive.
                    id = Integer.parseInt(intent.getExtras().getString("id"));
                    reply = intent.getExtras().getString("reply");
                    Status = Integer.parseInt(intent.getExtras().getString("Status"));
                    Date = intent.getExtras().getString("Date");
                    holderUsername = intent.getExtras().getString("holderUsername");
                    holderFullName = intent.getExtras().getString("holderFullName");
                    holderImage = intent.getExtras().getString("holderImage");
                    holderID = Integer.parseInt(intent.getExtras().getString("holderID"));
                    conversationID = Integer.parseInt(intent.getExtras().getString("conversationID"));
                    recipientID = Integer.parseInt(intent.getExtras().getString("recipientID"));


                    MessagesItem newMessage = new MessagesItem();
                    newMessage.setHolderFullName(holderFullName);
                    newMessage.setId(id);
                    newMessage.setReply(reply);
                    newMessage.setDate(Date);
                    newMessage.setStatus(Status);
                    newMessage.setHolderUsername(holderUsername);
                    newMessage.setHolderImage(holderImage);
                    newMessage.setHolderID(holderID);
                    newMessage.setConversationID(conversationID);

                    // The notification depends on the messages toggle, but callbacks below are
                    // dispatched whether or not it is enabled.
                    if( UserPreference.notificationMessagesIsEnabled(context) )
                    {
                        mIntent = new Intent(context, MessagingActivity.class);
                        mIntent.putExtra("conversationID", conversationID);
                        // MessagingActivity gets the sender's holderID as recipientID, the other
                        // party from this user's point of view.
                        mIntent.putExtra("recipientID", holderID);
                        M.showNotification(context, mIntent, holderUsername, reply, conversationID ,holderImage);
                    }


                    // This guarantees the list exists, so the loop simply runs zero times when
                    // nobody has registered.
                    checkCallbacks();
                    for (ReceiverCallback mCallback : mCallbacks) {
                        // forID receives the broadcast's recipientID, which
                        // GcmNotificationIntentService only forwards when it equals the current
                        // user's ID.
                        mCallback.onReceivedNewMessage(newMessage ,recipientID ,conversationID);
                    }


                }
                else if(action.equals("Status_Message_Changed"))
                {
                    // Listeners receive a freshly constructed MessagesItem; only UserStatus
                    // carries data, and the broadcast's userID extra is not read.
                    MessagesItem newMessage = new MessagesItem();
                    String UserStatus = intent.getExtras().getString("Status");
                    checkCallbacks();
                    for (ReceiverCallback mCallback : mCallbacks) {
                        mCallback.onStatusMessageChanged(newMessage, UserStatus);
                    }
                }
                else if(action.equals("New_Like"))
                {
                    // Likes, comments, mentions, requests and accepts are all gated by the feeds
                    // toggle rather than the messages toggle.
                    if( UserPreference.notificationFeedsIsEnabled(context) )
                    {
                        mIntent = new Intent(context, SinglePostActivity.class);
                        mIntent.putExtra("FeedID", Integer.parseInt(intent.getExtras().getString("FeedID")));
                        mIntent.putExtra("userID", Integer.parseInt(intent.getExtras().getString("userID")));
                        // FeedID is parsed twice, once as an intent extra and once as the int
                        // argument to showNotification.
                        M.showNotification(context, mIntent, "New Like", intent.getExtras().getString("UserName") + " Likes " + " your post", Integer.parseInt(intent.getExtras().getString("FeedID")),intent.getExtras().getString("UserImage"));
                    }
                }
                else if(action.equals("New_Comment"))
                {
                    if( UserPreference.notificationFeedsIsEnabled(context) )
                    {
                        mIntent = new Intent(context, CommentsActivity.class);
                        mIntent.putExtra("FeedID", Integer.parseInt(intent.getExtras().getString("FeedID")));
                        M.showNotification(context, mIntent, "New Comment", intent.getExtras().getString("UserName") + " Commented on " + " your post", Integer.parseInt(intent.getExtras().getString("FeedID")),intent.getExtras().getString("UserImage"));
                    }
                }
                else if(action.equals("New_Mention"))
                {
                    if( UserPreference.notificationFeedsIsEnabled(context) )
                    {
                        mIntent = new Intent(context, SinglePostActivity.class);
                        mIntent.putExtra("FeedID", Integer.parseInt(intent.getExtras().getString("FeedID")));
                        mIntent.putExtra("userID", Integer.parseInt(intent.getExtras().getString("userID")));
                        // Unlike likes and comments, a mention passes recipientID rather than
                        // FeedID as the int argument.
                        M.showNotification(context, mIntent, "New Mention", intent.getExtras().getString("UserName") + " mention your name in this post", Integer.parseInt(intent.getExtras().getString("recipientID")), intent.getExtras().getString("UserImage"));
                    }
                }
                else if(action.equals("New_Request"))
                {
                    if( UserPreference.notificationFeedsIsEnabled(context) )
                    {
                    // NewRequestsActivity is opened without extras; only UserName and UserImage
                    // from the broadcast are used.
                    mIntent = new Intent(context, NewRequestsActivity.class);
                    M.showNotification(context, mIntent, "New Request", intent.getExtras().getString("UserName") + " Sent you a request friend",Integer.parseInt(intent.getExtras().getString("recipientID")),intent.getExtras().getString("UserImage"));
                    }
                }

                else if(action.equals("Request_Accept"))
                {
                    if( UserPreference.notificationFeedsIsEnabled(context) )
                    {
                        mIntent = new Intent(context, ProfilePreviewActivity.class);
                        mIntent.putExtra("userID",Integer.parseInt(intent.getExtras().getString("userID")));
                        // The same userID, the sender's providerID upstream, is both the profile
                        // to open and the int argument.
                        M.showNotification(context, mIntent, "Accept Request", intent.getExtras().getString("UserName") + " Accepted your request ", Integer.parseInt(intent.getExtras().getString("userID")),intent.getExtras().getString("UserImage"));
                    }
                }
            }
        };
        // One receiver instance gets a separate filter per action. The permission argument means
        // only senders holding receiver_permission can deliver to it.
        getApplication().registerReceiver(mReceiver, new IntentFilter("Message_Received"), AppConst.receiver_permission, null);
        getApplication().registerReceiver(mReceiver, new IntentFilter("Status_Message_Changed"), AppConst.receiver_permission, null);
        getApplication().registerReceiver(mReceiver, new IntentFilter("New_Like"), AppConst.receiver_permission, null);
        getApplication().registerReceiver(mReceiver, new IntentFilter("New_Comment"), AppConst.receiver_permission, null);
        getApplication().registerReceiver(mReceiver, new IntentFilter("New_Mention"), AppConst.receiver_permission, null);
        getApplication().registerReceiver(mReceiver, new IntentFilter("New_Request"), AppConst.receiver_permission, null);
        getApplication().registerReceiver(mReceiver, new IntentFilter("Request_Accept"), AppConst.receiver_permission, null);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // The start intent is ignored; all work happens through the receiver set up in onCreate.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Returning null means clients cannot bind, so the service is only ever started.
        return null;
    }

    @Override
    public void onDestroy()
    {
        // This undoes all seven registrations made on the Application in onCreate.
        getApplicationContext().unregisterReceiver(mReceiver);
        super.onDestroy();
    }
}

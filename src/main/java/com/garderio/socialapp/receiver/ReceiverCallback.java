/*
 * Listener contract that MainService calls for each received chat message and each status-message
 * change.
 */
package com.garderio.socialapp.receiver;

import com.garderio.socialapp.data.MessagesItem;

public interface ReceiverCallback
{
    void onReceivedNewMessage(MessagesItem item, int forID, int conversationID);
    void onStatusMessageChanged(MessagesItem item, String status);
}

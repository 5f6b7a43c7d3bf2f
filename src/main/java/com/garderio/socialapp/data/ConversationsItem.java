package com.garderio.socialapp.data;

/**
 * One row of the conversations list, seen from the current user. Two items are equal when they
 * have the same conversationID.
 */
public class ConversationsItem {

    /**
     * Field names match the response keys, mixed case included. The default Gson converter maps
     * fields by name, so a renamed field is left unset.
     */
    int conversationID;
    int recipientID;
    String RecipientUserName;
    String LastMessage;
    String MessageDate;
    /**
     * Status "0" means the last message is unread.
     */
    String Status;
    /**
     * A String, not a number; parse it before comparing or adding.
     */
    String UnreadMessageCounter;
    String UserStatus;
    String RecipientImage;

    public ConversationsItem() {
    }

    public int getConversationID() {
        return conversationID;
    }

    public int getRecipientID() {
        return recipientID;
    }

    public String getRecipientUserName() {
        return RecipientUserName;
    }

    public String getLastMessage() {
        return LastMessage;
    }

    public String getMessageDate() {
        return MessageDate;
    }

    public String getStatus() {
        return Status;
    }

    public String getUnreadMessageCounter() {
        return UnreadMessageCounter;
    }

    public String getUserStatus() {
        return UserStatus;
    }

    public String getRecipientImage() {
        return RecipientImage;
    }

    /**
     * Only conversationID counts, so a refreshed row with a newer last message still equals the
     * old row in contains or indexOf.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof ConversationsItem && ((ConversationsItem) o).conversationID == conversationID;
    }

    @Override
    public int hashCode() {
        return conversationID;
    }
}

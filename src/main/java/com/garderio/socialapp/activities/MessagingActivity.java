package com.garderio.socialapp.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.garderio.socialapp.app.R;
import com.garderio.socialapp.data.MessagesItem;

/**
 * Phone screen of one conversation: ConversationsMessagesActivity with only its messages pane.
 * conversationID may be 0; the conversation is then resolved by recipientID.
 */
public class MessagingActivity extends ConversationsMessagesActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isFinishing()) {
            // no token: the parent has already opened LoginRegisterActivity
            return;
        }

        // only the messages pane, with its own toolbar as the action bar
        findViewById(R.id.ConversationsLayout).setVisibility(View.GONE);
        findViewById(R.id.toolbarConversations).setVisibility(View.GONE);
        findViewById(R.id.MessagesLayout).setVisibility(View.VISIBLE);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // text to share, passed on by FriendsChatAdapter
        String message = getIntent().getStringExtra("message");
        // The text is only put in the box, not sent.
        if (message != null) {
            ((EditText) findViewById(R.id.MessageWrapper)).setText(message);
        }
    }

    /**
     * No conversation list on this screen.
     */
    @Override
    public void getConversationsList() {
    }

    /**
     * A message passes when its conversation matches ConversationID or its holder is RecipientID.
     * Only both differing drops it.
     */
    @Override
    public void onReceivedNewMessage(MessagesItem newMessage, int recipientID, int conversationID) {
        // recipientID is our own id here, so only messages of this conversation are shown
        if (newMessage.getConversationID() != ConversationID && newMessage.getHolderID() != RecipientID) {
            return;
        }
        // When the screen was opened by recipient only, the first message that passes fixes
        // ConversationID. Later messages then match by id.
        if (ConversationID == 0) {
            ConversationID = newMessage.getConversationID();
        }
        // The fields are passed on, not the arguments, so the parent sees the resolved ids.
        super.onReceivedNewMessage(newMessage, RecipientID, ConversationID);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // up: the conversations list of MainActivity
            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra("Conversations", true);
            // If MainActivity is already in the back stack, the activities above it are cleared
            // instead of a new copy being stacked.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

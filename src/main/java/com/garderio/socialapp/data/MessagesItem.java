/*
 * Holds the data of one chat message as mutable fields behind getters and setters, with no checks
 * or derived values. Besides the text and sender fields it carries an image string, a FileModel
 * and an Android Uri. Each of these stays null until set, so readers must handle null for
 * whichever attachment a message lacks.
 */
package com.garderio.socialapp.data;

import android.net.Uri;

public class MessagesItem {

    private int id;
    private String Date;
    private String reply;
    private String holderImage;
    private String holderFullName;
    private String holderUsername;
    private int conversationID;
    private int holderID;
    /**
     * Unlike the other fields, image and file are public, so code can change them without the
     * setters; for these two the accessors only mirror direct field access.
     */
    public String image;
    public FileModel file;
    private int Status;
    /**
     * Kept separately from the image string as a Uri; its getter returns whatever was last set, or
     * null on a fresh instance.
     */
    private Uri imageTmp;

    public MessagesItem() {

    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public Uri getImageTmp() {
        return imageTmp;
    }

    public void setImageTmp(Uri imageTmp) {
        this.imageTmp = imageTmp;
    }

    public FileModel getFile() {
        return file;
    }

    public void setFile(FileModel file) {
        this.file = file;
    }

    public int getStatus() {
        return Status;
    }

    public void setStatus(int status) {
        Status = status;
    }

    public String getReply() {
        return reply;
    }

    public void setReply(String reply) {
        this.reply = reply;
    }

    public String getDate() {
        return Date;
    }

    public void setDate(String date) {
        Date = date;
    }

    public String getHolderFullName() {
        return holderFullName;
    }

    public void setHolderFullName(String holderFullName) {
        this.holderFullName = holderFullName;
    }


    public String getHolderImage() {
        return holderImage;
    }

    public void setHolderImage(String holderImage) {
        this.holderImage = holderImage;
    }

    public String getHolderUsername() {
        return holderUsername;
    }

    public void setHolderUsername(String holderUsername) {
        this.holderUsername = holderUsername;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getConversationID() {
        return conversationID;
    }

    public void setConversationID(int conversationID) {
        this.conversationID = conversationID;
    }

    public int getHolderID() {
        return holderID;
    }

    public void setHolderID(int holderID) {
        this.holderID = holderID;
    }
}

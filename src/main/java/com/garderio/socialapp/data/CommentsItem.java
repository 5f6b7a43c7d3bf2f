/*
 * Holds one comment's data as plain mutable fields, with a getter and setter for each. Nothing is
 * validated or derived, so a new instance carries zeros and nulls until a caller runs the setters
 * it needs.
 */
package com.garderio.socialapp.data;

public class CommentsItem {


    /**
     * These fields have no access modifier, so other classes in this package can read or write
     * them directly and skip the accessors.
     */
    int id;
    String Date;
    String Comment;
    String holderImage;
    String holderFullName;
    String holderUserName;
    int holderID;
    /**
     * Stored as an int rather than a boolean; the setter accepts any value unchanged.
     */
    int Edited;

    public CommentsItem() {

    }

    public int getEdited() {
        return Edited;
    }

    public void setEdited(int edited) {
        Edited = edited;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getDate() {
        return Date;
    }

    public void setDate(String date) {
        Date = date;
    }

    public String getComment() {
        return Comment;
    }

    public void setComment(String comment) {
        Comment = comment;
    }

    public String getHolderImage() {
        return holderImage;
    }

    public void setHolderImage(String holderImage) {
        this.holderImage = holderImage;
    }

    public String getHolderFullName() {
        return holderFullName;
    }

    public void setHolderFullName(String holderFullName) {
        this.holderFullName = holderFullName;
    }

    public String getHolderUserName() {
        return holderUserName;
    }

    public void setHolderUserName(String holderUserName) {
        this.holderUserName = holderUserName;
    }
    public int getHolderID() {
        return holderID;
    }

    public void setHolderID(int holderID) {
        this.holderID = holderID;
    }
}

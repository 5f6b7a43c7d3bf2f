/*
 * Holds the data for one feed post and its author as private fields behind plain getters and
 * setters. Nothing is checked or derived: counts and flags change only when a caller sets them and
 * never update one another. For example, setLiked leaves Likes as it was, so callers must adjust
 * both.
 */
package com.garderio.socialapp.data;

public class PostsItem {

    private int id;
    private String Date;
    private String FeedStatus;
    private String FeedType;
    private String FeedFile;
    private String FeedVideoThumbnail;
    /**
     * Comments and Likes are plain ints with no lower bound; a setter given a negative number
     * stores it as is.
     */
    private int Comments;
    private int Likes;
    /**
     * Defaults to false on a new instance, in step with the zero default of Likes.
     */
    private boolean Liked;
    private String holderImage;
    private String holderFullName;
    private String holderUserName;
    private int holderID;
    /**
     * Kept as an int; the meaning of each value is left to the code that sets and reads it.
     */
    private int Privacy;
    /**
     * Holds a LinkModel reference, which is null until setLink is called, so readers must check it
     * before use.
     */
    private LinkModel Link;
    /**
     * Stored as a plain string with no format check, like Place below.
     */
    private String Youtube;
    private String Place;

    public PostsItem() {
    }

    public String getPlace() {
        return Place;
    }

    public void setPlace(String place) {
        Place = place;
    }

    public String getYoutube() {
        return Youtube;
    }

    public void setYoutube(String Youtube) {
        this.Youtube = Youtube;
    }

    public LinkModel getLink() {
        return Link;
    }

    public void setLink(LinkModel Link) {
        this.Link = Link;
    }

    public int getPrivacy() {
        return Privacy;
    }

    public void setPrivacy(int Privacy) {
        this.Privacy = Privacy;
    }

    public String getFeedVideoThumbnail() {
        return FeedVideoThumbnail;
    }

    public void setFeedVideoThumbnail(String feedVideoThumbnail) {
        FeedVideoThumbnail = feedVideoThumbnail;
    }

    public int getComments() {
        return Comments;
    }

    public void setComments(int comments) {
        Comments = comments;
    }

    public int getLikes() {
        return Likes;
    }

    public void setLikes(int likes) {
        Likes = likes;
    }

    public boolean isLiked() {
        return Liked;
    }

    public void setLiked(boolean liked) {
        Liked = liked;
    }

    public String getFeedType() {
        return FeedType;
    }

    public void setFeedType(String feedType) {
        FeedType = feedType;
    }

    public int getHolderID() {
        return holderID;
    }

    public void setHolderID(int holderID) {
        this.holderID = holderID;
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

    public String getHolderUserName() {
        return holderUserName;
    }

    public void setHolderUserName(String holderUserName) {
        this.holderUserName = holderUserName;
    }

    public String getFeedStatus() {
        return FeedStatus;
    }

    public void setFeedStatus(String feedStatus) {
        FeedStatus = feedStatus;
    }

    public String getDate() {
        return Date;
    }

    public void setDate(String date) {
        Date = date;
    }

    public String getFeedFile() {
        return FeedFile;
    }

    public void setFeedFile(String feedFile) {
        FeedFile = feedFile;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

}

/*
 * Holds one user's profile text, image strings, counters and a set of relationship flags in
 * package-private fields with plain getters and setters. Nothing is validated or derived, so each
 * value reflects only the last setter call. Classes in the same package can also change the fields
 * directly without going through the setters.
 */
package com.garderio.socialapp.data;

public class UsersItem {

    int id;
    String FullName;
    String UserName;
    String UserJob;
    String UserAddress;
    String UserImage;
    String UserCover;
    String UserEmail;
    /**
     * The five relationship flags are independent booleans and no code keeps them consistent, so
     * Friends and Blocked, or Pending and PendingRequest, can be true together if a caller sets
     * them so.
     */
    boolean Friends;
    boolean Blocked;
    boolean BlockedRequest;
    boolean Pending;
    boolean PendingRequest;
    /**
     * FeedsCounter and FriendsCounter are stored as given; they are not recomputed from any list
     * and accept negative values.
     */
    int FeedsCounter;
    /**
     * Defaults to false on a new instance, like every boolean here, so a user reads as not mine,
     * not friends and not blocked until set.
     */
    boolean Mine;
    String UserStatus;
    int FriendsCounter;
    /**
     * Kept as an unparsed String, as in the other data classes here, so ordering or comparing
     * dates is left to the caller.
     */
    String Date;

    public UsersItem() {
    }

    public String getDate() {
        return Date;
    }

    public void setDate(String date) {
        Date = date;
    }

    public boolean isBlockedRequest() {
        return BlockedRequest;
    }

    public void setBlockedRequest(boolean blockedRequest) {
        BlockedRequest = blockedRequest;
    }

    public boolean isPendingRequest() {
        return PendingRequest;
    }

    public void setPendingRequest(boolean pendingRequest) {
        PendingRequest = pendingRequest;
    }

    public String getUserStatus() {
        return UserStatus;
    }

    public void setUserStatus(String userStatus) {
        UserStatus = userStatus;
    }

    public int getFriendsCounter() {
        return FriendsCounter;
    }

    public void setFriendsCounter(int friendsCounter) {
        FriendsCounter = friendsCounter;
    }

    public boolean isMine() {
        return Mine;
    }

    public void setMine(boolean mine) {
        Mine = mine;
    }

    public int getFeedsCounter() {
        return FeedsCounter;
    }

    public void setFeedsCounter(int feedsCounter) {
        FeedsCounter = feedsCounter;
    }

    public boolean isPending() {
        return Pending;
    }

    public void setPending(boolean pending) {
        Pending = pending;
    }

    public boolean isBlocked() {
        return Blocked;
    }

    public void setBlocked(boolean blocked) {
        Blocked = blocked;
    }

    public boolean isFriends() {
        return Friends;
    }

    public void setFriends(boolean friends) {
        Friends = friends;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getFullName() {
        return FullName;
    }

    public void setFullName(String fullName) {
        FullName = fullName;
    }

    public String getUserName() {
        return UserName;
    }

    public void setUserName(String userName) {
        UserName = userName;
    }

    public String getUserJob() {
        return UserJob;
    }

    public void setUserJob(String userJob) {
        UserJob = userJob;
    }

    public String getUserAddress() {
        return UserAddress;
    }

    public void setUserAddress(String userAddress) {
        UserAddress = userAddress;
    }

    public String getUserImage() {
        return UserImage;
    }

    public void setUserImage(String userImage) {
        UserImage = userImage;
    }

    public String getUserCover() {
        return UserCover;
    }

    public void setUserCover(String userCover) {
        UserCover = userCover;
    }

    public String getUserEmail() {
        return UserEmail;
    }

    public void setUserEmail(String userEmail) {
        UserEmail = userEmail;
    }
}

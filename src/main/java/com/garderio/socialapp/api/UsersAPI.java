/*
 * Declares the Retrofit endpoints for user profiles, friends, friend requests, blocking and
 * account settings; Retrofit builds the implementation from the annotations. Reads use GET with
 * query parameters and return a UsersItem or a list of them; writes POST form fields or multipart
 * parts and answer with a ResponseModel, except setRating. Every method is void and delivers its
 * result to the Callback asynchronously. Most lists are paged by a page number; SearchFriends is
 * not.
 */
package com.garderio.socialapp.api;

import com.garderio.socialapp.data.LoginModel;
import com.garderio.socialapp.data.ResponseModel;
import com.garderio.socialapp.data.UsersItem;

import java.util.List;

import retrofit.Callback;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.Part;
import retrofit.http.Query;
import retrofit.mime.TypedFile;

public interface UsersAPI {
    /**
     * Looks a user up by numeric id; getUserInfoByMention does the same by the UserName text.
     */
    @GET("/users/info")
    void getUserInfo(@Query("userID") int userID, Callback<UsersItem> response);

    @GET("/users/mention")
    void getUserInfoByMention(@Query("UserName") String userName, Callback<UsersItem> response);

    /**
     * Sends only the page; getUserFriendsList adds a userID to ask for another user's friends.
     */
    @GET("/friends/list")
    void getFriendsList(@Query("page") int page, Callback<List<UsersItem>> response);

    @GET("/friends/user")
    void getUserFriendsList(@Query("userID") int userID, @Query("page") int page, Callback<List<UsersItem>> response);

    @GET("/friends/chat")
    void getFriendsChatList(@Query("page") int page, Callback<List<UsersItem>> response);

    @GET("/requests/sent")
    void getSentRequestsList(@Query("page") int page, Callback<List<UsersItem>> response);

    @GET("/requests/new")
    void getNewRequestsList(@Query("page") int page, Callback<List<UsersItem>> response);

    @GET("/blocked/list")
    void getBlockedFriendsList(@Query("page") int page, Callback<List<UsersItem>> response);

    /**
     * One query string, no page, so all matches come back in a single list.
     */
    @GET("/users/search")
    void SearchFriends(@Query("query") String query, Callback<List<UsersItem>> response);

    /**
     * The request, friend and block actions below all share this shape: one userID form field,
     * differing only by path.
     */
    @FormUrlEncoded
    @POST("/requests/send")
    void sentRequestFriend(@Field("userID") int userID, Callback<ResponseModel> response);

    @FormUrlEncoded
    @POST("/requests/cancel")
    void cancelRequestFriend(@Field("userID") int userID, Callback<ResponseModel> response);

    @FormUrlEncoded
    @POST("/requests/accept")
    void acceptRequestFriend(@Field("userID") int userID, Callback<ResponseModel> response);

    @FormUrlEncoded
    @POST("/requests/decline")
    void DeclineRequestFriend(@Field("userID") int userID, Callback<ResponseModel> response);

    @FormUrlEncoded
    @POST("/friends/remove")
    void UnFriend(@Field("userID") int userID, Callback<ResponseModel> response);

    @FormUrlEncoded
    @POST("/blocked/add")
    void BlockRequestFriend(@Field("userID") int userID, Callback<ResponseModel> response);

    @FormUrlEncoded
    @POST("/blocked/remove")
    void UnBlockRequestFriend(@Field("userID") int userID, Callback<ResponseModel> response);

    /**
     * Multipart so the two images can go as file parts beside the six text parts, each named by
     * its annotation string.
     */
    @Multipart
    @POST("/users/update")
    void updateProfile(@Part("UserName") String userName,
                       @Part("UserEmail") String userEmail,
                       @Part("UserPassword") String userPassword,
                       @Part("UserImage") TypedFile userImage,
                       @Part("UserCover") TypedFile userCover,
                       @Part("FullName") String fullName,
                       @Part("UserJob") String userJob,
                       @Part("UserAddress") String userAddress,
                       Callback<ResponseModel> response);

    /**
     * Sends the push registration id as the regID form field.
     */
    @FormUrlEncoded
    @POST("/users/regid")
    void updateRegID(@Field("regID") String regID, Callback<ResponseModel> response);

    /**
     * Offline and online differ only by path; both send the userID field.
     */
    @FormUrlEncoded
    @POST("/users/offline")
    void updateUserStatusOffline(@Field("userID") int userID, Callback<ResponseModel> response);

    @FormUrlEncoded
    @POST("/users/online")
    void updateUserStatusOnline(@Field("userID") int userID, Callback<ResponseModel> response);

    @FormUrlEncoded
    @POST("/users/deactivate")
    void deactivateAccount(@Field("userID") int userID, Callback<ResponseModel> response);

    /**
     * Only the email is sent.
     */
    @FormUrlEncoded
    @POST("/users/password/reset")
    void restPassword(@Field("UserEmail") String userEmail, Callback<ResponseModel> response);

    /**
     * Answers with a LoginModel rather than a ResponseModel, so the callback reads isSuccess and
     * getMessage.
     */
    @FormUrlEncoded
    @POST("/users/rating")
    void setRating(@Field("UserName") String userName,
                   @Field("Rating") String rating,
                   @Field("Message") String message,
                   Callback<LoginModel> response);
}

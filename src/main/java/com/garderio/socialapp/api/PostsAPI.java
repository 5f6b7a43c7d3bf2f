/*
 * Declares the Retrofit endpoints for posts, comments and reports; Retrofit builds the
 * implementation from the annotations, turning each argument into a query parameter, form field or
 * multipart part under the given path. Every method returns void and hands the parsed reply to its
 * Callback asynchronously: a ResponseModel for writes, a PostsItem or item lists for reads. Paged
 * listings send a page number; getSinglePosts and getComments send none.
 */
package com.garderio.socialapp.api;

import com.garderio.socialapp.data.CommentsItem;
import com.garderio.socialapp.data.PostsItem;
import com.garderio.socialapp.data.ResponseModel;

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

public interface PostsAPI {
    /**
     * Multipart because the post carries a file; each annotation string is the part name, so
     * status and place travel as the text parts FeedStatus and Place beside FeedFile.
     */
    @Multipart
    @POST("/posts/publish")
    void publishPost(@Part("FeedStatus") String status,
                     @Part("Place") String place,
                     @Part("FeedFile") TypedFile file,
                     Callback<ResponseModel> cb);

    /**
     * Both ids go in the query string, e.g. feedID 12 and userID 3 give
     * /posts/single?feedID=12&userID=3.
     */
    @GET("/posts/single")
    void getSinglePosts(@Query("feedID") int feedID, @Query("userID") int userID, Callback<PostsItem> response);

    @GET("/posts/user")
    void getUserPosts(@Query("userID") int userID, @Query("page") int page, Callback<List<PostsItem>> response);

    /**
     * Same parameters as getUserPosts; only the path differs.
     */
    @GET("/posts/gallery")
    void getUserPostsGallery(@Query("userID") int userID, @Query("page") int page, Callback<List<PostsItem>> response);

    /**
     * Only the page is sent; no user id is passed.
     */
    @GET("/posts/favorites")
    void getUserFavorites(@Query("page") int page, Callback<List<PostsItem>> response);

    @FormUrlEncoded
    @POST("/posts/like")
    void LikePost(@Field("feedID") int feedID, Callback<ResponseModel> response);

    @FormUrlEncoded
    @POST("/posts/unlike")
    void unLikePost(@Field("feedID") int feedID, Callback<ResponseModel> response);

    @FormUrlEncoded
    @POST("/posts/edit")
    void editPost(@Field("feedID") int feedID, @Field("FeedStatus") String status, Callback<ResponseModel> response);

    /**
     * Sends both the post id and holderID fields.
     */
    @FormUrlEncoded
    @POST("/posts/delete")
    void deletePost(@Field("feedID") int feedID, @Field("holderID") int holderID, Callback<ResponseModel> response);

    @GET("/comments/list")
    void getComments(@Query("feedID") int feedID, Callback<List<CommentsItem>> response);

    @FormUrlEncoded
    @POST("/comments/add")
    void addComment(@Field("feedID") int feedID, @Field("Comment") String comment, Callback<ResponseModel> response);

    @FormUrlEncoded
    @POST("/comments/edit")
    void editComment(@Field("commentID") int commentID, @Field("Comment") String comment, Callback<ResponseModel> response);

    @FormUrlEncoded
    @POST("/comments/delete")
    void deleteComment(@Field("commentID") int commentID, @Field("holderID") int holderID, Callback<ResponseModel> response);

    /**
     * Comment and post reports share reason and description fields and differ only in the id field
     * and path.
     */
    @FormUrlEncoded
    @POST("/reports/comment")
    void insertNewReport(@Field("commentID") int commentID,
                         @Field("reason") String reason,
                         @Field("description") String description,
                         Callback<ResponseModel> response);

    @FormUrlEncoded
    @POST("/reports/post")
    void insertNewReportPost(@Field("feedID") int feedID,
                             @Field("reason") String reason,
                             @Field("description") String description,
                             Callback<ResponseModel> response);
}

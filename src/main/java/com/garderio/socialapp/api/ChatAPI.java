/*
 * Declares the Retrofit endpoints for conversations and messages. Each method is asynchronous and
 * delivers its result to the Callback, either as the parsed body or as a RetrofitError.
 */
package com.garderio.socialapp.api;

import com.garderio.socialapp.data.ConversationsItem;
import com.garderio.socialapp.data.MessagesItem;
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

public interface ChatAPI {
    /**
     * Conversations come back in pages, chosen by the page query parameter.
     */
    @GET("/conversations/list")
    void getConversationsList(@Query("page") int page, Callback<List<ConversationsItem>> response);

    @GET("/conversations/search")
    void SearchConversation(@Query("query") String query, Callback<List<ConversationsItem>> response);

    /**
     * The request is sent form-encoded, so both ids travel as fields in the request body.
     */
    @FormUrlEncoded
    @POST("/conversations/delete")
    void deleteConversation(@Field("conversationID") int conversationID,
                            @Field("recipientID") int recipientID,
                            Callback<ResponseModel> response);

    /**
     * Both ids are sent as query parameters on every call, whichever of them the caller actually
     * knows.
     */
    @GET("/messages/list")
    void getMessages(@Query("recipientID") int recipientID,
                     @Query("conversationID") int conversationID,
                     Callback<List<MessagesItem>> response);

    /**
     * The request is multipart so the image file can travel with the text reply and the two ids in
     * one request.
     */
    @Multipart
    @POST("/messages/add")
    void addMessage(@Part("reply") String reply,
                    @Part("image") TypedFile image,
                    @Part("conversationID") int conversationID,
                    @Part("recipientID") int recipientID,
                    Callback<ResponseModel> response);

    @FormUrlEncoded
    @POST("/messages/seen")
    void updateStatusMessage(@Field("conversationID") int conversationID,
                             @Field("recipientID") int recipientID,
                             Callback<ResponseModel> response);
}

/*
 * Declares Retrofit endpoints for place lookup, map images and terms text; each method is
 * asynchronous and hands the parsed reply to its Callback.
 */
package com.garderio.socialapp.api;

import com.garderio.socialapp.data.LocationModel;
import com.garderio.socialapp.data.ResponseModel;

import retrofit.Callback;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Path;

public interface GlobalAPI {
    /**
     * Coordinates go into the URL path with longitude first, so longitude 2.5 and latitude 48.0
     * give /place/2.5/48.0.
     */
    @GET("/place/{longitude}/{latitude}")
    void getCurrentPlace(@Path("longitude") double longitude,
                         @Path("latitude") double latitude,
                         Callback<LocationModel> response);

    /**
     * The place name is posted as the form field place_name.
     */
    @FormUrlEncoded
    @POST("/map/get")
    void getMapImageUrl(@Field("place_name") String placeName,
                        Callback<ResponseModel> response);

    @GET("/terms")
    void getTerms(Callback<ResponseModel> response);
}

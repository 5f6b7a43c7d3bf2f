/*
 * Declares the Retrofit endpoints for signing in and creating an account; each call runs
 * asynchronously and delivers the parsed server reply to the given Callback.
 */
package com.garderio.socialapp.api;

import com.garderio.socialapp.data.LoginModel;
import com.garderio.socialapp.data.RegisterModel;

import retrofit.Callback;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.Part;

public interface AuthenticationAPI {
    /**
     * Sends the credentials as form-encoded fields named UserName and UserPassword.
     */
    @FormUrlEncoded
    @POST("/login")
    void login(@Field("UserName") String userName,
               @Field("UserPassword") String userPassword,
               Callback<LoginModel> response);

    @Multipart
    @POST("/register")
    void register(@Part("UserName") String userName,
                  @Part("UserEmail") String userEmail,
                  @Part("UserPassword") String userPassword,
                  @Part("FullName") String fullName,
                  @Part("UserJob") String userJob,
                  @Part("UserAddress") String userAddress,
                  Callback<RegisterModel> response);
}

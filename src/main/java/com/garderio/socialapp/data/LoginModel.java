package com.garderio.socialapp.data;

/**
 * Result of a login call: a success flag, the token and user id on success, and a message.
 */
public class LoginModel {

    boolean success;
    String token;
    /**
     * A primitive, so it reads 0 when not set. That is the same value M.getID treats as signed
     * out.
     */
    int userID;
    String message;

    public LoginModel() {
    }

    public boolean isSuccess() {
        return success;
    }

    public String getToken() {
        return token;
    }

    public int getUserID() {
        return userID;
    }

    public String getMessage() {
        return message;
    }
}

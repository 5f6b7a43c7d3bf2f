/*
 * Carries a success flag and a message; the accessors call the flag done, though the field itself
 * is named success.
 */
package com.garderio.socialapp.data;

public class RegisterModel {

    boolean success;
    String message;

    public boolean isDone() {
        return success;
    }

    public void setDone(boolean done) {
        this.success = done;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}

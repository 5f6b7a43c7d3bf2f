package com.garderio.socialapp.data;

/**
 * Generic server answer: a done flag and a message.
 */
public class ResponseModel {

    /**
     * A primitive, so it reads false when not set; message may be null.
     */
    boolean done;
    String message;

    public ResponseModel() {
    }

    public boolean isDone() {
        return done;
    }

    public String getMessage() {
        return message;
    }
}

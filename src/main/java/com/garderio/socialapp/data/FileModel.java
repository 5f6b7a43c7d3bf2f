package com.garderio.socialapp.data;

/**
 * File attached to a chat message. No member is read by the app yet.
 */
public class FileModel {

    /**
     * The no-argument constructor lets the converter create it. It has no fields, so nothing gets
     * filled.
     */
    public FileModel() {
    }
}

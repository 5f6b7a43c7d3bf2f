package com.garderio.socialapp.data;

/**
 * Link attached to a post: type "youtube" (link = video id) or another link (link = full URL).
 */
public class LinkModel {

    String type;
    String link;
    String title;
    String desc;
    String image;

    public LinkModel() {
    }

    public String getType() {
        return type;
    }

    public String getLink() {
        return link;
    }

    public String getTitle() {
        return title;
    }

    public String getDesc() {
        return desc;
    }

    public String getImage() {
        return image;
    }
}

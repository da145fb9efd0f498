package com.jalrator.apiclient.model.message;

/**
 * Answer of subscriber_message/check (Gson, root object): the URL of a message page to show the
 * subscriber, empty or absent when there is none.
 */
public class SubscriptorMessage {

    private String urlMessage;

    public SubscriptorMessage() {
    }

    public String getUrlMessage() {
        return urlMessage;
    }
}

/*
 * Stand-in for Twitter Kit's Tweet model: the fields of a Twitter v1.1 status JSON object that the
 * stand-in shows, read with Gson.
 */
package com.twitter.sdk.android.core.models;

import com.google.gson.annotations.SerializedName;

public class Tweet {

    public final long id;
    public final String text;
    @SerializedName("created_at")
    public final String createdAt;
    public final User user;

    public Tweet(long id, String text, String createdAt, User user) {
        this.id = id;
        this.text = text;
        this.createdAt = createdAt;
        this.user = user;
    }
}

/*
 * Stand-in for Twitter Kit's TweetView: a plain vertical layout with the author's screen name and
 * the tweet's text.
 */
package com.twitter.sdk.android.tweetui;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.twitter.sdk.android.core.models.Tweet;

public class TweetView extends LinearLayout {

    public TweetView(Context context, Tweet tweet) {
        super(context);
        setOrientation(VERTICAL);
        final TextView screenName = new TextView(context);
        screenName.setTypeface(Typeface.DEFAULT_BOLD);
        screenName.setText(tweet.user != null ? "@" + tweet.user.screenName : "");
        addView(screenName);
        final TextView text = new TextView(context);
        text.setText(tweet.text);
        addView(text);
    }
}

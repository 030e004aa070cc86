/*
 * Stand-in for Twitter Kit's Timeline: pages of items newer than sinceId (next) or older than
 * maxId (previous); null asks for the newest page.
 */
package com.twitter.sdk.android.tweetui;

import com.twitter.sdk.android.core.Callback;

public interface Timeline<T> {

    void next(Long sinceId, Callback<TimelineResult<T>> cb);

    void previous(Long maxId, Callback<TimelineResult<T>> cb);
}

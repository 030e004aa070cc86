/*
 * Stand-in part of Twitter Kit's timelines: fetches a page of statuses from a Twitter-style API
 * (base URL from the system property "twitter.api.base", default the real API host) on a
 * background thread, reads the JSON array with Gson and calls back on the main looper. A status
 * other than 200, an I/O or a parse error is a failure.
 */
package com.twitter.sdk.android.tweetui;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.models.Tweet;

import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

abstract class HttpTimeline implements Timeline<Tweet> {

    /** The path and query of a page, without since_id/max_id, e.g. "/1.1/statuses/user_timeline.json?…". */
    abstract String pathAndQuery();

    @Override
    public void next(Long sinceId, Callback<TimelineResult<Tweet>> cb) {
        fetch(sinceId == null ? "" : "&since_id=" + sinceId, cb);
    }

    @Override
    public void previous(Long maxId, Callback<TimelineResult<Tweet>> cb) {
        fetch(maxId == null ? "" : "&max_id=" + maxId, cb);
    }

    static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private void fetch(final String idParam, final Callback<TimelineResult<Tweet>> cb) {
        final String url = System.getProperty("twitter.api.base", "https://api.twitter.com") + pathAndQuery() + idParam;
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                Result<TimelineResult<Tweet>> result = null;
                TwitterException error = null;
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    final int status = connection.getResponseCode();
                    if (status != HttpURLConnection.HTTP_OK) {
                        error = new TwitterException("HTTP " + status + " from " + url);
                    } else {
                        final Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
                        List<Tweet> tweets;
                        try {
                            tweets = new Gson().fromJson(reader, new TypeToken<List<Tweet>>() {}.getType());
                        } finally {
                            reader.close();
                        }
                        result = new Result<>(new TimelineResult<>(tweets != null ? tweets : new ArrayList<Tweet>()));
                    }
                } catch (Exception e) {
                    error = new TwitterException("Could not load " + url, e);
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
                final Result<TimelineResult<Tweet>> finalResult = result;
                final TwitterException finalError = error;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (finalError != null) {
                            cb.failure(finalError);
                        } else {
                            cb.success(finalResult);
                        }
                    }
                });
            }
        }).start();
    }
}

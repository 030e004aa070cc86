/*
 * Stand-in for Twitter Kit's Callback: told of a request's success or failure (on the main
 * looper).
 */
package com.twitter.sdk.android.core;

public abstract class Callback<T> {

    public abstract void success(Result<T> result);

    public abstract void failure(TwitterException exception);
}

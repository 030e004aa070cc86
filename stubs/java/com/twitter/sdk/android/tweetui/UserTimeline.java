/*
 * Stand-in for Twitter Kit's UserTimeline and its Builder: a user's statuses from
 * GET /1.1/statuses/user_timeline.json (see HttpTimeline).
 */
package com.twitter.sdk.android.tweetui;

public class UserTimeline extends HttpTimeline {

    private final String screenName;
    private final boolean includeReplies;
    private final boolean includeRetweets;
    private final int maxItemsPerRequest;

    UserTimeline(String screenName, boolean includeReplies, boolean includeRetweets, int maxItemsPerRequest) {
        this.screenName = screenName;
        this.includeReplies = includeReplies;
        this.includeRetweets = includeRetweets;
        this.maxItemsPerRequest = maxItemsPerRequest;
    }

    @Override
    String pathAndQuery() {
        return "/1.1/statuses/user_timeline.json?screen_name=" + encode(screenName)
                + "&count=" + maxItemsPerRequest + "&include_rts=" + includeRetweets
                + "&exclude_replies=" + !includeReplies;
    }

    public static class Builder {
        private String screenName;
        private boolean includeReplies = false;
        private boolean includeRetweets = true;
        private int maxItemsPerRequest = 30;

        public Builder screenName(String screenName) {
            this.screenName = screenName;
            return this;
        }

        public Builder includeReplies(boolean includeReplies) {
            this.includeReplies = includeReplies;
            return this;
        }

        public Builder includeRetweets(boolean includeRetweets) {
            this.includeRetweets = includeRetweets;
            return this;
        }

        public Builder maxItemsPerRequest(int maxItemsPerRequest) {
            this.maxItemsPerRequest = maxItemsPerRequest;
            return this;
        }

        /** @throws IllegalStateException when no screen name was given */
        public UserTimeline build() {
            if (screenName == null || screenName.isEmpty()) {
                throw new IllegalStateException("screen name is required");
            }
            return new UserTimeline(screenName, includeReplies, includeRetweets, maxItemsPerRequest);
        }
    }
}

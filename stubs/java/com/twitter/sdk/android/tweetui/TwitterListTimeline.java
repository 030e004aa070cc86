/*
 * Stand-in for Twitter Kit's TwitterListTimeline and its Builder: a list's statuses from
 * GET /1.1/lists/statuses.json (see HttpTimeline).
 */
package com.twitter.sdk.android.tweetui;

public class TwitterListTimeline extends HttpTimeline {

    private final String slug;
    private final String ownerScreenName;
    private final boolean includeRetweets;
    private final int maxItemsPerRequest;

    TwitterListTimeline(String slug, String ownerScreenName, boolean includeRetweets, int maxItemsPerRequest) {
        this.slug = slug;
        this.ownerScreenName = ownerScreenName;
        this.includeRetweets = includeRetweets;
        this.maxItemsPerRequest = maxItemsPerRequest;
    }

    @Override
    String pathAndQuery() {
        return "/1.1/lists/statuses.json?slug=" + encode(slug) + "&owner_screen_name=" + encode(ownerScreenName)
                + "&count=" + maxItemsPerRequest + "&include_rts=" + includeRetweets;
    }

    public static class Builder {
        private String slug;
        private String ownerScreenName;
        private boolean includeRetweets = true;
        private int maxItemsPerRequest = 30;

        public Builder slugWithOwnerScreenName(String slug, String ownerScreenName) {
            this.slug = slug;
            this.ownerScreenName = ownerScreenName;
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

        /** @throws IllegalStateException when no slug and owner were given */
        public TwitterListTimeline build() {
            if (slug == null || slug.isEmpty() || ownerScreenName == null || ownerScreenName.isEmpty()) {
                throw new IllegalStateException("slug and owner screen name are required");
            }
            return new TwitterListTimeline(slug, ownerScreenName, includeRetweets, maxItemsPerRequest);
        }
    }
}

/*
 * Builds nodes that the app makes in code rather than loading from content. There is a weather
 * link with current conditions and weekly and hourly forecasts, an RSS article that opens in the
 * app or as a web page, a section title row, and a Twitter feed. Each class extends Node and
 * overrides some of its list, grid and detail view builders and its selection Runnable. Weather
 * views draw from a map copied out of WeatherService, and a fetch is started when nothing is
 * available yet. Twitter nodes turn a handle or profile/list URL into a map with getTwitterParts,
 * and getTwitterTimeline turns that map into a timeline.
 */
package com.dalvavan.android.node;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dalvavan.android.R;
import com.dalvavan.android.activity.BaseActivity;
import com.dalvavan.android.service.ConfigDumpService;
import com.dalvavan.android.service.WeatherService;
import com.dalvavan.android.util.Dates;
import com.dalvavan.android.util.DialogManager;
import com.dalvavan.android.util.Intents;
import com.dalvavan.android.util.Prefs;
import com.dalvavan.android.util.Strings;
import com.dalvavan.android.util.UI.UI;
import com.dalvavan.android.util.UI.weathericons.CloudFogView;
import com.dalvavan.android.util.UI.weathericons.CloudMoonView;
import com.dalvavan.android.util.UI.weathericons.CloudRainView;
import com.dalvavan.android.util.UI.weathericons.CloudSnowView;
import com.dalvavan.android.util.UI.weathericons.CloudSunView;
import com.dalvavan.android.util.UI.weathericons.CloudView;
import com.dalvavan.android.util.UI.weathericons.MoonView;
import com.dalvavan.android.util.UI.weathericons.SkyconView;
import com.dalvavan.android.util.UI.weathericons.SunView;
import com.dalvavan.android.util.UI.weathericons.WindView;
import com.dalvavan.android.util.analytics.Analytics;
import com.google.gson.internal.LinkedTreeMap;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.models.Tweet;
import com.twitter.sdk.android.tweetui.Timeline;
import com.twitter.sdk.android.tweetui.TimelineResult;
import com.twitter.sdk.android.tweetui.TweetTimelineListAdapter;
import com.twitter.sdk.android.tweetui.TweetView;
import com.twitter.sdk.android.tweetui.TwitterListTimeline;
import com.twitter.sdk.android.tweetui.UserTimeline;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class HelperNodes {

    // helper node ids count down from Integer.MAX_VALUE
    private static AtomicInteger helperNodeIdRef = new AtomicInteger(Integer.MAX_VALUE);

    /**
     * decrementAndGet hands each caller a fresh id, even across threads. The first call returns
     * Integer.MAX_VALUE - 1, the next MAX_VALUE - 2, and so on.
     */
    static public Integer getIdForHelperNode() {
        return helperNodeIdRef.decrementAndGet();
    }

    // ========================================================================

    static public class WeatherNode extends Node {
        public WeatherNode() {
        }

        /**
         * Snapshot of the weather values keyed by names such as WEATHER_NOW_ICON and
         * WEATHER_WEEK_DATA. An empty map is how the view builders tell that no data is available.
         */
        private final HashMap<String, Object> weatherData = new HashMap<>();

        /**
         * Copies the service's data for this node if it has any. Otherwise it starts
         * WeatherService for this node and leaves the map untouched, so a node that was filled
         * earlier keeps showing its older values.
         */
        private void populateWeatherData(Context ctx) {
            WeatherService.WeatherFetchData data = WeatherService.getWeatherData(this);
            if (data == null || data.weatherData.isEmpty()) {
                WeatherService.start(ctx, this);
            } else {
                // Clearing before putAll keeps keys from an earlier snapshot from surviving when
                // the new one lacks them.
                weatherData.clear(); // clean in case it has data (old data);
                weatherData.putAll(data.weatherData);
            }
        }

        @Override
        public ViewGroup getListViewView(Context ctx, boolean skipMeasuringImpression) {
            // Callers that redraw the same row can pass true so the impression is not logged
            // twice.
            if (!skipMeasuringImpression) {
                Analytics.logEvent(ctx, Analytics.EVENTS.IMPRESSION, getLogString());
            }
            populateWeatherData(ctx);
            ViewGroup wxView = (ViewGroup) ViewGroup.inflate(ctx, R.layout.node_link_weather_listview, null);
            // With no data only the no-weather view stays visible. With data that placeholder is
            // hidden and the wrapper is filled from the WEATHER_NOW_* entries.
            if (weatherData.isEmpty()) {
                wxView.findViewById(R.id.weather_wrapper).setVisibility(View.GONE);
            } else {
                wxView.findViewById(R.id.weather_noweather).setVisibility(View.GONE);
                ((LinearLayout)wxView.findViewById(R.id.icon_wrapper)).addView(getWeatherIconView(ctx, weatherData.get("WEATHER_NOW_ICON").toString()));
                TextView title = (TextView)wxView.findViewById(R.id.weather_title);
                title.setText(getValue(NodeKeys.NODE_KEY.TITLE));
                title.setTextColor(UI.getMainAppColor());
                ((TextView)wxView.findViewById(R.id.weather_description)).setText(weatherData.get("WEATHER_NOW_SUMMARY").toString());
                ((TextView)wxView.findViewById(R.id.weather_high)).setText(Strings.formatTemp(weatherData.get("WEATHER_NOW_HIGH")));
                ((TextView)wxView.findViewById(R.id.weather_low)).setText(Strings.formatTemp(weatherData.get("WEATHER_NOW_LOW")));

                // The selection Runnable rides on the view's tag and is only attached when weather
                // data was shown.
                wxView.setTag(doWhenSelected(ctx));

            }

            return wxView;
        }

        @Override
        public Runnable doWhenSelected(final Context ctx) {
            // The Runnable opens a new WeatherNode, not this one.
            return new Runnable() {
                @Override
                public void run() {
                    // Only title, latitude and longitude are copied. The new node starts with an
                    // empty weatherData and fills it when its detail view calls
                    // populateWeatherData.
                    WeatherNode weatherNode = new WeatherNode();
                    weatherNode.setValue(NodeKeys.NODE_KEY.TITLE, getValue(NodeKeys.NODE_KEY.TITLE));
                    weatherNode.setValue(NodeKeys.NODE_KEY.LATITUDE, getValue(NodeKeys.NODE_KEY.LATITUDE));
                    weatherNode.setValue(NodeKeys.NODE_KEY.LONGITUDE, getValue(NodeKeys.NODE_KEY.LONGITUDE));

                    BaseActivity.startWithNode(ctx, weatherNode, false);
                }
            };
        }

        @Override
        public String getLogString() {
            return super.getLogString() + " (weather link node)";
        }

        @Override
        public View getDetailView(Context ctx, Fragment fragment, ViewGroup parent, View.OnClickListener listener) {

            // The detail view is built into the given parent: the weekly block followed by a rule,
            // then the hourly block without one. It returns the same parent, which can be null.
            populateWeatherData(ctx);

            // Both forecast builders read weatherData directly and assume it is populated, so
            // they are skipped when populateWeatherData only started a fetch.
            if (!weatherData.isEmpty()) {
                getWeeklyForecast(ctx, parent, true);

                getHourlyForecast(ctx, parent, false);
            }

            if (parent != null) {
                parent.setBackgroundColor(Color.WHITE);
            }

            return parent;
        }

        public
        View getWeeklyForecast(Context ctx, ViewGroup parent, boolean addHorizontalRule) {
            // Expects WEATHER_WEEK_DATA to be a list of at least seven maps with icon,
            // temperatureHigh and temperatureLow. The week layout must hold LinearLayouts with ids
            // day0 to day6.
            LinearLayout days = (LinearLayout) LinearLayout.inflate(ctx, R.layout.node_link_weather_week, null);
            ((TextView) days.findViewById(R.id.weekly_summary)).setText(weatherData.get("WEATHER_WEEK_SUMMARY").toString());
            // now fill in the days.
            ArrayList<LinkedTreeMap<String, Object>> daysFullList = (ArrayList<LinkedTreeMap<String, Object>>) weatherData.get("WEATHER_WEEK_DATA");
            // Exactly seven days are drawn, so a shorter list throws IndexOutOfBoundsException
            // partway through.
            for (int i = 0; i < 7; ++i) {

                LinkedTreeMap<String, Object> dayData = daysFullList.get(i);
                // get the day layout and add to it...
                LinearLayout dayLayout = (LinearLayout) days.findViewById(ctx.getResources().getIdentifier("day" + i, "id", ctx.getPackageName()));
                LinearLayout day = (LinearLayout) LinearLayout.inflate(ctx, R.layout.node_link_weather_day, null);
                TextView tv = (TextView) day.findViewById(R.id.dayofweek);
                // Entry i is labelled with the weekday i days after today, so entry 0 is today.
                tv.setText(Dates.getWeekDaysStartingToday(ctx, i));
                ((LinearLayout)day.findViewById(R.id.icon_wrapper)).addView(getWeatherIconView(ctx, dayData.get("icon").toString()));

                tv = (TextView) day.findViewById(R.id.high);
                // Temperatures are always suffixed with the Fahrenheit sign here.
                tv.setText(Strings.formatTemp(dayData.get("temperatureHigh"), "\u00b0F"));
                tv = (TextView) day.findViewById(R.id.low);
                tv.setText(Strings.formatTemp(dayData.get("temperatureLow"), "\u00b0F"));

                dayLayout.addView(day);
            }

            // The title row, the days block and the optional rule are added only when a parent is
            // given. The days block is returned either way.
            if (parent != null) {
                parent.addView(getTitleDataView(ctx, R.string.weather_this_week, null, false, null));
                parent.addView(days);
                if (addHorizontalRule) {
                    parent.addView(getHorizontalRule(ctx));
                }
            }
            return days;
        }

        /**
         * Maps the forecast icon name to a code, then the code to a SkyconView subclass drawn in
         * the main app color on white. For example "fog" gives 6 and then CloudFogView.
         */
        private View getWeatherIconView(Context ctx, String iconName) {
            int color = UI.getMainAppColor();
            int iconType = -1;
            switch (iconName) {
                case "partly-cloudy-night":
                    iconType = 5;
                    break;
                case "cloudy":
                    iconType = 0;
                    break;
                case "clear-day":
                    iconType = 1;
                    break;
                case "clear-night":
                    iconType = 3;
                    break;
                case "partly-cloudy-day":
                    iconType = 4;
                    break;
                case "fog":
                    iconType = 6;
                    break;
                case "rain":
                    iconType = 7;
                    break;
                case "snow":
                    iconType = 8;
                    break;
                case "wind":
                    iconType = 9;
                    break;
                // Unknown names get -1, which lands in the default branch of the second switch.
                default:
                    iconType = -1;
                    break;
            }

            SkyconView wxIcon;

            switch (iconType) {
                case 0:
                    wxIcon = new CloudView(ctx, false, false, color, Color.WHITE);
                    break;
                case 4:
                    wxIcon = new CloudSunView(ctx, false, false, color, Color.WHITE);
                    break;
                case 3:
                    wxIcon = new MoonView(ctx, false, false, color, Color.WHITE);
                    break;
                case 5:
                    wxIcon = new CloudMoonView(ctx, false, false, color, Color.WHITE);
                    break;
                case 6:
                    wxIcon = new CloudFogView(ctx, false, false, color, Color.WHITE);
                    break;
                case 7:
                    wxIcon = new CloudRainView(ctx, false, false, color, Color.WHITE);
                    break;
                case 8:
                    wxIcon = new CloudSnowView(ctx, false, false, color, Color.WHITE);
                    break;
                case 9:
                    wxIcon = new WindView(ctx, false, false, color, Color.WHITE);
                    break;
                default:
                    // Both -1 and 1 ("clear-day") have no case of their own, so they both end up
                    // as SunView.
                    wxIcon = new SunView(ctx, false, false, color, Color.WHITE);
                    break;
            }
            return wxIcon;
        }

        /**
         * Builds the next 25 hours of forecast, six hours per row.
         */
        public
        View getHourlyForecast(Context ctx, ViewGroup container, boolean showHR) {
            // Hours fill rows of six, so hours 0-5, 6-11, 12-17 and 18-23 fill four rows and hour
            // 24 sits alone in a fifth.
            LinearLayout parent = UI.getLinearLayoutVertical(ctx);

            // WEATHER_HOUR_DATA must hold at least 25 maps with icon and temperature, or get(h)
            // throws.
            ArrayList<LinkedTreeMap<String, Object>> hoursFullList = (ArrayList<LinkedTreeMap<String, Object>>) weatherData.get("WEATHER_HOUR_DATA");
            // first hour is current hour...
            int nextHour = Dates.getCurrentHour();

            LinearLayout daysSection = null;
            int dayLayoutCounter = 0;

            for (int h = 0; h < 25; ++h) {

                // A finished row is added, followed by a grey rule, only when the next row starts.
                // This means the last row is added to parent after the loop.
                if (h % 6 == 0) { // start a new row
                    if (daysSection != null) {
                        parent.addView(daysSection);
                        int twentyDP = UI.convertDpToPixel(ctx, 20);
                        parent.addView(getHorizontalRule(ctx, Color.LTGRAY, twentyDP));
                    }
                    // The slot counter restarts with each row, so ids run day0 to day5. For
                    // example, h = 8 is the third entry of the second row and uses day2.
                    dayLayoutCounter = 0;
                    // Each row reuses the weekly layout with the summary and the seventh slot
                    // hidden, leaving six slots.
                    daysSection = (LinearLayout) LinearLayout.inflate(ctx, R.layout.node_link_weather_week, null);
                    daysSection.findViewById(R.id.weekly_summary).setVisibility(View.GONE);
                    // now remove the last day...
                    daysSection.findViewById(R.id.day6).setVisibility(View.GONE);
                }

                LinkedTreeMap<String, Object> hourData = hoursFullList.get(h);
                // get the day layout and add to it...
                LinearLayout dayLayout = (LinearLayout) daysSection.findViewById(ctx.getResources().getIdentifier("day" + dayLayoutCounter++, "id", ctx.getPackageName()));

                LinearLayout hourView = (LinearLayout) LinearLayout.inflate(ctx, R.layout.node_link_weather_day, null);

                TextView tv = (TextView) hourView.findViewById(R.id.dayofweek);

                tv.setText(Dates.formatHour(nextHour));
                ++nextHour;
                //  need to wrap around...
                if (nextHour == 24) {
                    nextHour = 0;
                }

                ((LinearLayout)hourView.findViewById(R.id.icon_wrapper)).addView(getWeatherIconView(ctx, hourData.get("icon").toString()));

                tv = (TextView) hourView.findViewById(R.id.high);
                tv.setText(Strings.formatTemp(hourData.get("temperature"), "\u00b0F"));
                tv = (TextView) hourView.findViewById(R.id.low);
                // Hourly entries have a single temperature, so the low field is hidden.
                tv.setVisibility(View.GONE);

                dayLayout.addView(hourView);
            }
            // Adds the last row, the one holding hour 24, which the loop never reaches.
            parent.addView(daysSection);

            // The container gets the title row, the hourly block and, when showHR is set, a rule.
            if (container != null) {
                container.addView(getTitleDataView(ctx, R.string.weather_24_hours, null, false, null));
                container.addView(parent);
                if (showHR) {
                    container.addView(getHorizontalRule(ctx));
                }
            }

            // This returns the whole hourly block. It is added to the container only when a
            // container is given.
            return parent;
        }

    }

    // ========================================================================

    static public class RssItemNode extends Node {
        @Override
        public String getLogString() {
            return "RSS article: " + getValue(NodeKeys.NODE_KEY.TITLE);
        }

        /**
         * Reuses the base list row, gives the title three lines and hides the subtitle and
         * distance fields.
         */
        public ViewGroup getListViewView(Context ctx) {
            ViewGroup base = super.getListViewView(ctx);
            ((TextView) base.findViewById(R.id.node_base_listview_style_one_title)).setLines(3);
            base.findViewById(R.id.node_base_listview_style_one_subtitle).setVisibility(View.GONE);
            base.findViewById(R.id.node_base_listview_style_one_distance).setVisibility(View.GONE);
            return base;
        }

        @Override
        public Runnable doWhenSelected(final Context ctx) {
            // URL and body are read when the Runnable is built, so later changes to the node's
            // values do not reach it.
            final String url = getValue(NodeKeys.NODE_KEY.URL);
            final String body = getValue(NodeKeys.NODE_KEY.BODY);

            return new Runnable() {
                @Override
                public void run() {
                    // With neither body nor URL the user gets an OK dialog and nothing is opened.
                    if (Strings.isEmpty(body) && Strings.isEmpty(url)) {
                        DialogManager.showOkDialog(ctx, R.string.rss_no_body_or_url, true, (Runnable) null, true);
                        return;
                    }

                    // The article opens in the app when the RSS_BODY config pref is "1"
                    // (case-insensitive, default "0") and a body exists, or when there is no URL
                    // at all. By this point an empty URL means a body exists. For example, pref
                    // "0" with both set opens the URL, and pref "1" with an empty body also opens
                    // the URL.
                    if (("1".equalsIgnoreCase(Prefs.getString(ConfigDumpService.CMS_CONFIG.RSS_BODY.beNm(), "0")) && Strings.isNotEmpty(body)) ||
                            (Strings.isEmpty(url))) {
                        BaseActivity.startWithNode(ctx, RssItemNode.this, false);
                    } else {
                        BaseActivity.startWithUrl(ctx, url, getLogString());
                    }
                }
            };

        }


        @Override
        public ViewGroup getGridView(Context ctx, boolean isHalfWidth) {
            // Grid cells show the same row as lists, whatever isHalfWidth is.
            return getListViewView(ctx);
        }

    }

    //========================================================================

    static public class TitleNode extends Node {
        @Override
        public boolean requiresItsOwnRowInListviews() {
            // Title rows always get a row to themselves.
            return true;
        }

        public TitleNode(Context ctx, int stringResId) {
            // The title comes from a string resource.
            setValue(NodeKeys.NODE_KEY.TITLE, ctx.getString(stringResId));
        }

        public TitleNode(String s) {
            // Free text is capitalised with Strings.capitalizeFirst before it is stored as the
            // title.
            setValue(NodeKeys.NODE_KEY.TITLE, Strings.capitalizeFirst(s));
        }

        @Override
        public ViewGroup getListViewView(Context ctx) {
            LinearLayout sep = (LinearLayout) LinearLayout.inflate(ctx, R.layout.node_category_listview_separator, null);
            ((TextView) sep.findViewById(R.id.node_category_listview_separator_text)).setText(getValue(NodeKeys.NODE_KEY.TITLE));
            // The separator is given the full screen width so it spans the row.
            int width = UI.getScreenWidth(ctx);
            sep.setLayoutParams(new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));
            return sep;
        }

        @Override
        public ViewGroup getGridView(Context ctx, boolean isHalfWidth) {
            return getListViewView(ctx);
        }

        @Override
        public Runnable doWhenSelected(Context ctx) {
            // A null Runnable here means a title row carries no selection action.
            return null;
        }
    }

    //========================================================================

    static public class TwitterFeedNode extends Node {
        /**
         * Stored as the node's TYPE value by the constructor.
         */
        final String TYPE_STRING = "Twitterfeed";
        private String twitterPath; // can be just a twitter name or full twitter URL.

        public TwitterFeedNode (String title, String id, String twitterPath){
            setValue(NodeKeys.NODE_KEY.TITLE, title);
            setValue(NodeKeys.NODE_KEY.NODE_ID, id);
            setValue(NodeKeys.NODE_KEY.TYPE, TYPE_STRING);
            // Raw text as given; getTwitterParts splits it into handle, list and URL whenever a
            // timeline is built.
            this.twitterPath = twitterPath;
        }

        @Override
        public boolean requiresItsOwnRowInListviews() {
            return true;
        }

        @Override
        public View getDetailView(final Context ctx, Fragment fragment, ViewGroup container, View.OnClickListener listener) {
            // Asks for up to five tweets per request.
            final Timeline timeline = getTwitterTimeline(twitterPath, 5);

            // A path that yields no timeline gets a centred not-found message and any open dialogs
            // are dismissed. That message is returned and is also added to the container when one
            // is given.
            if (timeline == null) {
                TextView tv = UI.getTextView(ctx, R.string.twitter_feed_not_found, View.TEXT_ALIGNMENT_CENTER, Color.WHITE);
                if (container != null) {
                    container.addView(tv);
                }
                DialogManager.removeAllDialogs();
                return tv;
            } else {
                // This branch needs a non-null container whose parent is a ScrollView. It empties
                // that ScrollView and makes a viewport-filling ListView its only child, and it
                // returns null.
                ScrollView sv = (ScrollView) container.getParent();
                sv.removeAllViews();
                sv.setFillViewport(true);
                ListView lv = UI.getListView(ctx);
                sv.addView(lv);

                // fail : toast?
                final Callback cb = new Callback<Tweet>() {
                    @Override
                    public void success(com.twitter.sdk.android.core.Result<Tweet> result) {
                        DialogManager.removeAllDialogs();
                    }

                    @Override
                    public void failure(TwitterException exception) {
                        DialogManager.removeAllDialogs();
                        DialogManager.showOkDialog(ctx, R.string.twitter_feed_not_found, false, Intents.getEndActivityRunnable((Activity)ctx), true);
                    }
                };

                try {
                    // Requests the newest page just to dismiss the open dialogs on success or show
                    // the not-found dialog on failure. The list is filled separately by the
                    // adapter built in LoadTwitterTimelineAsyncTask over the same timeline.
                    timeline.next(null, new Callback<TimelineResult<Tweet>>() {
                        @Override
                        public void success(com.twitter.sdk.android.core.Result<TimelineResult<Tweet>> result) {
                            DialogManager.removeAllDialogs();
                        }

                        @Override
                        public void failure(TwitterException exception) {
                            DialogManager.removeAllDialogs();
                            DialogManager.showOkDialog(ctx, R.string.twitter_feed_not_found, false, Intents.getEndActivityRunnable((Activity)ctx), true);

                        }
                    });

                    new LoadTwitterTimelineAsyncTask(ctx, lv, timeline, cb).execute();
                } catch (Exception e) {
                    DialogManager.removeAllDialogs();
                    sv.removeAllViews();
                    sv.addView(UI.getTextView(ctx, R.string.twitter_feed_not_found, View.TEXT_ALIGNMENT_CENTER, Color.WHITE));
                }
            }

            return null;
        }

        /**
         * Returns null when the path yields no timeline. Otherwise it returns a vertical layout
         * that shows loading text until the callback replaces it.
         */
        static View getTwitterFeedForDetailView(Context ctx, ViewGroup parent, boolean addHorizontalRule, String twitterPath, int showNItems) {
            Timeline timeline = getTwitterTimeline(twitterPath, showNItems);
            if (timeline == null) {
                return null;
            }
            final LinearLayout ll = UI.getLinearLayoutVertical(ctx);

            ll.addView(UI.getTextView(ctx, R.string.twitter_loading, View.TEXT_ALIGNMENT_CENTER, Color.WHITE));


            try {
                // Each outcome clears the layout first. Tweets appear as TweetViews with a rule
                // between neighbours only, for example three tweets give tweet, rule, tweet, rule,
                // tweet. An empty result shows the no-tweets text and a failure shows the
                // not-found text.
                timeline.previous(null, new Callback<TimelineResult<Tweet>>() {

                    @Override
                    public void success (com.twitter.sdk.android.core.Result<TimelineResult<Tweet>> timelineResultResult) {
                        ll.removeAllViews();

                        if (timelineResultResult.data.items.size() == 0) {
                            ll.addView(UI.getTextView(ctx, R.string.twitter_no_tweets, View.TEXT_ALIGNMENT_CENTER, Color.WHITE));
                        } else {
                            for (int i = 0; i < timelineResultResult.data.items.size(); ++i) {
                                Tweet tweet = timelineResultResult.data.items.get(i);
                                TweetView tv = new TweetView(ctx, tweet);
                                ll.addView(tv);
                                if (i < timelineResultResult.data.items.size() - 1) {
                                    ll.addView(getHorizontalRule(ctx));
                                }
                            }
                        }
                    }

                    @Override
                    public void failure(TwitterException exception) {
                        ll.removeAllViews();
                        ll.addView(UI.getTextView(ctx, R.string.twitter_feed_not_found, View.TEXT_ALIGNMENT_CENTER, Color.WHITE));
                    }
                });

            } catch (Exception e) {
                ll.removeAllViews();
                ll.addView(UI.getTextView(ctx, R.string.twitter_feed_not_found, View.TEXT_ALIGNMENT_CENTER, Color.WHITE));
            }


            // The layout, with an optional rule after it, is added to the parent only when a
            // parent is given.
            if (parent != null && ll != null) {
                parent.addView(ll);
                if (addHorizontalRule) {
                    parent.addView(getHorizontalRule(ctx));
                }
            }
            return ll;
        }

        /**
         * A list timeline is built only when both list and handle are known, and a user timeline,
         * without replies, when only the handle is known. Retweets are excluded either way.
         * Otherwise it returns null, for example when the text after "twitter.com/" is a/b, which
         * yields only a URL.
         */
        private static Timeline getTwitterTimeline(String twitterPath, int showNItems) {
            HashMap<String, String> twitterHandleAndList = getTwitterParts(twitterPath);
            Timeline timeline = null;
            try {
                if (twitterHandleAndList.containsKey(TWITTER_LIST) && twitterHandleAndList.containsKey(TWITTER_HANDLE)) {
                    String twitterList = twitterHandleAndList.get(TWITTER_LIST);
                    String twitterHandle = twitterHandleAndList.get(TWITTER_HANDLE);
                    timeline = new TwitterListTimeline.Builder()
                            .slugWithOwnerScreenName(twitterList, twitterHandle)
                            .includeRetweets(false)
                            .maxItemsPerRequest(showNItems)
                            .build();
                } else if (twitterHandleAndList.containsKey(TWITTER_HANDLE)) {
                    timeline = new UserTimeline.Builder()
                            .screenName(twitterHandleAndList.get(TWITTER_HANDLE))
                            .includeReplies(false)
                            .includeRetweets(false)
                            .maxItemsPerRequest(showNItems)
                            .build();
                }
            } catch (IllegalStateException ignored) {
            }
            return timeline;
        }

        /**
         * The list and context are weak references, so the task does not keep the screen alive;
         * either may have been cleared by the time it runs. The timeline and callback are held
         * here alone, so they are kept.
         */
        static class LoadTwitterTimelineAsyncTask extends AsyncTask<Void, Void, TweetTimelineListAdapter> {
            final WeakReference<ListView> listRef;
            final WeakReference<Context> contextRef;
            final Timeline timeline;
            final Callback cb;

            LoadTwitterTimelineAsyncTask(Context ctx, ListView lv, Timeline timeline, Callback cb) {
                listRef = new WeakReference<>(lv);
                contextRef = new WeakReference<>(ctx);
                this.timeline = timeline;
                this.cb = cb;
            }

            @Override
            protected TweetTimelineListAdapter doInBackground(Void... params) {
                // Builds the adapter off the main thread and gives null if the context has already
                // been cleared.
                final Context ctx = contextRef.get();
                if (ctx == null) {
                    return null;
                }

                return new TweetTimelineListAdapter.Builder(ctx)
                        .setTimeline(timeline)
                        .setViewStyle(R.style.tw__TweetLightWithActionsStyle)
                        .setOnActionCallback(cb)
                        .build();
            }

            @Override
            protected void onPostExecute(TweetTimelineListAdapter adapter) {
                // Runs on the main thread and sets the adapter only if the list still exists.
                // After a null result a still-living list is given a null adapter.
                final ListView lv = listRef.get();

                if (lv != null) {
                    lv.setAdapter(adapter);
                }
            }
        }

        /**
         * Keys of the map returned by getTwitterParts.
         */
        public static final String TWITTER_HANDLE = "twitterhandle"; // user name
        public static final String TWITTER_LIST = "twitterlist"; // only sometimes set...
        public static final String TWITTER_URL = "twitterurl";

        @SuppressWarnings("WeakerAccess")
        public static HashMap<String, String> getTwitterParts (String twitterPath) {
            HashMap<String, String> baseParts = new HashMap<>();

            if (Strings.isEmpty(twitterPath)) {
                return baseParts;
            }
            // The search is case-insensitive, but the substring is taken from the original text.
            int urlIndex = twitterPath.toLowerCase().indexOf("twitter.com/");
            String strippedTwitter = null;

            if (urlIndex >= 0) {
                strippedTwitter = twitterPath.substring(urlIndex + "twitter.com/".length());
                // A URL input is kept as-is under TWITTER_URL, so the fill-in below never replaces
                // it.
                baseParts.put(TWITTER_URL, twitterPath);
            } else if (twitterPath.startsWith("@") && twitterPath.length() > 1){
                baseParts.put(TWITTER_HANDLE, twitterPath.substring(1));
            } else {
                baseParts.put(TWITTER_HANDLE, twitterPath);
            }

            if (Strings.isNotEmpty(strippedTwitter)) {
                // Java's split drops trailing empty pieces, so "someone/" gives one part and
                // becomes handle someone. "someone/lists/news" gives handle someone and list news,
                // and any other shape gives no handle.
                String[] userAndList = strippedTwitter.split("/");
                if (userAndList.length == 3 && userAndList[1].equalsIgnoreCase("lists")) {
                    baseParts.put(TWITTER_HANDLE, userAndList[0]);
                    baseParts.put(TWITTER_LIST, userAndList[2]);
                } else if (userAndList.length == 1) {
                    baseParts.put(TWITTER_HANDLE, userAndList[0]);
                }
            }

            // fill up the URL if we have the handle and not the url.
            if (baseParts.containsKey(TWITTER_HANDLE) && !baseParts.containsKey(TWITTER_URL)) {
                // For handle-only input the URL is built from a fixed profile prefix plus the
                // handle.
                baseParts.put(TWITTER_URL, "http://www.twitter.com/" + baseParts.get(TWITTER_HANDLE));
            }

            return baseParts;
        }
    }
}

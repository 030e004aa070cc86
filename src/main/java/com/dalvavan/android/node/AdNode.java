/*
 * Holds an advertisement node, whose kind (inline, banner or interstitial) is read from the node's
 * values once the node is built. Selecting the ad opens the node's URL value and reports a click
 * event chosen by that kind. Only inline ads get a list view, showing an image picked by screen
 * orientation and reporting an impression. Grid views reuse the list view but skip the impression,
 * and the ad always takes its own row in lists.
 */
package com.dalvavan.android.node;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dalvavan.android.R;
import com.dalvavan.android.util.Images;
import com.dalvavan.android.util.Intents;
import com.dalvavan.android.util.L;
import com.dalvavan.android.util.Strings;
import com.dalvavan.android.util.UI.UI;
import com.dalvavan.android.util.analytics.Analytics;
import com.squareup.picasso.Callback;

import java.util.HashMap;

public class AdNode extends Node {

    public static final String TYPE_STRING = "ad";

    /**
     * Stays null when the stored type matches no known name; clicks are then reported as
     * interstitial and no list view is built.
     */
    private AD_TYPE adType;

    public AdNode(HashMap<String, Object> params) {
        super(params);
    }

    public AdNode(String id) {
        super(id);
    }

    public AdNode(Cursor cursor) {
        super(cursor);
    }

    @Override
    protected void afterNodeCreated() {
        super.afterNodeCreated();
        String adTypeString = getValue(NodeKeys.NODE_KEY.ADS_TYPE, "");
        for(AD_TYPE adType: AD_TYPE.values()){
            // Calls the enum's equals(String) overload, so matching ignores case; for example,
            // "Banner" selects BANNER.
            if(adType.equals(adTypeString)){
                this.adType = adType;
                return;
            }
        }
    }

    public static void openAd(Context context, String uri, Analytics.EVENTS event, String data) {
        Intents.openUrlRunnable(context, uri, event, data, true);
    }

    @Override
    public Runnable doWhenSelected(final Context context) {
        return new Runnable() {
            @Override
            public void run() {
                Analytics.EVENTS event;
                if(AD_TYPE.INLINE.equals(adType)){
                    event = Analytics.EVENTS.AD_INLINE_CLICKED;
                }else if(AD_TYPE.BANNER.equals(adType)){
                    event = Analytics.EVENTS.AD_BANNER_CLICKED;
                }else{
                    event = Analytics.EVENTS.AD_INTERSTITIAL_CLICKED;
                }

                boolean portrait = UI.isPortrait(context);
                String uri;
                // The orientation-specific value only goes into the analytics data string, for
                // example "<log string> : <uri>"; the address actually opened is the URL value
                // read below.
                if(AD_TYPE.INLINE.equals(adType)){
                    uri = portrait ? getValue(NodeKeys.NODE_KEY.ADS_INLINE_PORTRAIT) : getValue(NodeKeys.NODE_KEY.ADS_INLINE_LANDSCAPE);
                }else if(AD_TYPE.BANNER.equals(adType)){
                    uri = portrait ? getValue(NodeKeys.NODE_KEY.ADS_BANNER_PORTRAIT) : getValue(NodeKeys.NODE_KEY.ADS_BANNER_LANDSCAPE);
                }else{
                    uri = portrait ? getValue(NodeKeys.NODE_KEY.ADS_INTERSTITIAL_PORTRAIT) : getValue(NodeKeys.NODE_KEY.ADS_INTERSTITIAL_LANDSCAPE);
                }
                String data = getLogString() + " : "+uri;

                String url = getValue(NodeKeys.NODE_KEY.URL);
                // With no URL nothing is opened and no click event is logged.
                if(Strings.isEmpty(url)) {
                    L.p("Trying to open ad but URL is empty");
                    return;
                }
                openAd(context, url, event, data);
            }
        };
    }

    @Override
    public ViewGroup getListViewView(final Context context, boolean skipMeasuringImpression) {

        boolean portrait = UI.isPortrait(context);

        String portraitImage = getValue(NodeKeys.NODE_KEY.PORTRAIT_IMAGE);
        String landscapeImage = getValue(NodeKeys.NODE_KEY.LANDSCAPE_IMAGE);

        ViewGroup view = null;

        // inline ads inflate
        if(AD_TYPE.INLINE.equals(adType)) {

            // An impression is logged every time this view is built, unless the caller opts out;
            // getGridView always opts out.
            if(!skipMeasuringImpression){
                Analytics.logEvent(context, Analytics.EVENTS.IMPRESSION, getLogString());
            }

            // The inline layout's first child is taken as the ad's image view.
            final ViewGroup root = (ViewGroup) LinearLayout.inflate(context, R.layout.node_ad_inline_listview, null);

            final ImageView iv = (ImageView) root.getChildAt(0);

            // prefer the image for the current orientation, fall back to the other one
            String correctUrl;
            // Takes the image for the current orientation and falls back to the other one; for
            // example, portrait with an empty portrait image uses the landscape image.
            if (portrait) {
                correctUrl = getValue(NodeKeys.NODE_KEY.PORTRAIT_IMAGE);
                if (Strings.isEmpty(correctUrl))
                    correctUrl = landscapeImage;
            } else {
                correctUrl = getValue(NodeKeys.NODE_KEY.LANDSCAPE_IMAGE);
                if (Strings.isEmpty(correctUrl))
                    correctUrl = portraitImage;
            }

            // With neither image, null is returned, even though the impression above has already
            // been logged.
            if (Strings.isEmpty(correctUrl))
                return null;

            // On success the image is shown and rescaled to full width; on failure it is hidden,
            // leaving the row in place.
            Images.loadCmsImage(context, iv, correctUrl, new Callback() {
                @Override
                public void onSuccess() {
                    iv.setVisibility(View.VISIBLE);
                    Bitmap bm = Images.makeBitmapFullWidthAndScaleAccordingly(context, iv);
                    iv.setImageBitmap(bm);
                }

                @Override
                public void onError() {
                    iv.setVisibility(View.GONE);
                }
            }, false, false);

            // The row's tag carries the same click Runnable that doWhenSelected returns.
            root.setTag(doWhenSelected(context));
            view = root;
        }

        // Banner and interstitial ads, and ads of unknown type, give null here.
        return view;
    }

    @Override
    public ViewGroup getGridView(final Context context, boolean isHalfWidth) {
        // Passing true suppresses the impression event for grid placements.
        return getListViewView(context, true);
    }

    @Override
    public boolean requiresItsOwnRowInListviews() {
        return true;
    }

    enum AD_TYPE{
        INLINE("inline"),
        BANNER("banner"),
        INTERSTITIAL("interstitial");
        private final String backendName;

        AD_TYPE(String str) {
            backendName = str;
        }

        public String toString(){
            return backendName;
        }

        /**
         * An overload rather than an override of Object.equals; a null name gives false through
         * equalsIgnoreCase.
         */
        public boolean equals(String otherName) {
            return backendName.equalsIgnoreCase(otherName);
        }
    }

}

/*
 * Shows a node's banner and interstitial ads inside an activity, either as image ads from the
 * node's own URLs or as ad-network units. showAds picks portrait or landscape image URLs from the
 * current orientation, takes ad-unit codes from the node with global ids in preferences as
 * fallback, fills the banner wrapper, and then, if asked, fills the interstitial. The static
 * BaseFragment.isShowingInterstitial flag is shared state: it is set when an interstitial appears
 * and cleared on close, auto-dismiss or network load failure. It also decides whether a
 * refresh-only call proceeds and whether a loaded network interstitial is shown.
 */
package com.dalvavan.android.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dalvavan.android.R;
import com.dalvavan.android.fragment.BaseFragment;
import com.dalvavan.android.node.Node;
import com.dalvavan.android.node.NodeKeys;
import com.dalvavan.android.service.ConfigDumpService;
import com.dalvavan.android.util.UI.UI;
import com.dalvavan.android.util.analytics.Analytics;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.squareup.picasso.Callback;

import java.io.IOException;

/**
 * Helper for displaying ads.
 */
public class Ads {

    /**
     * Matched case-insensitively against the node's fit-or-fill value; any other value, including
     * empty, leaves the loaded image uncropped.
     */
    private static final String FILL = "fill";

    /**
     * Shows both banner and interstitial ads.
     */
    public static void showAds(final Activity context, final Node node, final boolean onlyIfInterstitialShowing, final boolean showInterstitial) {
        // When the node is null or disallows ads, nothing is touched, so a banner shown for an
        // earlier node stays as it was.
        if (node != null && node.allowAds()) {
            String bannerUrl, interstitialUrl;
            if (UI.isPortrait(context)) {
                bannerUrl = node.getValue(NodeKeys.NODE_KEY.ADS_BANNER_PORTRAIT);
                interstitialUrl = node.getValue(NodeKeys.NODE_KEY.ADS_INTERSTITIAL_PORTRAIT);
            } else {
                bannerUrl = node.getValue(NodeKeys.NODE_KEY.ADS_BANNER_LANDSCAPE);
                interstitialUrl = node.getValue(NodeKeys.NODE_KEY.ADS_INTERSTITIAL_LANDSCAPE);
            }
            // The node's own code is looked up with the global id from preferences passed as the
            // fallback value.
            final String bannerAdCode = node.getValue(NodeKeys.NODE_KEY.ADS_BANNER_CODE, Prefs.getString(ConfigDumpService.CMS_CONFIG.GLOBAL_BANNER_AD_ID.beNm()));
            final String interstitialAdCode = node.getValue(NodeKeys.NODE_KEY.ADS_INTERSTITIAL_CODE, Prefs.getString(ConfigDumpService.CMS_CONFIG.GLOBAL_INTERSTITIAL_AD_ID.beNm()));
            // One log string, built from the node and the banner URL, tags the display and click
            // events of both the banner and the interstitial.
            final String adLogStr = node.getLogString() + " : " + bannerUrl;
            final ViewGroup vgBanner = (ViewGroup) context.findViewById(R.id.banner_wrapper);
            vgBanner.setBackgroundColor(UI.getMainAppColor());
            // A banner image URL takes precedence over an ad code; when both are empty the
            // wrapper's children stay as they were, though its background colour is still set.
            if (Strings.isNotEmpty(bannerUrl)) {
                final ImageView bannerIv = (ImageView) vgBanner.findViewById(R.id.banner_iv);
                // An ad view an earlier node left in the wrapper gives way to the image.
                vgBanner.removeAllViews();
                // removeAllViews also detached banner_iv, so it must be added back before it can
                // be shown.
                vgBanner.addView(bannerIv);
                bannerIv.setVisibility(View.VISIBLE);
                final String clickUrl = node.getValue(NodeKeys.NODE_KEY.ADS_BANNER_URL);
                if (Strings.isNotEmpty(clickUrl)) {
                    bannerIv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View view) {
                            Intents.openUrlRunnable(context, clickUrl, Analytics.EVENTS.AD_BANNER_CLICKED, adLogStr, true);
                        }
                    });
                } else {
                    // Clearing the listener stops a click handler left by a previous node from
                    // opening that node's URL.
                    bannerIv.setOnClickListener(null);
                }

                Images.loadCmsImage(context, bannerIv, bannerUrl, new Callback() {
                    @Override
                    public void onSuccess() {
                        // The wrapper is made visible only after the image loads; a failed load
                        // logs nothing and leaves visibility unchanged.
                        vgBanner.setVisibility(View.VISIBLE);
                        Analytics.logEvent(context, Analytics.EVENTS.AD_BANNER_DISPLAYED, adLogStr);
                    }

                    @Override
                    public void onError() {

                    }
                }, null, false);


            } else if (Strings.isNotEmpty(bannerAdCode)) {
                // banner_iv is looked up before removeAllViews, because once detached it can no
                // longer be found through the wrapper.
                final View bannerIv = vgBanner.findViewById(R.id.banner_iv);
                vgBanner.removeAllViews();
                final AdView adView = new AdView(context);
                adView.setAdSize(AdSize.SMART_BANNER);
                adView.setAdUnitId(bannerAdCode);
                adView.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();
                        vgBanner.setVisibility(View.VISIBLE);
                    }
                });
                vgBanner.addView(adView);
                // The image view is kept after the ad, hidden, for a later node's banner image.
                bannerIv.setVisibility(View.GONE);
                vgBanner.addView(bannerIv);
                final AdRequest adRequest = new AdRequest.Builder().build();
                adView.loadAd(adRequest);
            }

            // The banner work above runs on every call; these checks gate only the interstitial,
            // and with onlyIfInterstitialShowing true it is rebuilt only while the flag says one
            // is already showing.
            if (!showInterstitial) return;
            if (onlyIfInterstitialShowing && !BaseFragment.isShowingInterstitial) {
                return;
            }
            if (Strings.isNotEmpty(interstitialUrl)) {

                final ViewGroup vgInterstitial = (ViewGroup) context.findViewById(R.id.interstitial_layout);
                final ImageView interstitialIv = (ImageView) vgInterstitial.findViewById(R.id.interstitial_iv);
                final ImageView closeButton = (ImageView) vgInterstitial.findViewById(R.id.interstitial_close);
                final String autoDismiss = node.getValue(NodeKeys.NODE_KEY.ADS_INTERSTITIAL_AUTODISMISS);
                // The value "1" hides the close button and dismisses the interstitial 5000 ms
                // after it is shown; anything else requires a tap on close.
                final boolean autoDismissing = Strings.isNotEmpty(autoDismiss) && "1".equalsIgnoreCase(autoDismiss);
                if (autoDismissing) {
                    closeButton.setVisibility(View.GONE);
                } else {
                    closeButton.setVisibility(View.VISIBLE);
                    closeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View view) {
                            vgInterstitial.setVisibility(View.GONE);
                            BaseFragment.isShowingInterstitial = false;
                        }
                    });
                }

                final String clickUrl = node.getValue(NodeKeys.NODE_KEY.ADS_INTERSTITIAL_URL);
                if (Strings.isNotEmpty(clickUrl)) {
                    interstitialIv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View view) {
                            Intents.openUrlRunnable(context, clickUrl, Analytics.EVENTS.AD_INTERSTITIAL_CLICKED, adLogStr, true);
                        }
                    });
                } else {
                    interstitialIv.setOnClickListener(null);
                }
                // interstitialUrl is assigned in two branches and is not final, so a final copy is
                // needed for the callback to capture it.
                final String interstitialImgUrl = interstitialUrl;
                Images.loadCmsImage(context, interstitialIv, interstitialUrl, new Callback() {
                    @Override
                    public void onSuccess() {

                        final String fitOrFill = node.getValue(NodeKeys.NODE_KEY.ADS_INTERSTITIAL_FIT_OR_FILL);
                        try {
                            if (FILL.equalsIgnoreCase(fitOrFill)) {
                                // In fill mode the loaded bitmap is cropped to cover the screen
                                // and stored under its URL; a storage IOException is only printed,
                                // and the interstitial is still shown.
                                final Bitmap bitmap = Images.resizeAndCropToCoverScreen(context, interstitialIv, false);
                                interstitialIv.setImageBitmap(bitmap);
                                interstitialIv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                try {
                                    Files.storeFile(context, bitmap, interstitialImgUrl);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            // The layout and flag are set only after the image has loaded; an
                            // OutOfMemoryError during cropping skips showing, the flag, the
                            // dismiss timer and the display event.
                            vgInterstitial.setVisibility(View.VISIBLE);
                            BaseFragment.isShowingInterstitial = true;
                            if (autoDismissing) {
                                // The timer hides the layout and clears the flag 5000 ms later,
                                // whether or not the close button has been used.
                                vgInterstitial.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        vgInterstitial.setVisibility(View.GONE);
                                        BaseFragment.isShowingInterstitial = false;

                                    }
                                }, 5000);
                            }
                            Analytics.logEvent(context, Analytics.EVENTS.AD_INTERSTITIAL_DISPLAYED, adLogStr);
                        } catch (OutOfMemoryError e) {
                            L.p("OutOfMemoryError when processing custom screen image");
                        }


                    }

                    @Override
                    public void onError() {

                    }
                }, false, false);


            } else if (Strings.isNotEmpty(interstitialAdCode)) {
                //setup the interstitial ad
                final InterstitialAd mInterstitialAd = new InterstitialAd(context);

                // A new InterstitialAd is built on each call, and onAdLoaded shows it only while
                // the flag is false, so an image interstitial already on screen suppresses it.
                mInterstitialAd.setAdUnitId(interstitialAdCode);
                mInterstitialAd.setAdListener(new AdListener() {

                    @Override
                    public synchronized void onAdLoaded() {
                        //only show an interstitial if one isn't being shown
                        if (!(BaseFragment.isShowingInterstitial)) {
                            mInterstitialAd.show();
                            BaseFragment.isShowingInterstitial = true;
                        }
                    }

                    @Override
                    public void onAdClosed() {
                        BaseFragment.isShowingInterstitial = false;
                    }

                    @Override
                    public void onAdFailedToLoad(final int errorCode) {
                        // A failed load clears the flag and logs the error by name.
                        BaseFragment.isShowingInterstitial = false;
                        final String[] errorCodes = new String[]{"ERROR_CODE_INTERNAL_ERROR", "ERROR_CODE_INVALID_REQUEST", "ERROR_CODE_NETWORK_ERROR", "ERROR_CODE_NO_FILL"};
                        // Codes map to names by position, so errorCode 3 logs ERROR_CODE_NO_FILL
                        // and errorCode 4 or more logs the unknown message.
                        if (errorCode < errorCodes.length) {
                            L.p("onAdFailedToLoad! " + errorCodes[errorCode]);
                        } else {
                            L.p("onAdFailedToLoad! Unknown error code");
                        }
                    }
                });

                final AdRequest adRequest = new AdRequest.Builder().build();
                // Loading is asynchronous; showAds returns before any of the listeners above run.
                mInterstitialAd.loadAd(adRequest);

            }

        }

    }

}

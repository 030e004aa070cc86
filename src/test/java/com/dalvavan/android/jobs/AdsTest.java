/*
 * Opens node screens on top of home and checks how ads appear: custom banner and interstitial
 * images, an auto-dismissed interstitial, ad units shown as AdView, the config's global banner,
 * and later showAds calls on one screen. open starts a node's screen by id and settles, view looks
 * up views in the current activity, and awaitShown advances time until a view shows. pageNode
 * builds nodes in memory so showAds can be fed ad fields without the server.
 */
package com.dalvavan.android.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.dalvavan.android.Host;
import com.dalvavan.android.R;
import com.dalvavan.android.activity.BaseActivity;
import com.dalvavan.android.fragment.BaseFragment;
import com.dalvavan.android.node.Node;
import com.dalvavan.android.service.ConfigDumpService;
import com.dalvavan.android.service.TriggeringService;
import com.dalvavan.android.util.Ads;
import com.dalvavan.android.util.Prefs;
import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.HashMap;

/**
 * Job 7: ads on a node's screen, custom images or ad units of the ads stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    static Host open(int nid) {
        Host host = Host.home();
        BaseActivity.startWithNodeId(host.app, nid, false);
        host.settle();
        return host;
    }

    static View view(Host host, int id) {
        return host.current().findViewById(id);
    }

    /** Images arrive from the server on the image loader's threads, handed over after a short delay. */
    static void awaitShown(Host host, int id) {
        // At most 20 steps of 200 ms, up to 4 s; on timeout it returns quietly and the caller's
        // assertion reports the failure.
        for (int i = 0; i < 20 && view(host, id).getVisibility() != View.VISIBLE; i++) {
            host.advance(200);
        }
    }

    @Test
    public void customBannerAndInterstitialShowAndTheInterstitialClosesByItsButton() {
        Host host = open(62);
        awaitShown(host, R.id.banner_wrapper);
        awaitShown(host, R.id.interstitial_layout);
        assertEquals(View.VISIBLE, view(host, R.id.banner_wrapper).getVisibility());
        assertEquals(View.VISIBLE, view(host, R.id.interstitial_layout).getVisibility());
        // isShowingInterstitial is static on BaseFragment, so closing the overlay must reset it
        // for every screen.
        assertTrue(BaseFragment.isShowingInterstitial);
        host.tap(view(host, R.id.interstitial_close));
        assertEquals(View.GONE, view(host, R.id.interstitial_layout).getVisibility());
        assertFalse(BaseFragment.isShowingInterstitial);
        // Tapping the banner image opens a WebView whose last loaded url must be node 62's
        // ads_banner_url.
        host.tap(view(host, R.id.banner_iv));
        WebView page = host.current().findViewById(R.id.webview);
        assertEquals(Host.server.node("62").get("ads_banner_url").getAsString(), shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void anAutoDismissedInterstitialHasNoButtonAndClosesAfterItsTime() {
        Host host = open(63);
        awaitShown(host, R.id.interstitial_layout);
        assertEquals(View.VISIBLE, view(host, R.id.interstitial_layout).getVisibility());
        // An auto-dismissed interstitial has no close button; 5000 ms is enough for it to close.
        assertEquals(View.GONE, view(host, R.id.interstitial_close).getVisibility());
        host.advance(5000);
        assertEquals(View.GONE, view(host, R.id.interstitial_layout).getVisibility());
    }

    @Test
    public void adUnitsLoadThroughTheAdsService() {
        Host host = open(64);
        ViewGroup banner = (ViewGroup) view(host, R.id.banner_wrapper);
        assertEquals(View.VISIBLE, banner.getVisibility());
        // An ad unit is shown as an AdView added inside banner_wrapper rather than as an image.
        assertTrue(banner.getChildAt(0) instanceof AdView);
    }

    @Test
    public void theConfigBannerShowsWhereAdsAreAllowedButNotOnTheNearbyList() {
        Host host = Host.home();
        // The global banner id is set after Host.home, so the screens opened next read it.
        Prefs.setPref(ConfigDumpService.CMS_CONFIG.GLOBAL_BANNER_AD_ID.beNm(), "local-default-banner");
        BaseActivity.startWithNodeId(host.app, 60, false);
        host.settle();
        assertEquals(View.VISIBLE, view(host, R.id.banner_wrapper).getVisibility());
        // The nearby list is built from the category node TriggeringService assembles; there the
        // banner stays gone even with a global banner id set.
        BaseActivity.startWithNode(host.app, TriggeringService.getCategoryNodeWithTriggeringNodes(host.app), false);
        host.settle();
        assertEquals(View.GONE, view(host, R.id.banner_wrapper).getVisibility());
    }

    /** A page node from key/value pairs. */
    static Node pageNode(String... pairs) {
        HashMap<String, Object> data = new HashMap<>();
        data.put("type", "page");
        // Pairs are read two at a time, key then value, so an odd count throws
        // ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < pairs.length; i += 2) {
            data.put(pairs[i], pairs[i + 1]);
        }
        return new Node(data);
    }

    @Test
    public void laterNodesOnTheSameScreenShowTheirOwnBannerImageAndInterstitial() {
        Host host = open(64);
        Ads.showAds(host.current(), pageNode("ads_banner_portrait", Host.base + "/images/ad-banner.png"), false, false);
        awaitShown(host, R.id.banner_iv);
        ViewGroup banner = (ViewGroup) view(host, R.id.banner_wrapper);
        // A single child: the earlier ad unit is not kept alongside the banner image.
        assertEquals(1, banner.getChildCount());
        assertEquals(View.VISIBLE, view(host, R.id.banner_iv).getVisibility());

        // The five seconds of an auto-dismissed interstitial pass before its image arrives.
        Ads.showAds(host.current(), pageNode("ads_interstitial_portrait", Host.base + "/images/ad-slow.png", "ads_interstitial_auto_dismiss", "1"), false, true);
        // idleFor runs the main looper 5 s ahead directly, so the interstitial's timer runs out
        // before its slow image loads; the checks after it show the overlay still ends gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        awaitShown(host, R.id.interstitial_layout);
        host.advance(5000);
        assertEquals(View.GONE, view(host, R.id.interstitial_layout).getVisibility());

        // A third node without auto dismiss brings the close button back, so the earlier
        // auto-dismiss setting is not carried over.
        Ads.showAds(host.current(), pageNode("ads_interstitial_portrait", Host.base + "/images/ad-interstitial.png"), false, true);
        awaitShown(host, R.id.interstitial_layout);
        assertEquals(View.VISIBLE, view(host, R.id.interstitial_close).getVisibility());
    }
}

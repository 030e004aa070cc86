/*
 * Robolectric tests of ad cells. The home list is scrolled until an ad cell shows, its image is
 * waited for and tapped, and the opened screen must carry node 40's url. AdNode.getGridView must
 * return no view for an inline ad without images or for a banner ad. adImage finds the cell by its
 * Runnable tag, whose class name begins with AdNode's.
 */
package com.dalvavan.android.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.dalvavan.android.Host;
import com.dalvavan.android.R;
import com.dalvavan.android.node.AdNode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

/**
 * Job 10: an inline ad in a list shows its image and opens its URL when tapped.
 */
@RunWith(RobolectricTestRunner.class)
public class InlineAdTest {

    @Test
    public void theAdOnHomeShowsItsImageAndATapOpensItsUrl() {
        Host host = Host.home();
        ListView list = Host.firstList(host.current().findViewById(R.id.fragment_wrapper));
        ImageView ad = null;
        // Makes up to 30 tries and scrolls 200 pixels between them, until an ad cell is on screen.
        for (int tries = 0; ad == null && tries < 30; tries++) {
            host.texts();
            ad = adImage(host.current().getWindow().getDecorView());
            if (ad == null) {
                list.scrollListBy(200);
                host.settle();
            }
        }
        assertNotNull(ad);
        // The image arrives later, so the clock runs up to 50 steps of 100 ms until the drawable
        // is a bitmap.
        for (int i = 0; i < 50 && !(ad.getDrawable() instanceof BitmapDrawable); i++) {
            host.advance(100);
        }
        assertTrue(ad.getDrawable() instanceof BitmapDrawable);
        host.tap(ad);
        // The tap opens a screen whose activityurltodisplay extra holds node 40's url.
        assertEquals(Host.server.node("40").get("url").getAsString(), host.current().getIntent().getStringExtra("activityurltodisplay"));
    }

    @Test
    public void anInlineAdWithoutImagesAndABannerAdGiveNoCell() {
        Host host = Host.home();
        HashMap<String, Object> data = new HashMap<>();
        data.put("type", "ad");
        data.put("ad_type", "inline");
        data.put("url", Host.base);
        assertNull(new AdNode(data).getGridView(host.current(), false));
        data.put("portrait_image", Host.base + "/images/ad.png");
        data.put("ad_type", "banner");
        // Even with a portrait image, a banner type gives no grid cell.
        assertNull(new AdNode(data).getGridView(host.current(), false));
    }

    /** The image of the shown ad cell: the only child of a row cell whose click runs an ad. */
    private static ImageView adImage(View view) {
        // Depth-first: a view is checked before its children, and the first match wins.
        if (view.getTag() instanceof Runnable && view.getTag().getClass().getName().startsWith(AdNode.class.getName())
                && view instanceof ViewGroup && ((ViewGroup) view).getChildAt(0) instanceof ImageView) {
            return (ImageView) ((ViewGroup) view).getChildAt(0);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ImageView found = adImage(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}

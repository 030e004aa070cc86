/*
 * Robolectric tests of favourites. Tapping a node's star toggles it among the local database's
 * favourites, shows a toast, and subscribes or unsubscribes the messaging topic named by the
 * node's nid. The Bookmarks link lists the stored favourites. favorites reads the stored nids, and
 * tapStar taps the star frame on the current screen. The second test checks which node types show
 * a star, and how Favorites.clearFavoriteForOtherTypes prunes favourites by the configured type
 * list.
 */
package com.dalvavan.android.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.dalvavan.android.Host;
import com.dalvavan.android.R;
import com.dalvavan.android.activity.BaseActivity;
import com.dalvavan.android.database.BarzDbAdapter;
import com.dalvavan.android.node.Node;
import com.dalvavan.android.service.ConfigDumpService;
import com.dalvavan.android.util.Favorites;
import com.dalvavan.android.util.Prefs;
import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Job 5: the favourite star and the Bookmarks link.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FavoritesTest {

    /**
     * The nids of the nodes the database holds as favourites, as strings, in the order
     * getFavoriteNodes returns them.
     */
    static List<String> favorites(Host host) {
        List<String> nids = new ArrayList<>();
        for (Node node : BarzDbAdapter.getFavoriteNodes(host.app)) {
            nids.add(String.valueOf(node.getNodeId()));
        }
        return nids;
    }

    static void tapStar(Host host) {
        host.tap(host.current().findViewById(R.id.favoriteframelayout));
    }

    @Test
    public void theStarMarksAFavouriteThatBookmarksListsAndUnmarkingItEmptiesTheListOnReturn() {
        Host host = Host.home();
        host.tap("Harbour Grill");
        host.screen("place-not-favourite");
        tapStar(host);
        host.screen("place-favourite");
        assertEquals(host.app.getString(R.string.is_now_favorite, "Harbour Grill"), ShadowToast.getTextOfLatestToast());
        // Marking Harbour Grill subscribes to topic "10", its nid, which is also the only stored
        // favourite.
        assertTrue(FirebaseMessaging.getInstance().getTopics().contains("10"));
        assertEquals(Collections.singletonList("10"), favorites(host));
        host.back();

        // The Bookmarks row is found in the home list by the title the server gives node 87.
        MapTest.tapInList(host, Host.server.node("87").get("title").getAsString(), true);
        assertEquals(host.app.getString(R.string.favorites), host.current().getTitle().toString());
        assertTrue(host.textsThroughList().contains("Harbour Grill"));

        host.tap("Harbour Grill");
        tapStar(host);
        assertEquals(host.app.getString(R.string.is_no_longer_favorite, "Harbour Grill"), ShadowToast.getTextOfLatestToast());
        assertFalse(FirebaseMessaging.getInstance().getTopics().contains("10"));
        assertTrue(favorites(host).isEmpty());
        host.back();
        assertEquals(host.app.getString(R.string.favorites), host.current().getTitle().toString());
        // Back on the favourites screen, its list no longer shows the unmarked place.
        assertFalse(host.texts().contains("Harbour Grill"));
    }

    @Test
    public void onlyConfiguredTypesGetAStarAndFavouritesOfOtherTypesAreClearedAfterTheConfig() {
        Host host = Host.home();
        BaseActivity.startWithNodeId(host.app, 60, false);
        host.settle();
        // Node 60's type gets no star, so its star frame is gone.
        assertEquals(View.GONE, host.current().findViewById(R.id.favoriteframelayout).getVisibility());
        host.back();

        BaseActivity.startWithNodeId(host.app, 21, false);
        host.settle();
        tapStar(host);
        BaseActivity.startWithNodeId(host.app, 12, false);
        host.settle();
        tapStar(host);
        // Nodes 21 and 12 both show a star, and each tap adds one favourite.
        assertEquals(2, favorites(host).size());

        // An empty list of types leaves every favourite; a list without events clears the event's.
        Prefs.setPref(ConfigDumpService.CMS_CONFIG.FAVORITE_NODE_TYPES.beNm(), "");
        Favorites.clearFavoriteForOtherTypes(host.app);
        assertEquals(2, favorites(host).size());
        Prefs.setPref(ConfigDumpService.CMS_CONFIG.FAVORITE_NODE_TYPES.beNm(), "place|game");
        Favorites.clearFavoriteForOtherTypes(host.app);
        assertEquals(Collections.singletonList("12"), favorites(host));
    }
}

/*
 * Exercises the background sync on a database and node cache seeded through stored. It covers the
 * config fetch and the updated- and deleted-node pass that a launch starts, the first sync that
 * only records the server's newest times, DataDumpService's reply to its callback, a node id saved
 * again, favourites cleared by allowed type, and a failed node fetch. The sync is steered through
 * the shoulddoupdatepref and shoulddodeletepref flags and the lastUpdatedTimestamp and
 * lastDeletedTimestamp prefs, which the tests set before and read after. Each test begins from
 * Host.start.
 */
package com.dalvavan.android.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Message;

import com.dalvavan.android.Host;
import com.dalvavan.android.activity.BaseActivity;
import com.dalvavan.android.database.BarzDbAdapter;
import com.dalvavan.android.node.Node;
import com.dalvavan.android.node.NodeCache;
import com.dalvavan.android.node.NodeKeys;
import com.dalvavan.android.service.ConfigDumpService;
import com.dalvavan.android.service.DataDumpService;
import com.dalvavan.android.service.UpdatedNodeService;
import com.dalvavan.android.util.Api;
import com.dalvavan.android.util.Favorites;
import com.dalvavan.android.util.Prefs;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Background sync: the config saved on each launch (favourites of types no longer allowed
 * cleared), and the server's updated and deleted nodes applied to the database and the cache.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundSyncTest {

    /**
     * The sync timestamps are in Unix seconds, hence currentTimeMillis divided by 1000 wherever
     * now is taken.
     */
    private static final long HOUR_S = 3600;

    /** A node kept on the device, in the database and the cache. */
    static Node stored(Host host, String nid, String type, String title, String favorite) {
        HashMap<String, Object> data = new HashMap<>();
        data.put("nid", nid);
        data.put("type", type);
        data.put("title", title);
        data.put("is_favorite", favorite);
        Node node = new Node(data);
        // Each node goes to both the database and the cache, because the sync must change both and
        // the checks read each.
        node.save(host.app);
        NodeCache.saveNode(host.app, node);
        return node;
    }

    static String dbValue(Host host, int nid, NodeKeys.NODE_KEY key) {
        // Reads the first row for the nid, so a nid with no row throws IndexOutOfBoundsException.
        return BarzDbAdapter.getNodeUsingNodeId(host.app, nid).get(0).getValue(key, "");
    }

    static boolean goneEverywhere(Host host, int nid) {
        // True only when the database has no row and the cache has no entry for the id.
        return BarzDbAdapter.getNodeUsingNodeId(host.app, nid).isEmpty() && !NodeCache.containsNId(nid);
    }

    @Test
    public void theConfigIsSavedAndTheServersUpdatesAndDeletionsApplied() {
        Host host = Host.start();
        // The five nodes set up the cases: 10 to be updated, 11 and 80 as favourites of two types,
        // 99 and 98 to be deleted.
        stored(host, "10", "place", "Harbour Grill (old)", "");
        stored(host, "11", "place", "Blue Note Bar", "1");
        stored(host, "80", "link", "Barz website", "1");
        stored(host, "99", "place", "Closed bar", "");
        stored(host, "98", "place", "Closed long ago", "");
        // An earlier sync ran 4 h ago (updates) and 60 h ago (deletions). The server changed 30 and 10
        // 1-2 h ago and deleted 99 3 h ago and 98 50 h ago.
        long now = System.currentTimeMillis() / 1000;
        Prefs.setPref("shoulddoupdatepref", true);
        Prefs.setPref("shoulddodeletepref", true);
        // With updates last synced 4 h ago, the change to 10 1-2 h ago falls inside the window;
        // deletions last synced 60 h ago cover both the 3 h and the 50 h deletions.
        Prefs.setPref("lastUpdatedTimestamp", now - 4 * HOUR_S);
        Prefs.setPref("lastDeletedTimestamp", now - 60 * HOUR_S);

        // The config fetch that a launch starts, then a screen whose fetch starts the sync.
        ConfigDumpService.start(host.app);
        host.settle();
        BaseActivity.startWithNodeId(host.app, 60, false);
        host.settle();

        // The saved favourite types must match the server config's fav_node_types; link 80 loses
        // its favourite while place 11 keeps it.
        assertEquals(Host.server.config().get("fav_node_types").getAsString(), Prefs.getString(ConfigDumpService.CMS_CONFIG.FAVORITE_NODE_TYPES));
        assertEquals("", dbValue(host, 80, NodeKeys.NODE_KEY.IS_FAVORITE));
        assertEquals("1", dbValue(host, 11, NodeKeys.NODE_KEY.IS_FAVORITE));

        // Both the database and the cache must carry the server's new title for 10.
        assertEquals("Harbour Grill", dbValue(host, 10, NodeKeys.NODE_KEY.TITLE));
        assertEquals("Harbour Grill", NodeCache.getNodesUsingNid(10).get(0).getValue(NodeKeys.NODE_KEY.TITLE));
        assertTrue(goneEverywhere(host, 99));
        assertTrue(goneEverywhere(host, 98));
    }

    @Test
    public void theFirstSyncOnlyRecordsWhereTheServerIs() {
        Host host = Host.start();
        stored(host, "99", "place", "Closed bar", "");
        UpdatedNodeService.start(host.app);
        host.settle();
        long now = System.currentTimeMillis() / 1000;
        // Newest entries: 30 changed an hour before the server's start hour, 99 deleted two hours before 30.
        long updated = Prefs.getLong("lastUpdatedTimestamp", 0L), deleted = Prefs.getLong("lastDeletedTimestamp", 0L);
        // The newest change lies between 3 h and 1 h before now, the deletion time is exactly 2 h
        // earlier, and node 99 stays in the database although the server lists it deleted.
        assertTrue(updated > now - 3 * HOUR_S && updated <= now - HOUR_S);
        assertEquals(2 * HOUR_S, updated - deleted);
        assertEquals(1, BarzDbAdapter.getNodeUsingNodeId(host.app, 99).size());
    }

    @Test
    public void aDataDumpRepliesToTheCallbackItWasStartedWith() {
        Host host = Host.start();
        final List<Integer> replies = new ArrayList<>();
        // The callback returns true so each message counts as handled, and records arg2 of each
        // reply.
        DataDumpService.start(host.app, new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                replies.add(message.arg2);
                return true;
            }
        }, false);
        host.settle();
        // No node is processed: one reply, with a count of 0.
        assertEquals(Arrays.asList(0), replies);
    }

    @Test
    public void aNodeSavedAgainWithoutItsLocalIdUpdatesItsRowAndEachRepeatKeepsItsOwn() {
        Host host = Host.start();
        stored(host, "10", "place", "Harbour Grill (old)", "");
        // Saved again with the same nid and no local id, the node overwrites its first row's title
        // instead of adding a row.
        stored(host, "10", "place", "Harbour Grill", "");
        assertEquals(1, BarzDbAdapter.getNodeUsingNodeId(host.app, 10).size());
        assertEquals("Harbour Grill", dbValue(host, 10, NodeKeys.NODE_KEY.TITLE));
        // Node 20 repeats on two dates: each date is a row of its own.
        ConfigDumpService.start(host.app);
        host.settle();
        BaseActivity.startWithNodeId(host.app, 20, false);
        host.settle();
        assertEquals(2, BarzDbAdapter.getNodeUsingNodeId(host.app, 20).size());
    }

    @Test
    public void withNoAllowedTypesConfiguredNoFavouriteIsCleared() {
        Host host = Host.start();
        stored(host, "80", "link", "Barz website", "1");
        // An empty allowed-types list clears nothing, so link 80 keeps its favourite.
        Prefs.setPref(ConfigDumpService.CMS_CONFIG.FAVORITE_NODE_TYPES, "");
        Favorites.clearFavoriteForOtherTypes(host.app);
        assertEquals("1", dbValue(host, 80, NodeKeys.NODE_KEY.IS_FAVORITE));
    }

    @Test
    public void aFailedFetchOfTheChangedNodesKeepsThemAndAsksAgainNextTime() throws Exception {
        Host host = Host.start();
        stored(host, "10", "place", "Harbour Grill (old)", "");
        final long now = System.currentTimeMillis() / 1000;
        Prefs.setPref("shoulddoupdatepref", true);
        Prefs.setPref("lastUpdatedTimestamp", now - 4 * HOUR_S);
        // A server that lists 10 as changed but fails to send the node.
        HttpServer failing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        failing.createContext("/", ex -> {
            byte[] body = ("{\"nodes_updated\":[{\"nid\":\"10\",\"changed\":\"" + now + "\"}]}").getBytes("UTF-8");
            // A path ending in _updated gets the list naming 10 as changed now; any other path
            // gets 500 with no body, the -1 length.
            boolean list = ex.getRequestURI().getPath().endsWith("_updated");
            ex.sendResponseHeaders(list ? 200 : 500, list ? body.length : -1);
            ex.getResponseBody().write(list ? body : new byte[0]);
            ex.close();
        });
        failing.start();
        // The content server pref sends the sync's requests to this local server.
        Prefs.setPref(ConfigDumpService.CMS_CONFIG.CONTENT_SERVER, "http://localhost:" + failing.getAddress().getPort());
        Api.getUpdatedAndDeletedNodes(host.app, true);
        failing.stop(0);
        assertEquals("Harbour Grill (old)", dbValue(host, 10, NodeKeys.NODE_KEY.TITLE));
        // The timestamp stays 4 h back instead of moving to now, so the next sync asks again for
        // the node whose fetch failed.
        assertEquals(now - 4 * HOUR_S, (long) Prefs.getLong("lastUpdatedTimestamp", 0L));
    }
}

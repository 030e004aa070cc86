/*
 * Checks a static node cache that groups Node objects by their "nid" value and also finds single
 * nodes by "_id". The test saves three nodes, two sharing nid 7, then checks lookups by nid as int
 * and as String, replacement on a repeated save, and removal. setUp calls Host.resetStatics with
 * the application, since the cache is reached only through static methods.
 */
package com.dalvavan.android.node;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.dalvavan.android.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class NodeCacheTest {

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        Host.resetStatics(RuntimeEnvironment.getApplication());
    }

    /**
     * Builds a node from a raw map; node("7", "1") has nid "7", _id "1" and title "Concert 1".
     */
    private static Node node(String nid, String _id) {
        HashMap<String, Object> data = new HashMap<>();
        data.put("nid", nid);
        data.put("_id", _id);
        data.put("title", "Concert " + _id);
        return new Node(data);
    }

    @Test
    public void holdsSeveralNodesPerNidAndRemovesThemAllTogether() {
        Node first = node("7", "1");
        Node second = node("7", "2");
        Node other = node("8", "3");
        NodeCache.saveNode(context, first);
        NodeCache.saveNode(context, second);
        NodeCache.saveNode(context, other);
        assertEquals(2, NodeCache.getNodesUsingNid(7).size());
        assertEquals(2, NodeCache.getNodesUsingNid("7").size());
        // The id lookup takes the int 2 and finds the node saved with the String "2".
        assertSame(second, NodeCache.getNodeUsingId(2));

        // The same row saved again replaces its copy.
        Node secondAgain = node("7", "2");
        NodeCache.saveNode(context, secondAgain);
        assertEquals(2, NodeCache.getNodesUsingNid(7).size());
        assertSame(secondAgain, NodeCache.getNodeUsingId(2));

        // Removing first, which has _id 1, drops every node of nid 7, so _id 2 is gone too while
        // nid 8 stays.
        NodeCache.removeNode(first);
        assertFalse(NodeCache.containsNId(7));
        assertTrue(NodeCache.getNodesUsingNid(7).isEmpty());
        assertNull(NodeCache.getNodeUsingId(2));
        assertTrue(NodeCache.containsNId(8));
    }
}

package com.dalvavan.android.node;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The nodes held in memory, grouped by nid. One nid can hold several nodes (a dated node is kept
 * once per occurrence), told apart by their local _id. Services call this from worker threads, so
 * every access is synchronized.
 */
public class NodeCache {

    /**
     * Keyed by nid. Each list holds at most one node per valid local _id. Nodes with INVALID_ID
     * are matched only by identity, so several of them can sit under one nid.
     */
    private static final HashMap<Integer, ArrayList<Node>> nodesByNid = new HashMap<>();

    /**
     * A null or non-numeric nid gives an empty list.
     */
    public static ArrayList<Node> getNodesUsingNid(String nid) {
        try {
            // Integer.parseInt throws NumberFormatException for null as well, so a null nid also
            // ends in the catch.
            return getNodesUsingNid(Integer.parseInt(nid));
        } catch (NumberFormatException e) {
            return new ArrayList<>();
        }
    }

    /**
     * Returns a copy, never null, so callers may change the list freely.
     */
    public static synchronized ArrayList<Node> getNodesUsingNid(int nid) {
        ArrayList<Node> nodes = nodesByNid.get(nid);
        return nodes == null ? new ArrayList<Node>() : new ArrayList<>(nodes);
    }

    /**
     * Looks a node up by its local row id; null if none is held.
     */
    public static synchronized Node getNodeUsingId(int _id) {
        // INVALID_ID never matches, even if a held node carries that id.
        if (_id == Node.INVALID_ID) {
            return null;
        }
        // Scans every held node, so the cost grows with the whole cache, not one nid.
        for (ArrayList<Node> nodes : nodesByNid.values()) {
            for (Node node : nodes) {
                if (node.getId() == _id) {
                    return node;
                }
            }
        }
        return null;
    }

    /**
     * Adds the node under its nid, replacing the same object or a node with the same local _id.
     * Every node that arrives here is then given the Context for its own follow-up work.
     */
    public static void saveNode(Context context, Node node) {
        if (node == null) {
            return;
        }
        // The lock ends before moreToDosWithContext, so a node's follow-up work never runs while
        // the cache is locked.
        synchronized (NodeCache.class) {
            int nid = node.getNodeId();
            int _id = node.getId();
            ArrayList<Node> nodes = nodesByNid.get(nid);
            if (nodes == null) {
                nodes = new ArrayList<>();
                nodesByNid.put(nid, nodes);
            }
            int i = 0;
            for (; i < nodes.size(); i++) {
                Node cached = nodes.get(i);
                // A node without a local id matches only the very same object, so two unsaved
                // copies of one nid are both kept.
                if (cached == node || (_id != Node.INVALID_ID && cached.getId() == _id)) {
                    break;
                }
            }
            // A replaced node keeps its place in the list; a new node goes to the end.
            if (i < nodes.size()) {
                nodes.set(i, node);
            } else {
                nodes.add(node);
            }
        }
        node.moreToDosWithContext(context);
    }

    /**
     * Each node takes the lock on its own, so readers may see part of the list saved. A null list
     * throws; null entries are skipped.
     */
    public static void saveNodes(Context context, ArrayList<Node> nodes) {
        for (Node node : nodes) {
            saveNode(context, node);
        }
    }

    public static synchronized boolean containsNId(int nid) {
        ArrayList<Node> nodes = nodesByNid.get(nid);
        // An empty list counts as absent.
        return nodes != null && !nodes.isEmpty();
    }

    /**
     * Drops every node held under this node's nid.
     */
    public static synchronized void removeNode(Node node) {
        if (node != null) {
            nodesByNid.remove(node.getNodeId());
        }
    }
}

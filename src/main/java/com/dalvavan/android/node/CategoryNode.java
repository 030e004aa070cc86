package com.dalvavan.android.node;

import android.content.Context;
import android.database.Cursor;

import com.dalvavan.android.util.Sort;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A node that lists other nodes (its CONTENTS). Its contents are fetched page by page by the
 * category screen, so they are not fetched along with the node itself.
 */
public class CategoryNode extends Node {

    public static final String TYPE_STRING = "category";

    private boolean shouldRefreshOnResume = false;

    {
        // An instance initializer runs in all four constructors, so the default is false before
        // the override below is consulted.
        shouldFetchRelatedNodes = false;
    }

    /**
     * A category built in code (bookmarks, feeds, nearby places) is typed so it opens as a list.
     */
    public CategoryNode() {
        super();
        setType(TYPE_STRING);
    }

    public CategoryNode(HashMap<String, Object> params) {
        super(params);
    }

    public CategoryNode(String id) {
        super(id);
    }

    public CategoryNode(Cursor cursor) {
        super(cursor);
    }

    /**
     * A category that opens on the map (BaseActivity.handleMessage), or offers it in its sort
     * menu, has its contents come with it: the map marks them all, not only the list's loaded page.
     */
    @Override
    public boolean shouldFetchRelatedNodes() {
        // split takes a regular expression. A missing AVAILABLE_DISPLAYS gives "", which matches
        // nothing. Entries are trimmed and compared ignoring case.
        for (String display : getValue(NodeKeys.NODE_KEY.AVAILABLE_DISPLAYS, "").split(Sort.AVAILABLE_DISPLAY_SEPARATOR)) {
            if (Sort.SORT_ORDER.MAP.getJsonKey().equalsIgnoreCase(display.trim())) return true;
        }
        // A missing default display gives null, and equalsIgnoreCase(null) is false.
        return super.shouldFetchRelatedNodes() || Sort.SORT_ORDER.MAP.getJsonKey().equalsIgnoreCase(getValue(NodeKeys.NODE_KEY.SORT_DEFAULT_DISPLAY));
    }

    public void setShouldRefreshOnResume(boolean b) {
        shouldRefreshOnResume = b;
    }

    public boolean shouldRefreshOnResume() {
        return shouldRefreshOnResume;
    }

    /**
     * The content nodes held in the cache that have a location.
     */
    @Override
    public ArrayList<Node> getNodesToShowOnMap(Context context) {
        ArrayList<Node> nodes = new ArrayList<>();
        // Only contents already held count. Nodes without a location are left out.
        for (Node node : getAllContentNodes()) {
            if (node.hasLocation()) {
                nodes.add(node);
            }
        }
        return nodes;
    }
}

package com.dalvavan.android.node;

import android.database.Cursor;

import java.util.HashMap;

/**
 * A team taking part in a game (see GameNode).
 */
public class TeamNode extends Node {

    public TeamNode(HashMap<String, Object> params) {
        super(params);
    }

    public TeamNode(String id) {
        super(id);
    }

    public TeamNode(Cursor cursor) {
        super(cursor);
    }

    /**
     * Reads the ACRONYM entry; what a team without one gives is up to getValue.
     */
    public String getAcronym() {
        return getValue(NodeKeys.NODE_KEY.ACRONYM);
    }
}

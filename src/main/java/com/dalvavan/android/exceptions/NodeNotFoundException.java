/*
 * Checked exception whose message names both ids of a missing node.
 */
package com.dalvavan.android.exceptions;

public class NodeNotFoundException extends Exception {

    public NodeNotFoundException(int nId, int _id) {
        super("Node not found: nid " + nId + ", _id " + _id);
    }
}

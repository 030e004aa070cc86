package com.dalvavan.android.util;

import android.database.Cursor;

import com.dalvavan.android.fragment.BaseFragment;
import com.dalvavan.android.node.Node;
import com.dalvavan.android.util.webforms.FormElement;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds the class that belongs to a type name: package + Strings.getClassName(type) + suffix, so
 * "Loyalty Card" gives node.LoyaltyCardNode and fragment.LoyaltyCardFragment, and "SEARCH" gives
 * fragment.SearchFragment. A type without such a class gives the plain class.
 */
public class Reflection {

    /**
     * Joined straight onto pkg, so both end in a dot.
     */
    private static final String PACKAGE = "com.dalvavan.android.";

    /**
     * Null, unknown and class-less types give a plain BaseFragment; the node's own views do the
     * work there.
     */
    public static BaseFragment getFragment(String type) {
        BaseFragment fragment = newInstance(BaseFragment.class, "fragment.", type, "Fragment", new Class[0]);
        return fragment != null ? fragment : new BaseFragment();
    }

    public static Node getNode(String type, Map<String, ?> data) {
        HashMap<String, Object> params = new HashMap<>();
        // Shallow copy, so adding keys does not touch the caller's map. Null data throws.
        params.putAll(data);
        // getConstructor matches parameter types exactly, so a subclass must declare a HashMap
        // constructor; a Map one is not found.
        Node node = newInstance(Node.class, "node.", type, "Node", new Class[]{HashMap.class}, params);
        // A plain Node is also built when the subclass constructor throws.
        return node != null ? node : new Node(params);
    }

    /**
     * The type is the "type" entry of typeSource.
     */
    public static Node getNode(Map<String, ?> typeSource, Map<String, ?> data) {
        Object type = typeSource.get("type");
        // A non-string type goes through toString.
        return getNode(type == null ? null : type.toString(), data);
    }

    public static Node getNode(String type, Cursor cursor) {
        Node node = newInstance(Node.class, "node.", type, "Node", new Class[]{Cursor.class}, cursor);
        return node != null ? node : new Node(cursor);
    }

    /**
     * Null for a type that has no form element class.
     */
    public static FormElement getFormElement(String type, JSONObject jsonObject) {
        // The argument type is the app's JSONObject, so form element constructors must take that
        // class, not org.json's.
        return newInstance(FormElement.class, "util.webforms.", type, "FormElement", new Class[]{JSONObject.class}, jsonObject);
    }

    /**
     * Null when the type is empty, names no subclass of base, or the class cannot be built with
     * these arguments.
     */
    private static <T> T newInstance(Class<T> base, String pkg, String type, String suffix, Class[] argTypes, Object... args) {
        String className = Strings.getClassName(type);
        if (Strings.isEmpty(className)) {
            return null;
        }
        try {
            Class<?> c = Class.forName(PACKAGE + pkg + className + suffix);
            // Keeps a type name from building a class of that name that is not a subclass of base.
            if (!base.isAssignableFrom(c)) {
                return null;
            }
            // Exceptions thrown by the constructor arrive wrapped and end in the logged branch
            // below.
            return base.cast(c.getConstructor(argTypes).newInstance(args));
        } catch (ClassNotFoundException e) {
            // A type with no class is expected, so it is not logged.
            return null;
        } catch (Exception e) {
            L.p("Reflection could not build " + className + suffix + ": " + e);
            return null;
        }
    }
}

package com.dalvavan.android.util;

import android.content.Context;

import java.io.PrintWriter;
import java.io.StringWriter;

public class Misc {

    public static String getStackTrace(Throwable throwable) {
        StringWriter writer = new StringWriter();
        // The text includes the cause chain; a null throwable throws here.
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    /**
     * No URL has an in-app handler, so callers go on to the browser or the web view.
     */
    public static boolean tryToOpenUrlInApp(Context context, String url) {
        return false;
    }
}

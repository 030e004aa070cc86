/*
 * Resolves the base URLs for the config server, the content server and the content bucket. Each
 * getter first reads the value stored in Prefs under its CMS_CONFIG key. When that is empty, it
 * falls back to a string resource and writes the resource value back to Prefs, so later calls read
 * the stored copy.
 */
package com.dalvavan.android.util;

import android.content.Context;

import com.dalvavan.android.R;
import com.dalvavan.android.service.ConfigDumpService;

public class Server {
    public static String getConfigServerUrl(Context context) {
        String url = Prefs.getString(ConfigDumpService.CMS_CONFIG.CONFIG_SERVER);

        if (Strings.isEmpty(url)) {
            // Fall back on hard-coded default
            url = context.getString(R.string.config_server);

            // An empty resource is not written back, so the next call tries the fallback again.
            if (!Strings.isEmpty(url)) {
                Prefs.setPref(ConfigDumpService.CMS_CONFIG.CONFIG_SERVER, url, false);
            }
        }

        // Add protocol
        if (!url.startsWith("http")) {
            url = "https://" + url;
        }

        return url;
    }

    /**
     * Works the same way as getConfigServerUrl, with the content server key and resource.
     */
    public static String getContentServerUrl(Context context) {
        String url = Prefs.getString(ConfigDumpService.CMS_CONFIG.CONTENT_SERVER);

        if (Strings.isEmpty(url)) {
            // Fall back on hard-coded default
            url = context.getString(R.string.content_server);

            if (!Strings.isEmpty(url)) {
                Prefs.setPref(ConfigDumpService.CMS_CONFIG.CONTENT_SERVER, url, false);
            }
        }

        // Add protocol
        if (!url.startsWith("http")) {
            url = "https://" + url;
        }

        return url;
    }

    private static String getContentBucket(Context context) {
        String bucket = Prefs.getString(ConfigDumpService.CMS_CONFIG.CONTENT_BUCKET.beNm());

        if (Strings.isEmpty(bucket)) {
            // Fall back on hard-coded default
            bucket = context.getString(R.string.content_bucket);

            if (!Strings.isEmpty(bucket)) {
                Prefs.setPref(ConfigDumpService.CMS_CONFIG.CONTENT_BUCKET.beNm(), bucket, false);
            }
        }

        return bucket;
    }

    public static String getContentBucketUrl(Context context) {
        return "https://" + getContentBucket(context) + ".s3.amazonaws.com";
    }

}

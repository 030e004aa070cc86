/*
 * Builds Runnables and Intents that hand a content node's fields (email, sharing URL, media file
 * names, social links, phone, address) to other apps or to in-app screens, usually logging an
 * analytics event on the way. Most factories read one value from the Node and return null when it
 * is empty. Otherwise they wrap the intent launch in a Runnable. When shouldRunOnUiThread is true,
 * that runnable is also posted once through the context, which must then be an Activity, and the
 * same runnable is still returned. Running the returned one as well would launch a second time.
 * URL opening tries an in-app handler first, then a browser chooser or an in-app web screen. The
 * file picker gathers one intent per resolving app and launches a chooser from a Fragment.
 */
package com.dalvavan.android.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.dalvavan.android.R;
import com.dalvavan.android.activity.BaseActivity;
import com.dalvavan.android.node.HelperNodes;
import com.dalvavan.android.node.Node;
import com.dalvavan.android.node.NodeKeys;
import com.dalvavan.android.service.ConfigDumpService;
import com.dalvavan.android.util.analytics.Analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Intents {
    public static Runnable getEmailRunnable(final Context context, final Node node,
                                            boolean shouldRunOnUiThread) {
        // An empty email yields null, so callers get no runnable at all rather than one that opens
        // an empty compose screen.
        final String email = node.getValue(NodeKeys.NODE_KEY.EMAIL);
        if (Strings.isEmpty(email)) return null;

        Runnable emailRunnable = new Runnable() {
            public void run() {
                // ACTION_SENDTO with a mailto URI limits the chooser to apps that handle mail
                // addresses; the address is additionally put in EXTRA_EMAIL as a single String.
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO,
                        Uri.fromParts("mailto", email, null));
                emailIntent.putExtra(Intent.EXTRA_EMAIL, email);
                context.startActivity(Intent.createChooser(emailIntent,
                        context.getString(R.string.email_chooser_title)));
                Analytics.logEvent(context, Analytics.EVENTS.EMAIL, node.getLogString());
            }
        };
        // The cast throws ClassCastException if a non-Activity context is passed with the flag
        // set.
        if (shouldRunOnUiThread) ((Activity) context).runOnUiThread(emailRunnable);
        return emailRunnable;
    }

    public static Runnable getShareNodeRunnable(Context context,
                                                Node node,
                                                boolean shouldRunOnUiThread) {
        // Without a sharing URL nothing is shared and null is returned; the title is only used to
        // build the subject and text.
        String sharingUrl = node.getValue(NodeKeys.NODE_KEY.SHARING_URL);
        if (Strings.isEmpty(sharingUrl)) return null;

        String subject = node.getValue(NodeKeys.NODE_KEY.TITLE);
        String textToShare = subject + " - " + sharingUrl;

        return getShareTextRunnable(context, subject, textToShare, shouldRunOnUiThread);
    }


    public static Runnable getShareTextRunnable(final Context context,
                                                final String subject,
                                                final String textToShare,
                                                boolean shouldRunOnUiThread) {
        // Empty text means there is nothing to send, so no runnable is made.
        if (Strings.isEmpty(textToShare)) return null;

        Runnable shareTextRunnable = new Runnable() {
            public void run() {
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                // The subject extra is only set when present, so receivers never get an empty
                // subject.
                if (Strings.isNotEmpty(subject)) {
                    shareIntent.putExtra(
                            android.content.Intent.EXTRA_SUBJECT, subject);
                }
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, textToShare);

                context.startActivity(Intent.createChooser(shareIntent,
                        context.getString(R.string.share_chooser_title)));
            }
        };
        // Unlike the other factories, this one casts to AppCompatActivity, so a plain Activity
        // context fails here when the flag is set.
        if (shouldRunOnUiThread) ((AppCompatActivity) context).runOnUiThread(shareTextRunnable);
        return shareTextRunnable;
    }

    public static Runnable getPlayAudioRunnable(final Context context, final Node node) {
        final String audioFilename = node.getValue(NodeKeys.NODE_KEY.AUDIO);
        final String audioUrl = Server.getContentBucketUrl(context) + "/" +
                audioFilename;

        return new Runnable() {
            public void run() {
                Intent audioIntent = new Intent();
                audioIntent.setAction(Intent.ACTION_VIEW);
                // setDataAndType sets both at once, because calling setData and setType separately
                // clears whichever was set first.
                audioIntent.setDataAndType(Uri.parse(audioUrl), "audio/*");
                L.p("Attempting to play video: " + audioUrl);
                context.startActivity(Intent.createChooser(audioIntent,
                        context.getString(R.string.play_audio_chooser_title)));
                // The event is logged after the launch, so a launch that throws leaves no
                // analytics record.
                Analytics.logEvent(context, Analytics.EVENTS.AUDIO,
                        node.getLogString() + ": " + audioFilename);
            }
        };
    }

    public static Runnable getPlayVideoRunnable(final Context context, final Node node) {
        // Same flow as the audio factory, with a video MIME wildcard and the VIDEO event.
        final String videoFilename = node.getValue(NodeKeys.NODE_KEY.VIDEO);
        final String videoUrl = Server.getContentBucketUrl(context) + "/" +
                videoFilename;

        return new Runnable() {
            public void run() {
                Intent videoIntent = new Intent();
                videoIntent.setAction(Intent.ACTION_VIEW);
                videoIntent.setDataAndType(Uri.parse(videoUrl), "video/*");
                L.p("Attempting to play video: " + videoUrl);
                context.startActivity(Intent.createChooser(videoIntent,
                        context.getString(R.string.play_video_chooser_title)));
                Analytics.logEvent(context, Analytics.EVENTS.VIDEO,
                        node.getLogString() + ": " + videoFilename);
            }
        };
    }

    public static Runnable getAddToCalendarRunnable(final Context context, final Node node) {
        return new Runnable() {
            public void run() {
                // Everything, including any analytics, is delegated to Dates; this factory never
                // posts to the UI thread itself.
                Dates.addEventToCalendar(context, node);
            }
        };
    }

    public static Runnable getOpenInTwitterRunnable(final Context context,
                                                    final Node node,
                                                    boolean shouldRunOnUiThread) {
        final String twitterId = node.getValue(NodeKeys.NODE_KEY.TWITTER_ID);

        Runnable twitterRunnable = new Runnable() {
            public void run() {
                // The stored id is split into a map whose keys "twitterhandle", "twitterlist" and
                // "twitterurl" decide the target below.
                HashMap<String, String> twitterParts = HelperNodes.TwitterFeedNode.getTwitterParts(
                        twitterId);
                boolean hasTwitterHandle = twitterParts.containsKey(
                        "twitterhandle");
                boolean hasTwitterList = twitterParts.containsKey("twitterlist");
                boolean hasTwitterUrl = twitterParts.containsKey("twitterurl");
                String twitterHandle = "";
                String twitterList = "";
                String twitterUrl = "";

                if (hasTwitterHandle) twitterHandle = twitterParts.get("twitterhandle");
                if (hasTwitterList) twitterList = twitterParts.get("twitterlist");
                if (hasTwitterUrl) twitterUrl = twitterParts.get("twitterurl");
                // Logged before the intent is built, so the event is recorded even if the launch
                // later fails.
                Analytics.logEvent(context, Analytics.EVENTS.TWITTER, node.getLogString());

                Intent twitterIntent = new Intent(Intent.ACTION_VIEW);
                String requestedTwitterTarget = "";
                if (hasTwitterHandle && hasTwitterList) {
                    requestedTwitterTarget = "https://twitter.com/" + twitterHandle +
                            "/lists/" + twitterList;
                } else if (hasTwitterHandle) {
                    requestedTwitterTarget = "https://twitter.com/" + twitterHandle;
                } else if (hasTwitterUrl) {
                    requestedTwitterTarget = twitterUrl;
                }
                twitterIntent.setData(Uri.parse(requestedTwitterTarget));

                // No chooser is used, so the system's default handler for the URL opens it.
                context.startActivity(twitterIntent);
            }
        };
        if (shouldRunOnUiThread) ((Activity) context).runOnUiThread(twitterRunnable);
        return twitterRunnable;
    }

    public static Runnable getOpenInFacebookRunnable(final Context context,
                                                     final Node node,
                                                     boolean shouldRunOnUiThread) {
        // The explicit default keeps the value non-null, so the emptiness check is enough before
        // toLowerCase is called.
        final String fbUrl = node.getValue(NodeKeys.NODE_KEY.FACEBOOK_PAGE, "");
        if (Strings.isEmpty(fbUrl)) return null;

        Runnable fbRunnable = new Runnable() {
            public void run() {
                String lowercaseUrl = fbUrl.toLowerCase();
                if (!lowercaseUrl.startsWith("http://") && !lowercaseUrl.startsWith("https://"))
                    lowercaseUrl = "http://" + lowercaseUrl;

                Analytics.logEvent(context, Analytics.EVENTS.FB, node.getLogString());
                // Opened inside the app through BaseActivity instead of an external VIEW intent.
                BaseActivity.startWithUrl(context, lowercaseUrl, null);
            }
        };
        if (shouldRunOnUiThread) ((Activity) context).runOnUiThread(fbRunnable);
        return fbRunnable;
    }

    public static Runnable getOpenInInstagramRunnable(final Context context,
                                                      final Node node,
                                                      boolean shouldRunOnUiThread) {
        String instagramIdOrUrl = node.getValue(NodeKeys.NODE_KEY.INSTAGRAM_ID);
        if (Strings.isEmpty(instagramIdOrUrl)) return null;

        final String instagramUrl = (instagramIdOrUrl.contains("instagram.com") ?
                instagramIdOrUrl :
                "http://instagram.com/_u/" + instagramIdOrUrl);

        Runnable instagramRunnable = new Runnable() {
            public void run() {
                Analytics.logEvent(context, Analytics.EVENTS.INSTAGRAM, node.getLogString());
                try {
                    // getApplicationInfo throws NameNotFoundException when the package is absent;
                    // a present but disabled app throws the same exception on purpose so both
                    // cases reach the browser chooser.
                    ApplicationInfo info = context.getPackageManager()
                            .getApplicationInfo("com.instagram.android", 0);
                    if (info.enabled) {
                        Uri uri = Uri.parse(instagramUrl);
                        Intent instagramIntent = new Intent(Intent.ACTION_VIEW, uri);
                        context.startActivity(instagramIntent);
                    } else {
                        throw new PackageManager.NameNotFoundException();
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    // The fallback shows a chooser so the user picks a browser or any other app
                    // that handles the URL.
                    Intent instagramIntent = new Intent(Intent.ACTION_VIEW);
                    instagramIntent.setData(Uri.parse(instagramUrl));
                    context.startActivity(Intent.createChooser(
                            instagramIntent,
                            context.getString(R.string.show_in_browser_chooser_title)));
                }
            }
        };
        if (shouldRunOnUiThread) ((Activity) context).runOnUiThread(instagramRunnable);
        return instagramRunnable;
    }

    public static Runnable getOpenInYelpRunnable(final Context context,
                                                 final Node node,
                                                 boolean shouldRunOnUiThread) {
        final String yelpUrl = node.getValue(NodeKeys.NODE_KEY.YELP_ID);
        if (Strings.isEmpty(yelpUrl)) return null;

        Runnable yelpRunnable = new Runnable() {
            public void run() {
                Analytics.logEvent(context, Analytics.EVENTS.YELP, node.getLogString());

                Intent yelpIntent = new Intent(Intent.ACTION_VIEW);
                // The stored value is parsed as the full URI with no scheme added, unlike the
                // generic URL opener.
                yelpIntent.setData(Uri.parse(yelpUrl));
                context.startActivity(yelpIntent);
            }
        };
        if (shouldRunOnUiThread) ((Activity) context).runOnUiThread(yelpRunnable);
        return yelpRunnable;
    }

    public static Runnable openUrlRunnable(final Context context,
                                           final Node node,
                                           boolean shouldRunOnUiThread) {
        String url = node.getValue(NodeKeys.NODE_KEY.URL);
        if (Strings.isEmpty(url)) return null;

        // Node-based overload: reads the node's URL and logs it under the WEB event with the
        // node's log string.
        return openUrlRunnable(context, url, Analytics.EVENTS.WEB, node.getLogString(),
                shouldRunOnUiThread);
    }

    public static Runnable openUrlRunnable(final Context context,
                                           final String urlIn,
                                           final Analytics.EVENTS event,
                                           final String logString,
                                           boolean shouldRunOnUiThread) {
        // Passes openInBrowser as false, leaving the browser-versus-app choice to the stored
        // config.
        return openUrlRunnable(context, urlIn, event, logString, false, shouldRunOnUiThread);
    }

    public static Runnable openUrlRunnable(final Context context,
                                           final String urlIn,
                                           final Analytics.EVENTS event,
                                           final String logString,
                                           final boolean openInBrowser,
                                           boolean shouldRunOnUiThread) {
        // Empty input returns null before any Uri parsing.
        if (Strings.isEmpty(urlIn)) return null;

        Runnable openUrlRunnable = new Runnable() {
            public void run() {
                try {
                    Uri tempUri = Uri.parse(urlIn);

                    // Default to http when no scheme is given
                    String urlToOpen = urlIn;
                    if (tempUri.getScheme() == null) {
                        urlToOpen = "http://" + urlIn;
                    }
                    // When an in-app handler accepts the URL, nothing further is launched.
                    if (!Misc.tryToOpenUrlInApp(context, urlToOpen)) {
                        // The browser chooser is used when the caller forces it or the stored
                        // config value equals 1; any other value opens the in-app web screen.
                        boolean shouldOpenInBrowser = (openInBrowser || Prefs.getInt(
                                ConfigDumpService.CMS_CONFIG.OPEN_IN_BROWSER_OR_APP) == 1);
                        if (shouldOpenInBrowser) {
                            Intent webIntent = new Intent(Intent.ACTION_VIEW);
                            webIntent.setData(Uri.parse(urlToOpen));
                            context.startActivity(Intent.createChooser(webIntent,
                                    context.getString(R.string.show_in_browser_chooser_title)));
                        } else {
                            BaseActivity.startWithUrl(context, urlToOpen, null);
                        }
                    }
                } catch (Exception e) {
                    // Any failure in parsing or launching shows a toast instead of propagating.
                    Toast.makeText(context, "Unable to open link!", Toast.LENGTH_LONG).show();
                }
                // Runs outside the try, so the event is logged whether or not the link opened, but
                // only when both event and log string are present.
                if (event != null && Strings.isNotEmpty(logString)) {
                    Analytics.logEvent(context, event, logString);
                }

            }
        };
        if (shouldRunOnUiThread) ((Activity) context).runOnUiThread(openUrlRunnable);
        return openUrlRunnable;
    }

    public static Runnable getCallPhoneRunnable(final Context context,
                                                final Node node,
                                                boolean shouldRunOnUiThread) {
        final String phoneNumber = node.getValue(NodeKeys.NODE_KEY.PHONE);
        if (Strings.isEmpty(phoneNumber)) return null;

        Runnable callRunnable = new Runnable() {
            public void run() {
                Intent callIntent = new Intent(Intent.ACTION_DIAL);
                // Dashes and spaces are stripped, so "555-123 4567" dials "tel:5551234567";
                // ACTION_DIAL only fills in the dialer and does not place the call.
                final String phoneWithoutDashes = phoneNumber.replace("-", "");
                final String nospaces = phoneWithoutDashes.replace(" ", "");
                callIntent.setData(Uri.parse("tel:" + nospaces));
                Analytics.logEvent(context, Analytics.EVENTS.CALL, node.getLogString());

                // Launch failures, such as no dialer on the device, are silently ignored.
                try {
                    context.startActivity(callIntent);
                } catch (Exception e) {
                }
            }
        };
        if (shouldRunOnUiThread) ((Activity) context).runOnUiThread(callRunnable);
        return callRunnable;
    }


    public static Runnable showMapRunnable(final Context context, final Node node,
                                           final String directionsAddress,
                                           boolean shouldRunOnUiThread) {
        Runnable mapRunnable;
        // A non-empty address gives turn-by-turn navigation; without one, the node's own screen is
        // opened inside the app.
        if (Strings.isNotEmpty(directionsAddress)) {
            mapRunnable = new Runnable() {
                public void run() {
                    String locUri = "google.navigation:q=" + directionsAddress;
                    Uri mapCallUri = Uri.parse(locUri);
                    Intent directionsIntent = new Intent(Intent.ACTION_VIEW, mapCallUri);
                    // Pinning the package limits the intent to the Google Maps app, so without it
                    // installed startActivity throws ActivityNotFoundException and the toast below
                    // is shown.
                    directionsIntent.setPackage("com.google.android.apps.maps");
                    Analytics.logEvent(context, Analytics.EVENTS.SHOW_DRIVING,
                            node.getLogString());

                    try {
                        context.startActivity(directionsIntent);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(context, R.string.no_map_app_found, Toast.LENGTH_LONG).show();
                    }
                }
            };
        } else {
            mapRunnable = new Runnable() {
                public void run() {
                    Analytics.logEvent(context, Analytics.EVENTS.SHOW_MAP, node.getLogString());
                    BaseActivity.startWithNodeId(context, node.getNodeId(), true);
                }
            };
        }
        if (shouldRunOnUiThread) ((Activity) context).runOnUiThread(mapRunnable);
        return mapRunnable;
    }

    public static Runnable getEndActivityRunnable(final Activity activity) {
        return new Runnable() {
            public void run() {
                // A null activity makes the runnable a no-op.
                if (activity != null) activity.finish();
            }
        };
    }

    /**
     * MIME wildcards for the picker; the video type also adds a video-capture entry.
     */
    public static final String FILE_TYPE_IMAGE = "image/*";
    public static final String FILE_TYPE_VIDEO = "video/*";

    public static Intent getSelectFileOrImageIntent(Fragment fragment, int requestCode) {
        // Defaults the picker to images.
        return getSelectFileOrImageIntent(fragment, FILE_TYPE_IMAGE, requestCode);
    }

    public static Intent getSelectFileOrImageIntent(Fragment fragment, String fileType,
                                                    int requestCode) {
        // Video capture intent when selecting videos
        final List<Intent> cameraIntents = new ArrayList<Intent>();
        if (FILE_TYPE_VIDEO.equalsIgnoreCase(fileType)) {
            cameraIntents.add(new Intent(MediaStore.ACTION_VIDEO_CAPTURE));
        }

        // Filesystem.
        final Intent galleryIntent = new Intent();
        // Without a type, the GET_CONTENT intent is left untyped.
        if (Strings.isNotEmpty(fileType)) {
            galleryIntent.setType(fileType);
        }
        galleryIntent.setAction(Intent.ACTION_GET_CONTENT);
        // EXTRA_LOCAL_ONLY asks providers for content already on the device.
        galleryIntent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);

        // Add one intent per app that can handle the gallery intent
        List<Intent> initialIntents = addIntentsToList(fragment.getContext(), cameraIntents, galleryIntent);

        // Still-camera entries are only added when CAMERA permission is already granted; the list
        // order ends up as video capture, then gallery apps, then camera apps.
        if (ActivityCompat.checkSelfPermission(fragment.getContext(),
                android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            // Add camera intents
            final Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            initialIntents = addIntentsToList(fragment.getContext(), initialIntents, captureIntent);
        }

        // Create the chooser with the collected intents
        if (initialIntents.size() > 0) {
            // The last collected intent is removed and becomes the chooser's main target, and the
            // rest become extra entries; e.g. [videoCapture, galleryA, cameraB] gives target
            // cameraB with extras [videoCapture, galleryA].
            final Intent chooserIntent = Intent.createChooser(
                    initialIntents.remove(initialIntents.size() - 1),
                    fragment.getContext().getString(R.string.selectfileorcamera));

            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
                    initialIntents.toArray(new Parcelable[]{}));

            // The picker is launched here, and the result comes back through the fragment's
            // onActivityResult with requestCode; callers must not start the returned intent again.
            fragment.startActivityForResult(chooserIntent, requestCode);

            return chooserIntent;
        }

        // Null means no capture intent and no app resolved any of the intents, so nothing was
        // launched.
        return null;
    }

    /**
     * Populate a list of Intents to resolve a query Intent.
     *
     * @param context           The Context used by the PackageManager for querying for
     *                          available Activities that can resolve the Intent.
     * @param initialIntents    A pre-existing list of Intents that will have additional Intents appended
     *                          to it..
     * @param resolveIntentArgs The Intent arguments required for resolving with
     *                          a PackageManager that will resolve the query Intent.
     */
    private static List<Intent> addIntentsToList(Context context, List<Intent> initialIntents,
                                                 Intent resolveIntentArgs) {
        List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(resolveIntentArgs, 0);
        for (ResolveInfo resInfo : list) {
            String packageName = resInfo.activityInfo.packageName;
            // Each resolving activity yields a copy pinned to its package, so a package with
            // several matching activities appears more than once; the passed list is changed in
            // place and also returned.
            Intent intent = new Intent(resolveIntentArgs);
            intent.setPackage(packageName);
            initialIntents.add(intent);
        }
        return initialIntents;
    }

    public static boolean isYoutubeUrl(String url) {
        // A plain substring test, so the domains match anywhere in the string; a null url throws
        // NullPointerException.
        return url.contains("youtube.com") || url.contains("youtu.be");
    }
}

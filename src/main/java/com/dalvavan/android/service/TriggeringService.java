package com.dalvavan.android.service;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvavan.android.R;
import com.dalvavan.android.database.BarzDbAdapter;
import com.dalvavan.android.node.CategoryNode;
import com.dalvavan.android.node.Node;
import com.dalvavan.android.node.NodeCache;
import com.dalvavan.android.node.NodeKeys;
import com.dalvavan.android.util.L;
import com.dalvavan.android.util.Prefs;
import com.dalvavan.android.util.Sort;
import com.dalvavan.android.util.UI.UI;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * This Service does two things:
 * <p>
 * 1. Offers static methods for adding/removing location listeners, so that other entities
 * (like Activities and Fragments) can register/deregister for location updates.
 * <p>
 * 2. Looks through nearby nodes and checks if the user is "inside" their trigger radius.
 */
public class TriggeringService extends BaseService
{
    // Half-width of the bounding box used to pre-select nearby nodes from the database.
    private final static int MAX_TRIGGERING_DISTANCE_METERS = 30_000;

    /**
     * A trigger radius of -1 means the node never triggers, whatever its distance from the user.
     */
    public static final int DO_NOT_TRIGGER_RADIUS = -1;
    /**
     * Sentinel for a distance not yet computed or not computable; triggersAt compares against it
     * to decide whether to calculate and cache the distance on the node.
     */
    public static final double INVALID_DISTANCE_FROM_USER = Double.MIN_VALUE;
    /**
     * Location updates are requested no more often than every 15 seconds and only after at least 5
     * meters of movement, for every provider.
     */
    private static final int MIN_TIME_MS = 15_000;
    private static final int MIN_DISTANCE_METERS = 5;
    private static final String CONFIG_KM = "km";
    /**
     * A node whose trigger radius string equals this value is selected regardless of the bounding
     * box, so it can trigger from anywhere.
     */
    private static final String UNLIMITED_TRIGGERING_DISTANCE = "20000000";
    private static boolean forceTriggeringNodeCalc;
    private static Drawable originalNavIcon;

    /**
     * Shared across all callers; rebuilt on each run of onHandleIntent and read by getCount and
     * the category node, each holding its lock, so readers wait while a run is in progress.
     */
    private static ArrayList<Node> triggeringNodes = new ArrayList<>();
    private static Location lastKnownUserLocation = null;
    //Will be based on the services that are available
    private static ArrayList<String> locationProviders = new ArrayList<>();

    public TriggeringService()
    {
    }

    @Override
    protected synchronized void onHandleIntent(@NonNull Intent intent)
    {
        // Cleared first so that with no known location the count drops to zero instead of
        // reporting stale nodes; readers wait on the list until it is refilled.
        synchronized (triggeringNodes)
        {
            triggeringNodes.clear();

            if (null == lastKnownUserLocation)
            {
                return;
            }

            triggeringNodes.addAll(getTriggeringNodes(this, lastKnownUserLocation));
            L.p("In TriggeringService, count is " + triggeringNodes.size());
        }

        final Bundle bundle = new Bundle();
        // DATA_CALLBACK_ACTION_NONE is also the default, so an intent started without a callback
        // action only refreshes the list and sends nothing.
        final int callbackAction = intent.getIntExtra(PARAM_CALLBACK_ACTION, DATA_CALLBACK_ACTION_NONE);
        // Nothing to report back for this action
        if (DATA_CALLBACK_ACTION_NONE == callbackAction)
        {
            return;
        }

        bundle.putInt(RESULT_CALLBACK_ACTION, callbackAction);
        final Message message = Message.obtain();
        // arg1 is always DATA_RETRIEVE_SUCCESS here; the receiver is told which action finished
        // through RESULT_CALLBACK_ACTION in the bundle.
        message.arg1 = DATA_RETRIEVE_SUCCESS;
        message.setData(bundle);
        try
        {
            ((Messenger) intent.getParcelableExtra(PARAM_MESSENGER)).send(message);
        }
        catch (RemoteException e)
        {
            L.p("In TriggeringService's onHandleIntent RemoteException");
        }
    }

    public static void addLocationProvider(final String locationProvider)
    {
        // Keeps each provider name at most once, so the count reflects distinct providers.
        if (!locationProviders.contains(locationProvider))
        {
            locationProviders.add(locationProvider);
        }
    }

    public static void removeLocationProvider(@NonNull final String locationProvider)
    {
        locationProviders.remove(locationProvider);
    }

    public static int getLocationProviderCount()
    {
        return locationProviders.size();
    }

    public static synchronized boolean shouldForceTriggeringNodeCalc()
    {
        return forceTriggeringNodeCalc;
    }

    public static synchronized void setForceTriggeringNodeCalc(final boolean forceTriggeringNodeCalc)
    {
        TriggeringService.forceTriggeringNodeCalc = forceTriggeringNodeCalc;
    }

    public static synchronized Location getLastKnownUserLocation()
    {
        return lastKnownUserLocation;
    }

    public static synchronized void setLastKnownUserLocation(final Location lastKnownUserLocation)
    {
        TriggeringService.lastKnownUserLocation = lastKnownUserLocation;
    }

    public static void addLocationListener(final LocationListener locationListener)
    {
        LocationManager locationManager;
        // The listener must itself be a Context (for example an Activity); any other listener
        // fails this cast with a ClassCastException.
        locationManager = (LocationManager) ((Context) locationListener).getSystemService(LOCATION_SERVICE);
        try
        {
            //noinspection MissingPermission
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                    MIN_TIME_MS, MIN_DISTANCE_METERS, locationListener);
        }
        catch (@NonNull SecurityException e)
        {
            L.p("Permission for location with GPS_PROVIDER not granted!");
        }
        catch (@NonNull IllegalArgumentException e)
        {
            L.p("IllegalArgumentException while adding GPS_PROVIDER listeners!");
        }

        try
        {
            //noinspection MissingPermission
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                    MIN_TIME_MS, MIN_DISTANCE_METERS, locationListener);
        }
        catch (@NonNull SecurityException e)
        {
            L.p("Permission for location with NETWORK_PROVIDER not granted!");
        }
        catch (@NonNull IllegalArgumentException e)
        {
            L.p("IllegalArgumentException while adding NETWORK_PROVIDER listeners!");
        }

        try
        {
            //noinspection MissingPermission
            locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER,
                    MIN_TIME_MS, MIN_DISTANCE_METERS, locationListener);
        }
        catch (@NonNull SecurityException e)
        {
            L.p("Permission for location with PASSIVE_PROVIDER not granted!");
        }
        catch (@NonNull IllegalArgumentException e)
        {
            L.p("IllegalArgumentException while adding PASSIVE_PROVIDER listeners!");
        }
    }

    public static void removeLocationListener(final LocationListener locationListener)
    {
        LocationManager locationManager;
        // Same rule as addLocationListener: the listener has to be a Context.
        locationManager = (LocationManager) ((Context) locationListener).getSystemService(LOCATION_SERVICE);
        try
        {
            //noinspection MissingPermission
            locationManager.removeUpdates(locationListener);
        }
        catch (@NonNull SecurityException e)
        {
            e.printStackTrace();
        }

    }

    /**
     * Calculates the approximate distance between the passed in position and the destination
     * coordinates.
     *
     * @param destinationLat The latitude you wish to find the distance between
     * @param destinationLon The longitude you wish to find the distance between
     * @return The distance in kilometers
     */
    public static double kmDistanceBetween(@NonNull final Location userPosition,
                                           double destinationLat,
                                           double destinationLon)

    {
        // Flat-earth approximation using about 69.1 miles per degree, with longitude scaled by the
        // cosine of the destination latitude and taken the short way round (at most 180 degrees);
        // 57.3 converts degrees to radians. Example: 0.01 degrees of latitude difference gives
        // 0.691 mi, about 1.11 km.
        double lat1 = userPosition.getLatitude();
        double lon1 = userPosition.getLongitude();
        double dY = (lat1 - destinationLat) * 69.1; // in miles
        double dX = (180 - Math.abs(180 - Math.abs(lon1 - destinationLon))) * 69.1 * Math.cos(destinationLat / 57.3); // in miles
        return Math.sqrt(dX * dX + dY * dY) * 1.6093440055847168; // convert to km
    }

    /**
     * @param userPosition The user's position that you wish to calculate the distance from
     * @param node    The node you are comparing the distance from the user to
     * @return The distance in kilometers between the node's position and the passed in user's location,
     * or INVALID_DISTANCE_FROM_USER if it cannot be calculated.
     */
    public static double kmDistanceBetween(@NonNull Location userPosition, @NonNull Node node)
    {
        try
        {
            // Missing or unparsable coordinates end up in the catch and yield
            // INVALID_DISTANCE_FROM_USER instead of throwing.
            return kmDistanceBetween(userPosition,
                    Double.valueOf(node.getValue(NodeKeys.NODE_KEY.LATITUDE)),
                    Double.valueOf(node.getValue(NodeKeys.NODE_KEY.LONGITUDE)));
        }
        catch (Exception e)
        {
            return INVALID_DISTANCE_FROM_USER;
        }

    }

    /**
     * Get an ArrayList of Nodes near the passed in position that trigger there
     */
    private static ArrayList<Node> getTriggeringNodes(@NonNull Context context,
                                                      @NonNull final Location userPosition)
    {
        double latitude = userPosition.getLatitude();
        double longitude = userPosition.getLongitude();
        // Approximate length in meters of one degree of latitude and of longitude
        double metersPerDegreeLat = 111132.954 - 559.822 * Math.cos(2 * Math.toRadians(latitude)) + 1.175 * Math.cos(4 * Math.toRadians(latitude));

        double metersPerDegreeLon = Math.cos(Math.toRadians(latitude)) * 111132.954;

        double[] bounds = new double[4];
        // The box extends MAX_TRIGGERING_DISTANCE_METERS each way; min and max of each pair are
        // taken below.
        bounds[0] = latitude - ((1.0 / metersPerDegreeLat) * MAX_TRIGGERING_DISTANCE_METERS); //lat1
        bounds[1] = latitude + ((1.0 / metersPerDegreeLat) * MAX_TRIGGERING_DISTANCE_METERS); //lat2
        bounds[2] = longitude - ((1.0 / metersPerDegreeLon) * MAX_TRIGGERING_DISTANCE_METERS); //lon1
        bounds[3] = longitude + ((1.0 / metersPerDegreeLon) * MAX_TRIGGERING_DISTANCE_METERS); //lon2

        double lat1 = bounds[0];
        double lat2 = bounds[1];
        double lon1 = bounds[2];
        double lon2 = bounds[3];

        // Nodes inside the bounding box that have a trigger radius, plus all unlimited triggering nodes
        final String GET_NODES_FROM_BOUNDING_BOX = "SELECT * FROM nodes WHERE (CAST(" + NodeKeys.NODE_KEY.LATITUDE.getKey()
                + " AS REAL) >= " + Math.min(lat1, lat2) + " AND CAST(" + NodeKeys.NODE_KEY.LATITUDE.getKey() + " AS REAL) <= " + Math.max(lat1, lat2) +
                " AND CAST(" + NodeKeys.NODE_KEY.LONGITUDE.getKey() + " AS REAL) >= " + Math.min(lon1, lon2) + " AND CAST(" + NodeKeys.NODE_KEY.LONGITUDE.getKey() + " AS REAL) <= " + Math.max(lon1, lon2) +
                " AND " + NodeKeys.NODE_KEY.TRIGGER_RADIUS.getKey() + " != '') OR (" + NodeKeys.NODE_KEY.TRIGGER_RADIUS.getKey() + " == '" + UNLIMITED_TRIGGERING_DISTANCE + "')";

        L.p("In getTriggeringNodes(), about to execute: " + GET_NODES_FROM_BOUNDING_BOX);
        ArrayList<Node> nodes = BarzDbAdapter.getNodesViaSql(context, GET_NODES_FROM_BOUNDING_BOX);
        //Now, ensure that we cache the node

        for (Node node : nodes)
        {
            // Every selected node is cached before filtering, including ones that turn out not to
            // trigger.
            NodeCache.saveNode(context, node);
        }

        //Loop through the returned locations and remove ones that do not trigger at our current location
        Iterator<Node> it = nodes.iterator();
        Node node;
        while (it.hasNext())
        {
            node = it.next();
            // Each check may compute and store the node's distance from the user as a side effect.
            if (!triggersAt(node, userPosition))
            {
                it.remove();
            }
        }

        return nodes;
    }

    public static int getCount()
    {
        synchronized (triggeringNodes)
        {
            return triggeringNodes.size();
        }
    }

    /**
     * @param node The node to check if it triggers at the user's position
     * @return True if the passed in node triggers at the passed in position, false if
     * it does not.
     */
    public static boolean triggersAt(@NonNull Node node, @NonNull Location userPosition)
    {
        // The trigger radius is parsed as meters; an empty or non-numeric value throws
        // NumberFormatException.
        return triggersAt(node, userPosition, Integer.valueOf(node.getValue(NodeKeys.NODE_KEY.TRIGGER_RADIUS)));
    }

    /**
     * @return the Triggering Node CategoryNode
     */
    public static CategoryNode getCategoryNodeWithTriggeringNodes(@NonNull Context context)
    {
        CategoryNode categoryNode = new CategoryNode();
        categoryNode.setValue(NodeKeys.NODE_KEY.TITLE, context.getString(R.string.nearby_locations));
        String contents = "";
        synchronized (triggeringNodes)
        {
            for (Node node : triggeringNodes)
            {
                // Builds node ids joined by "|", e.g. ids 4 and 9 become "4|9".
                contents += node.getNodeId() + "|";
            }
        }
        //Remove the last vertical bar from the UI string
        if (!contents.isEmpty())
        {
            contents = contents.substring(0, contents.length() - 1);
        }
        categoryNode.setValue(NodeKeys.NODE_KEY.CONTENTS, contents);
        categoryNode.setValue(NodeKeys.NODE_KEY.SORT_DEFAULT_DISPLAY, Sort.SORT_ORDER.DISTANCE.getJsonKey());
        categoryNode.setAllowAds(false);
        return categoryNode;
    }

    /**
     * @param nodeTriggering The node that is trying to trigger at the user's position
     * @param userPosition   The user's position to trigger at
     * @return True if the passed in node triggers at the passed in position, false if
     * it does not.  If the node's distance from the user is not known yet, it is calculated
     * and saved on the node first.
     */
    public static boolean triggersAt(@NonNull Node nodeTriggering, @NonNull Location userPosition, final int triggerRadius)
    {
        if (DO_NOT_TRIGGER_RADIUS == triggerRadius) //If the node is typed as "do not trigger" stop now
        {
            return false;
        }

        // Radius is in meters and distances are in km, e.g. 250 m becomes 0.25 km.
        double triggerRadiusKm = (double) triggerRadius / 1000;

        double distanceKmBetween;
        // A distance already stored on the node is reused, so it reflects whatever position it was
        // computed from, not necessarily this userPosition.
        if (INVALID_DISTANCE_FROM_USER == nodeTriggering.getDistanceKmFromUser())
        {
            distanceKmBetween = kmDistanceBetween(userPosition,
                    Double.parseDouble(nodeTriggering.getValue(NodeKeys.NODE_KEY.LATITUDE)),
                    Double.parseDouble(nodeTriggering.getValue(NodeKeys.NODE_KEY.LONGITUDE)));
            nodeTriggering.setDistanceKmFromUser(distanceKmBetween);
        }

        return (nodeTriggering.getDistanceKmFromUser() <= (triggerRadiusKm));

    }

    /**
     * @return True if the passed in coordinates with the passed in trigger radius trigger at the
     * user's last known location, false if not or if there is no known user location.
     */
    public static boolean triggersAt(@NonNull String toLatitude,
                                     @NonNull String toLongitude,
                                     @NonNull String triggerRadius)
    {
        // Reads the static field once without locking, so the null check and the later use see the
        // same value.
        Location lastKnownUserLocation = TriggeringService.lastKnownUserLocation;
        if (null == lastKnownUserLocation)
        {
            return false;
        }

        Location nodeLocation = new Location("");
        nodeLocation.setLatitude(Double.parseDouble(toLatitude));
        nodeLocation.setLongitude(Double.parseDouble(toLongitude));

        int triggerRadiusInt = Integer.valueOf(triggerRadius);
        if (DO_NOT_TRIGGER_RADIUS == triggerRadiusInt) //If the node is typed as "do not trigger" stop now
        {
            return false;
        }

        double triggerRadiusKm = (double) triggerRadiusInt / 1000;

        double distanceKmBetween = kmDistanceBetween(nodeLocation,
                lastKnownUserLocation.getLatitude(),
                lastKnownUserLocation.getLongitude());

        return (distanceKmBetween <= triggerRadiusKm);
    }

    public static String getDistanceInUserFriendlyString(@NonNull Context context, Node node)
    {
        // With no last known location or bad node coordinates this yields
        // INVALID_DISTANCE_FROM_USER, which formats as a tiny distance.
        double distanceValue = kmDistanceBetween(lastKnownUserLocation, node);
        String distance;
        if (Prefs.getString(ConfigDumpService.CMS_CONFIG.DISTANCE_UNIT.beNm(), CONFIG_KM).equalsIgnoreCase(CONFIG_KM))
        {
            // Under 1 km shows whole meters, e.g. 0.4567 km shows 457; above 10 km shows whole km;
            // in between keeps up to two decimals.
            if (distanceValue < 1.0d)
            {
                distanceValue = 1000.0d * distanceValue;
                distanceValue = Math.round(distanceValue);
                distance = context.getString(R.string.distance_meters, new DecimalFormat("#.##").format(distanceValue));
            }
            else if (distanceValue > 10.0d)
            {
                distanceValue = Math.round(distanceValue);
                distance = context.getString(R.string.distance_km, new DecimalFormat("#.##").format(distanceValue));
            }
            else
            {
                distance = context.getString(R.string.distance_km, new DecimalFormat("#.##").format(distanceValue));
            }
        }
        else
        {
            final double KM_TO_MI = 0.621271014213562;
            distanceValue = KM_TO_MI * distanceValue;
            // Miles keep two decimals below 50 and are shown as whole miles from 50 upward.
            if (distanceValue < 50.0d)
            {
                distance = context.getString(R.string.distance_miles, new DecimalFormat("#.##").format(distanceValue));
            }
            else
            {
                distance = context.getString(R.string.distance_miles, new DecimalFormat("#").format(distanceValue));
            }
        }
        return distance;
    }

    /**
     * Shows the number of triggering nodes as a badge on the toolbar's navigation icon.
     */
    public static void updateTheToolbarIcon(@NonNull final Context context)
    {
        AppCompatActivity appCompatActivity = (AppCompatActivity) context;
        final Toolbar toolbar = (Toolbar) appCompatActivity.findViewById(R.id.toolbar);
        // The first navigation icon seen is kept for the life of the process and reused as the
        // base for every badge, even on other toolbars.
        if (null == originalNavIcon)
        {
            originalNavIcon = toolbar.getNavigationIcon();

            if (null != originalNavIcon)
            {
                if (Build.VERSION_CODES.LOLLIPOP <= Build.VERSION.SDK_INT)
                {
                    originalNavIcon.setTint(UI.getMainAppColor());
                }
            }
        }

        if (null == originalNavIcon)
        {
            return;
        }
        // The badge layout is rendered offscreen into a bitmap because the toolbar navigation icon
        // accepts only a Drawable.
        FrameLayout triggeringIcon = (FrameLayout) FrameLayout.inflate(context, R.layout.nav_drawer_triggering_button, null);

        ImageView icon = triggeringIcon.findViewById(R.id.navigation_drawer_triggering_button);
        TextView count = triggeringIcon.findViewById(R.id.navigation_drawer_triggering_count);

        icon.setImageDrawable(originalNavIcon);

        final int nodeCount = getCount();
        if (0 < nodeCount)
        {
            count.setText(String.valueOf(nodeCount));
            // Three or more digits get a smaller text size so the count fits inside the icon.
            if (100 <= nodeCount)
            {
                count.setTextSize(8f);
                count.invalidate();
            }
            count.setVisibility(View.VISIBLE);
            triggeringIcon.setDrawingCacheEnabled(true);
            // Width is used for both dimensions, so the badge is always a square the width of the
            // original icon.
            triggeringIcon.measure(View.MeasureSpec.makeMeasureSpec(originalNavIcon.getIntrinsicWidth(),
                    View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(originalNavIcon.getIntrinsicWidth(),
                            View.MeasureSpec.EXACTLY));
            triggeringIcon.layout(0, 0,
                    triggeringIcon.getMeasuredWidth(),
                    triggeringIcon.getMeasuredHeight());
            triggeringIcon.buildDrawingCache();
            Bitmap bitmap = Bitmap.createBitmap(triggeringIcon.getDrawingCache());
            Drawable drawable = new BitmapDrawable(context.getResources(), bitmap);

            toolbar.setNavigationIcon(drawable);
            // The cached bitmap was already copied by createBitmap, so the drawing cache can be
            // released.
            triggeringIcon.setDrawingCacheEnabled(false);
        }
        else
        {
            toolbar.setNavigationIcon(originalNavIcon);
        }
    }

    /**
     * Starts the service, which calculates the triggering nodes and reports back through the
     * passed in callback with the passed in callback action.
     */
    public static void start(@NonNull final Context context,
                             @Nullable final Handler.Callback callback,
                             final int callbackAction)
    {
        Intent intent = new Intent(context, TriggeringService.class);
        // The Handler is created on the calling thread, so the callback runs on that thread's
        // Looper.
        intent.putExtra(PARAM_MESSENGER, new Messenger(new Handler(callback)));
        intent.putExtra(PARAM_CALLBACK_ACTION, callbackAction);
        context.startService(intent);
    }
}

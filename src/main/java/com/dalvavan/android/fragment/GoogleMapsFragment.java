/*
 * Shows a node's related locations as markers on an embedded map, can lay a downloaded KML file
 * over them, and offers a sort menu that swaps the map for a list. setupMapsFragment fills
 * relatedNodes before any view exists. onCreateView creates the MapView and asks for the map
 * asynchronously. onMapReady then places one marker per node with parsable coordinates, records
 * each marker's node in markerNodeHashmap for info-window taps, and moves the camera once the map
 * has loaded. The lifecycle overrides pass each host event on to the MapView, which the maps
 * library needs in order to run.
 */
package com.dalvavan.android.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.dalvavan.android.R;
import com.dalvavan.android.activity.BaseActivity;
import com.dalvavan.android.node.Node;
import com.dalvavan.android.node.NodeKeys;
import com.dalvavan.android.util.DialogManager;
import com.dalvavan.android.util.Server;
import com.dalvavan.android.util.Sort;
import com.dalvavan.android.util.Strings;
import com.dalvavan.android.util.UI.UI;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.kml.KmlLayer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * One instance serves as the map-ready callback, the info-window listener and the sort dialog's
 * click listener, so all three share node and relatedNodes.
 */
public class GoogleMapsFragment extends BaseFragment implements OnMapReadyCallback,GoogleMap.OnInfoWindowClickListener,DialogInterface.OnClickListener {

    private MapView mapView;
    protected MenuItem showSortMenuItem;

    /**
     * Queues the nodes before the view is created; onMapReady reads relatedNodes only once, so
     * nodes added after the map is ready never get markers.
     */
    public static GoogleMapsFragment setupMapsFragment(Context context, Node node) {
        GoogleMapsFragment fragment = new GoogleMapsFragment();
        fragment.setNode(node);
        fragment.addLocations(node.getNodesToShowOnMap(context));
        return fragment;
    }

    /**
     * Nodes are appended without de-duplication, so a node added twice gets two markers.
     */
    protected List<Node> relatedNodes = new ArrayList<>();
    /**
     * Keyed by the Marker that addMarker returns; a non-empty map is what tells onMapReady that at
     * least one marker was placed and the camera should move.
     */
    HashMap<Marker, Node> markerNodeHashmap = new HashMap<Marker, Node> ();


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_maps, container, false);
        mapView = (MapView)v.findViewById(R.id.map_view);
        // The MapView must receive onCreate before getMapAsync; onMapReady later runs with this
        // fragment as the callback.
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(this);
        mListener.onFragmentInteraction(BaseActivity.FRAGMENT_ACTIVITY_ACTION.HIDE_DIALOGS, null);
        return v;
    }

    public void addLocations(Node nodeForMap) {
        relatedNodes.add(nodeForMap);
    }
    public void addLocations(List<Node> allLocations) {
        relatedNodes.addAll(allLocations);
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        Node infoWindowNode = markerNodeHashmap.get(marker);
        // Selecting the marker of the node already on screen, or a KML placemark, which has no
        // node, does nothing, so the same page is not opened again.
        if(infoWindowNode != null && !node.equals(infoWindowNode))
        infoWindowNode.doWhenSelected(getContext()).run();
    }

    @Override
    public void onMapReady(final GoogleMap googleMap) {

        // The KML download runs in the background while the markers below are placed; its layer is
        // added in onPostExecute on the main thread.
        if(Strings.isNotEmpty(node.getValue(NodeKeys.NODE_KEY.KML)))
        { //If this node has a kml, first add that as a layer
            // Start download
            new KmlDownloader(getContext(),googleMap).execute();
        }

        googleMap.setOnInfoWindowClickListener(this);
        // The maps library throws a SecurityException here unless location permission was granted
        // beforehand.
        googleMap.setMyLocationEnabled(true);

        // Collects every placed marker's position; it is final so the load callback can build the
        // bounds from it later.
        final LatLngBounds.Builder bounds = new LatLngBounds.Builder();

        Node firstNodeWithLatLong = null;
        for(Node relatedNode : relatedNodes) {
            // A node whose coordinates are not numeric throws NumberFormatException; catching it
            // inside the loop skips only that node, and the other nodes still get markers.
            try {
                if (relatedNode.hasLocation()) {
                    LatLng latlong = getLatLngFromNode(relatedNode);
                    if (latlong != null) {
                        bounds.include(latlong);
                        Marker marker = googleMap.addMarker(new MarkerOptions().position(latlong).title(relatedNode.getValue(NodeKeys.NODE_KEY.TITLE)));
                        // This is the first node that actually received a marker, not simply the
                        // first node in the list, and it is used for the single-marker zoom.
                        if (firstNodeWithLatLong == null)
                            firstNodeWithLatLong = relatedNode;
                        markerNodeHashmap.put(marker, relatedNode);
                    }
                }
            } catch (NumberFormatException nfe) {
                //Invalid data in node. Do its lat/lon contain just text instead of float values?
            }
        }

        // With no markers the camera is left where it is.
        if(markerNodeHashmap.size() > 0) {
            final Node finalFirstNodeWithLatLong = firstNodeWithLatLong;
            // The camera moves only after the map has loaded, because newLatLngBounds needs the
            // map's laid-out size.
            googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                @Override
                public void onMapLoaded() {
                    CameraUpdate cu;
                    // One marker gives bounds that are a single point, so the camera centres on it
                    // at zoom 15 instead. With two or more markers it fits all of them, keeping a
                    // padding of 50 from UI.convertDpToPixel between the markers and the edges.
                    if (markerNodeHashmap.size() == 1) {
                        cu = CameraUpdateFactory.newLatLngZoom(getLatLngFromNode(finalFirstNodeWithLatLong), 15);
                    } else {
                        int padding = UI.convertDpToPixel(getActivity(), 50);
                        cu = CameraUpdateFactory.newLatLngBounds(bounds.build(), padding);
                    }
                    googleMap.animateCamera(cu);
                }
            });

        }
    }

    /**
     * Returns null when either value is empty. Non-numeric text throws NumberFormatException to
     * the caller. For example "59.33" and "18.06" give LatLng(59.33, 18.06).
     */
    private LatLng getLatLngFromNode(Node node) {
        String strLat = node.getValue(NodeKeys.NODE_KEY.LATITUDE);
        String strLong = node.getValue (NodeKeys.NODE_KEY.LONGITUDE);
        if(Strings.isEmpty(strLat) || Strings.isEmpty(strLong)) {
            return null;
        }
        double lat = Double.parseDouble(strLat);
        double lon = Double.parseDouble(strLong);
        return new LatLng(lat, lon);
    }

    /**
     * Each lifecycle override forwards the event to the MapView, which does not receive these
     * events by itself.
     */
    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // Adds nothing while the fragment is detached.
        if (!isAdded()) {
            return;
        }
        String strAvailableDisplays = node.getValue(NodeKeys.NODE_KEY.AVAILABLE_DISPLAYS);
        if(Strings.isNotEmpty(strAvailableDisplays)) {
            // The pipe is escaped because split takes a regex. "map|list" gives two entries, while
            // "|" gives an empty array because trailing empty strings are dropped, so no menu item
            // is added for it.
            String[] availableDisplays = strAvailableDisplays.split("\\|");
            if(availableDisplays.length > 0) { //show button and add properties
                showSortMenuItem = menu.add(R.string.sort_menu);
            }
        }
        super.onCreateOptionsMenu(menu, inflater);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // showSortMenuItem stays null when the menu item was not added, and equals(null) is false,
        // so other items fall through to the superclass.
        if (item.equals(showSortMenuItem)) {
            String[] sortMethods = Sort.getSortMethodStringArray(getActivity(), node, false);
            Dialog dialog = DialogManager.showListDialog(getActivity(), R.string.sort_dialog_title, sortMethods, true, this, false);
            // The host activity receives the dialog so it can track it.
            mListener.onFragmentInteraction(BaseActivity.FRAGMENT_ACTIVITY_ACTION.SHOW_DIALOG, dialog);
            return true; //handled that one!
        }
        return super.onOptionsItemSelected(item);
    }
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // which indexes the array built with true, while the dialog was filled from the array
        // built with false, so both calls must return entries in the same positions.
        String[] sortMethods = Sort.getSortMethodStringArray(getContext(), node, true);
        // Choosing the map order does nothing because the map is already showing. Any other choice
        // stores that order's JSON key on the node as SORT_DEFAULT_DISPLAY_OVERRIDE before a
        // CategoryFragment with the same node is shown.
        if(!Sort.SORT_ORDER.MAP.equals(sortMethods[which])) {
            CategoryFragment categoryFragment = new CategoryFragment();
            categoryFragment.setNode(node);
            node.setValue(NodeKeys.NODE_KEY.SORT_DEFAULT_DISPLAY_OVERRIDE, Sort.getSortOrderFromEnglishStringResource(getContext(), sortMethods[which]).getJsonKey());
            mListener.onFragmentInteraction(BaseActivity.FRAGMENT_ACTIVITY_ACTION.SHOW_FRAGMENT, categoryFragment);
        }
    }

    // Class to download kml file
    private class KmlDownloader extends AsyncTask<Void, Void, byte[]> {

        /**
         * Held weakly so the background download does not keep the context alive.
         */
        final WeakReference<Context> contextWr;
        final GoogleMap googleMap;

        KmlDownloader(Context context, GoogleMap googleMap) {
            contextWr = new WeakReference<Context>(context);
            this.googleMap = googleMap;
        }

        @Override
        protected void onPreExecute() {
            Context context = contextWr.get();
            if(context != null) {
                DialogManager.showLoadingDialog(context, R.string.loading, true, true);
            }
        }

        @Override
        protected byte[] doInBackground(Void... params) {
            Context context = contextWr.get();
            if(context != null) {
                String fileName = node.getValue(NodeKeys.NODE_KEY.KML);
                try {
                    // Only spaces are percent-encoded; "my map.kml" becomes ".../my%20map.kml".
                    String urlStr = Server.getContentBucketUrl(context) + "/" + fileName.replace(" ","%20");
                    URL url = new URL(urlStr);
                    try (InputStream is = url.openStream()) {
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        // Reads in 16 KiB chunks until read returns -1, so the whole file is held
                        // in memory.
                        byte[] buf = new byte[16384];
                        int r;
                        while ((r = is.read(buf, 0, buf.length)) != -1) {
                            bos.write(buf, 0, r);
                        }
                        bos.flush();
                        return bos.toByteArray();
                    }
                } catch (Exception e) {
                    // Error fetching file, print stacktrace
                    e.printStackTrace();
                }
            }
            // Any failure, or a context that is gone, yields null.
            return null;
        }

        @Override
        protected void onPostExecute(byte[] result) {
            // Every dialog is removed, not only the loading dialog, even when the context is gone.
            DialogManager.removeAllDialogs();
            Context context = contextWr.get();
            if(context != null) {
                try {
                    // A null result makes ByteArrayInputStream throw NullPointerException, which
                    // the catch below absorbs, so no layer is added.
                    KmlLayer layer = new KmlLayer(googleMap, new ByteArrayInputStream(result), context);
                    // Add the KML layer to the map
                    layer.addLayerToMap();
                } catch (Exception e) {
                    // Error parsing using KmlLayer, print stacktrace
                    e.printStackTrace();
                }
            }
        }
    }
}

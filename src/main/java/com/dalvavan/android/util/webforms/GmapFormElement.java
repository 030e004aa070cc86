/*
 * A web form field for picking a map location, shown as a clickable static map image. Coordinates
 * start from the form JSON, are replaced by the result of a map screen that processClick starts,
 * and are returned by getValue as a JSON object. updateFromIntent accepts only the result whose
 * request code matches the one this instance took when it was built. The preview URL is rebuilt
 * from the current coordinates in getView and after each pick.
 */
package com.dalvavan.android.util.webforms;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvavan.android.R;
import com.dalvavan.android.activity.BaseActivity;
import com.dalvavan.android.service.ConfigDumpService;
import com.dalvavan.android.service.TriggeringService;
import com.dalvavan.android.util.Images;
import com.dalvavan.android.util.JSONObject;
import com.dalvavan.android.util.Prefs;
import com.dalvavan.android.util.Strings;
import com.dalvavan.android.util.UI.UI;
import com.google.gson.JsonObject;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;

public class GmapFormElement extends FormElement {
    public final static String JSON_LAT_KEY = "lat"
        , JSON_LON_KEY = "lon"
        , FORM_ELEMENT_MAP_KEY = "formelementmapkey";
    /**
     * Shared counter that gives each new element its own request code: the first one built gets
     * 345, the next 346, and so on, so results from several map fields on one form can be told
     * apart.
     */
    private static AtomicInteger FORM_ELEMENT_INTENT_REQUEST_CODE = new AtomicInteger(345);
    /**
     * Empty strings mean nothing has been picked; isValidInput checks only latitude.
     */
    private String latitude = "", longitude = "";
    private final int MY_UNIQUE_FORM_ELEMENT_INTENT_REQUEST_CODE;

    public GmapFormElement(JSONObject jsonObject) {
        super(jsonObject);
        try {
            String lat = jsonObject.get(JSON_LAT_KEY).toString();
            String lon = jsonObject.get(JSON_LON_KEY).toString();
            // Both fields are assigned only after both keys have been read, so if either read
            // throws JSONException, both keep their empty defaults.
            if (Strings.isNotEmpty(lat)) {
                latitude = lat;
            }
            if (Strings.isNotEmpty(lon)) {
                longitude = lon;
            }
        } catch (JSONException e) {
        }
        MY_UNIQUE_FORM_ELEMENT_INTENT_REQUEST_CODE = FORM_ELEMENT_INTENT_REQUEST_CODE.getAndAdd(1);
    }

    @Override
    public View getView(Context context, View.OnClickListener onInputViewClickListener) {
        View parentView = View.inflate(context, R.layout.fragment_webform_input_wrapper, null);
        getAndSetMainViewId(parentView);

        ViewGroup inputFrame = parentView.findViewById(R.id.inputwrapper);
        TextView labelView = parentView.findViewById(R.id.label);
        labelView.setText(label + (required ? " *" : ""));
        // The map layout is inflated into the input frame, and its image's id is stored as
        // widgetViewId, which processClick compares against the clicked view.
        ImageView imageview = View.inflate(context, R.layout.fragment_webform_map, inputFrame).findViewById(R.id.map);
        widgetViewId = imageview.getId();
        if (onInputViewClickListener != null) {
            imageview.setOnClickListener(onInputViewClickListener);
        }
        String imageURL = getMiniMapUrl(context, latitude, longitude);
        Images.loadCmsImage(context, imageview, imageURL, true);
        return parentView;
    }

    @Override
    public boolean isValidInput(View wrapperView) {
        if (required && Strings.isEmpty(latitude)) {
            updateInputWarning(wrapperView, true, wrapperView.getContext().getString(R.string.webform_input_required));
            return false;
        }
        updateInputWarning(wrapperView, false, null);
        return true;
    }

    @Override
    public Object getValue(View wrapperView) {   //this doesnt look at the view, but the object makes it get updated incrementally. so I can just grab the object.
        // Sends the keys gmap_lat, gmap_lon and gmap_zoom; with no pick, lat and lon are empty
        // strings, not the fallback location shown in the preview.
        JsonObject jsonobj = new JsonObject();
        jsonobj.addProperty("gmap_lat", latitude);
        jsonobj.addProperty("gmap_lon", longitude);
        jsonobj.addProperty("gmap_zoom", 4); //static default zoom levels for google maps picking...
        return jsonobj;
    }

    // Takes the location picked on the map screen and refreshes the mini map preview.
    @Override
    public void updateFromIntent(View wrapperView, Context context, int requestCode, Intent data) {
        if (MY_UNIQUE_FORM_ELEMENT_INTENT_REQUEST_CODE == requestCode) {
            if (data != null) {
                Serializable serializable = data.getSerializableExtra(FORM_ELEMENT_MAP_KEY);
                if (serializable != null) {
                    try {
                        // Expects "lat,lon" text. If there is no comma, splits[1] throws after
                        // latitude has already been replaced, and the catch leaves longitude and
                        // the preview unchanged.
                        String[] splits = serializable.toString().split(",");
                        latitude = splits[0];
                        longitude = splits[1];
                        ImageView imageView = wrapperView.findViewById(R.id.map);
                        String imageURL = getMiniMapUrl(context, latitude, longitude);
                        Images.loadCmsImage(context, imageView, imageURL, true);
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    /**
     * The latitude and longitude parameters shadow the fields, so the fallback values chosen below
     * change only the URL, never the stored pick.
     */
    private String getMiniMapUrl(Context context, String latitude, String longitude) {   //https://maps.googleapis.com/maps/api/staticmap?zoom=14&markers=color:blue|9.9328081,-84.0796131&size=480x300&center=10.4796131,-84.3796131&key=
        StringBuilder imageURL = new StringBuilder();
        imageURL.append("https://maps.googleapis.com/maps/api/staticmap?key=");
        imageURL.append(Prefs.getString(ConfigDumpService.CMS_CONFIG.GOOGLE_MAPS_API_KEY.beNm(), ""));
        // With a stored pick, the map zooms to 14 and puts a blue marker on it.
        if (Strings.isNotEmpty(latitude) && Strings.isNotEmpty(longitude)) {
            imageURL.append("&zoom=14"); //go in deeper with a marker.  hard to get a street view pref through static mini map...
            imageURL.append("&markers=color:blue|");
            imageURL.append(latitude);
            imageURL.append(",");
            imageURL.append(longitude);
        } else {
            // Without a pick, uses the last known user location with a marker at zoom 14; if there
            // is none, centers on fixed coordinates at zoom 9 with no marker.
            Location location = TriggeringService.getLastKnownUserLocation();
            if (location != null) {
                latitude = String.valueOf(location.getLatitude());
                longitude = String.valueOf(location.getLongitude());
                imageURL.append("&markers=color:blue|");
                imageURL.append(latitude);
                imageURL.append(",");
                imageURL.append(longitude);
                imageURL.append("&zoom=14");
            } else {//Get CR by default.  Might be offensive to non-coastans, but hopefully its quaint and worthy...
                imageURL.append("&zoom=9");
                latitude = "9.9328081";
                longitude = "-84.0796131";
            }
        }
        // The center comes from whichever coordinate pair was chosen above.
        imageURL.append("&center=");
        imageURL.append(latitude);
        imageURL.append(",");
        imageURL.append(longitude);
        //then adapt layout display to screen to limit image payload size.
        final int horizontalPadding = 2;
        int screenSize = UI.getScreenWidthWithPadding(context, horizontalPadding);
        final int maxDimensionSize = 640;
        int x = screenSize;
        int y = UI.convertDpToPixel(context, 100); //just a mini map, not a full map...
        // Width is capped at 640 and height is scaled by the same ratio to keep proportions; e.g.
        // width 1080 and height 300 give a factor of 1.6875, so the size becomes 640x177.
        if (x > maxDimensionSize) {
            float factor = (float) x / maxDimensionSize;
            y = (int) (y / factor);
            x = maxDimensionSize;
        }
        imageURL.append("&size=");
        imageURL.append(x);
        imageURL.append("x");
        imageURL.append(y);
        return imageURL.toString();
    }

    @Override
    public void processClick(Fragment parentFragment, View targetView) {
        // Only clicks on this element's own map image start the picker; other views are ignored.
        if (widgetViewId == targetView.getId()) {
            Bundle bundle = new Bundle();
            // A stored pick opens the map there with a marker. Otherwise the last known location
            // is passed without the marker flag, and with no location the bundle is empty.
            if (Strings.isNotEmpty(latitude)) {
                bundle.putString("latitudebundlekey", latitude);
                bundle.putString("longitudebundlekey", longitude);
                bundle.putBoolean("shouldshowmarkerbundlekey", true);
            } else {
                Location location = TriggeringService.getLastKnownUserLocation();
                if (location != null) {
                    String latitude = String.valueOf(location.getLatitude());
                    String longitude = String.valueOf(location.getLongitude());
                    bundle.putString("latitudebundlekey", latitude);
                    bundle.putString("longitudebundlekey", longitude);
                }
            }
            // Passes this element's request code so that its updateFromIntent claims the result.
            BaseActivity.startWithFragmentForResult(parentFragment.getActivity(), "Webform Map", MY_UNIQUE_FORM_ELEMENT_INTENT_REQUEST_CODE, bundle);
        }
    }
}

/*
 * Stand-in for android-maps-utils' KmlLayer: reads the KML stream and, on addLayerToMap, adds one
 * marker per Placemark Point ("lon,lat[,alt]" coordinates, the Placemark's name as title). Lines,
 * polygons and styles are not drawn.
 */
package com.google.maps.android.kml;

import android.content.Context;
import android.util.Xml;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class KmlLayer {

    private final GoogleMap map;
    private final List<MarkerOptions> points = new ArrayList<>();

    public KmlLayer(GoogleMap map, InputStream stream, Context context) throws XmlPullParserException, IOException {
        this.map = map;
        final XmlPullParser parser = Xml.newPullParser();
        parser.setInput(stream, null);
        boolean inPlacemark = false, inPoint = false;
        String name = null;
        final List<LatLng> placemarkPoints = new ArrayList<>();
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG) {
                final String tag = parser.getName();
                if ("Placemark".equals(tag)) {
                    inPlacemark = true;
                    name = null;
                    placemarkPoints.clear();
                } else if (inPlacemark && "Point".equals(tag)) {
                    inPoint = true;
                } else if (inPlacemark && name == null && "name".equals(tag)) {
                    name = parser.nextText().trim();
                } else if (inPoint && "coordinates".equals(tag)) {
                    final String[] parts = parser.nextText().trim().split("\\s*,\\s*");
                    if (parts.length >= 2) {
                        placemarkPoints.add(new LatLng(Double.parseDouble(parts[1]), Double.parseDouble(parts[0])));
                    }
                }
            } else if (event == XmlPullParser.END_TAG) {
                final String tag = parser.getName();
                if ("Point".equals(tag)) {
                    inPoint = false;
                } else if ("Placemark".equals(tag)) {
                    inPlacemark = false;
                    for (LatLng point : placemarkPoints) {
                        points.add(new MarkerOptions().position(point).title(name));
                    }
                }
            }
        }
    }

    public void addLayerToMap() {
        for (MarkerOptions options : points) {
            map.addMarker(options);
        }
    }
}

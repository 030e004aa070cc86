/*
 * Holds one content record as a map of text values and turns it into Android views and SQL
 * statements. A record is built from a database cursor, a JSON string or a map, and each of these
 * constructors ends in afterNodeCreated, which fills in a default id, runs the subclass hook,
 * processes dates and caches the distance from the user. Pipe-joined id lists such as CONTENTS are
 * split and resolved through NodeCache, and image names are parsed once and then cached. Each
 * detail-screen section getter attaches its own view to the parent it is given, and returns null
 * when there is nothing to show. Saving, loading and deleting go through BarzDbAdapter, which uses
 * the SQL strings built here.
 */
package com.dalvavan.android.node;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.dalvavan.android.R;
import com.dalvavan.android.activity.BaseActivity;
import com.dalvavan.android.database.BarzDbAdapter;
import com.dalvavan.android.fragment.CategoryFragment;
import com.dalvavan.android.fragment.GalleryFragment;
import com.dalvavan.android.node.NodeKeys.NODE_KEY;
import com.dalvavan.android.service.ConfigDumpService;
import com.dalvavan.android.service.TriggeringService;
import com.dalvavan.android.util.Dates;
import com.dalvavan.android.util.DialogManager;
import com.dalvavan.android.util.Favorites;
import com.dalvavan.android.util.Files;
import com.dalvavan.android.util.Images;
import com.dalvavan.android.util.Intents;
import com.dalvavan.android.util.JSONObject;
import com.dalvavan.android.util.L;
import com.dalvavan.android.util.Misc;
import com.dalvavan.android.util.Prefs;
import com.dalvavan.android.util.Server;
import com.dalvavan.android.util.Strings;
import com.dalvavan.android.util.UI.UI;
import com.dalvavan.android.util.analytics.Analytics;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Class for storing a single Node of data
 * Constructors to make one from JSON data, a map or a SQL query
 */
public class Node implements Serializable {
    /**
     * The pipe joins node ids in CONTENTS, RELATIONSHIPS, PARENTS and the other id lists. The
     * _REGEX twins escape it because String.split takes a regular expression, and a bare "|" there
     * would match the empty string and split between every character.
     */
    public static final String NODE_CONTENT_DELIMITER = "|";
    public static final String NODE_CONTENT_DELIMITER_REGEX = "\\|";
    public static final String LOYALTY_AND_LOCATION_DELIMITER_REGEX = "\\|";
    public static final String TIME_START_AND_END_DELIMITER_REGEX = " to ";
    public static final String TIME_DELIMITER = "|";
    public static final String TIME_DELIMITER_REGEX = "\\|";
    protected static final String IMAGE_NAME_DELIMITER_REGEX = "\\|";
    /**
     * -1 marks a missing or unassigned id. getId and getNodeId return it for empty values,
     * afterNodeCreated stores it in _ID, and getInsertString leaves _ID out while getId equals it
     * so that the database assigns a real one.
     */
    public static final int INVALID_ID = -1;
    public static final int INVALID_NODE_ID = INVALID_ID;
    public static final String NO_DATE_FLAG = "1969-12-31T18:00:00 to 1969-12-31T18:00:00";
    /**
     * Used whenever a node has no CELL_DEFAULT_DISPLAY value, so such nodes are drawn as SHORT
     * list rows by requiresItsOwnRowInListviews and getGridView.
     */
    public static final CELL_DISPLAY_TYPES DEFAULT_CELL_DISPLAY_TYPE = CELL_DISPLAY_TYPES.SHORT;


	/**
	 * Every field is held as text, keyed by its column or JSON name, and typed getters parse it on
	 * demand. getAllData hands out this same map, so any write through it changes the node.
	 */
	protected final HashMap<String, String> nodeData = new HashMap<>();
    /**
     * Only set and returned in this class; it is left to callers to act on it.
     */
    protected boolean shouldFetchRelatedNodes = true;
    /**
     * Filled once by getImages: IMAGE first, then each IMAGES entry, so index 0 is what
     * getMainImage returns. hasRetrievedImages guards the fill, so image values changed after the
     * first call are not picked up.
     */
    protected final ArrayList<String> allImages = new ArrayList<>();
    protected boolean hasRetrievedImages = false;
    /**
     * Filled on the first hasLocation call and reused afterwards, so coordinates set after that
     * call do not change the answer.
     */
    protected Boolean hasLocations = null; // Set lazily when it is called
    /**
     * Left null until setAllowAds is called; allowAds() reads null as allowed.
     */
    protected Boolean allowAds = null;
    /**
     * Double.MIN_VALUE is the smallest positive double, not a negative number, and is used here as
     * the "no distance" marker. The list and grid views show the distance line only when the value
     * differs from it.
     */
    protected double distanceKmFromUser = Double.MIN_VALUE;
    private boolean shouldShowFavoriteStar = true;

    /**
     * Cell styles a node can ask for in CELL_DEFAULT_DISPLAY; each constant carries the lowercase
     * text stored in that field.
     */
    public enum CELL_DISPLAY_TYPES {
        SLIDESHOW("slide"), FULL("full"), HALF("half"), QUARTER("quarter"), SHORT("short");

        private final String jsonKey;

        CELL_DISPLAY_TYPES(String key) {
            this.jsonKey = key;
        }

        /**
         * Overloads equals(String) rather than overriding equals(Object), so calls that pass a
         * String value land here. The comparison ignores case, so FULL.equals("Full") is true, and
         * a null argument gives false.
         */
        public boolean equals(String str) {
            return jsonKey.equalsIgnoreCase(str);
        }

        /**
         * Returns the key rather than the constant name, so SHORT.toString() is "short". setValue
         * and getValue(key, Object) depend on this to store and compare the text form.
         */
        public String toString() {
            return jsonKey;
        }
    }

    /**
     * Constructor to make an empty node
     */
    public Node() {
    }

    /**
     * Constructor to make a node from a cursor
     */
    public Node(Cursor c) {
        // A null cursor gives a node holding only the defaults from afterNodeCreated. Otherwise
        // each column name becomes a key and its value is read with getString; unlike the other
        // constructors, column names are not checked against NodeKeys.
        if (c != null) {
            for (int i = 0, columns = c.getColumnCount(); i < columns; i++) {
                nodeData.put(c.getColumnName(i), c.getString(i));
            }
        }
        afterNodeCreated();
    }

    /**
     * Constructor to make a node from a JSON string
     */
    public Node(String input) {
        // If the whole input fails to parse, the outer catch swallows the error and
        // afterNodeCreated never runs. The node is left with an empty map, with not even an _ID
        // entry.
        try {
            JSONObject jsonNode = new JSONObject(input);
            Iterator<String> iter = jsonNode.keys(); // Loop through all the keys of the JSON node, unknown keys are skipped
            while (iter.hasNext()) {
                String jsonKey = iter.next();
                if (!NodeKeys.keyExists(jsonKey)) { // check if a node can be created using this key name
                    continue;
                }
                try {
                    Object o = jsonNode.get(jsonKey);
                    // Values are stored in their toString form, so a nested object or array keeps
                    // its JSON text and a number keeps its printed form.
                    String objValStr = o.toString();
					if (("null".equalsIgnoreCase(objValStr)) || ("".equalsIgnoreCase(objValStr))) { // if it's null or empty, don't save it (will be treated as null in calling class)
						continue;
					}
                    nodeData.put(jsonKey, o.toString());
                }
				catch (JSONException e) {
                    // A failure on one key is only logged; the remaining keys are still read.
                    L.p("Exception in Node(String) constructor, when trying to save jsonKey:" + jsonKey + ", key:" + jsonKey);
                    e.printStackTrace();
                }
			}
            afterNodeCreated();
        } catch (JSONException e2) {
        }
    }

    /**
     * Constructor to make a node from a map
     */
    public Node(HashMap<String, Object> input) {
        // Entries are gathered in a separate map and merged in one step. Keys unknown to NodeKeys
        // and null values are dropped, and every other value is stored through toString.
        HashMap<String, String> hashMapNode = new HashMap<>();
        Set<Map.Entry<String, Object>> entrySet = input.entrySet();
        for (Map.Entry<String, Object> entry : entrySet) {
            String key = entry.getKey();
            if (!NodeKeys.keyExists(key)) { // check if a node can be created using this key name
                continue;
            }
            Object o = entry.getValue();
            if (o == null) { // if it's null, don't save it (will be treated as null in calling class)
                continue;
            }
            hashMapNode.put(key, o.toString());
        }
        nodeData.putAll(hashMapNode);
        afterNodeCreated();
    }

    /**
     * Shared finishing step for the three data constructors. Because it runs inside the Node
     * constructor, a subclass override of setupThisNodesVars executes before that subclass's own
     * field initializers and constructor body, so it must not rely on them.
     */
    protected void afterNodeCreated() {
        // Guarantees an _ID entry. getId, equals, hashCode and getInsertString all read it, and
        // "-1" marks the node as not yet saved.
        if (getValue(NODE_KEY._ID) == null) {
            setValue(NODE_KEY._ID, String.valueOf(INVALID_ID));
        }
        setupThisNodesVars();
        // Have to split time/date to get user friendly dates and times (taking into account the timezone of the node)
        Dates.splitTimeIntoStartAndEnd(Node.this);
        Dates.updateNodeDatesForTimezone(Node.this);
        // The distance is computed once here from the last known user location and cached in
        // distanceKmFromUser. Call calculateAndReturnDistanceFromUser again to refresh it after
        // the user moves.
        calculateAndReturnDistanceFromUser();

	}

    /**
     * Returns the live map itself, not a copy.
     */
    public HashMap<String, String> getAllData() {
		return nodeData;
	}

    /**
     * Splits a pipe-joined id string and resolves each piece through NodeCache; one id can yield
     * several nodes, and all of them are appended in order. Null or empty input, and empty pieces
     * such as the one in "4||9", add nothing. For example, "4|9" gives the nodes for 4 followed by
     * those for 9.
     */
    protected ArrayList<Node> processListOfNodes(String nids) {
        ArrayList<Node> nodes = new ArrayList<>();
        if (Strings.isNotEmpty(nids)) {
            for (String nidStr : nids.split(NODE_CONTENT_DELIMITER_REGEX)) { // loop through each nodes delimited by the pipe symbol
                if (Strings.isNotEmpty(nidStr)) {
                    nodes.addAll(NodeCache.getNodesUsingNid(nidStr));
                }
            }
        }
        return nodes;
    }

    protected ArrayList<Node> getAllParentNodes() {
        return processListOfNodes(getValue(NODE_KEY.PARENTS));
    }

    public ArrayList<Node> getAllRelatedNodes() {
        return processListOfNodes(getValue(NODE_KEY.RELATIONSHIPS));
    }

    public ArrayList<Node> getAllContentNodes() {
        return processListOfNodes(getValue(NODE_KEY.CONTENTS));
    }

    /**
     * Gathers the ids from ten id-list keys into one list, keeping first-seen order and no
     * duplicates. Pieces that are not integers are dropped by the NumberFormatException catch. For
     * example, CONTENTS "12|7" and LOCATIONS "7|x|3" give [12, 7, 3].
     */
    public ArrayList<Integer> getAllRelatedNodeNidsToDownload() {
        ArrayList<Integer> nodeNids = new ArrayList<>();
        NODE_KEY[] keys = new NODE_KEY[]{NODE_KEY.CONTENTS, NODE_KEY.RELATIONSHIPS, NODE_KEY.HOME_TEAM, NODE_KEY.VISITING_TEAM, NODE_KEY.GAME_TYPE, NODE_KEY.SPORT, NODE_KEY.LOCATIONS, NODE_KEY.LOYALTY_CARDS, NODE_KEY.BANNER_AD_NODE_ID, NODE_KEY.INTERSTITIAL_AD_NODE_ID};
        for (NODE_KEY key : keys) {
            String nidString = getValue(key);
            if (Strings.isNotEmpty(nidString)) {
                for (String nidStr : nidString.split(NODE_CONTENT_DELIMITER_REGEX)) { // loop through each nodes delimited by the pipe symbol
                    try {
                        Integer nid = Integer.parseInt(nidStr);
                        // contains compares Integer values with equals, so duplicates are detected
                        // by number and not by object.
                        if (Strings.isNotEmpty(nidStr) && !nodeNids.contains(nid)) {
                            nodeNids.add(nid);
                        }
                    } catch (NumberFormatException e) {
                        // Skip values that are not node ids
                    }
                }
            }
        }
        return nodeNids;
    }

    public boolean shouldFetchRelatedNodes() {
        return shouldFetchRelatedNodes;
    }

    public void setShouldFetchRelatedNodes(boolean b) {
        this.shouldFetchRelatedNodes = b;
    }

    /**
     * A node counts as shareable exactly when it has a SHARING_URL value.
     */
    public boolean isShareable() {
        return Strings.isNotEmpty(getValue(NODE_KEY.SHARING_URL));
    }

    /**
     * Returns the first cached image, or "" when the node has none.
     */
    public String getMainImage() {
        if (!hasRetrievedImages) {
            getImages(); // Retrieve images
        }
        if (allImages.size() > 0) {
            return allImages.get(0);
        }
        return "";
    }

    /**
     * The flag is set before parsing, so every later call returns the cached list unchanged. For
     * example, IMAGE "a.jpg" and IMAGES "b.jpg|c.jpg" give [a.jpg, b.jpg, c.jpg]. The returned
     * list is the field itself.
     */
    public ArrayList<String> getImages() {
        if (!hasRetrievedImages) {
            hasRetrievedImages = true;
            // Get image
            String bigImage = getValue(NODE_KEY.IMAGE);
            if (Strings.isNotEmpty(bigImage)) {
                allImages.add(bigImage);
            }

            // Get images
            String imageNames = getValue(NODE_KEY.IMAGES);
            if (Strings.isNotEmpty(imageNames)) {
                String[] imageNamesArr = imageNames.split(IMAGE_NAME_DELIMITER_REGEX);
                for (String imageName : imageNamesArr) {
                    allImages.add(imageName);
                }
            }
        }
        return allImages;
    }

    public void setType(String s) {
        setValue(NODE_KEY.TYPE, s);
    }

    /**
     * A missing or empty value gives INVALID_NODE_ID. Any other text is parsed with
     * Integer.valueOf, which throws NumberFormatException for non-numeric text.
     */
    public int getNodeId() {
        String nodeId = getValue(NODE_KEY.NODE_ID);
        if (Strings.isEmpty(nodeId)) {
            return INVALID_NODE_ID;
        }
        return Integer.valueOf(nodeId);
    }

    public void setNodeId(int nid) {
        setValue(NODE_KEY.NODE_ID, String.valueOf(nid));
    }

    /**
     * Same rule for _ID, which afterNodeCreated fills for every node built through it.
     */
    public int getId() {
        String id = getValue(NODE_KEY._ID);
        if (Strings.isEmpty(id)) {
            return INVALID_ID;
        }
        return Integer.valueOf(id);
    }

    public void setId(int id) {
        setValue(NODE_KEY._ID, String.valueOf(id));
    }

    /**
     * Returns null when the key is absent. The JSON constructor drops empty and "null" values, so
     * for JSON-built nodes a blank field and a missing field look the same.
     */
    public String getValue(NODE_KEY nodeKey) {
        String key = nodeKey.getKey();
        return nodeData.get(key);
    }

    public String getValue(NODE_KEY nodeKey, String valueIfNull) {
        String val = getValue(nodeKey);
        if (val == null) {
            val = valueIfNull;
        }
        return val;
    }

    /**
     * The default is turned into text only when the value is missing, so an enum default such as
     * DEFAULT_CELL_DISPLAY_TYPE becomes "short".
     */
    public String getValue(NODE_KEY nodeKey, Object valueIfNull) {
        String val = getValue(nodeKey);
        if (val == null) {
            val = valueIfNull.toString();
        }
        return val;
    }

    /**
     * A null value is ignored rather than removing the key, so clearing a field means storing "",
     * as setContentNodes does.
     */
    public void setValue(NODE_KEY nodeKey, Object value) {
        if (value != null) {
            nodeData.put(nodeKey.getKey(), value.toString());
        }
    }

    /**
     * Needs both LATITUDE and LONGITUDE to be non-empty. The answer is cached in hasLocations on
     * the first call.
     */
    public boolean hasLocation() {
        if (hasLocations == null) {
            String lat = getValue(NODE_KEY.LATITUDE);
            String longitude = getValue(NODE_KEY.LONGITUDE);
            hasLocations = Strings.isNotEmpty(lat) && Strings.isNotEmpty(longitude);
        }
        return hasLocations;
    }

    /**
     * Only the exact text "1" counts as sticky; a missing value is read as "" and gives false.
     */
    public boolean isSticky() {
        return getValue(NODE_KEY.STICKY, "").equals("1");
    }

    public void setDistanceKmFromUser(double d) {
        distanceKmFromUser = d;
    }

    public double getDistanceKmFromUser() {
        return distanceKmFromUser;
    }

    /**
     * Stores the result in distanceKmFromUser before returning it, so the list and grid views read
     * the refreshed value.
     */
    public double calculateAndReturnDistanceFromUser() {
        double km = TriggeringService.kmDistanceBetween(TriggeringService.getLastKnownUserLocation(), Node.this);
        setDistanceKmFromUser(km);
        return distanceKmFromUser;
    }

    /**
     * True when any of TIME, ONE_TIME_START or ONE_TIME_END has text. It decides whether the time
     * row and the calendar button appear, and whether list rows show a date or the subtitle.
     */
    public boolean isOccurrable() {
        String timeRangesAllString = getValue(NODE_KEY.TIME);
        String oneTimeStart = getValue(NODE_KEY.ONE_TIME_START);
        String oneTimeEnd = getValue(NODE_KEY.ONE_TIME_END);

        // If the times are empty, then this node is not occurrable
        return Strings.isNotEmpty(oneTimeStart) || Strings.isNotEmpty(oneTimeEnd) || Strings.isNotEmpty(timeRangesAllString);
    }

    /**
     * Empty in the base class; subclasses that need a Context for extra work override it.
     */
    public void moreToDosWithContext(Context context) {
        // Meant to be overridden. Do stuff if needed
    }

    /**
     * Called by afterNodeCreated during construction; see the note there about subclass fields.
     */
    protected void setupThisNodesVars() {
        // Meant to be overridden. Select data and turn it into usable variables
    }

    /**
     * The base node returns just itself when it has coordinates, and an empty list otherwise.
     */
    public ArrayList<Node> getNodesToShowOnMap(Context context) {
        ArrayList<Node> nodes = new ArrayList<>();
        if (hasLocation()) {
            nodes.add(Node.this);
        }

        return nodes;
    }

    /**
     * "" is stored first so that addToContentNodes starts from no ids; passing null to setValue
     * would leave the old list in place.
     */
    public void setContentNodes(ArrayList<Node> nodes) {
        setValue(NODE_KEY.CONTENTS, ""); // Clear current contents
        addToContentNodes(nodes);
    }

    /**
     * Appends the getNodeId of each given node to the current CONTENTS ids and writes back the
     * pipe-joined list. A node without a node id contributes "-1".
     */
    public void addToContentNodes(ArrayList<Node> nodes) {
        String currContents = getValue(NODE_KEY.CONTENTS);
        ArrayList<String> contentNids = new ArrayList<>();
        if (Strings.isNotEmpty(currContents)) {
            String[] currContentsArr = currContents.split(NODE_CONTENT_DELIMITER_REGEX);
            contentNids.addAll(Arrays.asList(currContentsArr));
        }

        for (Node node : nodes) {
            contentNids.add(String.valueOf(node.getNodeId()));
        }

        // Remove duplicates in contents
        for (Iterator<String> iterator = contentNids.iterator(); iterator.hasNext(); ) {
            String nodeNid = iterator.next();
            // An entry is removed while its value still occurs more than once, so only the last
            // occurrence of each id survives. For example, with [3,5,3] the first 3 has frequency
            // 2 and is removed, leaving [5,3], which is stored as "5|3".
            int freq = Collections.frequency(contentNids, nodeNid);
            if (freq > 1) {
                iterator.remove();
            }
        }

        String contentsAsStr = TextUtils.join(NODE_CONTENT_DELIMITER, contentNids);
        setValue(NODE_KEY.CONTENTS, contentsAsStr);
    }

    /**
     * Appends ids to the pipe list stored under CONTENTS. A separator is added first only when the
     * existing text is non-empty and does not already end in one. Each id is then followed by a
     * pipe, and the final one is trimmed. For example, "4" plus [8,9] goes "4|", then "4|8|9|",
     * then "4|8|9".
     */
    public void addToRelatedNodeIds(ArrayList<Integer> nodeNids) {
        String currRelatedNodes = getValue(NODE_KEY.CONTENTS, "");
        StringBuilder allNodes = new StringBuilder(currRelatedNodes);
        // Separate the existing ids from the new ones
        if (allNodes.length() > 0 && !currRelatedNodes.endsWith(NODE_CONTENT_DELIMITER)) {
            allNodes.append(NODE_CONTENT_DELIMITER);
        }
        for (Integer nid : nodeNids) {
            allNodes.append(nid + NODE_CONTENT_DELIMITER);
        }
        currRelatedNodes = trimLastContentDelimiter(allNodes.toString());
        setValue(NODE_KEY.CONTENTS, currRelatedNodes);
    }

    /**
     * Removes at most one trailing pipe; null or empty input comes back unchanged.
     */
    private String trimLastContentDelimiter(String nodesAsStr) {
        if (Strings.isNotEmpty(nodesAsStr)) {
            if (NODE_CONTENT_DELIMITER.equalsIgnoreCase(String.valueOf(nodesAsStr.charAt(nodesAsStr.length() - 1)))) {
                nodesAsStr = nodesAsStr.substring(0, nodesAsStr.length() - 1);
            }
        }
        return nodesAsStr;
    }

    /**
     * null means no choice has been made and is treated as allowed.
     */
    public boolean allowAds() {
        return allowAds == null ? true : allowAds; // null means to always show it
    }

    public void setAllowAds(Boolean allow) {
        allowAds = allow;
    }

    public boolean shouldShowFavoriteStar() {
        return shouldShowFavoriteStar;
    }

    public void setShouldShowFavoriteStar(boolean showStar) {
        this.shouldShowFavoriteStar = showStar ;
    }
    
    ///////////////////////////////////////////////////////
    // Node Layouts
    ///////////////////////////////////////////////////////

    public boolean requiresItsOwnRowInListviews() {
        // A HALF node with no images is rewritten to SHORT in the node itself, so getGridView and
        // later calls treat it as SHORT too. The method returns false for QUARTER, for HALF with
        // images, and for any unrecognised text.
        String cellDisplay = getValue(NODE_KEY.CELL_DEFAULT_DISPLAY, DEFAULT_CELL_DISPLAY_TYPE);
        if (CELL_DISPLAY_TYPES.HALF.equals(cellDisplay) && getImages().size() == 0) { // if a node has no images, then always show it as short
            cellDisplay = CELL_DISPLAY_TYPES.SHORT.toString();
            setValue(NODE_KEY.CELL_DEFAULT_DISPLAY, CELL_DISPLAY_TYPES.SHORT); // Note: I changed the value so all other method will get it treated the same
        }

        return CELL_DISPLAY_TYPES.FULL.equals(cellDisplay) || CELL_DISPLAY_TYPES.SHORT.equals(cellDisplay) || CELL_DISPLAY_TYPES.SLIDESHOW.equals(cellDisplay);
    }

    public ViewGroup getListViewView(Context c) {
        return getListViewView(c, null, false);
    }

    public ViewGroup getListViewView(Context c, boolean skipMeasuringImpression) {
        return getListViewView(c, null, skipMeasuringImpression);
    }

    public ViewGroup getListViewView(Context c, View v) {
        return getListViewView(c, v, false);
    }

    /**
     * Fills the one-row list layout, inflating a new one when v is null or reusing a recycled
     * view. Every optional part is set visible or gone explicitly, because a reused view may still
     * carry another node's state. The impression is logged unless the caller already logged it.
     */
    public ViewGroup getListViewView(Context c, View v, boolean skipMeasuringImpression) {
        if (!skipMeasuringImpression) {
            Analytics.logEvent(c, Analytics.EVENTS.IMPRESSION, getLogString());
        }
        if (v == null) { // Create a new view if none is given
            v = LinearLayout.inflate(c, R.layout.node_base_listview_list, null);
        }
        String mainImage = getMainImage();
        if (Strings.isNotEmpty(mainImage)) { // Cover image
            v.findViewById(R.id.node_base_listview_style_one_image).setVisibility(View.VISIBLE);
            ImageView imageView = (ImageView) v.findViewById(R.id.node_base_listview_style_one_image);
            Images.loadSmallCmsImage(c, imageView, mainImage, /*fit*/ false);
        }
        else { // Hide image if we don't need it
            v.findViewById(R.id.node_base_listview_style_one_image).setVisibility(View.GONE);
        }

        String adsSponsorship = getValue(NODE_KEY.ADS_SPONSORSHIP);
        if (Strings.isNotEmpty(adsSponsorship)) {
            v.findViewById(R.id.node_base_listview_style_one_sponsorship).setVisibility(View.VISIBLE);
            TextView tv = (TextView) v.findViewById(R.id.node_base_listview_style_one_sponsorship);
            tv.setText(adsSponsorship);
        }
        else { // Hide if it's not needed
            v.findViewById(R.id.node_base_listview_style_one_sponsorship).setVisibility(View.GONE);
        }

        // Get resources
        TextView titleTv = (TextView) v.findViewById(R.id.node_base_listview_style_one_title);
        titleTv.setText(getValue(NODE_KEY.TITLE, ""));
        titleTv.setTextColor(UI.getMainAppColor());

        // Start and end date
        String timeStr = Dates.getUserFriendlyStartAndEnd(Node.this);

        if (!isOccurrable() || !Strings.isNotEmpty(timeStr)) { // if no date exists, then show the subtitle
            // Falls back to the subtitle, or to a single space when there is none. That single
            // space is the signal the no-distance branch below checks in order to hide the
            // subtitle line.
            timeStr = getValue(NODE_KEY.NODE_SUBTITLE, " ");
        }
        TextView subtitleTv = (TextView) v.findViewById(R.id.node_base_listview_style_one_subtitle);
        subtitleTv.setText(timeStr);
        // Distance from user
        if (distanceKmFromUser != Double.MIN_VALUE) {
            v.findViewById(R.id.node_base_listview_style_one_distance).setVisibility(View.VISIBLE);
            subtitleTv.setVisibility(View.VISIBLE);
            TextView distanceTv = (TextView) v.findViewById(R.id.node_base_listview_style_one_distance);
            String distanceFromUser = TriggeringService.getDistanceInUserFriendlyString(c, Node.this);
            distanceTv.setText(distanceFromUser);
        }
        else {
            v.findViewById(R.id.node_base_listview_style_one_distance).setVisibility(View.GONE);

            // Special case. Change padding on top text too, so it looks correct (if we have to)
            if (timeStr.equals(" ")) {
                v.findViewById(R.id.node_base_listview_style_one_subtitle).setVisibility(View.GONE);
                titleTv.setPadding(titleTv.getPaddingLeft(), titleTv.getPaddingTop(), titleTv.getPaddingRight(), 0);
            }
            else { // Or back to what we want it be normally
                v.findViewById(R.id.node_base_listview_style_one_subtitle).setVisibility(View.VISIBLE);
                titleTv.setPadding(titleTv.getPaddingLeft(), titleTv.getPaddingTop(), titleTv.getPaddingRight(), titleTv.getPaddingTop());
            }
        }

        // The tag carries the Runnable that opens this node; the click handling is expected to
        // read it from the view.
        v.setTag(doWhenSelected(c));

        return (ViewGroup) v;
    }

    /**
     * Chooses a cell layout from CELL_DEFAULT_DISPLAY and the image count, and logs one impression
     * here. The fallbacks to getListViewView pass the skip flag so the impression is not logged
     * twice.
     */
    public ViewGroup getGridView(Context c, boolean isHalfWidth) {
        Analytics.logEvent(c, Analytics.EVENTS.IMPRESSION, getLogString());

        String cellDisplay = getValue(NODE_KEY.CELL_DEFAULT_DISPLAY, DEFAULT_CELL_DISPLAY_TYPE); // Just pass back a single or double cell view in the layout
        ArrayList<String> images = getImages();
        // Make sure the slideshow has more than one image
        if (CELL_DISPLAY_TYPES.SLIDESHOW.equals(cellDisplay) && images.size() <= 1) { // a slideshow with one image or less is shown as full
            cellDisplay = CELL_DISPLAY_TYPES.FULL.toString();
        }
        // SHORT cells, including HALF cells already downgraded by requiresItsOwnRowInListviews,
        // are drawn as ordinary list rows.
        if (CELL_DISPLAY_TYPES.SHORT.equals(cellDisplay)) {
            return getListViewView(c, /*skipMeasuringImpression*/true);
        }

        // The width starts at the full screen width in pixels and is halved for half-width cells.
        int renderWidth = UI.getScreenWidth(c); // pixels
        LinearLayout l;
        if (CELL_DISPLAY_TYPES.SLIDESHOW.equals(cellDisplay)) {
            l = (LinearLayout) LinearLayout.inflate(c, R.layout.node_base_listview_grid_slideshow, null);
        }
        else {
            l = (LinearLayout) LinearLayout.inflate(c, R.layout.node_base_listview_grid, null);
        }
        ImageView mainImageView = (ImageView) l.findViewById(R.id.node_base_listview_grid_style_image);

        if (CELL_DISPLAY_TYPES.SLIDESHOW.equals(cellDisplay)) {
            // RelativeLayout wrapper around the main image
            RelativeLayout imageWrapper = (RelativeLayout) l.findViewById(R.id.main_image_wrapper);

            if (isHalfWidth) {
                renderWidth = renderWidth / 2;
            }

            // Left padding is subtracted twice to stand for both sides, and the height is width /
            // 1.7777, which gives 16:9. For example, a half-width cell on a 1080 px screen with 16
            // px padding gives 540 − 32 = 508 wide and 285 tall.
            renderWidth = renderWidth - (l.getPaddingLeft() * 2);
            ViewGroup.LayoutParams imageWrapperParams = imageWrapper.getLayoutParams();
            imageWrapperParams.height = (int) (renderWidth / 1.7777); // 16x9 aspect ratio
            imageWrapper.setLayoutParams(imageWrapperParams);
            l.invalidate();
        }
        else if (CELL_DISPLAY_TYPES.FULL.equals(cellDisplay) || CELL_DISPLAY_TYPES.HALF.equals(cellDisplay)) {
            // RelativeLayout wrapper around the main image
            RelativeLayout imageWrapper = (RelativeLayout) l.findViewById(R.id.main_image_wrapper);
            if (isHalfWidth) {
                renderWidth = renderWidth / 2;
            }
            renderWidth = renderWidth - (l.getPaddingLeft() * 2);
            // Here the image view gets the height and the wrapper copies it, whereas the slideshow
            // branch sizes only the wrapper. For example, a full-width cell at 1080 px with 16 px
            // padding gives 1048 / 1.7777 = 589 px.
            ViewGroup.LayoutParams params = mainImageView.getLayoutParams();
            params.height = (int) (renderWidth / 1.7777); // 16x9 aspect ratio
            mainImageView.setLayoutParams(params);

            ViewGroup.LayoutParams imageWrapperParams = imageWrapper.getLayoutParams();
            imageWrapperParams.height = params.height;
            imageWrapper.setLayoutParams(imageWrapperParams);

            l.invalidate();
        }

        // One image is shown without the pager. Several images get a sliding gallery only in
        // SLIDESHOW cells, and other cells show just the first image. With no images the whole
        // image area is hidden.
        if (images.size() == 1) {
            l.findViewById(R.id.pager).setVisibility(View.GONE);
            l.findViewById(R.id.pager_indicator).setVisibility(View.GONE);
            Images.loadSmallCmsImage(c, mainImageView, getMainImage(), /*fit*/ false);
        }
        else if (images.size() > 1) {
            if (CELL_DISPLAY_TYPES.SLIDESHOW.equals(cellDisplay)) {
                GalleryFragment.setupGallery(c, l, Node.this, /*doCircularPager*/false, /*showAsLink*/false, /*fitWithRotate*/false, /*addRuleAfterGallery*/true, /*doSlideShow*/true);
            }
            else {
                l.findViewById(R.id.pager).setVisibility(View.GONE);
                l.findViewById(R.id.pager_indicator).setVisibility(View.GONE);
                Images.loadSmallCmsImage(c, mainImageView, getMainImage(), /*fit*/ false);
            }
        }
        else {
            l.findViewById(R.id.pager).setVisibility(View.GONE);
            l.findViewById(R.id.pager_indicator).setVisibility(View.GONE);
            l.findViewById(R.id.main_image_wrapper).setVisibility(View.GONE);
            // HALF and QUARTER cells with no image fall back to a list row, whereas FULL stays a
            // grid cell without a picture.
            if (CELL_DISPLAY_TYPES.HALF.equals(cellDisplay) || CELL_DISPLAY_TYPES.QUARTER.equals(cellDisplay)) { // half or quarter without an image is shown as a list row
                return getListViewView(c, /*cached*/null, /*skipMeasuringImpression*/true);
            }
        }

        // Date
        String timeStr = Dates.getUserFriendlyStartAndEnd(Node.this);
        if (Strings.isNotEmpty(timeStr)) { // Set text if we need to
            TextView tv = (TextView) l.findViewById(R.id.node_base_listview_style_one_date);
            tv.setText(timeStr);
        }
        else {
            l.findViewById(R.id.node_base_listview_style_one_date).setVisibility(View.GONE);
        }

        // Sponsorship text is shown only when present; unlike the list row, its visibility is not
        // reset to VISIBLE, since this layout is always freshly inflated.
        String adsSponsorship = getValue(NODE_KEY.ADS_SPONSORSHIP);
        if (Strings.isNotEmpty(adsSponsorship)) {
            TextView tv = (TextView) l.findViewById(R.id.node_base_listview_style_one_sponsorship);
            tv.setText(adsSponsorship);
        }
        else {
            // Hide it
            l.findViewById(R.id.node_base_listview_style_one_sponsorship).setVisibility(View.GONE);
        }

        // Title
        String titleString = getValue(NODE_KEY.TITLE);
        TextView title = ((TextView) l.findViewById(R.id.node_base_listview_style_one_title));
        if (Strings.isNotEmpty(titleString)) {
            title.setText(titleString);
            title.setTextColor(UI.getMainAppColor());
        }
        else { // Hide view if not needed
            title.setVisibility(View.GONE);
        }

        // Subtitle
        String nodeSubTitleStr = getValue(NODE_KEY.NODE_SUBTITLE);
        TextView subTitleTv = ((TextView) l.findViewById(R.id.node_base_listview_style_one_subtitle));
        // In slideshows the subtitle is centred and tinted in the app colour.
        if (Strings.isNotEmpty(nodeSubTitleStr)) { // Node has a subtitle
            subTitleTv.setText(nodeSubTitleStr);
            if (CELL_DISPLAY_TYPES.SLIDESHOW.equals(cellDisplay)) {
                subTitleTv.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                subTitleTv.setTextColor(UI.getMainAppColor());
            }
        }
        else { // Body as the subtitle
            // BODY_CLEAN stands in for a missing subtitle; the single-space default keeps the
            // line's height when both are empty.
            String bodyText = getValue(NODE_KEY.BODY_CLEAN, " ");
            subTitleTv.setText(bodyText);
        }

        // Distance from user
        if (distanceKmFromUser != Double.MIN_VALUE) { // Distance from user
            // Hide distance if it's a slideshow
            if (CELL_DISPLAY_TYPES.SLIDESHOW.equals(cellDisplay)) {
                l.findViewById(R.id.node_base_listview_style_one_distance).setVisibility(View.GONE);
            }
            else {
                TextView distanceTv = (TextView) l.findViewById(R.id.node_base_listview_style_one_distance);
                String distanceFromUser = TriggeringService.getDistanceInUserFriendlyString(c, this);
                distanceTv.setText(distanceFromUser);
            }
        }
        else { // Hide view if no needed
            l.findViewById(R.id.node_base_listview_style_one_distance).setVisibility(View.GONE);
        }

        // Title needs to move if subtitle and distance from user are hidden
        if (l.findViewById(R.id.node_base_listview_style_one_subtitle).getVisibility() == View.GONE && l.findViewById(R.id.node_base_listview_style_one_distance).getVisibility() == View.GONE) {
            // When both lines under the title are gone, the title's bottom padding is removed so
            // the cell does not end in empty space.
            TextView details = (TextView) l.findViewById(R.id.node_base_listview_style_one_title);
            details.setPadding(details.getPaddingLeft(), details.getPaddingTop(), details.getPaddingRight(), 0);
        }

        // If it's a quarter view, then just hide everything but the title
        if (CELL_DISPLAY_TYPES.QUARTER.equals(cellDisplay) ) {
            // QUARTER cells keep only their text. Any image loaded above is hidden here, and no
            // height was computed for it.
            mainImageView.setVisibility(View.GONE);
            l.findViewById(R.id.pager).setVisibility(View.GONE);
            l.findViewById(R.id.main_image_wrapper).setVisibility(View.GONE);
        }


        l.setTag(doWhenSelected(c));

        return l;
    }

    /**
     * Vote rows show only the main image and the title. They reuse v when one is given, and log an
     * impression on every call.
     */
    public ViewGroup getVoteListview(Context c, View v) {
        Analytics.logEvent(c, Analytics.EVENTS.IMPRESSION, getLogString());
        if (v == null) { // Create a new view if none is given
            v = LinearLayout.inflate(c, R.layout.node_base_vote, null);
        }
        String mainImg = getMainImage();
        if (Strings.isNotEmpty(mainImg)) {
            ImageView mainImgView = (ImageView) v.findViewById(R.id.node_base_vote_main_image);
            mainImgView.setVisibility(View.VISIBLE);
            Images.loadSmallCmsImage(c, mainImgView, mainImg, /*fit*/false);
        }
        else {
            v.findViewById(R.id.node_base_vote_main_image).setVisibility(View.GONE);
        }

        // Get resources
        TextView titleTv = (TextView) v.findViewById(R.id.node_base_vote_title);
        titleTv.setText(getValue(NODE_KEY.TITLE, ""));
        titleTv.setTextColor(UI.getMainAppColor());

        return (ViewGroup) v;
    }

    // Note: will add the view to a parent
    public View getDetailView(Context con, Fragment fragment, ViewGroup parent, View.OnClickListener onClickListener) {
        // Order of calls is important
        getDetailViewHeader(con, parent, onClickListener, true);
        // Each section getter adds its own view, and an optional rule, to parent, so the call
        // order is the vertical order on screen. Sections with nothing to show add nothing. With a
        // null parent the sections are built but not attached, and the method returns null.
        getTitleHeader(con, parent, onClickListener, true);
        getSmallActionButtons(con, parent, onClickListener, true);
        getTimeView(con, parent, true);
        getStaticMapView(con, parent, onClickListener, true);
        getBodyView(con, parent, true);
        getPriceView(con, parent, true); // before opening hours
        getOpeningHoursView(con, parent, true);
        getAudioView(con, parent, onClickListener, true); // before video
        getVideoView(con, parent, onClickListener, true);
        getSocialButtonsView(con, onClickListener, parent, true);
        // Twitter and the related-nodes block pass false so no rule follows them; the raw JSON
        // view adds its own rules.
        getTwitterView(con, onClickListener, parent, /*addRuleAfterItem*/false);
        getMightAlsoLike(con, onClickListener, parent, /*addRuleAfterItem*/false);
        getRawJsonView(con, parent);
        // The white background is applied only when a parent was given.
        if (parent != null) {
            parent.setBackgroundColor(Color.WHITE);
        }

        return parent;
    }

    protected View getDetailViewHeader(Context con, ViewGroup r, View.OnClickListener onClick, boolean addRuleAfterItem) {
        RelativeLayout wrapper = (RelativeLayout) RelativeLayout.inflate(con, R.layout.node_base_header, null);
        int renderWidth = UI.getScreenWidth(con); // pixels

        // 0.5625 is 9/16, so a 1080 px wide screen gives a 607 px header. This height is applied
        // only when the node has images.
        renderWidth = (int) (renderWidth * 0.5625); // this will be aspect ratio of 16x9 (0.5625 of )

        getImages();
        if (allImages.size() > 0) {
            wrapper.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, renderWidth));
        }
        String adsSponsorship = getValue(NODE_KEY.ADS_SPONSORSHIP);
        if (Strings.isNotEmpty(adsSponsorship)) {
            TextView tv = (TextView) wrapper.findViewById(R.id.node_base_detailview_sponsorship);
            tv.setText(adsSponsorship);
        }
        else {
            wrapper.findViewById(R.id.node_base_detailview_sponsorship).setVisibility(View.GONE);
        }

        ArrayList<String> imgs = getImages();
        if (imgs.size() == 0) { // Hide the gallery since there are no images
            wrapper.findViewById(R.id.pager).setVisibility(View.GONE);
            wrapper.findViewById(R.id.pager_indicator).setVisibility(View.GONE);
        }
        else { // Set images
            // The detail header uses a circular pager, unlike the grid slideshow.
            GalleryFragment.setupGallery(con, wrapper, Node.this, /*doCircularPager*/true, /*showAsLink*/false, /*fitWithRotate*/false, /*addRuleAfterGallery*/true, /*doSlideShow*/true);

            if (imgs.size() == 1) {
                wrapper.findViewById(R.id.pager_indicator).setVisibility(View.GONE); // Just hide the indicator if there's only 1 image
            }
        }

        // Setup favorite icon
        ViewGroup myFavoritesFrameLayout = (ViewGroup) wrapper.findViewById(R.id.favoriteframelayout);
        // The star appears only when both this node's flag and Favorites allow it; otherwise its
        // frame is removed.
        if(shouldShowFavoriteStar() && Favorites.canNodeBeMarkedAsFavorite(this)) {
            Favorites.setupFavoriteButton(con, Node.this, myFavoritesFrameLayout, onClick);
        }
        else{
            myFavoritesFrameLayout.setVisibility(View.GONE);
        }


        // Attached only when a parent is given; the wrapper is returned either way.
        if (r != null) {
            r.addView(wrapper);
            if (addRuleAfterItem) {
                r.addView(getHorizontalRule(con));
            }
        }
        return wrapper;
    }

    protected View getTitleHeader(Context con, ViewGroup r, View.OnClickListener onClick, boolean addRuleAfterItem) {
        LinearLayout wrapper = (LinearLayout) RelativeLayout.inflate(con, R.layout.node_base_titles, null);

        // set title
        TextView titleTv = (TextView) wrapper.findViewById(R.id.header_title);
        // The title is set even when missing, which leaves empty text; both lines use the app
        // colour.
        titleTv.setText(getValue(NODE_KEY.TITLE));
        titleTv.setTextColor(UI.getMainAppColor());

        // set subtitle
        String nodeSubTitleStr = getValue(NODE_KEY.NODE_SUBTITLE);
        if (Strings.isEmpty(nodeSubTitleStr)) { // node has no subtitle
            wrapper.findViewById(R.id.header_subtitle).setVisibility(View.GONE);
        }
        else {
            TextView subTitleTv = (TextView) wrapper.findViewById(R.id.header_subtitle);
            subTitleTv.setText(nodeSubTitleStr);
            subTitleTv.setTextColor(UI.getMainAppColor());
        }

        if (r != null) {
            r.addView(wrapper);
            if (addRuleAfterItem) {
                r.addView(getHorizontalRule(con));
            }
        }

        return wrapper;
    }

    protected View getSmallActionButtons(Context con, ViewGroup r, View.OnClickListener onClick, boolean addRuleAfterItem) {
        LinearLayout wrapper = (LinearLayout) LinearLayout.inflate(con, R.layout.node_base_action_buttons, null);

        // Each present value gets a visible button tinted in the app colour, with a Runnable
        // stored as its tag and the shared onClick listener attached. Each missing value hides its
        // button together with its border.
        ImageView itemCallBtn = (ImageView) wrapper.findViewById(R.id.node_base_action_button_call);
        ImageView itemWebBtn = (ImageView) wrapper.findViewById(R.id.node_base_action_button_web);
        ImageView itemEmailBtn = (ImageView) wrapper.findViewById(R.id.node_base_action_button_email);
        ImageView itemAddToCalendarBtn = (ImageView) wrapper.findViewById(R.id.node_base_action_button_calendar);

        int color = UI.getMainAppColor();
        int visibleItems = 0;
        // First button
        String phoneNumber = getValue(NODE_KEY.PHONE);
        if (Strings.isEmpty(phoneNumber)) {
            itemCallBtn.setVisibility(View.GONE);
            wrapper.findViewById(R.id.node_base_action_button_border_vert_call).setVisibility(View.GONE);
        }
        else {
            visibleItems++;
            itemCallBtn.setColorFilter(color);
            wrapper.findViewById(R.id.node_base_action_button_border_vert_call).setBackgroundColor(color);
            itemCallBtn.setTag(Intents.getCallPhoneRunnable(con, Node.this, false));
            itemCallBtn.setOnClickListener(onClick);
        }

        // Second button
        String webLink = getValue(NODE_KEY.URL);
        if (Strings.isEmpty(webLink)) {
            itemWebBtn.setVisibility(View.GONE);
            wrapper.findViewById(R.id.node_base_action_button_border_vert_web).setVisibility(View.GONE);
        }
        else {
            visibleItems++;

            itemWebBtn.setColorFilter(color);
            wrapper.findViewById(R.id.node_base_action_button_border_vert_web).setBackgroundColor(color);
            itemWebBtn.setTag(Intents.openUrlRunnable(con, webLink, Analytics.EVENTS.WEB, getLogString(), false));
            itemWebBtn.setOnClickListener(onClick);
        }

        // Third button
        String email = getValue(NODE_KEY.EMAIL);
        if (Strings.isEmpty(email)) {
            itemEmailBtn.setVisibility(View.GONE);
            wrapper.findViewById(R.id.node_base_action_button_border_vert_email).setVisibility(View.GONE);
        }
        else {
            visibleItems++;
            itemEmailBtn.setColorFilter(color);
            wrapper.findViewById(R.id.node_base_action_button_border_vert_email).setBackgroundColor(color);
            itemEmailBtn.setTag(Intents.getEmailRunnable(con, Node.this, false));
            itemEmailBtn.setOnClickListener(onClick);
        }

        if (!isOccurrable()) { // Hide the button if we can't occur
            itemAddToCalendarBtn.setVisibility(View.GONE);
        }
        else {
            visibleItems++;
            itemAddToCalendarBtn.setColorFilter(color);
            itemAddToCalendarBtn.setTag(Intents.getAddToCalendarRunnable(con, Node.this));
            itemAddToCalendarBtn.setOnClickListener(onClick);
        }

        // Figure the bottom row item visibility
        for (int i = wrapper.getChildCount() - 1; i >= 0; i--) {
            View v = wrapper.getChildAt(i);
            if (v.getVisibility() == View.VISIBLE) {
                if (v instanceof LinearLayout) { // hide the bottom row (just a horizontal rule)
                    v.setVisibility(View.INVISIBLE);
                }
                break;
            }
        }

        // When no button is visible, null is returned and nothing is attached, not even a rule.
        if (visibleItems == 0) {
            return null;
        }

        if (r != null) {
            r.addView(wrapper);
            if (addRuleAfterItem) {
                r.addView(getHorizontalRule(con));
            }
        }

        return wrapper;
    }

    /**
     * Builds the map image and the address line. The wrapper is attached whenever a parent is
     * given, but the rule is added only when the map or the address is actually shown.
     */
    public View getStaticMapView(final Context c, ViewGroup r, View.OnClickListener onClick, boolean addRuleAfterItem) {
        LinearLayout wrapper = (LinearLayout) LinearLayout.inflate(c, R.layout.node_base_static_map, null);

        ImageView mapImg = (ImageView) wrapper.findViewById(R.id.node_base_static_map_map);
        TextView addressTv = (TextView) wrapper.findViewById(R.id.node_base_static_map_address);

        String googApiKey = Prefs.getString(ConfigDumpService.CMS_CONFIG.GOOGLE_MAPS_API_KEY.beNm(), "");
        boolean showMap = hasLocation();
        String lat = getValue(NODE_KEY.LATITUDE);
        String lon = getValue(NODE_KEY.LONGITUDE);

        if (!showMap) { // Hide it
            mapImg.setVisibility(View.GONE);
        }
        else { // Show it
            // The static map request is centred on the node's coordinates with a marker there, at
            // zoom 15, 900 px wide and 100 dp tall in pixels. The key comes from the CMS config
            // prefs and is "" when that config is not set.
            String mapUrl = "https://maps.googleapis.com/maps/api/staticmap?key=" + googApiKey;
            mapUrl +=  "&center=" + lat + "," + lon;
            mapUrl += "&zoom=" + 15;
            mapUrl += "&size=" + 900 + "x" + UI.convertDpToPixel(c, 100);
            // Marker at the node's location
            mapUrl += "&markers=color:blue|" + lat + "," + lon;

            Images.loadCmsImage(c, mapImg, mapUrl, /*fit*/false);
        }
        String address = getValue(NODE_KEY.ADDRESS);
        boolean showAddress = Strings.isNotEmpty(address);
        if (!showAddress) {
            addressTv.setVisibility(View.GONE);
        }
        else {
            addressTv.setText(address);
        }

        // Set onclicker if we can (needs to be a tag)
        if (onClick != null) {
            wrapper.setOnClickListener(onClick);
            Runnable showMapDialog = new Runnable() {
                public void run() {
                    DialogManager.showTwoOptionDialog(c, R.string.map_options_title, R.string.map_options, /*cancelable*/true, R.string.map_options_show_in_map, R.string.map_options_show_route, // Choices
                            Intents.showMapRunnable(c, Node.this, null, false), Intents.showMapRunnable(c, Node.this, lat + "," + lon, false), /*show*/true);
                }
            };
            wrapper.setTag(showMapDialog);
        }

        if (r != null) { // add view
            r.addView(wrapper);
            if ((showMap || showAddress) && addRuleAfterItem) {
                r.addView(getHorizontalRule(c));
            }
        }

        return wrapper;
    }

    protected View getTimeView(Context con, ViewGroup r, boolean addRuleAfterItem) {
        String timeStrLong = Dates.getUserFriendlyStartAndEndForDetailView(con, Node.this);
        // The time row is built only for occurrable nodes with non-empty detail text; otherwise
        // the method returns null and attaches nothing.
        if (isOccurrable() && !Strings.isEmpty(timeStrLong)) {
            LinearLayout wrapper = (LinearLayout) TextView.inflate(con, R.layout.node_base_single_item, null);

            ((TextView) wrapper.findViewById(R.id.title)).setText(R.string.node_base_time);
            // Want to show the detail dates to user
            ((TextView) wrapper.findViewById(R.id.time)).setText(timeStrLong);

            if (r != null) {
                r.addView(wrapper);
                if (addRuleAfterItem) {
                    r.addView(getHorizontalRule(con));
                }
            }

            return wrapper;
        }
        else {
            return null;
        }
    }

    protected View getBodyView(Context con, ViewGroup r, boolean addRuleAfterItem) {
        String body = getValue(NODE_KEY.BODY);

        if (Strings.isEmpty(body)) {
            return null; // skip if there's no content to show
        }

        // The HTML body is rendered in its own WebView with a null base URL.
        WebView wv = new WebView(con);
        wv.setLayoutParams(UI.getLayoutParams());
        wv.loadDataWithBaseURL(null, body, "text/html", "UTF-8", null);

        // Link taps are intercepted: the URL is first offered to in-app handling. Returning true
        // stops the WebView from navigating, so the body stays on screen.
        wv.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (!Misc.tryToOpenUrlInApp(con, url)) {
                    Intents.openUrlRunnable(con, url, /*event*/null, /*logString*/null, true);
                }

                return true;
            }
        });

        if (r != null) {
            r.addView(wv);
            if (addRuleAfterItem) {
                r.addView(getHorizontalRule(con));
            }
        }

        return wv;
    }

    protected View getPriceView(Context con, ViewGroup r, boolean addRuleAfterItem) {
        String price = getValue(NODE_KEY.PRICE);
        if (Strings.isEmpty(price)) {
            return null;
        }

        // Resolves to the five-argument overload, which passes no listener and no Runnable, so the
        // price row is not clickable.
        View v = getTitleDataView(con, R.string.node_data_price, price, /*isClickable*/false, null);
        if (r != null) {
            r.addView(v);
            if (addRuleAfterItem) {
                r.addView(getHorizontalRule(con));
            }
        }

        return v;
    }

    protected View getOpeningHoursView(Context con, ViewGroup r, boolean addRuleAfterItem) {
        String hasOpeningHours = getValue(NODE_KEY.HAS_OPENING_HOURS);
        // Requires HAS_OPENING_HOURS to be "1" and OPENING_HOURS to be a JSON object keyed by the
        // day keys from Dates. Each key maps to an array of ranges with start and end hour and
        // minute fields.
        if (!"1".equals(hasOpeningHours)) { // No opening hours, get out fast
            return null;
        }
        String openingHoursJson = getValue(NODE_KEY.OPENING_HOURS);
        if (Strings.isEmpty(openingHoursJson)) {
            return null;
        }
        LinearLayout l = (LinearLayout) LinearLayout.inflate(con, R.layout.node_base_opening_hours, null);
        TableLayout table = (TableLayout) l.findViewById(R.id.node_base_opening_hours_table);
        ((TextView) l.findViewById(R.id.title)).setText(R.string.node_base_opening_hours);
        // Loop through all days of the weeks and see what we have
        try {
            // One table row is added per day key, in the order Dates returns them.
            String[] daysOfWeek = Dates.getDaysOfWeekKeyArray();
            JSONObject openingHours = new JSONObject(openingHoursJson);
            for (String currDayOfWeek : daysOfWeek) { // Setup this day of the week
                StringBuilder hoursStr;
                try {
                    JSONArray times = openingHours.getJSONArray(currDayOfWeek);

                    int hourStart, hourEnd;
                    int minuteStart, minuteEnd;

                    hoursStr = new StringBuilder("");
                    for (int x = 0, len = times.length(); x < len; x++) { // Loop through the time array (more than one time range is allowed in each day)
                        org.json.JSONObject range = times.getJSONObject(x);
                        // Converts 24-hour values to 12-hour text. Hours above 12 lose 12, hour 0
                        // becomes 12, minutes below 10 get a leading zero, and hours of 12 or more
                        // are PM. For example, 0:05 to 13:30 gives "12:05 AM - 1:30 PM", and 12:00
                        // gives "12:00 PM".
                        hourStart = range.getInt("start_hours_hour"); // 0 - 23
                        minuteStart = range.getInt("start_hours_minute"); // 0 - 59
                        hourEnd = range.getInt("end_hours_hour"); // 0 - 23
                        minuteEnd = range.getInt("end_hours_minute"); // 0 - 59

                        // Add start
                        hoursStr.append((hourStart > 12) ? (hourStart - 12) : (hourStart > 0 ? hourStart : 12)).append(":") // int for the hours
                                .append((minuteStart < 10) ? "0" + minuteStart : minuteStart); // int for the minutes
                        hoursStr.append((hourStart >= 12) ? " PM - " : " AM - ");
                        // Add end
                        hoursStr.append((hourEnd > 12) ? (hourEnd - 12) : (hourEnd > 0 ? hourEnd : 12)).append(":") // int for the hours
                                .append((minuteEnd < 10) ? "0" + minuteEnd : minuteEnd); // int for the minutes
                        hoursStr.append((hourEnd >= 12) ? " PM" : " AM");
                        // Ranges are separated by newlines with none after the last, so an empty
                        // array gives empty text.
                        if (x < len - 1) {
                            hoursStr.append("\n");
                        }
                    }
                } catch (JSONException e) { // A day that can't be parsed is shown as closed
                    // A missing day key or a bad range ends that day's parsing, and the partial
                    // text is replaced by the closed string.
                    L.p("Exception parsing opening times! Will assume it's closed all " + currDayOfWeek);
                    hoursStr = new StringBuilder(con.getString(R.string.node_base_closed));
                }

                // Now that we have everything we need, add it
                TableRow tr = (TableRow) TableRow.inflate(con, R.layout.node_base_opening_hours_row, null);
                // The day label is looked up by the resource name "node_base_day_of_week_" plus
                // the key, so every day key needs a matching string resource; getIdentifier
                // returns 0 when none exists.
                int dayStringId = con.getResources().getIdentifier("node_base_day_of_week_" + currDayOfWeek, "string", con.getPackageName());
                ((TextView) tr.findViewById(R.id.node_base_opening_hours_row_day)).setText(dayStringId);
                ((TextView) tr.findViewById(R.id.node_base_opening_hours_row_hours)).setText(hoursStr.toString());

                table.addView(tr);
            }
        } catch (JSONException e) {
            // If the outer JSON fails, the table keeps only the rows built so far and the view is
            // still attached.
            L.p("Exception parsing opening times!");
        }

        if (r != null && l != null) {
            r.addView(l);
            if (addRuleAfterItem) {
                r.addView(getHorizontalRule(con));
            }
        }

        return l;
    }

    protected View getAudioView(Context con, ViewGroup r, View.OnClickListener onClick, boolean addRuleAfterItem) {
        String audioLink = getValue(NODE_KEY.AUDIO);
        if (Strings.isEmpty(audioLink)) {
            return null;
        }

        String text = con.getResources().getString(R.string.node_base_audio_play_text);
        Runnable playAudio = Intents.getPlayAudioRunnable(con, Node.this);
        // Uses the full overload so the row is clickable and tagged with the play-audio Runnable
        // for the shared listener.
        View v = getTitleDataView(con, R.string.node_base_audio_play_title, text, true, onClick, playAudio, null);

        if (r != null && v != null) {
            r.addView(v);
            if (addRuleAfterItem) {
                r.addView(getHorizontalRule(con));
            }
        }

        return v;
    }

    protected View getVideoView(Context con, ViewGroup r, View.OnClickListener onClick, boolean addRuleAfterItem) {
        String videoLink = getValue(NODE_KEY.VIDEO);
        if (Strings.isEmpty(videoLink)) {
            return null;
        }

        LinearLayout l = (LinearLayout) LinearLayout.inflate(con, R.layout.node_base_video, null);
        ViewGroup thumbnailwrapper = (ViewGroup) l.findViewById(R.id.thumbnailwrapper);

        // The URL is the content bucket URL, a slash, then the VIDEO value. The layout is returned
        // and attached at once, and the thumbnail fills in later.
        final String url = Server.getContentBucketUrl(con) + "/" + videoLink;
        new GetVideoThumbnail(url, l).execute();
        thumbnailwrapper.setTag(Intents.getPlayVideoRunnable(con, Node.this));
        thumbnailwrapper.setOnClickListener(onClick);

        if (r != null && l != null) {
            r.addView(l);
            if (addRuleAfterItem) {
                r.addView(getHorizontalRule(con));
            }
        }

        return l;
    }

    /**
     * Being a static nested class, it keeps no Node reference, only the URL and the layout view.
     * doInBackground runs off the main thread, and onPostExecute runs on it.
     */
    private static class GetVideoThumbnail extends AsyncTask<Void, Void, Bitmap> {
        final String videoUrl;
        final View videoLayout;
        MediaMetadataRetriever mediaMetadataRetriever = null;

        GetVideoThumbnail(String videoUrl, View videoLayout) {
            this.videoUrl = videoUrl;
            this.videoLayout = videoLayout;
        }

        protected Bitmap doInBackground(Void... params) {
            Bitmap bitmap = null;
            try {
                mediaMetadataRetriever = new MediaMetadataRetriever();
                // Uses the URL overload with an empty header map for a remote source;
                // getFrameAtTime() with no arguments lets the retriever pick a representative
                // frame.
                mediaMetadataRetriever.setDataSource(videoUrl, new HashMap<String, String>());
                bitmap = mediaMetadataRetriever.getFrameAtTime();
            }
            catch (Exception e) {
                // No thumbnail if the video can't be read
            }
            finally {
                // Release happens in the finally block whether or not the read succeeded. Any
                // failure leaves the bitmap null.
                if (mediaMetadataRetriever != null) {
                    try { mediaMetadataRetriever.release(); } catch (java.io.IOException ignored) {}
                }
            }
            return bitmap;
        }

        protected void onPostExecute(Bitmap result) {
            // A null result leaves the layout's default thumbnail untouched.
            if (result != null) {
                ImageView iv = (ImageView) videoLayout.findViewById(R.id.video_thumbnail);
                iv.setImageBitmap(result);
            }
        }
    }

    public View getTwitterView(Context con, View.OnClickListener onClick, ViewGroup r, boolean addRuleAfterItem) {
        // HelperNodes builds a feed of at most 5 items for TWITTER_ID. A null result means nothing
        // is wrapped or attached.
        View v = HelperNodes.TwitterFeedNode.getTwitterFeedForDetailView(con, /*parent*/null, addRuleAfterItem, getValue(NODE_KEY.TWITTER_ID), /*limit*/5);
        if (v == null) {
            return null;
        }

        LinearLayout wrapper = (LinearLayout) LinearLayout.inflate(con, R.layout.node_social_wrapper, null);
        LinearLayout content = (LinearLayout) wrapper.findViewById(R.id.social_content);
        LinearLayout title = (LinearLayout) wrapper.findViewById(R.id.social_title);
        content.addView(v);
        title.addView(getTitleDataView(con, R.string.twitter, null, /*clickable*/false, null));

        if (r != null) {
            r.addView(wrapper);
            if (addRuleAfterItem) {
                r.addView(getHorizontalRule(con));
            }
        }

        return wrapper;
    }

    protected View getSocialButtonsView(Context con, View.OnClickListener onClick, ViewGroup r, boolean addRuleAfterItem) {
        String twitterId = getValue(NODE_KEY.TWITTER_ID);
        String fbId = getValue(NODE_KEY.FACEBOOK_PAGE);
        String yelpId = getValue(NODE_KEY.YELP_ID);
        String instaId = getValue(NODE_KEY.INSTAGRAM_ID);
        // Get values
        if (Strings.isEmpty(twitterId) && Strings.isEmpty(fbId) && Strings.isEmpty(yelpId) && Strings.isEmpty(instaId)) {
            return null;
        }

        LinearLayout wrapper = (LinearLayout) LinearLayout.inflate(con, R.layout.node_social_wrapper, null);
        LinearLayout content = (LinearLayout) wrapper.findViewById(R.id.social_content);
        LinearLayout title = (LinearLayout) wrapper.findViewById(R.id.social_title);
        LinearLayout social = (LinearLayout) LinearLayout.inflate(con, R.layout.node_base_social_buttons, null);
        content.addView(social);
        title.addView(getTitleDataView(con, R.string.node_social_title, null, /*clickable*/false, null));

        if (Strings.isEmpty(twitterId)) { // Hide it
            social.findViewById(R.id.twitter_button).setVisibility(View.GONE);
        }
        else {
            View button = social.findViewById(R.id.twitter_button);
            button.setOnClickListener(onClick);
            button.setTag(Intents.getOpenInTwitterRunnable(con, Node.this, false));
        }

        if (Strings.isEmpty(fbId)) { // Hide it
            social.findViewById(R.id.facebook_button).setVisibility(View.GONE);
        }
        else {
            View button = social.findViewById(R.id.facebook_button);
            button.setOnClickListener(onClick);
            button.setTag(Intents.getOpenInFacebookRunnable(con, Node.this, false));
        }

        if (Strings.isEmpty(yelpId)) { // Hide it
            social.findViewById(R.id.yelp_button).setVisibility(View.GONE);
        }
        else {
            View button = social.findViewById(R.id.yelp_button);
            button.setOnClickListener(onClick);
            button.setTag(Intents.getOpenInYelpRunnable(con, Node.this, false));
        }

        if (Strings.isEmpty(instaId)) { // Hide it
            social.findViewById(R.id.instagram_button).setVisibility(View.GONE);
        }
        else {
            View button = social.findViewById(R.id.instagram_button);
            button.setOnClickListener(onClick);
            button.setTag(Intents.getOpenInInstagramRunnable(con, Node.this, false));
        }

        if (r != null) {
            r.addView(wrapper);
            if (addRuleAfterItem) {
                r.addView(getHorizontalRule(con));
            }
        }

        return wrapper;
    }

    /*
     * These nodes are shown at the bottom
     */
    protected View getMightAlsoLike(Context con, View.OnClickListener onClick, ViewGroup r, boolean addRuleAfterItem) {
        // Parent nodes come first, when the SHOW_PARENTS_IN_YMAL config is above zero (a missing
        // config reads as Long.MIN_VALUE, which turns this off), followed by the related nodes.
        // CategoryFragment groups them into grid rows. The method returns null when there are
        // none.
        ArrayList<Node> nodes = new ArrayList<>();

        // Add parents
        long showParentInYMAL = Prefs.getLong(ConfigDumpService.CMS_CONFIG.SHOW_PARENTS_IN_YMAL.beNm(), Long.MIN_VALUE);
        if(showParentInYMAL > 0) {
            ArrayList<Node> parentNodes = getAllParentNodes();
            nodes.addAll(parentNodes);
        }

        // Add the related nodes
        ArrayList<Node> relatedNodes = getAllRelatedNodes();

        nodes.addAll(relatedNodes);
        if (nodes.size() == 0) {
            return null;
        }
        LinearLayout wrapper = (LinearLayout) LinearLayout.inflate(con, R.layout.node_base_might_also_like, null);
        wrapper.setBackgroundColor(UI.getMainAppColor());
        LinearLayout l = (LinearLayout) wrapper.findViewById(R.id.nodes_base_might_also_like_wrapper);

        ArrayList<ArrayList<Node>> items = CategoryFragment.setupItemsAsGrid(nodes);
        for (int rowNum = 0; rowNum < items.size(); rowNum++) {
            LinearLayout row = (LinearLayout) RelativeLayout.inflate(con, R.layout.node_category_listview_row, null);
            CategoryFragment.addViewsForGridLayout(con, items, rowNum, row, onClick);
            l.addView(row);
        }

        if (r != null) {
            r.addView(wrapper);
            if (addRuleAfterItem) {
                r.addView(getHorizontalRule(con));
            }
        }

        return wrapper;
    }

    protected View getRawJsonView(Context con, ViewGroup r) {
        // Runs only in dev mode. Dumps every key and value in HashMap iteration order, which is
        // unordered, and places a rule above and below the dump.
        if (!Prefs.getBoolean(Prefs.KEYS.ENABLE_DEV_MODE, false)) {
            return null;
        }

        StringBuilder data = new StringBuilder("<b>Raw JSON data</b><br/>");
        data.append("<pre>");
        Set<Map.Entry<String, String>> dataEntrySet = nodeData.entrySet();

        for (Map.Entry<String, String> currEntry : dataEntrySet) {
            String key = currEntry.getKey();
            Object value = currEntry.getValue();
            data.append("<b>");
            data.append(key);
            data.append("</b>");
            data.append(" : ");
            data.append(value);
            data.append("<br/><br/>");
        }
        data.append("</pre>");

        WebView wv = new WebView(con);
        wv.setLayoutParams(UI.getLayoutParams());
        wv.loadDataWithBaseURL(null, data.toString(), "text/html", "UTF-8", null);
        if (r != null) {
            r.addView(getHorizontalRule(con));
            r.addView(wv);
            r.addView(getHorizontalRule(con));
        }

        return wv;
    }

    /*
     * Helpers used in methods above
     */
    public static View getHorizontalRule(Context con) {
        // Default rule: app colour, no side margins.
        return getHorizontalRule(con, UI.getMainAppColor(), 0);
    }

    /**
     * A 1 dp tall bar that spans the parent's width, with margins applied only on the left and
     * right.
     */
    public static View getHorizontalRule(Context con, int color, int marginHorizontal) {
        LinearLayout rule = new LinearLayout(con);
        LinearLayout.LayoutParams lpRule = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, UI.convertDpToPixel(con, 1));
        lpRule.setMargins(marginHorizontal, 0, marginHorizontal, 0);
        rule.setLayoutParams(lpRule);
        rule.setBackgroundColor(color);

        return rule;
    }

    protected View getTitleDataView(Context con, int titleResourceId, String data, boolean isClickable, View.OnClickListener onClick, Runnable moreInfoRunnable, ViewGroup r) {
        // A negative resource id becomes a null title, which hides the title line.
        return getTitleDataView(con, (titleResourceId < 0 ? null : con.getString(titleResourceId)), data, isClickable, onClick, moreInfoRunnable, r);
    }

    /**
     * A missing data or title hides its line. Clickable rows get the press animation and, if
     * given, the listener; non-clickable rows lose the caret. The Runnable tag is set regardless
     * of the clickable flag.
     */
    protected View getTitleDataView(Context con, String title, String data, boolean isClickable, View.OnClickListener onClick, Runnable moreInfoRunnable, ViewGroup r) {
        LinearLayout wrapper = (LinearLayout) RelativeLayout.inflate(con, R.layout.node_base_default_title_data_view, null);
        TextView titleTV = (TextView) wrapper.findViewById(R.id.title);
        TextView dataTV = (TextView) wrapper.findViewById(R.id.data);
        ImageView caret = (ImageView) wrapper.findViewById(R.id.caret);

        if (Strings.isEmpty(data)) {
            dataTV.setVisibility(View.GONE);
        }
        else {
            dataTV.setText(data);
        }

        if (Strings.isEmpty(title)) {
            titleTV.setVisibility(View.GONE);
        }
        else {
            titleTV.setText(title);
        }

        if (isClickable) {
            UI.setClickableAnimation(con, wrapper);
            if (onClick != null) {
                wrapper.setOnClickListener(onClick);
            }
        }
        else {
            caret.setVisibility(View.GONE);
        }

        if (moreInfoRunnable != null) {
            wrapper.setTag(moreInfoRunnable);
        }

        // Add if we can
        if (r != null) {
            r.addView(wrapper);
        }
        return wrapper;
    }

    protected View getTitleDataView(Context con, int titleResourceId, String data, boolean isClickable, ViewGroup r) {
        return getTitleDataView(con, titleResourceId, data, isClickable, null, null, r);
    }

    public void save(Context con) {
        // Saves with both force flags off, leaving the choice between insert and update to
        // BarzDbAdapter.
        BarzDbAdapter.saveNode(con, Node.this, /*forceSaveUsingNodeId*/false, /*forceInsert*/false);
    }

    public void save(Context con, boolean forceSaveUsingNodeId, boolean forceInsert) {
        BarzDbAdapter.saveNode(con, Node.this, forceSaveUsingNodeId, forceInsert);
    }

    public static String getSelectStringUsingNodeId(int nid) {
        // For nid 42 this gives "SELECT * FROM nodes WHERE <column> = 42", where the column text
        // is NODE_KEY's string form.
        StringBuilder query = new StringBuilder("SELECT * FROM ");
        query.append("nodes");
        query.append(" WHERE ");
        query.append(NODE_KEY.NODE_ID);
        query.append(" = ");
        query.append(nid);
        return query.toString();
    }

    public static String getSelectStringUsingNodeIdList(ArrayList<String> ids) {
        // Joins one equality per id with OR, with the ids inserted unquoted. For example,
        // ["3","8"] gives "... WHERE (<column> = 3 OR <column> = 8)".
        StringBuilder query = new StringBuilder("SELECT * FROM ");
        query.append("nodes");
        query.append(" WHERE (");

        for (int x = 0, size = ids.size(); x < size; x++) {
            String id = ids.get(x);
            query.append(NODE_KEY.NODE_ID);
            query.append(" = ");
            query.append(id);
            if (x < size - 1) {
                query.append(" OR ");
            }
        }

        query.append(")");
        return query.toString();
    }

    public static String getSelectString(int id) {
        // Matches on the local _ID instead of the node id.
        StringBuilder query = new StringBuilder("SELECT * FROM ");
        query.append("nodes");
        query.append(" WHERE ");
        query.append(NODE_KEY._ID);
        query.append(" = ");
        query.append(id);
        return query.toString();
    }

    /*
     * Needs to be the same as in the DB!!
     */
    public String getInsertString(boolean keepId) {
        // Writes only map entries whose key matches a NODE_KEY key (ignoring case), in map order,
        // and skips empty values. sqlEscapeString wraps each value in single quotes and doubles
        // inner ones, so "Joe's" becomes 'Joe''s'.
        StringBuilder insert = new StringBuilder();
        insert.append("INSERT INTO ");
        insert.append("nodes");
        insert.append(" (");

        StringBuilder values = new StringBuilder();
        StringBuilder keys = new StringBuilder();

        Set<Map.Entry<String, String>> dataEntrySet = nodeData.entrySet();

        for (Map.Entry<String, String> currEntry : dataEntrySet) {
            String key = currEntry.getKey();
            String value = currEntry.getValue();
            // make sure the key exists
            for (NODE_KEY nodeKey : NODE_KEY.values()) { // Loop through each key and see if we have a match in the column
                // This continue skips only the _ID candidate in the inner loop, so the _ID entry
                // matches no column and is left out unless keepId is set and the id is valid.
                if (NODE_KEY._ID.equals(nodeKey)) {
                    if (!keepId || getId() == Node.INVALID_ID) {
                        continue; // Leave the _id out so SQLite assigns a new one
                    }
                }
                if (nodeKey.getKey().equalsIgnoreCase(key) && value != null) {
                    if (Strings.isNotEmpty(value)) { // only save if we have a value
                        keys.append(nodeKey.getKey());
                        keys.append(",");

                        values.append(DatabaseUtils.sqlEscapeString(value));
                        values.append(",");
                    }

                    // The loop breaks after the first match even when the value was empty, so each
                    // entry is written at most once.
                    break;
                }
            }
        }

        // Strips the trailing commas. At least one column must have been written, since
        // deleteCharAt on an empty builder throws StringIndexOutOfBoundsException.
        keys.deleteCharAt(keys.length() - 1);
        values.deleteCharAt(values.length() - 1);
        insert.append(keys.toString());
        insert.append(") VALUES (");
        insert.append(values.toString());
        insert.append(")");
        return insert.toString();
    }

    public String getUpdateString() {
        return getUpdateString(false);
    }

    /**
     * Writes every entry except _ID, including keys outside NODE_KEY and empty values, with null
     * becoming ''. The row is matched by node id when useNodeId is set and by _id otherwise. For
     * example, with node id 7 this gives "UPDATE nodes SET a='x',b='' WHERE <nid column> = 7".
     */
    public String getUpdateString(boolean useNodeId) {
        StringBuilder update = new StringBuilder();
        update.append("UPDATE ");
        update.append("nodes");
        update.append(" SET ");

        Set<Map.Entry<String, String>> dataEntrySet = nodeData.entrySet();

        for (Map.Entry<String, String> currEntry : dataEntrySet) {
            String key = currEntry.getKey();
            String value = currEntry.getValue();

            if (NODE_KEY._ID.getKey().equals(key)) { // Skip this key, it's reserved!
                continue;
            }

            value = value == null ? "" : value;
            update.append(key); // key
            update.append("=");
            update.append(DatabaseUtils.sqlEscapeString(value));
            update.append(",");
        }
        update.deleteCharAt(update.length() - 1);
        if (useNodeId) { // Match the row on the nid instead of the _id
            update.append(" WHERE ");
            update.append(NODE_KEY.NODE_ID);
            update.append(" = ");
            update.append(getNodeId());
        } else {
            update.append(" WHERE ");
            update.append(NODE_KEY._ID);
            update.append(" = ");
            update.append(getId());
        }
        return update.toString();
    }

    public static String getDeleteStringUsingNodeId(int nid) {
        StringBuilder query = new StringBuilder("DELETE FROM ");
        query.append("nodes");
        query.append(" WHERE ");
        query.append(NODE_KEY.NODE_ID);
        query.append(" = ");
        query.append(nid);
        return query.toString();
    }

    public static void deleteNodeAndDataUsingNodeId(Context con, String nid) {
        // Loads by node id and deletes only the first match, from both the cache and the database,
        // then drops each of its images from the image cache. Integer.valueOf throws for
        // non-numeric text, and when there is no match nothing is done.
        ArrayList<Node> nodes = BarzDbAdapter.getNodeUsingNodeId(con, Integer.valueOf(nid).intValue());
        if (!nodes.isEmpty()) {
            Node node = nodes.get(0);
            L.p("Deleting node: " + node.toString());
            deleteNodeFromDBUsingNodeId(con, node);
            // Remove the node's cached images
            ArrayList<String> images = node.getImages();
            if (!images.isEmpty()) {
                for (String imageName : images) {
                    Images.removeImageFromCache(con, imageName);
                }
            }
        }
    }

    public static void deleteNodeFromDBUsingNodeId(Context con, String nid) {
        // Same as deleteNodeAndDataUsingNodeId, but cached images are left in place.
        ArrayList<Node> nodes = BarzDbAdapter.getNodeUsingNodeId(con, Integer.valueOf(nid).intValue());
        if (!nodes.isEmpty()) {
            deleteNodeFromDBUsingNodeId(con, nodes.get(0));
        }
    }

    private static void deleteNodeFromDBUsingNodeId(Context con, Node node) {
        if (node != null) {
            // Removed from NodeCache before the database row, so later cache lookups stop
            // returning it.
            NodeCache.removeNode(node);
            BarzDbAdapter.deleteNodeUsingNodeId(con, node.getNodeId());
        }
    }

    public void saveAllResources(Context con) {
        // Only the IMAGES names are downloaded, not IMAGE. Each URL is the bucket URL with the
        // name appended directly, with no slash added here.
        String imageNames = getValue(NODE_KEY.IMAGES);
        if (Strings.isNotEmpty(imageNames)) { // Current nodes images
            for (String imageName : imageNames.split(IMAGE_NAME_DELIMITER_REGEX)) {
                Files.saveImageResource(con, Server.getContentBucketUrl(con) + imageName); // download the image and save it
            }
        }
    }

    public String getLogString() {
        // For example, node id "42" and title "Pub" give "42 - Pub", while node id "-1" gives just
        // "Pub".
        String title = getValue(NODE_KEY.TITLE, "");
        String nid = getValue(NODE_KEY.NODE_ID, "");
        if (!nid.equals(String.valueOf(INVALID_NODE_ID))) { // prefix the nid if this node has a valid one
            title = nid + " - " + title;
        }
        return title;
    }

    public Runnable doWhenSelected(final Context con) {
        // The Runnable keeps the given Context and, when run, opens this node by both its _ID and
        // its node id.
        return new Runnable() {
            @Override
            public void run() {
                BaseActivity.startWithIdOrNodeId(con, getId(), getNodeId(), /*showInMap*/false);
            }
        };
    }

    @Override
    public String toString() {
        // Returns the title, which is null when the node has none.
        return getValue(NODE_KEY.TITLE);
    }

    @Override
    public boolean equals(Object other) {
        // Identity rests on _ID alone: nodes with the same _ID are equal even when their data
        // differs, and unsaved nodes all share -1, so they are all equal to each other.
        return other != null && other instanceof Node && getId() == ((Node) other).getId();
    }
    @Override
    public int hashCode() {
        // Consistent with equals. Changing _ID while the node sits in a HashSet or is a HashMap
        // key leaves it filed under its old hash, where it can no longer be found.
        return getId(); // Note: we are using our _id here
    }
}

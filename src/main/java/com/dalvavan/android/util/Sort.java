/*
 * Reorders lists of Node in place for each SORT_ORDER mode and maps a node's available display
 * modes to their labels. sort first strips any TitleNode headers left from an earlier pass, then
 * applies a comparator, a shuffle, or a grouping. The grouping modes split nodes into time
 * buckets, sort each bucket by start date, and rebuild the list with a TitleNode header in front
 * of each non-empty bucket. Some modes drop nodes entirely: games outside the shown buckets, and
 * non-game nodes in the schedule and score views.
 */
package com.dalvavan.android.util;

import android.content.Context;
import android.content.res.Configuration;

import com.dalvavan.android.R;
import com.dalvavan.android.node.HelperNodes;
import com.dalvavan.android.node.Node;
import com.dalvavan.android.node.NodeCache;
import com.dalvavan.android.node.NodeKeys;
import com.dalvavan.android.service.TriggeringService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Random;

public class Sort {

    /**
     * Compares titles ignoring case and breaks ties on subtitle. A missing value counts as an
     * empty string, so untitled nodes sort first.
     */
    private static Comparator<Node> azComparator = new Comparator<Node>() {
        @Override
        public int compare(Node nodeA, Node nodeB) {
            String nodeATitle = nodeA.getValue(NodeKeys.NODE_KEY.TITLE, "");
            String nodeBTitle = nodeB.getValue(NodeKeys.NODE_KEY.TITLE, "");
            int result = nodeATitle.compareToIgnoreCase(nodeBTitle);
            if (result == 0) {
                nodeATitle = nodeA.getValue(NodeKeys.NODE_KEY.NODE_SUBTITLE, "");
                nodeBTitle = nodeB.getValue(NodeKeys.NODE_KEY.NODE_SUBTITLE, "");
                result = nodeATitle.compareToIgnoreCase(nodeBTitle);
            }
            return result;
        }
    };

    /**
     * Occurrable nodes come before others, and any two non-occurrable nodes compare equal. Among
     * occurrable nodes, an earlier ONE_TIME_START comes first.
     */
    private static Comparator<Node> dateComparator = new Comparator<Node>() {
        @Override
        public int compare(Node nodeA, Node nodeB) {
            // sort on if it is occurrable, then one time date
            boolean aIsOccurrable = nodeA.isOccurrable();
            boolean bIsOccurrable = nodeB.isOccurrable();
            if (!aIsOccurrable && !bIsOccurrable) return 0;
            if (aIsOccurrable && !bIsOccurrable) return -1;
            if (!aIsOccurrable && bIsOccurrable) return 1;

            Date aDate = Dates.getDateFromDateTime(nodeA.getValue(NodeKeys.NODE_KEY.ONE_TIME_START));
            Date bDate = Dates.getDateFromDateTime(nodeB.getValue(NodeKeys.NODE_KEY.ONE_TIME_START));
            // Two missing dates compare equal, so such nodes keep their order after the dated ones.
            if (aDate == null && bDate == null) return 0;
            if (aDate != null && bDate == null) return -1;
            if (aDate == null && bDate != null) return 1;
            if (aDate.before(bDate)) return -1;
            if (bDate.before(aDate)) return 1;
            return 0;
        }
    };

    /**
     * Without a last known user location every pair compares equal. Collections.sort is stable, so
     * the list then keeps its incoming order. Otherwise, nodes with a location come first, nearest
     * first.
     */
    private static Comparator<Node> distanceComparator = new Comparator<Node>() {
        @Override
        public int compare(Node nodeA, Node nodeB) {
            if (TriggeringService.getLastKnownUserLocation() == null) return 0;
            boolean hasLocationA = nodeA.hasLocation();
            boolean hasLocationB = nodeB.hasLocation();
            if (!hasLocationA && !hasLocationB) return 0;
            if (hasLocationA && !hasLocationB) return -1;
            if (!hasLocationA && hasLocationB) return 1;

            double distanceA = nodeA.calculateAndReturnDistanceFromUser();
            double distanceB = nodeB.calculateAndReturnDistanceFromUser();
            return Double.compare(distanceA, distanceB);
        }
    };

    /**
     * Nodes with an empty POST_DATE sort first here. The AUTHORED branch reverses the sorted list,
     * so they end up last, after the newest-first dated nodes.
     */
    private static Comparator<Node> authoredDateComparator = new Comparator<Node>() {
        @Override
        public int compare(Node nodeA, Node nodeB) {
            // post date
            String dateA = nodeA.getValue(NodeKeys.NODE_KEY.POST_DATE, null);
            String dateB = nodeB.getValue(NodeKeys.NODE_KEY.POST_DATE, null);
            if (Strings.isEmpty(dateA) && Strings.isEmpty(dateB)) return 0;
            if (Strings.isEmpty(dateA)) return -1;
            if (Strings.isEmpty(dateB)) return 1;

            return Dates.getDateFromDateTime(dateA).compareTo(Dates.getDateFromDateTime(dateB));
        }
    };

    /**
     * A node with STICKY "1" comes before one with any other value. A missing value counts as "0".
     */
    private static Comparator<Node> stickyComparator = new Comparator<Node>() {
        @Override public int compare(Node nodeA, Node nodeB) {
            String aStr = nodeA.getValue(NodeKeys.NODE_KEY.STICKY, "0");
            String bStr = nodeB.getValue(NodeKeys.NODE_KEY.STICKY, "0");

            if (aStr.equals(bStr)) return 0;
            if ("1".equals(aStr)) return -1;
            return 1;
        }
    };

    /**
     * This is a regular expression for String.split, so the pipe is escaped. An unescaped "|"
     * would be an empty alternation and split between every character.
     */
    public static final String AVAILABLE_DISPLAY_SEPARATOR = "\\|";

    /**
     * Labels come out in enum order, not in the order they appear in AVAILABLE_DISPLAYS. For
     * example, "date|geo" gives the distance label before the date label. Matching uses only the
     * json key, so "distance" in that string matches nothing. A key listed twice gives its label
     * twice. With returnEnglishStrs set, the English labels are returned, which
     * getSortOrderFromEnglishStringResource can map back.
     */
    public static String[] getSortMethodStringArray(Context context, Node node, final boolean returnEnglishStrs){
        final List<String> depDisplayResourceStrs = new ArrayList<String>();

        final String displaysStr = node.getValue(NodeKeys.NODE_KEY.AVAILABLE_DISPLAYS, "");

        if(Strings.isNotEmpty(displaysStr)){
            String[] displays = displaysStr.split(AVAILABLE_DISPLAY_SEPARATOR);    // the displays are pipe-delimited

            if(displays.length > 0){
                // create a configuration obj. with english locale
                final Configuration configuration = new Configuration(context.getResources().getConfiguration());
                configuration.setLocale(Locale.ENGLISH);

                // iterating the enum first keeps its order for display
                for(SORT_ORDER sortable : SORT_ORDER.values()){
                    for(String d : displays){
                        if(d.trim().equalsIgnoreCase(sortable.getJsonKey())){
                            // now we need to get the correct string to display
                            final String displayStr;
                            if(returnEnglishStrs){
                                displayStr = context.createConfigurationContext(configuration).getText(sortable.getStringResourceId()).toString();
                            } else {
                                displayStr = context.getResources().getString(sortable.getStringResourceId());
                            }
                            depDisplayResourceStrs.add(displayStr);
                        }
                    }
                }
            }
        }

        return depDisplayResourceStrs.toArray(new String[depDisplayResourceStrs.size()]);
    }

    /**
     * Given a display string, likely pulled out of the preferences which would contain the english version
     * we need to find the corresponding SORT_ORDER enum. First need to compute the english string versions
     */
    public static SORT_ORDER getSortOrderFromEnglishStringResource(Context context, String lookupDispStr){
        final Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(Locale.ENGLISH);

        // A new configuration context is built for each enum value. Values with resource id 0 are
        // skipped. Null is returned when no English label matches, ignoring case.
        for(SORT_ORDER sortable : SORT_ORDER.values()){
            final int sortableRes = sortable.getStringResourceId();

            if(sortableRes != 0){
                final String disp = context.createConfigurationContext(configuration).getText(sortableRes).toString();
                if(disp.equalsIgnoreCase(lookupDispStr)){
                    return sortable;
                }
            }
        }
        return null;
    }

    /**
     * Matches only the json key, ignoring case. "geo" returns DISTANCE but "distance" returns
     * null, and so does a null argument.
     */
    public static SORT_ORDER getSortOrderFromDefaultDisplayValue(String str){
        SORT_ORDER orderEnum = null;
        for(SORT_ORDER order : SORT_ORDER.values()){
            if(order.getJsonKey().equalsIgnoreCase(str)){
                orderEnum = order;
                break;
            }
        }
        return orderEnum;
    }

    public static void sort(Context context, ArrayList<Node> nodes, SORT_ORDER sort) {
        sort(context, nodes, sort, true);
    }

    public static void sort(Context context, ArrayList<Node> nodes, SORT_ORDER sort, boolean showStickyNodes) {
        // Null or empty input is left untouched.
        if(sort == null || nodes == null || nodes.size() == 0) return;

        // first get rid of helper nodes...
        pruneOffHelperNodes(nodes);

        // sort is an enum value, so these checks use ordinary object equality, not the
        // SORT_ORDER.equals(String) overload.
        if(SORT_ORDER.AUTHORED.equals(sort)){
            Collections.sort(nodes, authoredDateComparator);
            // Sorting ascending and then reversing gives newest first. Ties also come out in
            // reversed order.
            Collections.reverse(nodes);
        }
        else if(SORT_ORDER.SCHEDULES.equals(sort)){
            // remove non game nodes
            Iterator<Node> it = nodes.iterator();
            while(it.hasNext()) {
                Node node = it.next();
                if(!"game".equalsIgnoreCase(node.getValue(NodeKeys.NODE_KEY.TYPE))){
                    it.remove();
                }
            }

            // sort this differently, add helper nodes
            ArrayList<Node> today = new ArrayList<>();
            ArrayList<Node> later = new ArrayList<>();
            // Games that are neither today nor after today fall into neither list and are dropped
            // when the list is rebuilt.
            for(Node node : nodes){
                if(Dates.isHappeningToday(node)){
                    today.add(node);
                } else if(Dates.isHappeningAfterToday(node)){
                    later.add(node);
                }
            }
            // Sorted by start alone: the headers are added below, once per group.
            Collections.sort(today, dateComparator);
            Collections.sort(later, dateComparator);

            // now re-add to the master list
            nodes.clear();

            if(today.size() > 0){
                // These headers are built directly, without the id and NodeCache step that
                // createTitleNode adds in the DATE branch.
                HelperNodes.TitleNode todayNode = new HelperNodes.TitleNode(context, R.string.happening_today);
                today.add(0, todayNode);
                nodes.addAll(today);
            }

            if(later.size() > 0){
                HelperNodes.TitleNode laterNode = new HelperNodes.TitleNode(context, R.string.happening_later);
                later.add(0, laterNode);
                nodes.addAll(later);
            }
        }else if (SORT_ORDER.SCORES.equals(sort)) {
            // remove non game nodes
            Iterator<Node> it = nodes.iterator();
            while(it.hasNext()) {
                Node node = it.next();
                if (!"game".equalsIgnoreCase(node.getValue(NodeKeys.NODE_KEY.TYPE))) {
                    it.remove();
                }
            }

            // sort this differently, add helper nodes
            ArrayList<Node> now = new ArrayList<>();
            ArrayList<Node> today = new ArrayList<>();
            // Games that are neither happening now nor today are dropped.
            for (Node node : nodes) {
                if (Dates.isHappeningNow(node)){
                    // Games happening now go first under today's header.
                    now.add(node);
                }  else if (Dates.isHappeningToday(node)) {
                    today.add(node);
                }
            }
            Collections.sort(now, dateComparator);
            Collections.sort(today, dateComparator);

            // now re-add to the master list
            nodes.clear();
            // After this step, today holds the now games first, each group sorted by start date,
            // and all of them sit under one today header.
            today.addAll(0, now);

            if (today.size() > 0) {
                HelperNodes.TitleNode todayNode = new HelperNodes.TitleNode(context, R.string.happening_today);
                today.add(0, todayNode);
                nodes.addAll(today);
            }
        }

        else if(SORT_ORDER.SUGGESTED.equals(sort)){
            // suggested order is left as it is
        }

        else if(SORT_ORDER.ALPHABETICAL.equals(sort)){
            Collections.sort(nodes, azComparator);
        }

        else if(SORT_ORDER.RANDOM.equals(sort)){
            // A new seed on each call gives a different order each time.
            Collections.shuffle(nodes, new Random(System.nanoTime()));
        }

        else if(SORT_ORDER.DISTANCE.equals(sort) || SORT_ORDER.MAP.equals(sort)){
            // MAP uses the same distance ordering as DISTANCE.
            Collections.sort(nodes, distanceComparator);
        }
        else if(SORT_ORDER.DATE.equals(sort)){
            ArrayList<Node> suggested = new ArrayList<>();
            ArrayList<Node> today = new ArrayList<>();
            ArrayList<Node> later = new ArrayList<>();
            ArrayList<Node> past = new ArrayList<>();

            for(Node node : nodes){

                // When showStickyNodes is set, sticky nodes skip the time buckets and go under the
                // featured header. Otherwise every node is bucketed by time. Nodes that fit no
                // time bucket also land in suggested, which keeps its incoming order because it is
                // never sorted.
                if (!showStickyNodes || !node.isSticky()) {
                    if (Dates.isHappeningNow(node) || Dates.isHappeningToday(node)) {
                        today.add(node);
                    } else if (Dates.isHappeningAfterToday(node)) {
                        later.add(node);
                    } else if (Dates.isPast(node)) {
                        past.add(node);
                    } else {
                        suggested.add(node);
                    }
                }
                else {
                    suggested.add(node);
                }
            }
            Collections.sort(today, dateComparator);
            Collections.sort(later, dateComparator);
            Collections.sort(past, dateComparator);

            // Sections are rebuilt in this order: featured, today, later, past. Each section gets
            // a header only when it has nodes.
            nodes.clear();

            if(suggested.size() > 0){
                HelperNodes.TitleNode suggestedTitle = createTitleNode(context, R.string.featured);
                suggested.add(0, suggestedTitle);
                nodes.addAll(suggested);
            }

            if(today.size() > 0){
                HelperNodes.TitleNode todayNode = createTitleNode(context, R.string.happening_today);
                today.add(0, todayNode);
                nodes.addAll(today);
            }

            if(later.size() > 0){
                HelperNodes.TitleNode laterNode = createTitleNode(context, R.string.happening_later);
                later.add(0, laterNode);
                nodes.addAll(later);
            }

            if(past.size() > 0){
                HelperNodes.TitleNode pastNode = createTitleNode(context, R.string.happening_past);
                past.add(0, pastNode);
                nodes.addAll(past);
            }
        }
    }

    /**
     * Gives the header a helper-node id, used as both id and node id, and saves it through
     * NodeCache before returning it.
     */
    private static HelperNodes.TitleNode createTitleNode(Context c, int res) {
        HelperNodes.TitleNode node = new HelperNodes.TitleNode(c, res);
        final int id = HelperNodes.getIdForHelperNode();
        node.setId(id);
        node.setNodeId(id);
        NodeCache.saveNode(c, node);
        return node;
    }

    /**
     * Removes only TitleNode headers, through the iterator so the list can change while it is
     * being walked. Without this, sorting the same list again would add duplicate headers.
     */
    private static void pruneOffHelperNodes(List<Node> nodes) {
        Iterator<Node> it = nodes.iterator();
        while(it.hasNext()){
            Node n = it.next();
            if(n instanceof HelperNodes.TitleNode){
                it.remove();
            }
        }
    }

    /**
     * Each value pairs the key matched against AVAILABLE_DISPLAYS with the resource id of its
     * label.
     */
    public enum SORT_ORDER{
        ALPHABETICAL("alphabetical", null, R.string.sort_string_alphabetical),
        AUTHORED("authored", null, R.string.sort_string_authored),
        SCHEDULES("schedules", null, R.string.sort_string_schedules),
        SCORES("scores", null, R.string.sort_string_scores),
        DISTANCE("geo", "distance", R.string.sort_string_distance),
        DATE("date", null, R.string.sort_string_date),
        SUGGESTED("suggested", null, R.string.sort_string_suggested),
        RANDOM("random", null, R.string.sort_string_random),
        MAP("map", null, R.string.sort_string_map);

        // The json key is used for matching; the resource string is what is presented to the user
        private String jsonKey;
        private String secondaryCompareStr;
        private int stringResourceId;

        SORT_ORDER(String jsonKey, String secondaryCompareStr, int stringResourceId){
            this.jsonKey = jsonKey;
            this.secondaryCompareStr = secondaryCompareStr;
            this.stringResourceId = stringResourceId;
        }

        public String getJsonKey(){return jsonKey;}

        public int getStringResourceId(){return stringResourceId;}

        /**
         * Accepts either key, ignoring case. For example, DISTANCE matches both "geo" and
         * "distance", while other values match only their json key.
         */
        public boolean equals(String str){
            if(Strings.isNotEmpty(secondaryCompareStr)){
                return(jsonKey.equalsIgnoreCase(str) || secondaryCompareStr.equalsIgnoreCase(str));
            }
            return jsonKey.equalsIgnoreCase(str);
        }
    }

}

/*
 * Handles the favorite star on a node. setupFavoriteButton loads optional CMS icons, sets the
 * initial star state and builds a Runnable that toggles IS_FAVORITE. The toggle also switches the
 * node's messaging topic subscription, logs analytics, saves the node and shows a toast. The
 * Runnable is stored as the view group's tag next to the caller's click listener, so that listener
 * decides when the toggle runs. A static counter shared by every button counts toggles for the
 * reflection dialog. The configured FAVORITE_NODE_TYPES pipe list decides which node types can be
 * favorites, and clearFavoriteForOtherTypes clears favorites on all other types in the database.
 */
package com.dalvavan.android.util;

import android.content.Context;
import android.database.DatabaseUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.dalvavan.android.R;
import com.dalvavan.android.database.BarzDbAdapter;
import com.dalvavan.android.node.Node;
import com.dalvavan.android.node.NodeKeys;
import com.dalvavan.android.service.ConfigDumpService;
import com.dalvavan.android.util.UI.UI;
import com.dalvavan.android.util.analytics.Analytics;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class Favorites {

    /**
     * Shared by all buttons. It is reset whenever any button is set up and increased on each
     * toggle.
     */
    private static int followingCnt;

    public static void setupFavoriteButton(final Context context, final Node node, ViewGroup vg, View.OnClickListener onClickListener) {
        followingCnt = 0;

        final ImageView favoriteStarOutline = (ImageView)vg.findViewById(R.id.favorite_star_solid);
        final ImageView favoriteStarSolid = (ImageView) vg.findViewById(R.id.favorite_star);
        final ImageView favoriteStarGlow = (ImageView)vg.findViewById(R.id.favorite_star_glow);

        // customize star icons?
        boolean customizedStar = false;
        String imageUrlSelected = Prefs.getString(ConfigDumpService.CMS_CONFIG.FAV_ICON_SELECTED, "");
        String imageUrlDeselected = Prefs.getString(ConfigDumpService.CMS_CONFIG.FAV_ICON_DESELECTED, "");
        if(Strings.isNotEmpty(imageUrlSelected)) {
            Images.loadCmsImage(vg.getContext(), favoriteStarSolid, imageUrlSelected);
            customizedStar = true;
        }
        if(Strings.isNotEmpty(imageUrlDeselected)) {
            Images.loadCmsImage(vg.getContext(), favoriteStarOutline, imageUrlDeselected);
            customizedStar = true;
        }
        // Any custom icon hides the glow, whether one or both URLs are set.
        if(customizedStar) {
            favoriteStarGlow.setVisibility(View.GONE);
        }
        // The anonymous Runnable can only capture effectively final locals, and customizedStar is
        // reassigned above, so a final copy is taken.
        final boolean usingCustomFavIcon = customizedStar;

        // set up click action:
        Runnable clickAction = new Runnable() {
            @Override
            public void run() {
                String toastMessage;
                followingCnt++;
                DialogManager.showReflectionDialog(context, followingCnt);
                String title = node.getValue(NodeKeys.NODE_KEY.TITLE);
                // Read before the value flips: an empty IS_FAVORITE means the node is about to
                // become a favorite, so the image is updated first.
                boolean willNowBeFavorite = Strings.isEmpty(node.getValue(NodeKeys.NODE_KEY.IS_FAVORITE));
                setFollowingStatusImage(willNowBeFavorite, favoriteStarSolid, favoriteStarOutline, usingCustomFavIcon);
                if(Strings.isNotEmpty(node.getValue(NodeKeys.NODE_KEY.IS_FAVORITE))) {
                    node.setValue(NodeKeys.NODE_KEY.IS_FAVORITE, "");
                    toastMessage = context.getResources().getString(R.string.is_no_longer_favorite, title);
                    // The node id, as a string, is the messaging topic name for both subscribe and
                    // unsubscribe.
                    MessagingSubscriptions.unsuscribeFromTopic(String.valueOf(node.getNodeId()));
                    Analytics.logEvent(context, Analytics.EVENTS.NODE_UNFAVORITE, node.getLogString());
                } else {
                    node.setValue(NodeKeys.NODE_KEY.IS_FAVORITE, "1");
                    toastMessage = context.getResources().getString(R.string.is_now_favorite, title);
                    MessagingSubscriptions.suscribeToTopic(String.valueOf(node.getNodeId()));
                    Analytics.logEvent(context, Analytics.EVENTS.NODE_FAVORITE, node.getLogString());
                }
                // Saves the new IS_FAVORITE value to storage before the toast is shown.
                node.save(context);
                Toast.makeText(context,toastMessage,Toast.LENGTH_SHORT).show();
            }};

        boolean isFavorite = Strings.isNotEmpty(node.getValue(NodeKeys.NODE_KEY.IS_FAVORITE));
        setFollowingStatusImage(isFavorite, favoriteStarSolid, favoriteStarOutline, customizedStar);

        vg.setTag(clickAction);
        vg.setOnClickListener(onClickListener);
    }

    /**
     * Callers pass favoriteStarSolid as primary and favoriteStarOutline as secondary. With custom
     * images, exactly one of the two is visible. Otherwise one star is tinted instead: following
     * shows secondary in full main color, and not following shows primary in main color over
     * secondary in a darker shade at 35% alpha.
     */
    private static void setFollowingStatusImage(boolean isFollowing, ImageView primary, ImageView secondary, boolean customDrawables) {
        if(customDrawables) {
            if(isFollowing) {
                primary.setVisibility(View.VISIBLE);
                secondary.setVisibility(View.INVISIBLE);
            } else {
                primary.setVisibility(View.INVISIBLE);
                secondary.setVisibility(View.VISIBLE);
            }
        } else {    // just change the color of this one star:
            float darkeningFactor = 1.2f;
            int mainColor = UI.getMainAppColor();
            int shadeColor = UI.darkenColor(mainColor,darkeningFactor);
            if(isFollowing) {
                primary.setVisibility(View.GONE);
                secondary.setColorFilter(mainColor);
                secondary.setAlpha(1f);
            } else {
                primary.setVisibility(View.VISIBLE);
                primary.setColorFilter(mainColor);
                secondary.setColorFilter(shadeColor);
                secondary.setAlpha(.35f);
            }
        }
    }

    public static boolean canNodeBeMarkedAsFavorite(Node node) {
        // An empty config splits to a single "" entry, so only nodes with an empty TYPE then
        // match.
        String[] favoriteTypes  = Prefs.getString(ConfigDumpService.CMS_CONFIG.FAVORITE_NODE_TYPES, "").split("\\|");
        return Arrays.asList(favoriteTypes).contains(node.getValue(NodeKeys.NODE_KEY.TYPE,""));
    }

    public static void clearFavoriteForOtherTypes(Context context) {
        String favoriteArrayString = Prefs.getString(ConfigDumpService.CMS_CONFIG.FAVORITE_NODE_TYPES, "").trim();

        // The trim means a whitespace-only config is also skipped, leaving existing favorites in
        // place.
        if(Strings.isNotEmpty(favoriteArrayString)) {
            String[] favoriteTypeArray = favoriteArrayString.split("\\|");
            List<String> favoriteTypeList = Arrays.asList(favoriteTypeArray);

            StringBuilder favoritesCommaList = new StringBuilder();
            Iterator<String> iterator = favoriteTypeList.iterator();
            // sqlEscapeString quotes each type, so "event|bar" becomes 'event','bar' inside the
            // NOT IN list. Each NODE_KEY constant's string form serves as a column name.
            favoritesCommaList.append(DatabaseUtils.sqlEscapeString(iterator.next()));   // no comma on first
            while (iterator.hasNext()) {
                favoritesCommaList.append(',').append(DatabaseUtils.sqlEscapeString(iterator.next()));
            }

            String sql = "update nodes set " + NodeKeys.NODE_KEY.IS_FAVORITE + "= null where " + NodeKeys.NODE_KEY.TYPE + " not in (" + favoritesCommaList.toString() + ")";
            BarzDbAdapter.runSql(context, sql);
        }
    }
}

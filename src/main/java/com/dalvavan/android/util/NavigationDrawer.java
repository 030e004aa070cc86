/*
 * Builds the app's side navigation drawer from one static list of nodes shared by every activity.
 * When that list has never been filled, setupNavigationDrawer starts a data fetch of the side-menu
 * node and returns null; after two such attempts it locks the drawer closed instead. Once nodes
 * exist it wires the logo, the buttons, the list adapter and the item-click listener, and returns
 * a drawer toggle. The adapter and the click listener both index navigationDrawerNodes directly,
 * so list positions and node order must stay in step.
 */
package com.dalvavan.android.util;

import android.app.Activity;
import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Typeface;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvavan.android.R;
import com.dalvavan.android.activity.BaseActivity;
import com.dalvavan.android.activity.ConfigActivity;
import com.dalvavan.android.node.Node;
import com.dalvavan.android.node.NodeKeys;
import com.dalvavan.android.service.BaseService;
import com.dalvavan.android.service.ConfigDumpService;
import com.dalvavan.android.service.DataFetchService;
import com.dalvavan.android.service.TriggeringService;
import com.dalvavan.android.util.UI.UI;
import com.squareup.picasso.Callback;

import java.util.ArrayList;
import java.util.List;

public class NavigationDrawer {

    /**
     * Fetch attempts left for this process, shared by all activities. The first two calls that
     * find no nodes each decrement it (2 to 1, then 1 to 0) and start a fetch; the third call
     * locks the drawer.
     */
    private static int reloadCountdown = 2;
    public static List<Node> navigationDrawerNodes;

    /**
     * Loads the given items into the shared list, then builds the drawer. Null or empty items
     * leave the list as it was.
     */
    public static ActionBarDrawerToggle setupNavigationDrawer (final Context context, final Handler.Callback callback, List<Node> navigationDrawerItems) {
        NavigationDrawer.addNavigationDrawerItems(navigationDrawerItems);
        return NavigationDrawer.setupNavigationDrawer(context,callback);
    }

    public static ActionBarDrawerToggle setupNavigationDrawer (final Context context, final Handler.Callback callback) {

        ActionBarDrawerToggle actionBarDrawerToggle = null;

        if (NavigationDrawer.navigationDrawerNodes == null) {
            if (reloadCountdown > 0) {
                reloadCountdown--;
                int sideMenuId = Prefs.getInt(ConfigDumpService.CMS_CONFIG.SIDE_MENU_NODE_ID.beNm());
                // The fetch gets the caller's callback and the show-in-navigation-drawer action
                // constant. Null is returned because no toggle exists yet.
                DataFetchService.start(context, callback, null, sideMenuId, BaseService.DATA_CALLBACK_ACTION_SHOW_NODE_IN_NAVIGATION_DRAWER);
                return null;
            } else {
                // no reload attempts left: lock the drawer closed
                NavigationDrawer.hideNavigationDrawer((AppCompatActivity) context);
                return null;
            }
        }

        // From here on, context must be an AppCompatActivity that also implements
        // View.OnClickListener, or the casts below throw ClassCastException.
        AppCompatActivity activity = (AppCompatActivity) context;

        View view = activity.findViewById(android.R.id.content);
        final DrawerLayout drawerLayout = (DrawerLayout) view.findViewById(R.id.drawer_layout);

        // A fetched but empty menu also locks the drawer closed, so the adapter below is only
        // built over a non-empty list.
        if (NavigationDrawer.navigationDrawerNodes.size() == 0) {
            hideNavigationDrawer(activity);
            return null;
        }

        final ImageView appLogoIv = (ImageView) drawerLayout.findViewById(R.id.applogo);
        final String url = Prefs.getString(ConfigDumpService.CMS_CONFIG.APP_LOGO, "");
        // The logo stays hidden when Strings.isNotEmpty rejects the URL or the setting is "0" in
        // any case; a failed image load hides it the same way.
        if (!Strings.isNotEmpty(url) || "0".equalsIgnoreCase(url)) {
            appLogoIv.setVisibility(View.INVISIBLE);
        } else {
            Images.loadCmsImage(context, appLogoIv, url, new Callback() {
                @Override
                public void onSuccess() {

                }
                @Override
                public void onError() {
                    appLogoIv.setVisibility(View.INVISIBLE);
                }
            }, false, true);
        }

        LinearLayout left_drawer = (LinearLayout) view.findViewById(R.id.left_drawer);
        ListView drawerList = (ListView) left_drawer.findViewById(R.id.drawer_listview);
        left_drawer.setBackgroundColor(UI.getMainAppColor());

        ActionBar supportActionBar = activity.getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(true);
        }

        // The activity itself receives clicks on the drawer panel, the info button and the
        // triggering button.
        View.OnClickListener onClickListener = (View.OnClickListener) context;
        left_drawer.setOnClickListener(onClickListener);

        ImageView config_button = (ImageView) left_drawer.findViewById(R.id.navigation_drawer_config_button);
        ImageView info_button = (ImageView) left_drawer.findViewById(R.id.navigation_drawer_info_button);

        config_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ConfigActivity.showConfigDialog(context, true);
            }
        });

        info_button.setOnClickListener(onClickListener);

        setupTheNavDrawerTriggeringButton(context, onClickListener);

        // Passing -1 sets currentNodeId to -1, which getView excludes, so no row is shown as
        // current.
        drawerList.setAdapter(new NavigationDrawerAdapter(context, -1));
        drawerList.setOnItemClickListener(new NavigationDrawerOnClickListener(context));
        // syncState aligns the toggle's indicator with the drawer's present open or closed state.
        actionBarDrawerToggle = new ActionBarDrawerToggle(activity, drawerLayout, R.string.app_name, R.string.app_name);
        actionBarDrawerToggle.syncState();

        return actionBarDrawerToggle;
    }

    /**
     * Shows the triggering-node count badge and picks what the triggering button does. With a
     * count above zero it opens the category node of triggering nodes; otherwise it shows a toast.
     */
    public static void setupTheNavDrawerTriggeringButton(final Context context, View.OnClickListener onClickListener) {
        AppCompatActivity activity = (AppCompatActivity) context;

        ImageView triggering_button = (ImageView) activity.findViewById(R.id.navigation_drawer_triggering_button);
        TextView triggering_count = (TextView) activity.findViewById(R.id.navigation_drawer_triggering_count);

        triggering_button.setOnClickListener(onClickListener);

        Runnable clickAction;
        if (TriggeringService.getCount() > 0) {
            triggering_count.setVisibility(View.VISIBLE);
            triggering_count.setText(String.valueOf(TriggeringService.getCount()));
            clickAction = new Runnable() {
                @Override
                public void run() {
                    BaseActivity.startWithNode(context, TriggeringService.getCategoryNodeWithTriggeringNodes(context), false);
                }
            };
        } else {
            triggering_count.setVisibility(View.INVISIBLE);
            clickAction = new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, R.string.triggering_no_nodes, Toast.LENGTH_SHORT).show();
                }
            };
        }

        // The chosen action is only stored as the view's tag. The click itself goes to
        // onClickListener, so running the action is left to that listener.
        triggering_button.setTag(clickAction);
    }

    public static class NavigationDrawerOnClickListener implements AdapterView.OnItemClickListener {

        final Context context;

        public NavigationDrawerOnClickListener(Context context) {
            this.context = context;
        }

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            // Position indexes the shared list directly, matching NavigationDrawerAdapter.getItem.
            Node node = NavigationDrawer.navigationDrawerNodes.get(position);
            Runnable whenSelected = node.doWhenSelected(context);
            // Posting defers the node's action until after this handler returns and the drawer
            // close below has been requested.
            view.post(whenSelected);

            //Closing the drawer after an item is selected.
            Activity activity = (Activity) context;
            DrawerLayout drawerLayout = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
            drawerLayout.closeDrawer(Gravity.START);
        }
    }

    /**
     * Replaces the shared list's contents with items, creating the list on first use. Null or
     * empty input is ignored, so an earlier list stays, or the list remains null.
     */
    public static void addNavigationDrawerItems(List<Node> items) {
        if (items == null || items.size() == 0) {
            return;
        }

        if (NavigationDrawer.navigationDrawerNodes == null) {
            NavigationDrawer.navigationDrawerNodes = new ArrayList<>();
        }

        NavigationDrawer.navigationDrawerNodes.clear();
        NavigationDrawer.navigationDrawerNodes.addAll(items);
    }

    public static void hideNavigationDrawer(AppCompatActivity activity) {
        View view = activity.findViewById(android.R.id.content);
        DrawerLayout drawerLayout  = (DrawerLayout) view.findViewById(R.id.drawer_layout);
        // Locked closed, the drawer can't be swiped open by the user.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    /**
     * List adapter over the shared node list that marks the current node's row with a caret and a
     * bold title.
     */
    public static class NavigationDrawerAdapter implements ListAdapter {

        final Context context;
        Node currentNode = null;
        Integer currentNodeId = null;

        /**
         * Any argument that is neither a Node nor an Integer leaves both fields null, and no row
         * is marked.
         */
        public NavigationDrawerAdapter(Context context, Object passedInCurrentNode) {
            this.context = context;
            if (passedInCurrentNode instanceof Node) {
                currentNode = (Node) passedInCurrentNode;
            } else if (passedInCurrentNode instanceof Integer) {
                currentNodeId = (Integer) passedInCurrentNode;
            }
        }

        @Override
        public boolean areAllItemsEnabled() {
            return true;
        }

        @Override
        public boolean isEnabled(int i) {
            return true;
        }

        /**
         * Observers are dropped, so the ListView isn't told when the shared list changes. Setting
         * a new adapter, as setupNavigationDrawer does, is what redraws it.
         */
        @Override
        public void registerDataSetObserver(DataSetObserver dataSetObserver) {
            // noop
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver dataSetObserver) {
            // noop
        }

        @Override
        public int getCount() {
            return navigationDrawerNodes.size();
        }

        @Override
        public Object getItem(int i) {
            return navigationDrawerNodes.get(i);
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            View v = view;
            Node node = navigationDrawerNodes.get(i);
            if (node == null) {
                return null;
            }
            int nodeId = node.getId();

            // Only one view type exists, so any recycled row can be reused and only needs its
            // content and styling reset.
            if (v == null) {
                v = View.inflate(this.context, R.layout.nav_drawer_item, null);
            }

            ((LinearLayout) v.findViewById(R.id.navigation_drawer_hr)).setBackgroundColor(UI.getMainAppColor());
            TextView titleView = ((TextView) v.findViewById(R.id.nav_menu_textview));
            titleView.setText(node.getValue(NodeKeys.NODE_KEY.TITLE));

            // With a Node given, equals decides. Otherwise the id must match and must not be -1;
            // for example, currentNodeId 5 marks the row of node 5.
            boolean isCurrent = (currentNode == null) ?
                    (currentNodeId != null && currentNodeId == nodeId) && currentNodeId != -1 : currentNode.equals(node);

            // Both branches set the caret and the typeface because a recycled row may still carry
            // the previous row's state.
            if (isCurrent) {
                v.findViewById(R.id.nav_menu_caret).setVisibility(View.VISIBLE);
                titleView.setTypeface(null, Typeface.BOLD);
            } else {
                v.findViewById(R.id.nav_menu_caret).setVisibility(View.INVISIBLE);
                titleView.setTypeface(null, Typeface.NORMAL);
            }

            return v;
        }

        @Override
        public int getItemViewType(int i) {
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public boolean isEmpty() {
            // setupNavigationDrawer only attaches this adapter once the list is non-empty.
            return false;
        }
    }
}

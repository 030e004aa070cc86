/*
 * Shows one screen of content in a single activity, chosen from the launch intent in this order: a
 * named fragment type, a URL for a web view, or a node that is fetched in the background and then
 * shown. The static start methods pack intent extras that onCreate reads. Fetches go through
 * DataFetchService with this activity as the Handler.Callback, so results come back to
 * handleMessage keyed by a callback action, and that method picks the fragment and starts
 * follow-up services and first-launch prompts. The fields parentNode, fragment and finishedLoading
 * are shared by onCreate, handleMessage, onResume and the location callbacks. Listeners and the
 * notification receiver are added in onResume and removed in onPause, and location changes are
 * filtered before triggering is recalculated.
 */
package com.dalvavan.android.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.TaskStackBuilder;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.dalvavan.android.R;
import com.dalvavan.android.app.BarzApplication;
import com.dalvavan.android.fragment.BaseFragment;
import com.dalvavan.android.fragment.GoogleMapsFragment;
import com.dalvavan.android.fragment.LoyaltyCardFragment;
import com.dalvavan.android.fragment.WebviewFragment;
import com.dalvavan.android.interfaces.OnFragmentInteractionListener;
import com.dalvavan.android.node.CategoryNode;
import com.dalvavan.android.node.LinkNode;
import com.dalvavan.android.node.Node;
import com.dalvavan.android.node.NodeKeys;
import com.dalvavan.android.service.BaseService;
import com.dalvavan.android.service.ConfigDumpService;
import com.dalvavan.android.service.DataFetchService;
import com.dalvavan.android.service.TriggeringNodeFetchService;
import com.dalvavan.android.service.TriggeringService;
import com.dalvavan.android.service.UpdatedNodeService;
import com.dalvavan.android.service.notifications.GcmBroadcastReceiver;
import com.dalvavan.android.util.Ads;
import com.dalvavan.android.util.AppUpdate;
import com.dalvavan.android.util.DialogManager;
import com.dalvavan.android.util.Intents;
import com.dalvavan.android.util.L;
import com.dalvavan.android.util.NavigationDrawer;
import com.dalvavan.android.util.Permissions;
import com.dalvavan.android.util.Prefs;
import com.dalvavan.android.util.Rate;
import com.dalvavan.android.util.Reflection;
import com.dalvavan.android.util.Regform;
import com.dalvavan.android.util.Sort;
import com.dalvavan.android.util.Strings;
import com.dalvavan.android.util.UI.UI;
import com.dalvavan.android.util.analytics.Analytics;
import com.google.zxing.integration.android.IntentIntegrator;

import java.util.ArrayList;

/**
 * Implements Handler.Callback so services can post fetch results to handleMessage,
 * LocationListener so location changes are delivered through TriggeringService, and
 * View.OnClickListener for the navigation drawer buttons.
 */
public class BaseActivity extends AppCompatActivity implements Handler.Callback, OnFragmentInteractionListener, LocationListener, View.OnClickListener {

    /**
     * Intent extra keys that the static start methods write and onCreate, handleMessage and
     * startFragmentWithNode read back; the writer and the reader must use the same constant.
     */
    private final static String ACTIVITY_PARENT_ID_EXTRA = "activityparentidextra";
    private final static String ACTIVITY_PARENT_NODE_ID_EXTRA = "activityparentnodeidextra";
    private final static String ACTIVITY_PARENT_NODE_EXTRA = "activityparentnodeextra";
    private final static String ACTIVITY_FRAGMENT_TO_START = "activityfragmentotstart";
    private final static String ACTIVITY_URL_TO_DISPLAY = "activityurltodisplay";
    private final static String ACTIVITY_SHOW_IN_MAPVIEW_FROM_START_EXTRA = "activityshowinmapviewfromstartextra";
    private static final String ACTIVITY_SHOW_INTERSTITIAL = "activityshowinterstitial";
    private static final String ACTIVITY_IS_FIRST = "activityisfirst";
    private static final String NODE_IN_BUNDLE = "nodeinbundle";
    /**
     * Written into the intent by startWithFragmentForResult, next to the request code passed to
     * startActivityForResult.
     */
    public static final String ACTIVITY_RETURN_REQUEST_CODE = "activityreturnrequestcode";
    public static final int REQUEST_WRITE_STORAGE_PERMISSION = 12345;
    /**
     * Request code used when the first activity asks for fine location; onRequestPermissionsResult
     * finds the location result by permission name, not by this code.
     */
    private final int REQUEST_LOCATION_PERMISSION = 54387;
    /**
     * Action of the local broadcast that NotificationBroadcastReceiver listens for; onResume adds
     * it to the filter together with the airplane-mode action.
     */
    public static final String NOTIFICATION_RECEIVED_ACTION = "NOTIFICATION_RECEIVED_ACTION";
    /**
     * Created lazily in onResume and reused, so onPause unregisters the same receiver instance
     * that was registered.
     */
    private IntentFilter notificationIntentFilter;
    private NotificationBroadcastReceiver notificationReceiver;
    /**
     * Current content fragment; null until one is displayed or when Reflection cannot build the
     * requested type; it receives forwarded activity results, permission results and distance
     * updates.
     */
    private BaseFragment fragment;
    /**
     * Node being shown, taken from saved state, the intent or the main fetch result; it is the
     * only value kept in onSaveInstanceState.
     */
    private Node parentNode;
    /**
     * Built in onCreate and replaced when navigation-drawer data arrives in handleMessage.
     */
    private ActionBarDrawerToggle actionBarDrawerToggle = null;
    /**
     * Set once the main fetch callback has run; until then onResume does not refresh category
     * data.
     */
    private boolean finishedLoading = false;
    private boolean isFirstActivity = false;
    /**
     * Passed to Ads.showAds so a recreated activity can be told apart from a fresh start.
     */
    private boolean isRestartingFromConfigChange = false;
    /**
     * URL to show in a WebviewFragment; read from the intent only when no node was restored.
     */
    private String url;

    /**
     * Order matters: layout and colours first, then the choice of content, then drawer setup, then
     * first-launch prompts, which can show dialogs over the loading dialog.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_node);

        BarzApplication.sendErrorReportIfExists(getApplicationContext());

        findViewById(R.id.fragment_wrapper).setBackgroundColor(UI.getMainAppColor());
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Title stays empty until a fragment sends UPDATE_ACTIONBAR_TEXT.
        setTitle("");

        toolbar.setBackgroundColor(UI.getMainAppColor());
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(UI.getActionBarColorDrawable());
        }
        // On API 21 and above, the status bar gets the main colour darkened with factor 0.8;
        // setStatusBarColor only takes effect with system-bar backgrounds drawn and translucent
        // status cleared.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int scrimColor = UI.darkenColor(UI.getMainAppColor(), 0.8f);
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(scrimColor);
        }

        // These stay null when a node was restored, but then parentNode is non-null, so the -1
        // comparisons below are only reached after the intent branch has set them, and unboxing
        // never meets null.
        Integer parentId = null;
        Integer parentNodeId = null;
        String fragmentOfTypeToStart = getIntent().getStringExtra(ACTIVITY_FRAGMENT_TO_START);

        // A saved node means the activity is being recreated, for example after rotation. In that
        // case the intent extras other than the fragment type are skipped, and the flag tells
        // Ads.showAds that this is a restart.
        if ((savedInstanceState != null) && savedInstanceState.containsKey(NODE_IN_BUNDLE)) {
            this.parentNode = (Node) savedInstanceState.getSerializable(NODE_IN_BUNDLE);
            isRestartingFromConfigChange = true;
        }

        Intent initiatingIntent = getIntent();
        if (parentNode == null) { // they may have specified the ID instead!
            // -1 is the default and marks an id that was not given.
            parentId = initiatingIntent.getIntExtra(ACTIVITY_PARENT_ID_EXTRA, -1);
            parentNodeId = initiatingIntent.getIntExtra(ACTIVITY_PARENT_NODE_ID_EXTRA, -1);
            this.parentNode = (Node) initiatingIntent.getSerializableExtra(ACTIVITY_PARENT_NODE_EXTRA);
            this.url = initiatingIntent.getStringExtra(ACTIVITY_URL_TO_DISPLAY);
        }

        // Content source precedence: fragment type, then URL, then node, then ids. For example,
        // startWithFragment with a node gives the node straight to the fragment and no fetch is
        // started.
        boolean startingFromaFragment = Strings.isNotEmpty(fragmentOfTypeToStart);

        if (startingFromaFragment) {
            this.fragment = Reflection.getFragment(fragmentOfTypeToStart);
            // An unknown fragment type gives null here; the dialog's OK button closes the
            // activity.
            if (this.fragment == null) {
                DialogManager.showOkDialog(this, R.string.base_activity_error_displaying_data, false, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                }, true);
            } else {
                // A node is preferred over the parent id; the parent node id is not used when
                // starting a named fragment.
                if (this.parentNode != null) {
                    fragment.setNode(this.parentNode);
                } else if (parentId != -1) {
                    fragment.setNode(parentId);
                }
                // startWithFragment puts no FRAGMENT_BUNDLE, so the fragment receives null in that
                // case.
                Bundle fragmentBundle = getIntent().getBundleExtra(BaseFragment.FRAGMENT_BUNDLE);
                fragment.setBundle(fragmentBundle);
                displayFragment(fragment);
            }
        } else if (Strings.isNotEmpty(this.url)) {
            // The URL goes to the fragment under WebviewFragment.URL_KEY.
            Bundle urlBundle = new Bundle();
            urlBundle.putString(WebviewFragment.URL_KEY, this.url);
            fragment = new WebviewFragment();
            fragment.setBundle(urlBundle);
            displayFragment(fragment);
        } else if (this.parentNode != null) {
            // The loading dialog's runnable ends the activity; the fetch result returns to
            // handleMessage with SHOW_NODE_IN_FRAGMENT.
            DialogManager.showLoadingDialog(this, R.string.loading, Intents.getEndActivityRunnable(this), true, true);
            DataFetchService.start(this, this, this.parentNode, BaseService.DATA_CALLBACK_ACTION_SHOW_NODE_IN_FRAGMENT);
        } else if ((parentId == -1) && (parentNodeId == -1)) { // if it is still -1, we are in bad shape. Bail.
            DialogManager.showOkDialog(this, R.string.could_not_load_content, false, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            }, true);
        } else {
            // At least one id is known here. For example, startWithNodeId(ctx, 42, false) gives
            // parentId -1 and parentNodeId 42, and both values are passed to the fetch.
            DialogManager.showLoadingDialog(this, R.string.loading, Intents.getEndActivityRunnable(this), true, true);
            DataFetchService.start(this, this, parentId, parentNodeId, BaseService.DATA_CALLBACK_ACTION_SHOW_NODE_IN_FRAGMENT);
        }

        // Initial drawer setup; handleMessage replaces the toggle once navigation-drawer data
        // arrives.
        actionBarDrawerToggle = NavigationDrawer.setupNavigationDrawer(this, this);

        TriggeringService.updateTheToolbarIcon(this);
        NavigationDrawer.setupTheNavDrawerTriggeringButton(this, this);

        // Read after the content has started; only the first activity asks for location and runs
        // the rate-app sequence.
        isFirstActivity = getIntent().getBooleanExtra(ACTIVITY_IS_FIRST, false);

        if (isFirstActivity) {
            // The answer arrives in onRequestPermissionsResult.
            Permissions.requestPermissions(this, Manifest.permission.ACCESS_FINE_LOCATION, R.string.permissions_explanation_gps, REQUEST_LOCATION_PERMISSION);
            Rate.showAppRateSequence(this);
        }
    }

    /**
     * When the results contain fine location, a grant starts the triggering fetch and nothing is
     * forwarded to the fragment. Otherwise, including the empty arrays of a cancelled request, the
     * results go to the current fragment if there is one. For example, a fragment asking for
     * storage is forwarded its result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        int indexOfLocationRequestInPermissionsResult = -1;
        // Stops at the first location entry; its index selects the matching grant result.
        for (int i = 0; i <= permissions.length - 1; i++) {
            if (Manifest.permission.ACCESS_FINE_LOCATION.equals(permissions[i])) {
                indexOfLocationRequestInPermissionsResult = i;
                break;
            }
        }

        if (indexOfLocationRequestInPermissionsResult >= 0) {
            if (grantResults[indexOfLocationRequestInPermissionsResult] == PackageManager.PERMISSION_GRANTED) {
                TriggeringNodeFetchService.start(this, getApplicationContext());
            }
        } else if (fragment != null) {
            fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Each stored message is shown once: the text is cleared and the status-bar notification
     * removed before the dialog opens, so a second call from the receiver or handleMessage finds
     * nothing.
     */
    private void showPushNotificationMessage() {
        String pushNotificationMessage = Prefs.getString(Prefs.KEYS.PUSH_NOTIFICATION_TEXT);
        if (Strings.isNotEmpty(pushNotificationMessage)) {
            Prefs.setPref(Prefs.KEYS.PUSH_NOTIFICATION_TEXT, "");
            Prefs.removePref(Prefs.KEYS.PUSH_NOTIFICATION_TEXT);
            GcmBroadcastReceiver.removeNotification(this);
            DialogManager.showOkDialog(this, getString(R.string.notification_title), pushNotificationMessage, true, null, null, null, null, true, true);
        }
    }

    /**
     * Results other than RESULT_OK are dropped and not forwarded. With a fragment present, the
     * fragment gets every OK result; without one, only a barcode-scan result is handled here.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (Activity.RESULT_OK == resultCode) {
            if (fragment != null) {
                fragment.onActivityResult(requestCode, resultCode, data);
            } else if (requestCode == IntentIntegrator.REQUEST_CODE) {
                String cardCode = LoyaltyCardFragment.getQrResult(requestCode, resultCode, data);

                if (Strings.isNotEmpty(cardCode)) {
                    // The scanned code is stored under this preference key for handling elsewhere;
                    // an empty result stores nothing.
                    Prefs.setPref("UNPROCESSED_QR_CODE", cardCode);
                }
            }
        }
    }

    /**
     * Builds a map fragment with the node's map locations, or a fragment of the node's TYPE,
     * replaces this.fragment with it and passes dataStatus, which handleMessage takes from m.arg2.
     * Ads are shown after the fragment is displayed.
     */
    private void startFragmentWithNode(Node node, boolean showOnMap, int dataStatus) {
        if (showOnMap) {
            fragment = new GoogleMapsFragment();
            fragment.setNode(node);
            ((GoogleMapsFragment) fragment).addLocations(node.getNodesToShowOnMap(this));
        } else {
            fragment = Reflection.getFragment(node.getValue(NodeKeys.NODE_KEY.TYPE));
            fragment.setNode(node);
        }
        fragment.setDataStatus(dataStatus);
        displayFragment(fragment);

        // Defaults to true; only the five- and six-argument startWithNodeId methods set this
        // extra.
        boolean showInterstitial = getIntent().getBooleanExtra(ACTIVITY_SHOW_INTERSTITIAL, true);
        Ads.showAds(this, node, isRestartingFromConfigChange, showInterstitial);
    }

    /**
     * Accepts any Fragment. For a BaseFragment the toolbar may be hidden, and it is not shown
     * again here, and the fragment title becomes the transaction tag; other fragments get the tag
     * "". Nothing is added to the back stack.
     */
    private void displayFragment(Fragment f) {
        String fragmentTitle = "";
        boolean fragmentIsBaseFragment = (f instanceof BaseFragment);

        if (fragmentIsBaseFragment) {

            // hide the actionbar if the fragment asks for it
            if (((BaseFragment) f).shouldHideToolbar()) {
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    actionBar.hide();
                }
            }

            fragmentTitle = ((BaseFragment) f).getTitle();
        }

        // Skipped while finishing. commitAllowingStateLoss lets this run from async callbacks
        // after the state has been saved, and any IllegalStateException that still occurs drops
        // the fragment change.
        if (!isFinishing()) {
            try {
                getSupportFragmentManager().beginTransaction().replace(R.id.fragment_wrapper, f, fragmentTitle).commitAllowingStateLoss();
            } catch (IllegalStateException ise) {
                // ignored
            }
        }
    }

    /**
     * m.arg1 carries success or failure, m.arg2 the data status, and the bundle carries the
     * callback action and RESULT_NODE, an ArrayList of nodes whose first element is used.
     */
    @Override
    public boolean handleMessage(Message m) {
        L.p("In BaseActivity handleMessage()");
        boolean success = (BaseService.DATA_RETRIEVE_SUCCESS == m.arg1);
        Bundle bundle = m.getData();
        int resultCallbackAction = bundle.getInt(BaseService.RESULT_CALLBACK_ACTION);
        // Intent flag requesting the map view; false when the extra is absent.
        boolean showInMapView = getIntent().getBooleanExtra(ACTIVITY_SHOW_IN_MAPVIEW_FROM_START_EXTRA, false);

        if (success) {
            @SuppressWarnings("unchecked")
            // since it is an ArrayList of Node objects
            ArrayList<Node> arrayList = (ArrayList<Node>) bundle.getSerializable(BaseService.RESULT_NODE);

            if (BaseService.DATA_CALLBACK_ACTION_SHOW_NODE_IN_FRAGMENT == resultCallbackAction) { // main data fetch

                L.p("In BaseActivity handleMessage() for main data fetch");
                try {
                    // A null or empty list throws and is caught, so parentNode keeps its earlier
                    // value, such as the node passed in the intent.
                    parentNode = arrayList.get(0);
                } catch (Exception e) {
                    L.p("In handleMessage(), no parentNode returned! " + e.getMessage());
                }

                if (parentNode == null) {
                    DialogManager.removeAllDialogs();
                    DialogManager.showOkDialogAndClose(this, R.string.could_not_load_content, false, true);
                } else {
                    // On a reload through reloadWithNode, the fragment on screen is removed before
                    // its replacement is built.
                    if (fragment != null) {
                        getSupportFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
                        DialogManager.removeAllDialogs();
                    }

                    // A category whose default display matches the map sort key always opens on
                    // the map, whatever the intent flag says. The type check ignores case, so
                    // "Category" also matches.
                    if ("category".equalsIgnoreCase(parentNode.getValue(NodeKeys.NODE_KEY.TYPE)) && Sort.SORT_ORDER.MAP.getJsonKey().equalsIgnoreCase(parentNode.getValue(NodeKeys.NODE_KEY.SORT_DEFAULT_DISPLAY))) {
                        startFragmentWithNode(parentNode, true, m.arg2);
                    } else {
                        startFragmentWithNode(parentNode, showInMapView, m.arg2);
                    }

                }

                // start the services running
                finishedLoading = true;
                // Services start after every successful main fetch, including reloads and the case
                // where no node was found.
                UpdatedNodeService.start(this);
                ConfigDumpService.start(this);
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    TriggeringNodeFetchService.start(this, getApplicationContext());
                }

                showPushNotificationMessage();

                // On the first activity the registration form takes priority; update options show
                // only when the form is not shown.
                if (isFirstActivity) {
                    boolean showingRegform = Regform.show(this);

                    if (!showingRegform) {
                        AppUpdate.showUpdateOptions(this);
                    }
                }
                // Removed once Regform.show has read it, so no prompt follows the welcome screens.
                Prefs.removePref(Prefs.KEYS.BASE_ACTIVITY_AFTER_WELCOME_SCREEN);
            } else if (BaseService.DATA_CALLBACK_ACTION_SHOW_NODE_IN_NAVIGATION_DRAWER == resultCallbackAction) { // nav drawer
                L.p("In BaseActivity handleMessage() for nav drawer");

                // Stays null if the list is null or empty; the drawer is then hidden.
                Node navigationNode = null;

                try {
                    navigationNode = arrayList.get(0);
                } catch (Exception e) {
                    L.p("In handleMessage(), no navNode returned! " + e.getMessage());
                }

                if (navigationNode == null) {
                    NavigationDrawer.hideNavigationDrawer(this);
                } else {
                    // The drawer is rebuilt from the node's content nodes, and the new toggle
                    // replaces the one built in onCreate.
                    actionBarDrawerToggle = NavigationDrawer.setupNavigationDrawer(this, this, navigationNode.getAllContentNodes());
                }
            } else if (BaseService.DATA_CALLBACK_ACTION_NOTIFY_TRIGGER_SERVICE == resultCallbackAction) { // triggering
                // Result of the triggering service started from onLocationChanged; only the
                // toolbar icon and drawer button are refreshed.
                L.p("In BaseActivity handleMessage() for triggering");
                TriggeringService.updateTheToolbarIcon(this);
                NavigationDrawer.setupTheNavDrawerTriggeringButton(this, this);
            }
        } else { // something went wrong :(
            // Only main-content and navigation-drawer failures are handled. Try again calls
            // recreate, which keeps parentNode through onSaveInstanceState when it was set; cancel
            // finishes.
            if (BaseService.DATA_CALLBACK_ACTION_SHOW_NODE_IN_FRAGMENT == resultCallbackAction) {
                DialogManager.removeAllDialogs();

                Runnable okRunnable = new Runnable() {

                    @Override
                    public void run() {
                        recreate();
                    }
                };

                Runnable cancelRunnable = new Runnable() {

                    @Override
                    public void run() {
                        finish();
                    }
                };

                DialogManager.showTwoOptionDialog(this, R.string.uhoh, R.string.no_internet, false, R.string.try_again, R.string.cancel, okRunnable, cancelRunnable, true);
            } else if (BaseService.DATA_CALLBACK_ACTION_SHOW_NODE_IN_NAVIGATION_DRAWER == resultCallbackAction) {
                NavigationDrawer.hideNavigationDrawer(this);
            }
        }

        // Returning false tells the Handler that the message was not fully handled, so its own
        // handleMessage also runs.
        return false;
    }

    @Override
    public void onFragmentInteraction(int action, Object data) {

        switch (action) {
            case FRAGMENT_ACTIVITY_ACTION.UPDATE_ACTIONBAR_TEXT:
                setTitle(data.toString());
                break;
            case FRAGMENT_ACTIVITY_ACTION.SHOW_NODE_CLICK:
                Node node = (Node) data;
                // The node decides what selecting it does; a null runnable means there is nothing
                // to run here.
                Runnable displayNode = node.doWhenSelected(BaseActivity.this);
                if (displayNode != null) {
                    runOnUiThread(displayNode);
                }
                break;
            case FRAGMENT_ACTIVITY_ACTION.DISPLAY_ACTIONBAR:
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    // Accepts a Boolean or the string "true"; any other value hides the action
                    // bar.
                    boolean displayIt = Boolean.parseBoolean(data.toString());
                    if (displayIt) {
                        actionBar.show();
                    } else {
                        actionBar.hide();
                    }

                }
                break;
            case FRAGMENT_ACTIVITY_ACTION.HIDE_DIALOGS:
                DialogManager.removeAllDialogs();
                break;
            // Opens a new BaseActivity instead of swapping fragments. A string is parsed as a
            // parent id, not a node id, and a non-numeric string throws NumberFormatException.
            case FRAGMENT_ACTIVITY_ACTION.SHOW_IN_MAP:
                if (data instanceof Node) {
                    startWithNode(this, (Node) data, true);
                } else if (data instanceof String) {
                    startWithId(this, Integer.parseInt(data.toString()), true);
                }
                break;
            case FRAGMENT_ACTIVITY_ACTION.SHOW_DIALOG:
                // Registering the dialog lets HIDE_DIALOGS and removeAllDialogs close it later.
                if (data instanceof Dialog) {
                    Dialog dToShow = (Dialog) data;
                    dToShow.show();
                    DialogManager.addDialog(dToShow);
                }
                break;
            case FRAGMENT_ACTIVITY_ACTION.SHOW_FRAGMENT:
                if (data instanceof Fragment) {
                    // The fragment is displayed but this.fragment is not updated, so forwarded
                    // results and distance updates keep going to the previous fragment.
                    displayFragment((Fragment) data);
                }
                break;
        }

    }

    /**
     * Restarts the main fetch without a loading dialog; handleMessage then removes the current
     * fragment and shows the new one.
     */
    public void reloadWithNode(Node node) {
        this.parentNode = node;
        DataFetchService.start(this, this, this.parentNode, BaseService.DATA_CALLBACK_ACTION_SHOW_NODE_IN_FRAGMENT);
    }

    /**
     * The parent id is set to -1 explicitly; onCreate uses the serialized node and fetches by it.
     */
    public static void startWithNode(Context context, Node node, boolean showInMap) {
        Intent i = new Intent(context, BaseActivity.class);
        i.putExtra(ACTIVITY_PARENT_NODE_EXTRA, node);
        i.putExtra(ACTIVITY_SHOW_IN_MAPVIEW_FROM_START_EXTRA, showInMap);
        i.putExtra(ACTIVITY_PARENT_ID_EXTRA, -1);
        context.startActivity(i);
    }

    /**
     * Only the parent id is set, so onCreate fetches with parentNodeId -1.
     */
    public static void startWithId(Context context, int id, boolean showInMap) {
        Intent i = new Intent(context, BaseActivity.class);
        i.putExtra(ACTIVITY_PARENT_ID_EXTRA, id);
        i.putExtra(ACTIVITY_SHOW_IN_MAPVIEW_FROM_START_EXTRA, showInMap);
        context.startActivity(i);
    }

    /**
     * Not marked as first; the interstitial defaults to shown because the extra is absent.
     */
    public static void startWithNodeId(Context context, int nodeId, boolean showInMap) {
        Intent i = new Intent(context, BaseActivity.class);
        i.putExtra(ACTIVITY_PARENT_NODE_ID_EXTRA, nodeId);
        i.putExtra(ACTIVITY_SHOW_IN_MAPVIEW_FROM_START_EXTRA, showInMap);
        context.startActivity(i);
    }

    /**
     * Opens the node without the map view and returns the result to the caller under requestCode.
     */
    public static void startWithNodeIdForResult(Activity activity, int nodeId, int requestCode) {
        Intent i = new Intent(activity, BaseActivity.class);
        i.putExtra(ACTIVITY_PARENT_NODE_ID_EXTRA, nodeId);
        i.putExtra(ACTIVITY_SHOW_IN_MAPVIEW_FROM_START_EXTRA, false);
        activity.startActivityForResult(i, requestCode);
    }

    /**
     * Starts normally without rebuilding the back stack.
     */
    public static void startWithNodeId(Context context, int nodeId, boolean showInMap, boolean isFirst, boolean showInterstitial) {
        startWithNodeId(context, nodeId, showInMap, isFirst, showInterstitial, false);
    }

    /**
     * When forceRecreateBackstack is set and a home node id is stored, the home node activity,
     * marked as first, is placed beneath the requested one. For example, home 7 and node 42 give
     * the stack 7 then 42, so back from 42 returns to 7. Without a stored id the request falls
     * back to a plain start.
     */
    public static void startWithNodeId(Context context, int nodeId, boolean showInMap, boolean isFirst, boolean showInterstitial, boolean forceRecreateBackstack) {
        Intent i = new Intent(context, BaseActivity.class);
        i.putExtra(ACTIVITY_PARENT_NODE_ID_EXTRA, nodeId);
        i.putExtra(ACTIVITY_SHOW_IN_MAPVIEW_FROM_START_EXTRA, showInMap);
        i.putExtra(ACTIVITY_IS_FIRST, isFirst);
        i.putExtra(ACTIVITY_SHOW_INTERSTITIAL, showInterstitial);
        if (!forceRecreateBackstack) {
            context.startActivity(i);
        } else {
            int homeNodeId = Prefs.getInt(ConfigDumpService.CMS_CONFIG.HOME_NODE_ID.beNm(), -1);
            if (-1 != homeNodeId) {
                Intent navIntent = new Intent(context, BaseActivity.class);
                navIntent.putExtra(ACTIVITY_PARENT_NODE_ID_EXTRA, homeNodeId);
                navIntent.putExtra(ACTIVITY_IS_FIRST, true);

                TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
                stackBuilder.addNextIntent(navIntent);
                stackBuilder.addNextIntent(i);
                stackBuilder.startActivities();
            } else {
                context.startActivity(i);
            }
        }
    }

    /**
     * Shows the interstitial by default.
     */
    public static void startWithNodeId(Context context, int nodeId, boolean showInMap, boolean isFirst) {
        startWithNodeId(context, nodeId, showInMap, isFirst, true);
    }

    /**
     * Both ids are passed on to DataFetchService by onCreate when no node is given.
     */
    public static void startWithIdOrNodeId(Context context, int id, int nodeId, boolean showInMap) {
        Intent i = new Intent(context, BaseActivity.class);
        i.putExtra(ACTIVITY_PARENT_ID_EXTRA, id);
        i.putExtra(ACTIVITY_PARENT_NODE_ID_EXTRA, nodeId);
        i.putExtra(ACTIVITY_SHOW_IN_MAPVIEW_FROM_START_EXTRA, showInMap);
        context.startActivity(i);
    }

    /**
     * No FRAGMENT_BUNDLE is added, so the fragment receives a null bundle.
     */
    public static void startWithFragment(Context context, String fragmentOfThisTypeToStart) {
        Intent i = new Intent(context, BaseActivity.class);
        i.putExtra(ACTIVITY_FRAGMENT_TO_START, fragmentOfThisTypeToStart);
        context.startActivity(i);
    }

    public static void startWithFragmentForResult(Activity activity, String fragmentOfThisTypeToStart, int requestCode) {
        startWithFragmentForResult(activity, fragmentOfThisTypeToStart, requestCode, null);
    }

    /**
     * The request code is sent both as an extra and to startActivityForResult; fragmentBundle may
     * be null.
     */
    public static void startWithFragmentForResult(Activity activity, String fragmentOfThisTypeToStart, int requestCode, Bundle fragmentBundle) {
        Intent i = new Intent(activity, BaseActivity.class);
        i.putExtra(BaseFragment.FRAGMENT_BUNDLE, fragmentBundle);
        i.putExtra(ACTIVITY_FRAGMENT_TO_START, fragmentOfThisTypeToStart);
        i.putExtra(ACTIVITY_RETURN_REQUEST_CODE, requestCode);
        activity.startActivityForResult(i, requestCode);
    }

    /**
     * onCreate gives the node straight to the named fragment, so no fetch runs.
     */
    public static void startWithFragment(Context context, String fragmentOfThisTypeToStart, Node node) {
        Intent i = new Intent(context, BaseActivity.class);
        i.putExtra(ACTIVITY_FRAGMENT_TO_START, fragmentOfThisTypeToStart);
        i.putExtra(ACTIVITY_PARENT_NODE_EXTRA, node);
        context.startActivity(i);
    }

    /**
     * The screen is logged only when a name is given; the URL is shown in a WebviewFragment.
     */
    public static void startWithUrl(Context context, String url, String screenName) {
        if (Strings.isNotEmpty(screenName)) {
            Analytics.logScreen(context, screenName);
        }
        Intent i = new Intent(context, BaseActivity.class);
        i.putExtra(ACTIVITY_URL_TO_DISPLAY, url);
        context.startActivity(i);
    }

    /**
     * The drawer toggle handles the home button first; other items fall through to the default
     * handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (actionBarDrawerToggle != null && actionBarDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * No menu items are inflated; returning true still lets the menu be shown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        return true;
    }

    /**
     * Undoes the registrations made in onResume.
     */
    @Override
    protected void onPause() {
        super.onPause();
        TriggeringService.removeLocationListener(this);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(notificationReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        TriggeringService.addLocationListener(this);
        TriggeringService.updateTheToolbarIcon(this);
        NavigationDrawer.setupTheNavDrawerTriggeringButton(this, this);

        // refresh the category's data on resume when it asks for it
        if ((parentNode instanceof CategoryNode) && finishedLoading && ((CategoryNode) parentNode).shouldRefreshOnResume()) {
            new LinkNode.BookmarksFetcher(this, true).execute();
        }

        // One receiver and one filter are reused across resume cycles.
        if (null == notificationReceiver) {
            notificationReceiver = new NotificationBroadcastReceiver();
        }
        if (null == notificationIntentFilter) {
            notificationIntentFilter = new IntentFilter(NOTIFICATION_RECEIVED_ACTION);
            notificationIntentFilter.addAction(Intent.ACTION_AIRPLANE_MODE_CHANGED);
        }
        LocalBroadcastManager.getInstance(this).registerReceiver(notificationReceiver, notificationIntentFilter);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the node is saved. The fragment-type extra is always re-read from the intent, and the
        // id and URL extras when no node was saved.
        if (this.parentNode != null) {
            outState.putSerializable(NODE_IN_BUNDLE, this.parentNode);
        }
    }

    /**
     * Syncs the drawer indicator after the activity state has been restored.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        if (actionBarDrawerToggle != null) {
            actionBarDrawerToggle.syncState();
        }
    }

    @Override
    public void onBackPressed() {
        // With exactly one back-stack entry the activity finishes instead of popping that entry;
        // any other count gets the default handling.
        if (getSupportFragmentManager().getBackStackEntryCount() == 1) {
            finish();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Action codes for onFragmentInteraction; each value is distinct, from 1 to 7.
     */
    public static class FRAGMENT_ACTIVITY_ACTION {
        public static final int UPDATE_ACTIONBAR_TEXT = 1;
        public static final int SHOW_NODE_CLICK = 2;
        public static final int DISPLAY_ACTIONBAR = 3;
        public static final int HIDE_DIALOGS = 4;
        public static final int SHOW_IN_MAP = 5;
        public static final int SHOW_DIALOG = 6;
        public static final int SHOW_FRAGMENT = 7;
    }

    /**
     * Restarts the triggering calculation when the location is new, when there is nothing to
     * compare it with, or when a recalculation was forced.
     */
    @Override
    public void onLocationChanged(Location location) {
        Location lastKnowLoc = TriggeringService.getLastKnownUserLocation();

        // This is only true when providers exist and both locations are known. If any of these is
        // missing, the update always goes ahead.
        boolean locationsAreComparable = (0 != TriggeringService.getLocationProviderCount()) && (location != null) && (lastKnowLoc != null);

        // a forced triggering calculation goes ahead even if the location has not changed
        boolean shouldUpdate = true;
        if (locationsAreComparable) {
            shouldUpdate = false;

            if (TriggeringService.shouldForceTriggeringNodeCalc()) {
                // The force flag is reset here, so a forced recalculation happens once.
                TriggeringService.setForceTriggeringNodeCalc(false);
                shouldUpdate = true;
            } else {
                double latLastKnow = lastKnowLoc.getLatitude();
                double lonLastKnow = lastKnowLoc.getLongitude();
                double latNew = location.getLatitude();
                double lonNew = location.getLongitude();
                // Coordinates are compared exactly. For example, a latitude moving from 10.0 to
                // 10.0000001 counts as a change.
                if ((latLastKnow != latNew) || (lonLastKnow != lonNew)) {
                    shouldUpdate = true;
                }
            }
        }
        if (shouldUpdate) {
            // The location is stored before the service starts; its result returns to
            // handleMessage as NOTIFY_TRIGGER_SERVICE.
            TriggeringService.setLastKnownUserLocation(location);
            TriggeringService.start(this, this, BaseService.DATA_CALLBACK_ACTION_NOTIFY_TRIGGER_SERVICE);

            // refresh distances
            if (fragment != null) {
                fragment.updateDistances(this);
            }
        }
    }

    @Override
    public void onProviderEnabled(String provider) {
        // The provider set kept by TriggeringService supplies the count used in onLocationChanged.
        TriggeringService.addLocationProvider(provider);
    }

    @Override
    public void onProviderDisabled(String provider) {
        TriggeringService.removeLocationProvider(provider);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onClick(View view) {
        // Handles the navigation drawer's config, info and triggering buttons; other views do
        // nothing.
        int viewId = view.getId();
        if (viewId == R.id.navigation_drawer_config_button) {
            Toast.makeText(this, "config", Toast.LENGTH_SHORT).show();
        } else if (viewId == R.id.navigation_drawer_info_button) {
            LinkNode.openInfoNode(this);
        } else if (viewId == R.id.navigation_drawer_triggering_button) {
            Object tag = view.getTag();
            // The triggering button carries its action as a Runnable tag; posting it runs it after
            // the current click has been handled.
            if (tag instanceof Runnable) {
                view.post((Runnable) tag);
            }
        }
    }

    /**
     * A non-static inner class, so it can call the activity's showPushNotificationMessage; any
     * matching broadcast shows the stored text if there is one.
     */
    public class NotificationBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            showPushNotificationMessage();
        }
    }
}

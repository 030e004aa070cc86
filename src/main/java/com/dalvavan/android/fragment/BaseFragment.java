/*
 * Fragment that shows one Node, which is set by callers or restored from saved state as a
 * Serializable, and asks the node to build its own detail view into fragment_wrapper. The host
 * context must implement OnFragmentInteractionListener; it is told to show the action bar and set
 * its title on attach, and to hide dialogs once the view exists. The options menu adds calendar,
 * share, search and developer-refresh items depending on the node and preferences, and
 * onOptionsItemSelected matches taps against the stored MenuItem references. Clicks on views run
 * any Runnable kept in the view's tag.
 */
package com.dalvavan.android.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalvavan.android.R;
import com.dalvavan.android.activity.BaseActivity;
import com.dalvavan.android.database.BarzDbAdapter;
import com.dalvavan.android.interfaces.OnFragmentInteractionListener;
import com.dalvavan.android.node.LinkNode;
import com.dalvavan.android.node.Node;
import com.dalvavan.android.node.NodeCache;
import com.dalvavan.android.node.NodeKeys;
import com.dalvavan.android.service.TriggeringService;
import com.dalvavan.android.util.Dates;
import com.dalvavan.android.util.Intents;
import com.dalvavan.android.util.Prefs;
import com.dalvavan.android.util.Strings;
import com.dalvavan.android.util.analytics.Analytics;

public class BaseFragment extends Fragment implements View.OnClickListener {
	public static boolean isShowingInterstitial=false;
	private static final String NODE_INSTANCE = "nodeinstance";

	public final String FRAGMENT_NAME = "Base";
	public static final String FRAGMENT_BUNDLE="fragment_bundle";

	protected OnFragmentInteractionListener mListener;
	protected Node node;
	protected Bundle bundle;

	protected MenuItem showAddToCalendarItem=null;
	/**
	 * These ids are given to menu.add, and the findItem checks against them stop duplicate items
	 * when the menu is rebuilt.
	 */
	protected final int showAddToCalendarItemId=1001;

	protected MenuItem shareMenuItem=null;
	protected final int shareMenuItemId=1002;

	protected MenuItem refreshNodeMenuItem=null;
	protected final int refreshNodeMenuItemId=1003;

	protected MenuItem openSearch;

	public void setNode(Node node) {
		this.node = node;
	}
	/**
	 * Looks the node up by its database _id on the calling thread. An invalid or unknown id leaves
	 * node null.
	 */
	public void setNode(int nodeId) {
		setNode(BarzDbAdapter.getNode(getActivity(), nodeId));
	}

	/**
	 * Stored and returned only; no code here reads its value.
	 */
	private int dataStatus=0;
	public void setDataStatus(int dataStatus) {
		this.dataStatus = dataStatus;
	}
	public int getDataStatus() {
		return dataStatus;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// onAttach runs before onCreate, so a node restored here arrives too late for the
		// action-bar title set in onAttach.
		if (savedInstanceState != null && savedInstanceState.containsKey(NODE_INSTANCE)) {
			this.node = (Node) savedInstanceState.getSerializable(NODE_INSTANCE);
		}
		if (null != node) {
			Analytics.logScreen(getContext(), node.getLogString());
		}
	}

	public void setBundle(Bundle bundle) {
		this.bundle = bundle;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putSerializable(NODE_INSTANCE, this.node);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_base, container, false);
		ViewGroup topWrapper = (ViewGroup) rootView.findViewById(R.id.fragment_wrapper);

		if(null!=this.node) {
			// With no node, the wrapper stays as inflated from fragment_base.
			this.node.getDetailView(getActivity(), this, topWrapper, this);
		}

		// mListener is set in onAttach, which precedes onCreateView, so it is non-null here.
		mListener.onFragmentInteraction(BaseActivity.FRAGMENT_ACTIVITY_ACTION.HIDE_DIALOGS, null);

		return rootView;
	}

	/**
	 * Runs the Runnable stored in the tapped view's tag, if any.
	 */
	@Override
	public void onClick(View vw) {
		Object o = vw.getTag();
		if (null != o && o instanceof Runnable) {
			// post defers the Runnable until after the current click has finished being handled on
			// the UI thread.
			vw.post((Runnable) o);
		}
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		if (!(context instanceof OnFragmentInteractionListener)) {
			throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
		}
		// Cleared again in onDetach, so it is only usable between attach and detach.
		mListener = (OnFragmentInteractionListener) context;
		mListener.onFragmentInteraction(BaseActivity.FRAGMENT_ACTIVITY_ACTION.DISPLAY_ACTIONBAR, Boolean.TRUE);
		if(null!=node) {
			String title = this.node.getValue(NodeKeys.NODE_KEY.TITLE);
			if (Strings.isNotEmpty(title)) {
				mListener.onFragmentInteraction(BaseActivity.FRAGMENT_ACTIVITY_ACTION.UPDATE_ACTIONBAR_TEXT, title);
			}
		}
	}

    public boolean shouldHideToolbar() {
        return true;
    }

	/**
	 * Shows the distance to this fragment's node, or hides it when the user's location is unknown.
	 */
	public void updateDistances(Activity act) {
		if (act == null) {
			return;
		}

		// The distance row is hidden when no user location is known and shown with a formatted
		// distance otherwise.
		if (null == TriggeringService.getLastKnownUserLocation()) {
			View view = act.findViewById(R.id.node_base_distance_wrapper);
			if (view != null) {
				view.setVisibility(View.GONE);
			}
		} else {
			View view = act.findViewById(R.id.node_base_distance_wrapper);
			if (view != null) {
				view.setVisibility(View.VISIBLE);
				TextView distancePlaceholder = (TextView) view.findViewById(R.id.node_base_distance_text);
				if (distancePlaceholder != null) {

					String distanceInString = TriggeringService.getDistanceInUserFriendlyString(act, this.node);

					distancePlaceholder.setText(distanceInString);
				}
			}
		}
		// Redraws the whole content view so the visibility or text change shows up.
		act.findViewById(android.R.id.content).invalidate();
	}

	public String getTitle() {
		String title="Unnamed Fragment";
		if(null!=node) {
			String nodeTitle = this.node.getValue(NodeKeys.NODE_KEY.TITLE);
			if (Strings.isNotEmpty(nodeTitle)) {
				title = nodeTitle;
			}
		}
		return title;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mListener = null;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		if(null!=this.node && this.node.isOccurrable() && menu.findItem(showAddToCalendarItemId)==null) {
			showAddToCalendarItem = menu.add(0, showAddToCalendarItemId, 0, R.string.add_to_calendar_menu);
		}
		// Every fragment except SearchFragment gets the search item.
		if(!(this instanceof SearchFragment)) {
			inflater.inflate(R.menu.menu_list_search, menu);
			openSearch = menu.findItem(R.id.search);
		}
        if(null!=this.node && this.node.isShareable() && menu.findItem(shareMenuItemId)==null) {
            inflater.inflate(R.menu.menu_share, menu);
            shareMenuItem = menu.findItem(R.id.action_share);
        }

		if(Prefs.getBoolean(Prefs.KEYS.ENABLE_DEV_MODE)) {
			refreshNodeMenuItem = menu.add(0, refreshNodeMenuItemId, 0, R.string.refresh_node);
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The search branch does not return, so it continues to the refresh check and then to
		// super.
		if(item.equals(showAddToCalendarItem)) {
			Dates.addEventToCalendar(getActivity(), this.node);
			return true;
		} else if(item.equals(shareMenuItem)) {
            Intents.getShareNodeRunnable(getActivity(), this.node, true);
			return true;
		} else if(item.equals(openSearch)) {
            BaseActivity.startWithFragment(getActivity(), LinkNode.LINK_TYPES.SEARCH.name());
        }
		// Drops the node from NodeCache and the database before reopening it by node id, then
		// finishes this activity. This way the new screen cannot load the old copy from either
		// store.
		if(item.equals(refreshNodeMenuItem)) {
			if(null!=this.node) {
				NodeCache.removeNode(this.node);
				BarzDbAdapter.deleteNodeUsingNodeId(getContext(), this.node.getNodeId());
				BaseActivity.startWithNodeId(getContext(), this.node.getNodeId(), false);
			}
			getActivity().finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    }
}

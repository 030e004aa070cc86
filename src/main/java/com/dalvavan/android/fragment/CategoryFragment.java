package com.dalvavan.android.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AbsListView.RecyclerListener;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.dalvavan.android.R;
import com.dalvavan.android.activity.BaseActivity;
import com.dalvavan.android.database.BarzDbAdapter;
import com.dalvavan.android.node.CategoryNode;
import com.dalvavan.android.node.Node;
import com.dalvavan.android.service.BaseService;
import com.dalvavan.android.service.DataFetchService;
import com.dalvavan.android.service.TriggeringService;
import com.dalvavan.android.service.WeatherService;
import com.dalvavan.android.util.Dates;
import com.dalvavan.android.util.DialogManager;
import com.dalvavan.android.util.Intents;
import com.dalvavan.android.util.JSONObject;
import com.dalvavan.android.util.L;
import com.dalvavan.android.util.Sort;
import com.dalvavan.android.util.Sort.SORT_ORDER;
import com.dalvavan.android.util.Strings;
import com.dalvavan.android.util.UI.UI;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;

import static com.dalvavan.android.node.NodeKeys.NODE_KEY.AVAILABLE_DISPLAYS;
import static com.dalvavan.android.node.NodeKeys.NODE_KEY.CELL_DEFAULT_DISPLAY;
import static com.dalvavan.android.node.NodeKeys.NODE_KEY.CELL_DISPLAY_ORIGINAL_VALUE;
import static com.dalvavan.android.node.NodeKeys.NODE_KEY.CONTENTS;
import static com.dalvavan.android.node.NodeKeys.NODE_KEY.CONTENT_SORTS;
import static com.dalvavan.android.node.NodeKeys.NODE_KEY.NODE_ID;
import static com.dalvavan.android.node.NodeKeys.NODE_KEY.ONE_TIME_END;
import static com.dalvavan.android.node.NodeKeys.NODE_KEY.ONE_TIME_START;
import static com.dalvavan.android.node.NodeKeys.NODE_KEY.SORT_DEFAULT_DISPLAY;
import static com.dalvavan.android.node.NodeKeys.NODE_KEY.SORT_DEFAULT_DISPLAY_OVERRIDE;

/**
 * UI element that shows a listview of nodes in a content type of node that should be displayed as a category.
 *
 * @see com.dalvavan.android.fragment.BaseFragment
 */
public class CategoryFragment extends BaseFragment implements View.OnClickListener, DialogInterface.OnClickListener, Handler.Callback {

	/**
	 * Broadcast receiver that will handle background weather service updates and refresh the UI's weather reports
	 * accordingly.
	 */
	private class WeatherBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}


	/**
	 * Wrapper class that helps with managing a listview's contents.
	 */
	private class CategoryAdapter extends BaseAdapter {

		// Array of array of nodes to display, used to put multiple nodes in the same row to take advantage of UI cells.
		final ArrayList<ArrayList<Node>> displayArray = new ArrayList<>();

		// Original node array provided to us, for caching reasons.
		final ArrayList<Node> nodes = new ArrayList<>();

		// Local cache of context object so we don't have to lookup this twice.
		final Context context;

		// Cache instance of context's layout inflater.
		final LayoutInflater inflater;

		// Instance of the local on click listener all nodes use.
		final OnClickListener listener;


		/**
		 * Constructor.
		 *
		 * @param context the calling UI context.
		 * @param listener on click listener to use when anything is on clicked in the newly created UI elements.
		 * @param displayNodes list of initial nodes to display.
		 */
		CategoryAdapter(Context context, OnClickListener listener, ArrayList<Node> displayNodes) {
			this.context = context;
			this.listener = listener;
			nodes.addAll(displayNodes);
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			// Take the nodes we were given and convert into a 2d array that describes the nodes that should live
			// inside the same row.
			displayArray.addAll(setupItemsAsGrid(displayNodes));
		}


		/**
		 * Updates the nodes that are currently being displayed.
		 *
		 * @param newNodes array of nodes to display.
		 */
		private void updateDisplayNodes(ArrayList<Node> newNodes) {
			nodes.clear();
			nodes.addAll(newNodes);

			// Take the nodes we were given and convert into a 2d array that describes the nodes that should live
			// inside the same row.
			displayArray.clear();
			displayArray.addAll(setupItemsAsGrid(nodes));
			notifyDataSetChanged();
		}


		@Override
		public int getCount() {
			return displayArray.size();
		}

		@Override
		public Object getItem(int i) {
			return displayArray.get(i);
		}

		@Override
		public long getItemId(int i) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup viewGroup) {

			// A fresh row is inflated on every call and convertView is ignored, so the null branch
			// is never taken. The cleared parts start out empty.
			View current = inflater.inflate(R.layout.node_category_listview_row, viewGroup, false);
			if (current == null) {
				current = inflater.inflate(R.layout.node_category_listview_row, viewGroup, false);
			} else {
				// Prepare the row for grid based injection.
				LinearLayout llCurrent = (LinearLayout) current;
				((LinearLayout) llCurrent.findViewById(R.id.part0)).removeAllViews();
				((LinearLayout) llCurrent.findViewById(R.id.part1)).removeAllViews();
				((LinearLayout) llCurrent.findViewById(R.id.part2)).removeAllViews();
				((LinearLayout) llCurrent.findViewById(R.id.part3)).removeAllViews();
				llCurrent.invalidate();
			}

			// Setup views in this cell.
			addViewsForGridLayout(context, displayArray, position, current, listener);
			return current;
		}
	}


	// UI elements this class tracks.
	private LinearLayout ll;
	private ListView listview;

	// UI adapter that will manage the contents of the listview.
	private CategoryAdapter adapter;

	// Menu items that can be triggered by the user.
	protected MenuItem showSortMenuItem;

	// Broadcast receiver that will handle background weather service updates and refresh the UI's weather reports
	// accordingly.
	private final WeatherBroadcastReceiver weatherReceiver = new WeatherBroadcastReceiver();

	// Original unsorted node data, used to store the node data in a way that can be used for sorting.
	private final ArrayList<Node> originalNodesToDisplay = new ArrayList<>();

	// Pagination tracking data.
	private boolean paginationRequestInProgress = false;
	private boolean noMorePaginationPagesAvailable = false;
	private int currentNodeArrayPointer = 0;

	// Tracking data for sorting.
	private final HashMap<String, ArrayList<String>> sortTypeOrdering = new HashMap<>();
	private ArrayList<String> currentSortOrderdNIds = new ArrayList<>();
	private SORT_ORDER currentSortOrder = null;
	private final int DEFAULT_NODES_TO_FETCH_PER_PAGE = 10;
	private int nodesToFetchPerPage = DEFAULT_NODES_TO_FETCH_PER_PAGE;
	private ArrayList<String> dateSortData = new ArrayList<>();


	@Override
	public void onDestroyView() {
		super.onDestroyView();
		Activity parent = getActivity();
		if (parent != null) {
			parent.unregisterReceiver(weatherReceiver);
		}

		// Stop auto sliding on all views being unloaded.
		int childCount = listview.getChildCount();
		for (int i = 0; i < childCount; i++) {
			stopAutoSliding(listview.getChildAt(i));
		}
	}


	private void stopAutoSliding(View v) {
		View pager = v.findViewById(R.id.pager);
		if (pager != null) {

			// Trigger auto slideshow onPause so we stop refreshing slideshows that aren't being displayed.
			pager.setTag(new Object());
		}
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Setup main container and the listview.
		ll = (LinearLayout) inflater.inflate(R.layout.node_category_listview, container, false);
		listview = (ListView) ll.getChildAt(1);
		listview.setBackgroundColor(UI.getMainAppColor());
		listview.setDividerHeight(0);
		listview.setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView absListView, int scrollState) {
				// No impl.
			}

			@Override
			public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

				// Check to see if we've reached the bottom of the listview.
				ListAdapter la = listview.getAdapter();
				if (la != null) {
					// The last row must be fully visible, with its bottom inside the list's
					// height, before the next page is requested.
					if (listview != null && listview.getLastVisiblePosition() == la.getCount() - 1 &&
							listview.getChildCount() > 0 &&
							listview.getChildAt(listview.getChildCount() - 1).getBottom() <= listview.getHeight()) {

						// We've reached the last visible element in the adapter. Trigger a pagination request.
						L.p("Listview reached the last item");
						fetchMoreNodes();
					}
				}
			}
		});

		listview.setRecyclerListener(new RecyclerListener() {
			@Override
			public void onMovedToScrapHeap(View view) {
				stopAutoSliding(view);
			}
		});

		LinearLayout noconnectionll = (LinearLayout) ll.findViewById(R.id.noconnectionll);
		if (getDataStatus() == BaseService.DATA_EXTRA_ERROR_BUT_CAN_DISPLAY) {

			// Fetching failed and only the local copy is shown. Notify user the best we can.
			noconnectionll.setVisibility(View.VISIBLE);
			noconnectionll.findViewById(R.id.no_connection_retry).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					// Retry recreates the whole activity, so the data status is checked again from
					// scratch.
					getActivity().recreate();
				}
			});
		} else {
			noconnectionll.setVisibility(View.GONE);
		}

		try {
			// There is a chance this node has "sorts" from the server. Create internal objects to track
			// them.
			String contentSorts = node.getValue(CONTENT_SORTS);
			if (Strings.isNotEmpty(contentSorts)) {
				JSONObject jo = new JSONObject(contentSorts);
				Iterator keys = jo.keys();
				while (keys.hasNext()) {
					String key = (String) keys.next();

					String value = jo.getString(key);
					ArrayList<String> intermediate = new ArrayList<>(Arrays.asList(value.split("\\|")));
					// Splitting an empty string gives one empty element. That case is stored as
					// null so it is told apart from a sort with real ids.
					if (intermediate.size() == 1 && intermediate.get(0).equals("")) {
						sortTypeOrdering.put(key, null);
					} else {
						sortTypeOrdering.put(key, intermediate);
					}
				}
			}
		} catch (JSONException e) {
			// Swallow this.... we don't care.
		}

		// Check for a default display override from the server, or just use the default default display value from
		// the server.
		String sortForDisplay = node.getValue(SORT_DEFAULT_DISPLAY_OVERRIDE);
		// The override wins whenever it is non-empty; otherwise the plain default display value is
		// used.
		if (!Strings.isNotEmpty(sortForDisplay)) {
			sortForDisplay = node.getValue(SORT_DEFAULT_DISPLAY);
		}

		// Determine what the current sort order should default to.
		if (Strings.isEmpty(sortForDisplay)) {
			currentSortOrder = SORT_ORDER.SUGGESTED; // Use suggested sorting as default.
		} else if (sortTypeOrdering.containsKey(sortForDisplay)) {
			currentSortOrder = Sort.getSortOrderFromDefaultDisplayValue(sortForDisplay);
		} else if (SORT_ORDER.DISTANCE.equals(sortForDisplay)) {
			currentSortOrder = SORT_ORDER.DISTANCE;
		}
		if (currentSortOrder == null) {
			currentSortOrder = SORT_ORDER.SUGGESTED; // Use suggested sorting as default.
		}

		// A node with no contents ends the activity after the dialog is dismissed instead of
		// starting a fetch.
		if (Strings.isEmpty(node.getValue(CONTENTS))) {
			DialogManager.showOkDialog(getContext(), R.string.sort_no_items_found, false, Intents.getEndActivityRunnable(getActivity()), true);
		} else {
			// Trigger node fetch.
			updateOrderingAndStartNodeFetch();
		}

		IntentFilter iff = new IntentFilter(WeatherService.WEATHER_REFRESH_INTENT);
		Activity parent = getActivity();
		if (parent != null) {
			parent.registerReceiver(weatherReceiver, iff);
		}

		return ll;
	}


	/**
	 * Utility method that will trigger a node fetch for the initial set of nodes to display.
	 */
	private void updateOrderingAndStartNodeFetch() {

		// Reset pagination data.
		nodesToFetchPerPage = DEFAULT_NODES_TO_FETCH_PER_PAGE;
		currentNodeArrayPointer = 0;
		currentSortOrderdNIds.clear();
		noMorePaginationPagesAvailable = false;
		paginationRequestInProgress = false;

		boolean startFetch;
		// The JSON key of the chosen sort picks its id list from sortTypeOrdering. A key mapped to
		// null means the server sent an empty ordering for that sort.
		String sortKey = currentSortOrder.getJsonKey();
		// A null entry is stored when the server value for the sort was an empty string, so this
		// sort has no ids at all.
		if (sortTypeOrdering.containsKey(sortKey) && sortTypeOrdering.get(sortKey) == null) {

			// We tried sorting by this order and the server reports no data for this order. Create
			// an empty ID list and be done with it.
			currentSortOrderdNIds.clear();
			startFetch = false;

		} else if (sortTypeOrdering.containsKey(sortKey)) {
			// We have a set of previously sorted IDs from the server.
			if (SORT_ORDER.DATE.equals(currentSortOrder)) {
				// We have some additional work to do here. Have to parse the nodes IDs and their start
				// and end times so we can fetch them from the database.
				ArrayList<String> unparsedNodeDateContainer = sortTypeOrdering.get(sortKey);
				ArrayList<String> parsedNodeData = new ArrayList<>();
				dateSortData.clear();
				for (String unparsedNodeData: unparsedNodeDateContainer) {
					// Each date entry has the form "id/range". Entries without exactly two
					// non-empty parts are skipped, which keeps the id list and dateSortData the
					// same length and aligned.
					String[] components = unparsedNodeData.split("/");
					if (components.length == 2 && Strings.isNotEmpty(components[0]) && Strings.isNotEmpty(components[1])) {
						parsedNodeData.add(components[0]);
						dateSortData.add(components[1]);
					}
				}

				currentSortOrderdNIds.addAll(parsedNodeData);
			} else if (SORT_ORDER.RANDOM.equals(currentSortOrder)) {
				// Use the order we fetched from the server.
				currentSortOrderdNIds.addAll(sortTypeOrdering.get(sortKey));

				// Shuffle the elements to give a better UX here.
				Collections.shuffle(currentSortOrderdNIds);
			} else {
				// Type of sort can be defaulted to string based sorting on the server.
				currentSortOrderdNIds.addAll(sortTypeOrdering.get(sortKey));
			}
			startFetch = true;
		} else {

			// A distance sort needs a known user location; without one it falls back to the
			// suggested order before the branches below.
			if (SORT_ORDER.DISTANCE.equals(currentSortOrder) && TriggeringService.getLastKnownUserLocation() == null) {
				// Location data has never been provided. We can't sort by distance without this
				// information so let's bail out and use suggested order.
				currentSortOrder = SORT_ORDER.SUGGESTED;
			}

			if (SORT_ORDER.RANDOM.equals(currentSortOrder)) {
				// Sort order was random from the server. Let's randomize this and blast out the request.
				currentSortOrderdNIds.addAll(Arrays.asList(node.getValue(CONTENTS, "").split("\\|")));
				Collections.shuffle(currentSortOrderdNIds);
				startFetch = true;
			} else if (SORT_ORDER.SUGGESTED.equals(currentSortOrder)) {

				// Keep the content order as is and blast out the node request.
				currentSortOrderdNIds.addAll(Arrays.asList(node.getValue(CONTENTS, "").split("\\|")));
				startFetch = true;
			} else if (SORT_ORDER.MAP.equals(currentSortOrder)) {
				// Hand off to the maps fragment and we're done.
				GoogleMapsFragment mapsFragment = GoogleMapsFragment.setupMapsFragment(getContext(), node);
				// A map sort hands control to the maps fragment and returns before the list is
				// cleared or a fetch starts.
				mListener.onFragmentInteraction(BaseActivity.FRAGMENT_ACTIVITY_ACTION.SHOW_FRAGMENT, mapsFragment);
				return;
			} else if (SORT_ORDER.DISTANCE.equals(currentSortOrder)) {
				// We made it this far. Blast out the node request.
				currentSortOrderdNIds.addAll(Arrays.asList(node.getValue(CONTENTS, "").split("\\|")));
				startFetch = true;

				// Fetch more nodes per page when sorting by distance.
				nodesToFetchPerPage = DataFetchService.MAX_NODES_PER_REQUEST;
			} else {
				// Unknown sort type. Do nothing except for ensuring we don't start a node fetch.
				currentSortOrderdNIds.clear();
				startFetch = false;
			}
		}

		// Clear out the originally store nodes.
		originalNodesToDisplay.clear();

		// Notify the adapter that we've cleared out the list.
		updateAdapterData(new ArrayList<Node>());

		if (startFetch) {

			if (!DialogManager.isShowingDialog()) {
				// No other dialog is showing. This is probably the initial startup fetch. Show a loading
				// dialog so the user has something to look at beyond the spinner in the bottom of the screen.
				DialogManager.showLoadingDialog(getContext(), false);
			}
			fetchMoreNodes();
		} else {
			// We failed to sort this node. Fetch the default unsorted nodes and display a warning to
			// the user.
			DialogManager.removeAllDialogs();
			// An empty id list only leads to the "no items" dialog. A non-empty list with an
			// unknown sort is still paged in its current order, and a warning toast is shown.
			if (currentSortOrderdNIds.isEmpty()) {
				DialogManager.showOkDialog(getContext(), R.string.sort_no_items_found, false, (Runnable) null, true);
			} else {
				Toast.makeText(getContext(), R.string.sort_unable_to_sort, Toast.LENGTH_SHORT).show();
				fetchMoreNodes();
			}
		}
	}


	/**
	 * Utility method to show or hide the spinning animation at the bottom of the list.
	 *
	 * @param show whether to show or hide the animation.
	 */
	private void hideOrShowLoading(boolean show) {
		ViewGroup wrapper = (ViewGroup) ll.findViewById(R.id.spinner_wrapper);
		View spinner = ll.findViewById(R.id.spinner);
		if (show) {
			wrapper.setVisibility(View.VISIBLE);
			Animation rotate = AnimationUtils.loadAnimation(getContext(), R.anim.rotate);
			rotate.setFillAfter(true);
			spinner.startAnimation(rotate);
		} else {
			wrapper.setVisibility(View.GONE);
			spinner.clearAnimation();
		}
	}


	/**
	 * Fetches the next pagination page of data.
	 */
	private void fetchMoreNodes() {

		// Don't bother with this is we cleared the node ID array.
		if (currentSortOrderdNIds == null) {
			return;
		}

		// Only one page request may be in flight at a time, and none starts once the list is
		// exhausted; onScroll may call this many times.
		if (!noMorePaginationPagesAvailable && !paginationRequestInProgress) {

			// The bottom spinner is shown only when items are already listed; the first load
			// relies on the loading dialog instead.
			if (originalNodesToDisplay.size() > 0) {
				hideOrShowLoading(true);
			}

			L.p("Starting next page request");
			paginationRequestInProgress = true;

			StringBuilder sb = new StringBuilder();
			int i = currentNodeArrayPointer;
			int max = Math.min(currentNodeArrayPointer + nodesToFetchPerPage, currentSortOrderdNIds.size());
			for (; i < max; i++) {
				sb.append(currentSortOrderdNIds.get(i)).append("|");
			}

			// The last-page flag is set when the request is built, not when the reply arrives, so
			// the scroll listener cannot start another request past the end.
			if (i >= currentSortOrderdNIds.size()) {
				// We've just requested the last set of nodes. Flip the flag so that we don't request anymore.
				noMorePaginationPagesAvailable = true;
			}

			// This drops the trailing "|" added after the last id, giving "a|b|c" rather than
			// "a|b|c|".
			if (sb.length() > 0) {
				sb.setLength(sb.length() - 1);
			}

			String idstring = sb.toString();
			// An empty id string means nothing is left to request, so no service call is made and
			// the spinner and dialogs are cleared instead.
			if (Strings.isNotEmpty(idstring)) {
				DataFetchService.start(getContext(), this, idstring);
			} else {
				hideOrShowLoading(false);
				DialogManager.removeAllDialogs();
			}
		}
	}


	@Override
	public boolean handleMessage(Message message) {
		L.p("In CategoryFragment handle message!");

		// The in-progress flag is cleared first so that the fetchMoreNodes call in the empty-page
		// branch below is not blocked by its own earlier request.
		paginationRequestInProgress = false;
		ArrayList<Node> nodes = (ArrayList<Node>) message.getData().getSerializable(BaseService.RESULT_NODE);
		if (nodes.size() == 1) {

			// Process nodes and notify listview that we have more data.
			CategoryNode parent = (CategoryNode) nodes.get(0);
			ArrayList<Node> trimmedNodes = parent.getAllContentNodes();
			if (trimmedNodes.size() > 0) {

				if (SORT_ORDER.DATE.equals(currentSortOrder)) {

					// Sorting by date is special.... We need to do a re-assembly of the node data based on other properties.
					int max = Math.min(currentSortOrderdNIds.size(), currentNodeArrayPointer + nodesToFetchPerPage);
					for (int i = currentNodeArrayPointer; i < max; i++) {
						String id = currentSortOrderdNIds.get(i);
						// The id comes from index i but the date range from
						// currentNodeArrayPointer, which is also incremented once per pass, so
						// both indexes advance together through the page.
						String dateRange = dateSortData.get(currentNodeArrayPointer);

						ArrayList<Node> results;
						// This literal range is the server's marker for a node with no date; such
						// nodes are found by NODE_ID alone instead of by start and end time.
						if ("1969-12-31T18:00:00 to 1969-12-31T18:00:00".equals(dateRange)) {
							// This item has no date. Look it up via basic node ID.
							results = BarzDbAdapter.searchForNodes(getContext(), true, NODE_ID, id, null, null, id);
						} else {
							String[] dates = dateRange.split(" to ");
							dates[0] = Dates.updateNodeDateForTimezone(dates[0]);
							dates[1] = Dates.updateNodeDateForTimezone(dates[1]);
							results = BarzDbAdapter.searchForNodes(getContext(), true, ONE_TIME_START, dates[0], ONE_TIME_END, dates[1], id);
						}

						// Another sanity check to make sure nothing get inserted into the node array we didn't expect.
						if (results.size() == 1) {
							originalNodesToDisplay.add(results.get(0));
						}

						currentNodeArrayPointer++;
					}

					// Sort the nodes if needed.... this is for displaying the date as the subheader
					// under the title. This will sort the header date list for us as well.
					Sort.sort(getContext(), originalNodesToDisplay, currentSortOrder, true);
				} else if (SORT_ORDER.DISTANCE.equals(currentSortOrder)) {
					// Original array of nodes is sorted. Add new ones in and re-sort.
					originalNodesToDisplay.addAll(trimmedNodes);
					// The pointer moves by a full page even when the last page was shorter. For
					// example, with 5 ids and a page of 10, it becomes 10. Any later reads are
					// capped by the list size.
					currentNodeArrayPointer += nodesToFetchPerPage;

					// Sort the nodes if needed.
					Sort.sort(getContext(), originalNodesToDisplay, currentSortOrder, true);
				} else {
					// Add all new nodes to the initial copy of our node array.
					originalNodesToDisplay.addAll(trimmedNodes);

					// Increment current node array list pointer.
					currentNodeArrayPointer += nodesToFetchPerPage;
				}

				// Before we update the adapter, display the "no more items left" dialog if there were loaded
				// elements and none are left.
				int originalLoadedElements = originalNodesToDisplay.size();
				int currentLoadedElements = originalNodesToDisplay.size();
				if (originalLoadedElements > 0 && currentLoadedElements == 0) {
					DialogManager.showOkDialog(getContext(), R.string.sort_no_items_left, true, null, true, true);
				}

				updateAdapterData(originalNodesToDisplay);
			} else {
				// Originally fetched data returned zero child nodes. Don't bother notifying observers and automatically
				// trigger a pagination fetch.
				currentNodeArrayPointer += nodesToFetchPerPage;
				fetchMoreNodes();
			}
		} else {
			// Something went wrong while getting node data.
			L.p("Error while getting node data!");
		}

		// Notify local parent UI that we are done.
		hideOrShowLoading(false);
		if (mListener != null) {
			mListener.onFragmentInteraction(BaseActivity.FRAGMENT_ACTIVITY_ACTION.HIDE_DIALOGS, null);
		}

		return false;
	}


	/**
	 * Updates the adapter to draw the node list for the first time
	 * or update an existing array.
	 *
	 * @param nodes arrayList of nodes to use to update the underlying adapter.
	 */
	private void updateAdapterData(ArrayList<Node> nodes) {

		if (adapter == null) {
			adapter = new CategoryAdapter(getActivity(), this, nodes);
			listview.setAdapter(adapter);
		} else {
			adapter.updateDisplayNodes(nodes);
		}


		listview.invalidateViews();
		adapter.notifyDataSetChanged();
	}


	/**
	 * Converts the passed in items into a 2d array that describes what nodes should be placed on the same row to take
	 * full advantage of available ui space.
	 *
	 * @param nodes list of nodes to display inside a listview.
	 * @return list of lists that describe what nodes should be displayed on the same report based on their properties.
	 */
	public static ArrayList<ArrayList<Node>> setupItemsAsGrid(ArrayList<Node> nodes) {
		ArrayList<Node> currentRow = new ArrayList<>();
		ArrayList<ArrayList<Node>> rows = new ArrayList<>();

		// Quick sanity cleanup. Copy the default display value to the original display value if it is blank.
		// Otherwise restore the default display value from the original display value.
		saveOriginalCellDisplay(nodes);

		// Nodes that need their own row first flush any partial row with forceFit, so the order of
		// the nodes is kept across rows.
		for (Node node: nodes) {

			if (node.requiresItsOwnRowInListviews()) {
				// We come across a node of node we need to create a row just for this item.
				if (currentRow.size() > 0) {
					// The current row has items in it. We need to fit them in as best as we can.
					currentRow = fitCurrentRow(currentRow, rows, true);
				}
				// Add this item into its own row array.
				ArrayList<Node> temp = new ArrayList<>();
				temp.add(node);
				currentRow = fitCurrentRow(temp, rows, true);
			} else {
				// Assume all other node can fit into groups of rows.
				currentRow.add(node);
				// Leftovers returned by fitCurrentRow become the start of the next row. A row of
				// fewer than four nodes with no match grows until one of the size patterns fits.
				currentRow = fitCurrentRow(currentRow, rows, false);
			}
		}

		// Force last row to fit.
		if (currentRow.size() > 0) {
			fitCurrentRow(currentRow, rows, true);
		}
		return rows;
	}


	/**
	 * Sanity checks the nodes we are prepping to display and makes sure the default display value is set up properly.
	 *
	 * @param nodes list of nodes to prep for display return them to their "original" value.
	 */
	private static void saveOriginalCellDisplay(ArrayList<Node> nodes) {

		// The first pass records each node's server display type. Later passes restore it, undoing
		// any SHORT that fitCurrentRow wrote during an earlier grid build.
		for (Node currentNode: nodes) {
			String currentOriginalCellValue = currentNode.getValue(CELL_DISPLAY_ORIGINAL_VALUE);
			if (Strings.isEmpty(currentOriginalCellValue)) {
				currentNode.setValue(CELL_DISPLAY_ORIGINAL_VALUE, currentNode.getValue(CELL_DEFAULT_DISPLAY));
			} else {
				// We actually return the original value over the modified value.
				currentNode.setValue(CELL_DEFAULT_DISPLAY, currentNode.getValue(CELL_DISPLAY_ORIGINAL_VALUE));
			}
		}
	}


	/**
	 * Fits the passed in row of nodes into the finalized layouts where possible.
	 *
	 * @param currentRow list of nodes belonging to one "row".
	 * @param layouts list of layouts we've already drawn.
	 * @param forceFit whether we should force a fit of the nodes in the passed in array.
	 * @return subset of the nodes that we were passed in that will need to fit on a different row.
	 */
	private static ArrayList<Node> fitCurrentRow(ArrayList<Node> currentRow, ArrayList<ArrayList<Node>> layouts, boolean forceFit) {
		ArrayList<Node> leftovers = new ArrayList<>();
		if (currentRow.size() == 0) {
			return leftovers;
		}

		String item0, item1, item2, item3;

		Node node0 = currentRow.get(0);
		Node node1 = currentRow.size() > 1? currentRow.get(1) : null;
		Node node2 = currentRow.size() > 2?currentRow.get(2) : null;
		Node node3 = currentRow.size() > 3?currentRow.get(3) : null;

		item0 = (currentRow.size() > 0)?node0.getValue(CELL_DEFAULT_DISPLAY):null;
		item1 = (currentRow.size() > 1)?node1.getValue(CELL_DEFAULT_DISPLAY):null;
		item2 = (currentRow.size() > 2)?node2.getValue(CELL_DEFAULT_DISPLAY):null;
		item3 = (currentRow.size() > 3)?node3.getValue(CELL_DEFAULT_DISPLAY):null;

		// A single node that is not forced is handed back as a leftover so that the next node can
		// try to pair with it.
		if (currentRow.size() == 1) {
			if (node0.requiresItsOwnRowInListviews()) {
				layouts.add(currentRow);
				return leftovers;
			} else if (forceFit) {
				node0.setValue(CELL_DEFAULT_DISPLAY, Node.CELL_DISPLAY_TYPES.SHORT.toString());
				layouts.add(currentRow);
				return leftovers;
			}
		} else if (currentRow.size() == 2) {
			if (Node.CELL_DISPLAY_TYPES.HALF.equals(item0) && Node.CELL_DISPLAY_TYPES.HALF.equals(item1)) {
				layouts.add(currentRow);
				return leftovers;
			} else if (Node.CELL_DISPLAY_TYPES.QUARTER.equals(item0)&& Node.CELL_DISPLAY_TYPES.QUARTER.equals(item1)) {
				layouts.add(currentRow);
				return leftovers;
			} else if (Node.CELL_DISPLAY_TYPES.QUARTER.equals(item0) && !Node.CELL_DISPLAY_TYPES.QUARTER.equals(item1)) {

				// Both item0 and item 1 can't be together in a 1-row. Separate them onto two rows
				// in the desired size.
				node0.setValue(CELL_DEFAULT_DISPLAY, Node.CELL_DISPLAY_TYPES.SHORT);
				node1.setValue(CELL_DEFAULT_DISPLAY, Node.CELL_DISPLAY_TYPES.SHORT);

				// Fit item0 in its own row.
				ArrayList<Node> temp = new ArrayList<>();
				temp.add(node0);
				layouts.add(temp);

				// Fit item1 in its own row.
				temp = new ArrayList<>();
				temp.add(node1);
				layouts.add(temp);
				return leftovers;
			} else if (forceFit) {
				node0.setValue(CELL_DEFAULT_DISPLAY, Node.CELL_DISPLAY_TYPES.SHORT);
				node1.setValue(CELL_DEFAULT_DISPLAY, Node.CELL_DISPLAY_TYPES.SHORT);

				// Fit item0 in its own row.
				ArrayList<Node> temp = new ArrayList<>();
				temp.add(node0);
				layouts.add(temp);

				// Fit item1 in its own row.
				temp = new ArrayList<>();
				temp.add(node1);
				layouts.add(temp);
				return leftovers;
			}
		} else if (currentRow.size() == 3) {
			if (!Node.CELL_DISPLAY_TYPES.QUARTER.equals(item0) && Node.CELL_DISPLAY_TYPES.QUARTER.equals(item1) &&
					!Node.CELL_DISPLAY_TYPES.QUARTER.equals(item2)) {

				// item0 and item1 can't share a row. Put each in its own row and leave item2 for the next row.
				node0.setValue(CELL_DEFAULT_DISPLAY, Node.CELL_DISPLAY_TYPES.SHORT);
				node1.setValue(CELL_DEFAULT_DISPLAY, Node.CELL_DISPLAY_TYPES.SHORT);

				// Fit item0 in its own row.
				ArrayList<Node> temp = new ArrayList<>();
				temp.add(node0);
				layouts.add(temp);

				// Fit item1 in its own row.
				temp = new ArrayList<>();
				temp.add(node1);
				layouts.add(temp);

				// Return the leftover so it can be placed on the next row.
				leftovers.add(node2);
				return leftovers;
			} else if (Node.CELL_DISPLAY_TYPES.QUARTER.equals(item0) && Node.CELL_DISPLAY_TYPES.QUARTER.equals(item1) &&
					Node.CELL_DISPLAY_TYPES.HALF.equals(item2)) {
				layouts.add(currentRow);
				return leftovers;
			} else if (Node.CELL_DISPLAY_TYPES.HALF.equals(item0) && Node.CELL_DISPLAY_TYPES.QUARTER.equals(item1) &&
					Node.CELL_DISPLAY_TYPES.QUARTER.equals(item2)) {
				layouts.add(currentRow);
				return leftovers;
			}
		} else if (currentRow.size() == 4) {
			if (Node.CELL_DISPLAY_TYPES.QUARTER.equals(item0) && Node.CELL_DISPLAY_TYPES.QUARTER.equals(item1) &&
					Node.CELL_DISPLAY_TYPES.QUARTER.equals(item2) && Node.CELL_DISPLAY_TYPES.QUARTER.equals(item3)) {
				ArrayList<Node> temp = new ArrayList<>();
				temp.add(node0);
				temp.add(node1);
				layouts.add(temp);

				temp = new ArrayList<>();
				temp.add(node2);
				temp.add(node3);
				layouts.add(temp);
				return leftovers;
			} else if (Node.CELL_DISPLAY_TYPES.QUARTER.equals(item0) && Node.CELL_DISPLAY_TYPES.QUARTER.equals(item1) &&
					Node.CELL_DISPLAY_TYPES.QUARTER.equals(item2) && !Node.CELL_DISPLAY_TYPES.QUARTER.equals(item3)) {
				ArrayList<Node> temp = new ArrayList<>();
				temp.add(node0);
				temp.add(node1);
				layouts.add(temp);

				temp = new ArrayList<>();
				temp.add(node2);
				// For QUARTER, QUARTER, QUARTER, other, the first two share a row, and the last
				// two are returned so they start the next row.
				temp.add(node3);

				// Return the last two elements so they carry over to the next row.
				return temp;
			}
		}

		// A forced fit that no pattern above took gives each node a short row of its own.
		if (forceFit) {
			for (Node node : currentRow) {
				node.setValue(CELL_DEFAULT_DISPLAY, Node.CELL_DISPLAY_TYPES.SHORT);
				ArrayList<Node> temp = new ArrayList<>();
				temp.add(node);
				layouts.add(temp);
			}
			return leftovers;
		}

		leftovers.addAll(currentRow);
		return leftovers;
	}


	/**
	 * Takes an auto-drawn row from setupItemsAsGrid() and actually populates it properly with the cell UI elements.
	 *
	 * @param context context of the calling GUI.
	 * @param nodes array of arrays representing rows that contain cells.
	 * @param currentIndex index of the row in nodes that we are populating.
	 * @param parentLayout the overall row view that we are populating.
     * @param listener on click listener for all nodes.
     */
	public static void addViewsForGridLayout(Context context, ArrayList<ArrayList<Node>> nodes, int currentIndex, View parentLayout, OnClickListener listener) {

		ArrayList<Node> rowNodes = nodes.get(currentIndex);
		// Any row with two or more nodes uses half-width cells. For example, a 1080 pixel screen
		// gives 540 pixel cells; a single node takes the full width.
		boolean isHalfWidth = rowNodes.size() >= 2;
		Node node0 = (rowNodes.size() > 0)? rowNodes.get(0) : null;
		Node node1 = (rowNodes.size() > 1)? rowNodes.get(1) : null;
		Node node2 = (rowNodes.size() > 2)? rowNodes.get(2) : null;

		// Cache pointer to current viewgroup's child views.
		LinearLayout rightColumn = (LinearLayout) parentLayout.findViewById(R.id.rightcolumn);
		LinearLayout view0 = (LinearLayout) parentLayout.findViewById(R.id.part0);
		LinearLayout view1 = (LinearLayout) parentLayout.findViewById(R.id.part1);
		LinearLayout view2 = (LinearLayout) parentLayout.findViewById(R.id.part2);
		LinearLayout view3 = (LinearLayout) parentLayout.findViewById(R.id.part3);

		// Pre-process sanity check bounds.
		int cellWidth = isHalfWidth? UI.getScreenWidth(context) / 2: UI.getScreenWidth(context);

		// Assemble views for this item.
		View current0 = null, current1 = null, current2 = null;
		if (rowNodes.size() >= 1) {
			current0 = node0.getGridView(context, isHalfWidth);
			// If the first cell cannot build a view, the row is left empty.
			if (current0 == null) {
				return;
			}
			current0.setLayoutParams(new ViewGroup.LayoutParams(cellWidth, ViewGroup.LayoutParams.MATCH_PARENT));
			current0.setOnClickListener(listener);
		}
		if (rowNodes.size() >= 2) {
			current1 = node1.getGridView(context, isHalfWidth);
			current1.setLayoutParams(new ViewGroup.LayoutParams(cellWidth, ViewGroup.LayoutParams.MATCH_PARENT));
			current1.setOnClickListener(listener);
		}
		if (rowNodes.size() >= 3) {
			current2 = node2.getGridView(context, isHalfWidth);
			current2.setLayoutParams(new ViewGroup.LayoutParams(cellWidth, ViewGroup.LayoutParams.MATCH_PARENT));
			current2.setOnClickListener(listener);
		}

		// Bottom padding is kept only on cells in the last row, and right padding only on cells in
		// the right-hand column.
		boolean lastRow = nodes.size() == currentIndex + 1;
		if (rowNodes.size() == 1) {
			// Fit this node all the way over without any problems.
			view0.addView(current0);
			view1.setVisibility(View.GONE);
			rightColumn.setVisibility(View.GONE);
			adjustPadding(current0, true, lastRow);
		} else if (rowNodes.size() == 2) {
			// The new view always goes in view0. Make view1 disappear so we get proper view
			// positioning.
			view0.addView(current0);
			view1.setVisibility(View.GONE);
			view2.addView(current1);
			view3.setVisibility(View.GONE);
			adjustPadding(current0, false, lastRow);
			adjustPadding(current1, true, lastRow);
		} else if (rowNodes.size() == 3) {
			// We are replacing in the middle of the linear layouts. We have to filter
			// and figure out where to put this new element.
			if (Node.CELL_DISPLAY_TYPES.QUARTER.equals(node0.getValue(CELL_DEFAULT_DISPLAY))) {
				// The item we are highlighting right now is being placed in the
				// top left.
				view0.addView(current0);
				view1.addView(current1);
				view2.addView(current2);
				view3.setVisibility(View.GONE);
				adjustPadding(current0, false, false);
				adjustPadding(current1, false, lastRow);
				adjustPadding(current2, true, lastRow);
			}

			if (Node.CELL_DISPLAY_TYPES.QUARTER.equals(node1.getValue(CELL_DEFAULT_DISPLAY))) {
				// The item we are highlighting right now is being placed in the
				// bottom left.
				view0.addView(current0);
				view1.setVisibility(View.GONE);
				view2.addView(current1);
				view3.addView(current2);
				adjustPadding(current0, false, lastRow);
				adjustPadding(current1, true, false);
				adjustPadding(current2, true, lastRow);
			}
		}
	}


	/**
	 * Utility method to force adjust padding on the passed in view.
	 *
	 * @param childView view to adjust padding on.
	 * @param forceRight whether to enforce a right padding. False adjusts padding to zero.
	 * @param forceBottom whether to enforce a bottom padding. False adjusts bottom padding to zero.
     */
	private static void adjustPadding(View childView, boolean forceRight, boolean forceBottom) {
		childView.setPadding(childView.getPaddingLeft(), childView.getPaddingTop(),
				forceRight? childView.getPaddingRight() : 0, forceBottom? childView.getPaddingBottom() : 0);
	}


	@Override
	public void onClick(DialogInterface dialog, int which) {

		// This must build the same list as the dialog did, so that the clicked index maps to the
		// same sort name.
		String items[] = Sort.getSortMethodStringArray(getContext(), node, true);
		String clickedResourceString = items[which];
		currentSortOrder = Sort.getSortOrderFromEnglishStringResource(getContext(), clickedResourceString);

		updateOrderingAndStartNodeFetch();
	}


	@Override
	public void onClick(View view) {
		Object tag = view.getTag();
		// Cell views carry their click action as a Runnable tag, which is posted so that it runs
		// after the click has been handled.
		if (tag instanceof Runnable) {
			view.post((Runnable) tag);
		}
	}


	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		if (!isAdded()) {
			return;
		}

		// Add the sort item if this node has any available displays.
		String sortOptions = node.getValue(AVAILABLE_DISPLAYS);
		if (Strings.isNotEmpty(sortOptions) && sortOptions.split("\\|").length > 0) {
			showSortMenuItem = menu.add(R.string.sort_menu);
		}
		super.onCreateOptionsMenu(menu, inflater);
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		if (item.equals(showSortMenuItem)) {

			// Build a list of items that this content type supports.
			String items[] = Sort.getSortMethodStringArray(getActivity(), node, false);
			Dialog d = DialogManager.showListDialog(getActivity(), R.string.sort_dialog_title, items, true, this, false);

			// Hand the dialog to the listener.
			mListener.onFragmentInteraction(BaseActivity.FRAGMENT_ACTIVITY_ACTION.SHOW_DIALOG, d);
			return true;
		}

		return super.onOptionsItemSelected(item);
	}


	@Override
	public void updateDistances(Activity parent) {
		ArrayList<Node> nodes = node.getAllContentNodes();
		for (int i = 0; i < nodes.size(); i++) {
			nodes.get(i).calculateAndReturnDistanceFromUser();
		}

		// Only a distance sort is redone when the user's location changes; other orders just
		// redraw with the new distances.
		if (currentSortOrder.equals(Sort.SORT_ORDER.DISTANCE)) {
			Sort.sort(getContext(), originalNodesToDisplay, SORT_ORDER.DISTANCE, true);
			updateAdapterData(originalNodesToDisplay);
		}

		if (listview != null) {
			listview.invalidateViews();
		}
	}


	@Override
	public boolean shouldHideToolbar() {
		return false;
	}
}

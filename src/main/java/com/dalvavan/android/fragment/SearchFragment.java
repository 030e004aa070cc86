/*
 * Searches the content server in two steps. search() checks the term and the connection, shows a
 * loading dialog and runs SearchTask, which fetches the ids of the matching nodes in the
 * background. If ids come back, they are joined with "|" and passed to DataFetchService, whose
 * reply reaches handleMessage as one node whose contents are the nodes found. showResults lays
 * those nodes out as category grid rows. Every ending goes through either showResults or
 * DialogManager.removeAllDialogs, which takes down the loading dialog, and isAdded keeps a
 * detached fragment from touching its views.
 */
package com.dalvavan.android.fragment;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalvavan.android.R;
import com.dalvavan.android.activity.BaseActivity;
import com.dalvavan.android.node.Node;
import com.dalvavan.android.service.BaseService;
import com.dalvavan.android.service.DataFetchService;
import com.dalvavan.android.util.Api;
import com.dalvavan.android.util.DialogManager;
import com.dalvavan.android.util.Strings;
import com.dalvavan.android.util.UI.UI;
import com.dalvavan.android.util.analytics.Analytics;

import java.util.ArrayList;

/**
 * A search box over the content server's search. The nodes found are listed in the same rows a
 * category uses, and a tap opens the node.
 */
public class SearchFragment extends BaseFragment implements Handler.Callback {

	/**
	 * Set in onCreateView; search and showResults need the view to have been created first.
	 */
	private EditText searchBox;
	private LinearLayout results;

	/**
	 * Asks the server for the ids of the nodes matching the term; the nodes themselves are then
	 * fetched the way a category fetches its page.
	 */
	private class SearchTask extends AsyncTask<Void, Void, ArrayList<Integer>> {

		/**
		 * search() passes the application context, and Api.search uses it on the background
		 * thread.
		 */
		final Context context;
		final String term;

		SearchTask(Context context, String term) {
			this.context = context;
			this.term = term;
		}

		@Override
		protected ArrayList<Integer> doInBackground(Void... params) {
			return Api.search(context, term);
		}

		@Override
		protected void onPostExecute(ArrayList<Integer> nids) {
			// If the fragment was detached during the search, only the loading dialog is removed,
			// because there is no view to fill.
			if (!isAdded()) {
				DialogManager.removeAllDialogs();
				return;
			}
			// An empty id list skips the second fetch; showResults then removes the loading dialog
			// and shows "no results".
			if (nids.isEmpty()) {
				showResults(new ArrayList<Node>());
				return;
			}
			// The reply comes to handleMessage with the found nodes as the contents of one node,
			// in this order.
			DataFetchService.start(getActivity(), SearchFragment.this, TextUtils.join("|", nids));
		}
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Shows the search title in the action bar as soon as the fragment is attached to its
		// host.
		mListener.onFragmentInteraction(BaseActivity.FRAGMENT_ACTIVITY_ACTION.UPDATE_ACTIONBAR_TEXT, context.getString(R.string.search_title));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup rootView = (ViewGroup) super.onCreateView(inflater, container, savedInstanceState);
		ViewGroup topWrapper = (ViewGroup) rootView.findViewById(R.id.fragment_wrapper);
		Context context = getActivity();

		searchBox = UI.getEditText(context);
		// A width of 0 with weight 1 lets the box take all the space the button leaves in the
		// horizontal bar.
		searchBox.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
		searchBox.setHint(R.string.search_hint);
		searchBox.setSingleLine(true);
		searchBox.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		searchBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
				// Runs on any editor action, whatever actionId is, and returning true consumes it.
				search();
				return true;
			}
		});

		Button searchButton = new Button(context);
		searchButton.setText(R.string.search_title);
		searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				search();
			}
		});

		LinearLayout searchBar = UI.getLinearLayoutHorizontal(context, 0);
		searchBar.addView(searchBox);
		searchBar.addView(searchButton);

		results = UI.getLinearLayoutVertical(context);

		LinearLayout content = UI.getLinearLayoutVertical(context);
		content.addView(searchBar);
		content.addView(results);
		topWrapper.addView(content);

		return rootView;
	}

	private void search() {
		// Trimmed first, so a term of only spaces counts as empty and nothing happens.
		String term = searchBox.getText().toString().trim();
		if (Strings.isEmpty(term)) {
			return;
		}
		Context context = getActivity();
		// Old results are cleared before the connection check, so an offline attempt leaves the
		// list empty.
		results.removeAllViews();
		if (!Api.hasInternetConnection(context)) {
			DialogManager.showOkDialog(context, R.string.no_internet, true, (Runnable) null, true);
			return;
		}
		Analytics.logEvent(context, Analytics.EVENTS.SEARCH, term);
		DialogManager.showLoadingDialog(context);
		new SearchTask(context.getApplicationContext(), term).execute();
	}

	/**
	 * Lists the nodes in category rows; their cells carry the Runnable that opens the node, which
	 * BaseFragment.onClick posts.
	 */
	private void showResults(ArrayList<Node> nodes) {
		Context context = getActivity();
		// Removes the loading dialog that search() showed.
		DialogManager.removeAllDialogs();
		results.removeAllViews();
		if (nodes.isEmpty()) {
			DialogManager.showOkDialog(context, R.string.search_no_results, true, (Runnable) null, true);
			return;
		}

		LayoutInflater inflater = LayoutInflater.from(context);
		// setupItemsAsGrid groups the nodes into rows; each row is inflated unattached, filled by
		// addViewsForGridLayout with this fragment as click listener, and only then added.
		ArrayList<ArrayList<Node>> rows = CategoryFragment.setupItemsAsGrid(nodes);
		for (int i = 0; i < rows.size(); i++) {
			View row = inflater.inflate(R.layout.node_category_listview_row, results, false);
			CategoryFragment.addViewsForGridLayout(context, rows, i, row, this);
			results.addView(row);
		}
	}

	@Override
	public boolean handleMessage(Message message) {
		ArrayList<Node> nodes = new ArrayList<>();
		ArrayList<Node> resultNodes = (ArrayList<Node>) message.getData().getSerializable(BaseService.RESULT_NODE);
		// Only a successful reply carrying exactly one wrapper node yields results; a failed fetch
		// therefore ends in the same "no results" dialog as a search with no matches.
		if (message.arg1 == BaseService.DATA_RETRIEVE_SUCCESS && resultNodes != null && resultNodes.size() == 1) {
			nodes = resultNodes.get(0).getAllContentNodes();
		}
		if (isAdded()) {
			showResults(nodes);
		} else {
			DialogManager.removeAllDialogs();
		}
		return false;
	}

	@Override
	public boolean shouldHideToolbar() {
		// Keeps the toolbar visible on the search screen.
		return false;
	}
}

/*
 * Gives a node different behaviour depending on its link_type value, which each method reads from
 * the node's own values rather than storing. Weather links start WeatherService, always take their
 * own list row, and draw their row and detail view through a short-lived WeatherNode that holds
 * only the title and coordinates. doWhenSelected turns the link type into a Runnable that callers
 * run later. That Runnable may open a URL, a screen or a dialog, or start an AsyncTask. The RSS
 * and bookmarks tasks show a loading dialog, build a CategoryNode off the main thread and open it
 * when done. Feed downloads add a timestamp parameter and retry at most once through a Location
 * header when the parser meets an HTML doctype.
 */
package com.dalvavan.android.node;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;

import com.dalvavan.android.R;
import com.dalvavan.android.activity.BaseActivity;
import com.dalvavan.android.activity.ConfigActivity;
import com.dalvavan.android.database.BarzDbAdapter;
import com.dalvavan.android.service.ConfigDumpService;
import com.dalvavan.android.service.WeatherService;
import com.dalvavan.android.util.DialogManager;
import com.dalvavan.android.util.Intents;
import com.dalvavan.android.util.L;
import com.dalvavan.android.util.Prefs;
import com.dalvavan.android.util.Strings;
import com.dalvavan.android.util.analytics.Analytics;
import com.evbetra.earl.EarlParser;
import com.evbetra.earl.Feed;
import com.evbetra.earl.Item;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.zip.DataFormatException;

import org.xmlpull.v1.XmlPullParserException;

public class LinkNode extends Node {
	public static final String TYPE_STRING = "link";

	/**
	 * The three constructors only hand their source (JSON text, database cursor or parameter map)
	 * to Node; LinkNode declares no instance fields of its own.
	 */
	public LinkNode(String json) {

		super(json);

	}

	public LinkNode(Cursor cursor) {
		super(cursor);

	}

	public LinkNode(HashMap<String, Object> params) {
		super(params);
	}

	/**
	 * Node's own context work runs first; only weather links add anything, by starting
	 * WeatherService with this node.
	 */
	@Override
	public void moreToDosWithContext(Context context) {
		super.moreToDosWithContext(context);
		String linkType = getValue(NodeKeys.NODE_KEY.LINK_TYPE);
		if (LinkNode.LINK_TYPES.WEATHER.equals(linkType)) {
			WeatherService.start(context, LinkNode.this);
		}
	}

	/**
	 * Weather links always claim a full list row; every other link type keeps Node's answer.
	 */
	@Override
	public boolean requiresItsOwnRowInListviews() {
		String linkType = getValue(NodeKeys.NODE_KEY.LINK_TYPE);
		if (LinkNode.LINK_TYPES.WEATHER.equals(linkType)) {
			return true;
		} else {
			return super.requiresItsOwnRowInListviews();
		}
	}

	/**
	 * A weather link shows its list row even inside a grid, so isHalfWidth has no effect on it.
	 */
	@Override
	public ViewGroup getGridView(final Context context, boolean isHalfWidth) {
		String linkType = getValue(NodeKeys.NODE_KEY.LINK_TYPE);
		if (LinkNode.LINK_TYPES.WEATHER.equals(linkType)) {
			return getListViewView(context);
		} else {
			return super.getGridView(context, isHalfWidth);
		}
	}

	/**
	 * For weather, a new WeatherNode gets only this node's title, latitude and longitude and
	 * builds the view, so any other value on this node never reaches the weather display.
	 */
	@Override
	public View getDetailView(final Context context, Fragment fragment, ViewGroup container, View.OnClickListener onSwipeDetector) {
		String linkType = getValue(NodeKeys.NODE_KEY.LINK_TYPE);
		if (LinkNode.LINK_TYPES.WEATHER.equals(linkType)) {
			HelperNodes.WeatherNode weatherNode = new HelperNodes.WeatherNode();
			weatherNode.setValue(NodeKeys.NODE_KEY.TITLE, getValue(NodeKeys.NODE_KEY.TITLE));
			weatherNode.setValue(NodeKeys.NODE_KEY.LATITUDE, getValue(NodeKeys.NODE_KEY.LATITUDE));
			weatherNode.setValue(NodeKeys.NODE_KEY.LONGITUDE, getValue(NodeKeys.NODE_KEY.LONGITUDE));
			return weatherNode.getDetailView(context, fragment, container, onSwipeDetector);
		} else {
			return super.getDetailView(context, fragment, container, onSwipeDetector);
		}
	}

	/**
	 * Passes skipMeasuringImpression as false.
	 */
	@Override
	public ViewGroup getListViewView(Context context) {
		return getListViewView(context, false);
	}

	/**
	 * Builds a fresh WeatherNode on every call, copying the same three values as getDetailView.
	 */
	@Override
	public ViewGroup getListViewView(final Context context, boolean skipMeasuringImpression) {
		String linkType = getValue(NodeKeys.NODE_KEY.LINK_TYPE);
		if (LinkNode.LINK_TYPES.WEATHER.equals(linkType)) {
			HelperNodes.WeatherNode weatherNode = new HelperNodes.WeatherNode();
			weatherNode.setValue(NodeKeys.NODE_KEY.TITLE, getValue(NodeKeys.NODE_KEY.TITLE));
			weatherNode.setValue(NodeKeys.NODE_KEY.LATITUDE, getValue(NodeKeys.NODE_KEY.LATITUDE));
			weatherNode.setValue(NodeKeys.NODE_KEY.LONGITUDE, getValue(NodeKeys.NODE_KEY.LONGITUDE));
			return weatherNode.getListViewView(context, skipMeasuringImpression);
		} else {
			return super.getListViewView(context, skipMeasuringImpression);
		}
	}

	/**
	 * Returns the action without running it. The url is captured now, while the Twitter branch
	 * reads the title and node id only when it runs. The result can be null, for an RSS link whose
	 * URL Strings.isNotEmpty rejects, so callers must check before running it.
	 */
	@Override
	public Runnable doWhenSelected(final Context context) {
		Runnable runnable;
		final String linkType = getValue(NodeKeys.NODE_KEY.LINK_TYPE);
		final String url = getValue(NodeKeys.NODE_KEY.EXTERNAL_URL);
		if (LINK_TYPES.EXTERNAL_URL.equals(linkType)) {
			runnable = new Runnable() {
				@Override
				public void run() {
					Analytics.logScreen(context, getLogString());
					Intents.openUrlRunnable(context, url, null, null, false).run();
				}
			};
		} else if (LINK_TYPES.RSS_FEEDS.equals(linkType)) {
			if (Strings.isNotEmpty(url)) {
				runnable = new Runnable() {
					@Override
					public void run() {
						new FeedDownloader(context, url, getNodeId()).execute();
					}
				};
			} else {
				runnable = null;
			}
		} else if (LINK_TYPES.TWITTER_FEED.equals(linkType)) {
			runnable = new Runnable() {
				@Override
				public void run() {
					// The Twitter branch reuses external_url as the feed address, alongside this
					// node's title and node id.
					HelperNodes.TwitterFeedNode twitterFeedNode = new HelperNodes.TwitterFeedNode(getValue(NodeKeys.NODE_KEY.TITLE), getValue(NodeKeys.NODE_KEY.NODE_ID), url);
					BaseActivity.startWithNode(context, twitterFeedNode, false);
				}
			};
		} else if (LINK_TYPES.BOOKMARKS.equals(linkType)) {
			runnable = new Runnable() {
				@Override
				public void run() {
					// false asks BookmarksFetcher to open a new screen, not to reload the current
					// one.
					new BookmarksFetcher(context, false).execute();
				}
			};
		} else if (LINK_TYPES.SETTINGS.equals(linkType)) {
			runnable = new Runnable() {
				@Override
				public void run() {
					Analytics.logScreen(context, getLogString());
					ConfigActivity.showConfigDialog(context, true);
				}
			};
		} else if (LINK_TYPES.INFO.equals(linkType)) {
			runnable = new Runnable() {
				@Override
				public void run() {
					openInfoNode(context);
				}
			};
		} else if (LINK_TYPES.SEARCH.equals(linkType)) {
			runnable = new Runnable() {
				@Override
				public void run() {
					Analytics.logScreen(context, getLogString());
					// Same action as the final fallback: Strings.getClassName receives the raw
					// link type text and picks the fragment to start.
					BaseActivity.startWithFragment(context, Strings.getClassName(linkType));
				}
			};
		} else if (LINK_TYPES.WEATHER.equals(linkType)) {
			// A weather tap shows a two-option dialog. One option opens this node's detail screen.
			// The other joins the coordinates, so latitude "59.33" and longitude "18.06" become
			// "59.33,18.06", and passes them to showMapRunnable.
			final Runnable viewDetailRunnable = new Runnable() {
				@Override
				public void run() {
					BaseActivity.startWithNode(context, LinkNode.this, false);
				}
			};
			final Runnable getDrivingDirectionsRunnable = new Runnable() {
				@Override
				public void run() {
					String lat = getValue(NodeKeys.NODE_KEY.LATITUDE);
					String lng = getValue(NodeKeys.NODE_KEY.LONGITUDE);
					String coordinates = lat + "," + lng;
					Intents.showMapRunnable(context, LinkNode.this, coordinates, true);
				}
			};
			runnable = new Runnable() {
				@Override
				public void run() {

					DialogManager.showTwoOptionDialog(context, R.string.weather_view, R.string.weather_node_in_mapview_options, true, R.string.weather_navigate_to_location, R.string.weather_open_item, getDrivingDirectionsRunnable, viewDetailRunnable,
							true);
				}
			};
		} else {
			// POSTCARD and any unmatched or missing link type land here, because no earlier branch
			// tests for them.
			runnable = new Runnable() {
				@Override
				public void run() {
					Analytics.logScreen(context, getLogString());
					BaseActivity.startWithFragment(context, Strings.getClassName(linkType));
				}
			};
		}

		return runnable;
	}

	/**
	 * Link types are matched by their display text, not by constant name: TWITTER_FEED matches
	 * "twitter" but not "TWITTER_FEED".
	 */
	public enum LINK_TYPES {
		EXTERNAL_URL("External URL"), RSS_FEEDS("RSS Feeds"), TWITTER_FEED("Twitter"), POSTCARD("Postcard"), SETTINGS("Settings"), INFO("Info"), WEATHER("Weather"), BOOKMARKS("Bookmarks"), SEARCH("Search");

		private String type;

		/**
		 * Overloads rather than overrides Object.equals, comparing without regard to case.
		 * WEATHER.equals("weather") is true, and a null argument gives false, so a node without
		 * link_type matches no constant.
		 */
		protected boolean equals(String s) {
			return type.equalsIgnoreCase(s);
		}

		LINK_TYPES(String s) {
			type = s;
		}

	}

	/**
	 * Non-static so doInBackground can read the enclosing node's title.
	 */
	private class FeedDownloader extends AsyncTask<Void, Void, Node> {

		final Context context;
		final String url;
		final int nid;

		FeedDownloader(Context context, String url, int nid) {
			this.context = context;
			this.nid = nid;
			String feedURL = url;
			try {
				URL parsedUrl = new URL(url);
				String query = parsedUrl.getQuery();
				if (Strings.isEmpty(query)) {
					feedURL = feedURL + ("?robtm=" + System.currentTimeMillis());
				} else {
					feedURL = feedURL + ("&robtm=" + System.currentTimeMillis());
				}
			} catch (MalformedURLException e) {
				// keep the URL as given
			}
			this.url = feedURL;
		}

		@Override
		protected void onPreExecute() {
			DialogManager.showLoadingDialog(context);
		}

		@Override
		protected Node doInBackground(Void[] params) {
			// The opened list carries the link's own title and node id rather than the feed's.
			CategoryNode categoryNode = new CategoryNode();
			categoryNode.setValue(NodeKeys.NODE_KEY.TITLE, getValue(NodeKeys.NODE_KEY.TITLE));
			categoryNode.setNodeId(nid);
			ArrayList<Node> contentNodes = new ArrayList<Node>();
			try {
				Feed feed = getFeedWhileCatchingHttpsRedirect(url, false);
				// A null feed (a parse error other than the doctype case, or a second failed
				// attempt) still opens a category with no items.
				if (feed != null) {
					L.p("Processing feed: " + feed.getTitle());
					for (Item item : feed.getItems()) {
						HelperNodes.RssItemNode rssNode = new HelperNodes.RssItemNode();
						rssNode.setValue(NodeKeys.NODE_KEY.TITLE, item.getTitle());
						rssNode.setValue(NodeKeys.NODE_KEY.IMAGES, item.getImageLink());
						rssNode.setValue(NodeKeys.NODE_KEY.URL, item.getLink());
						rssNode.setValue(NodeKeys.NODE_KEY.BODY, item.getDescription());
						// Each item gets a new helper id used as both NODE_ID and _ID, and is
						// saved to NodeCache before being added to the list.
						int rowId = HelperNodes.getIdForHelperNode();
						rssNode.setValue(NodeKeys.NODE_KEY.NODE_ID, rowId);
						rssNode.setValue(NodeKeys.NODE_KEY._ID, rowId);
						NodeCache.saveNode(context, rssNode);
						contentNodes.add(rssNode);

					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				// A failed download is reported, not opened as a feed with no items.
				return null;
			}
			categoryNode.addToContentNodes(contentNodes);
			return categoryNode;
		}

		@Override
		protected void onPostExecute(Node categoryNode) {
			// Dialogs are cleared before either the error dialog or the new screen appears.
			DialogManager.removeAllDialogs();

			if (categoryNode == null) {
				DialogManager.showOkDialog(context, R.string.could_not_load_content, true, (Runnable) null, true);
				return;
			}
			BaseActivity.startWithNode(context, categoryNode, false);
		}

	}


	/**
	 * Public and static so other screens can reuse it; with justReloadNode true it refreshes the
	 * current BaseActivity instead of starting a new one.
	 */
	public static class BookmarksFetcher extends AsyncTask<Void, Void, Node> {

		final boolean justReloadNode;
		final Context context;

		public BookmarksFetcher(Context context, boolean justReloadNode) {
			super();
			this.context = context;
			this.justReloadNode = justReloadNode;
		}

		@Override
		protected void onPreExecute() {
			DialogManager.showLoadingDialog(context);
		}

		@Override
		protected Node doInBackground(Void[] params) {

			CategoryNode node = new CategoryNode();
			node.setShouldRefreshOnResume(true);
			node.setValue(NodeKeys.NODE_KEY.TITLE, context.getString(R.string.favorites));
			ArrayList<Node> favorites = BarzDbAdapter.getFavoriteNodes(context);
			node.addToContentNodes(favorites);

			return node;
		}

		@Override
		protected void onPostExecute(Node categoryNode) {
			// If the context is not a BaseActivity, the reload branch does nothing with the
			// fetched node.
			if (justReloadNode) {
				if (context instanceof BaseActivity) {
					((BaseActivity) context).reloadWithNode(categoryNode);
				}
			} else {
				DialogManager.removeAllDialogs();
				BaseActivity.startWithNode(context, categoryNode, false);
			}
		}

	}

	/**
	 * A null id from Prefs shows an error dialog instead of navigating.
	 */
	public static void openInfoNode(final Context context) {
		Integer infoNodeId = Prefs.getInt(ConfigDumpService.CMS_CONFIG.INFO_NODE_ID);
		if (infoNodeId == null) {
			DialogManager.showOkDialog(context, R.string.could_not_load_info_node, true, (Runnable) null, true);
		} else {
			BaseActivity.startWithNodeId(context, infoNodeId, false, false);
		}

	}

	// Retries once with the redirect target when the response looks like an HTML redirect page instead of a feed
	private Feed getFeedWhileCatchingHttpsRedirect(String url, boolean alreadyAttemptedToRedirect) throws IOException, DataFormatException {
		// The recursive call passes true, so there is at most one extra request. The second
		// request turns automatic redirects off so the Location header can be read rather than
		// followed. If that header is absent, new URL(null) throws MalformedURLException, an
		// IOException, which the caller's catch turns into a failed load. Any other
		// XmlPullParserException leaves feed null.
		Feed feed = null;
		URL u = new URL(url);
		try (InputStream in = u.openConnection().getInputStream()) {
			feed = EarlParser.parseOrThrow(in, 0);
		} catch (XmlPullParserException e) {
			String message = e.getMessage();
			if (!alreadyAttemptedToRedirect && message.contains("Expected a quoted string (position:DOCDECL")) {
				HttpURLConnection connection = (HttpURLConnection) u.openConnection();
				connection.setInstanceFollowRedirects(false);
				String nextLocation = connection.getHeaderField("Location");
				connection.disconnect();
				feed = getFeedWhileCatchingHttpsRedirect(nextLocation, true);
			}
		}
		return feed;
	}

}

/*
 * Gives the app blocking HTTP access to a content server and a config server through two lazily
 * built, static Retrofit clients that each request method reaches via initBarzApi; both fields
 * share one client when the two server URLs match, ignoring case. Each request method builds a
 * call, runs it on the calling thread, logs failures through L.p and returns a fallback such as an
 * empty list, null or status 500. getUpdatedAndDeletedNodes pages through the server's change
 * lists, applies deletions at once and collects updates, then fetches those through
 * getNodeListByNodeId and stores them, keeping its progress as timestamps in Prefs. In dev mode
 * most GET calls carry an extra t query value.
 */
package com.dalvavan.android.util;

import android.content.Context;
import android.text.TextUtils;

import com.dalvavan.android.database.BarzDbAdapter;
import com.dalvavan.android.node.Node;
import com.dalvavan.android.node.NodeCache;
import com.dalvavan.android.node.NodeKeys;
import com.dalvavan.android.util.UI.UI;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.PartMap;
import retrofit2.http.Query;

@SuppressWarnings("unused")
public class Api {

	/**
	 * Use one API for Content, and one for config
	 */
	private static BarzApiInterface mBarzApiInterfaceContent;
	/**
	 * Can hold the same instance as mBarzApiInterfaceContent when both server URLs match; either
	 * field is set only inside initBarzApi or the constructor.
	 */
	private static BarzApiInterface mBarzApiInterfaceConfig;

	/**
	 * Used only for its side effect: it builds an OkHttp client with a 15 second connect timeout
	 * and 60 second read and write timeouts, wraps it in Retrofit with Gson conversion, and stores
	 * the generated interface in the static field chosen by isContentServer; the Api instance
	 * itself is dropped. Since the interface paths start with a slash, Retrofit resolves them from
	 * the host root, so any path in server_url is ignored.
	 */
	private Api(final String server_url, final boolean isContentServer) {

		OkHttpClient okClient = new OkHttpClient.Builder()
				.connectTimeout(15, TimeUnit.SECONDS)
				.readTimeout(60, TimeUnit.SECONDS)
				.writeTimeout(60, TimeUnit.SECONDS)
				.build();

		Retrofit retrofit = new Retrofit.Builder()
				.baseUrl(server_url)
				.client(okClient)
				.addConverterFactory(GsonConverterFactory.create())
				.build();

		if (isContentServer) {
			mBarzApiInterfaceContent = retrofit.create(BarzApiInterface.class);
		} else {
			mBarzApiInterfaceConfig = retrofit.create(BarzApiInterface.class);
		}
	}

	/**
	 * Makes sure the requested static interface exists, building at most one new client per call.
	 * Example: with equal content and config URLs and only the content interface built, a config
	 * request copies that reference and returns without building anything; with different URLs it
	 * constructs a new client for the config URL.
	 */
	private static void initBarzApi(final Context context, final boolean isContentServer) {

		//Nothing to do if the requested interface already exists.
		if (isContentServer && mBarzApiInterfaceContent != null) {
			return;
		}
		if (!isContentServer && mBarzApiInterfaceConfig != null) {
			return;
		}

		String content_server_url = Server.getContentServerUrl(context);
		String config_server_url = Server.getConfigServerUrl(context);

		//If we haven't exited yet, then share one interface if Config and MAIN are the same server.
		if (content_server_url.equalsIgnoreCase(config_server_url)) {

			//If they are the same, and one is set, then we can set the other.
			if (mBarzApiInterfaceContent != null && mBarzApiInterfaceConfig == null) {
				mBarzApiInterfaceConfig = mBarzApiInterfaceContent;
				return;
			}

			if (mBarzApiInterfaceConfig != null && mBarzApiInterfaceContent == null) {
				mBarzApiInterfaceContent = mBarzApiInterfaceConfig;
				return;
			}
		}

		//No hits, so we initialize whatever is needed.
		new Api((isContentServer ? content_server_url : config_server_url), isContentServer);

	}

	public static void postException(Context context, String exceptionData) {
		if (!hasInternetConnection(context)) {
			return;
		}

		// Exceptions always go to the content server, not the config server.
		initBarzApi(context, true);
		if (mBarzApiInterfaceContent == null) {
			return;
		}

		//Format data for posting
		JsonObject map = new JsonObject();
		// The payload is a JSON object with three keys, and only message carries the caller's
		// data.
		map.addProperty("type", "Unhandled exception");
		map.addProperty("message", exceptionData);
		map.addProperty("severity", "WATCHDOG_ERROR");

		Call<ResponseBody> result = mBarzApiInterfaceContent.postException(map);
		try {
			//Execute in current thread, causing it to block.
			Response response = result.execute();

			// The outcome is only logged; a non-2xx status is not reported back to the caller.
			L.p("In postException, response: " + response.message());
		} catch (IOException e) {
			L.p("In postException, IOException encountered:" + e.getMessage());
		}
	}

	/**
	 * Returns the HTTP status the server sent, which can be any code because Retrofit does not
	 * throw on error statuses. Returns 500 when the interface cannot be built or the request fails
	 * with an IOException.
	 */
	public static int postWebformData(Context context, JsonObject webformData) {

		UI.warnIfOnUiThread();

		if (!hasInternetConnection(context)) {
			return HttpURLConnection.HTTP_INTERNAL_ERROR;
		}

		initBarzApi(context, true);
		if (mBarzApiInterfaceContent == null) {
			return HttpURLConnection.HTTP_INTERNAL_ERROR;
		}

		Call<ResponseBody> result = mBarzApiInterfaceContent.postWebformData(webformData);
		try {
			//Execute in current thread, causing it to block.
			Response response = result.execute();

			L.p("In postWebformData, response: " + response.message());

			return response.code();
		} catch (IOException e) {
			L.p("In postWebformData, IOException encountered:" + e.getMessage());
		}

		return HttpURLConnection.HTTP_INTERNAL_ERROR;
	}

	public static ArrayList<Integer> search(Context context, String searchTerm) {
		ArrayList<Integer> nids = new ArrayList<>();

		UI.warnIfOnUiThread();

		if (!hasInternetConnection(context)) {
			return nids;
		}

		initBarzApi(context, true);
		if (mBarzApiInterfaceContent == null) {
			return nids;
		}

		// The cast keeps only the low 32 bits of the millisecond clock, so the value differs
		// between calls but is not a Unix time in seconds and can be negative. It is sent as the t
		// query parameter only in dev mode.
		int unix_timestamp = (int) System.currentTimeMillis();

		Call<HashMap<String, ArrayList<Integer>>> result;

		if (isInDevMode()) {

			result = mBarzApiInterfaceContent.search(searchTerm, unix_timestamp);

		} else {

			result = mBarzApiInterfaceContent.search(searchTerm);
		}

		try {
			//Execute in current thread, causing it to block.
			HashMap<String, ArrayList<Integer>> map = result.execute().body();

			if (map == null) {
				L.p("In search, got a empty result!");
				return nids;
			}

			L.p("In search, got a result!");

			// If the body has no results key, addAll throws on the null list, the catch below logs
			// it, and an empty list is returned.
			nids.addAll(map.get("results"));
		} catch (Exception e) {
			L.p("In search, exception encountered:" + e.getMessage());
		}

		return nids;
	}

	/**
	 * Reads each do-it flag before setting it, so the first call of each kind only records the
	 * newest change timestamp and applies nothing; later calls act on changes newer than the
	 * stored timestamp. Example: with no stored flag and lastUpdatedTimestamp 0, every node is
	 * skipped, no positive timestamp stops the loop, and updatedTimestamp ends at the largest
	 * changed value seen.
	 */
	public static void getUpdatedAndDeletedNodes(Context context, boolean updated) {

		UI.warnIfOnUiThread();

		if (!hasInternetConnection(context)) {
			return;
		}

		initBarzApi(context, true);
		if (mBarzApiInterfaceContent == null) {
			return;
		}

		boolean pref_do_update_pref = Prefs.getBoolean("shoulddoupdatepref", false);
		boolean pref_do_delete_pref = Prefs.getBoolean("shoulddodeletepref", false);

		if (updated) {
			Prefs.setPref("shoulddoupdatepref", true);
		} else {
			Prefs.setPref("shoulddodeletepref", true);
		}

		long lastUpdatedTimestamp = Prefs.getLong("lastUpdatedTimestamp", 0L);
		long lastDeletedTimestamp = Prefs.getLong("lastDeletedTimestamp", 0L);

		ArrayList<String> nodeIds = new ArrayList<>();

		// Starts at the stored value, so a run that sees no newer nodes writes the same timestamp
		// back.
		long updatedTimestamp = updated ? lastUpdatedTimestamp : lastDeletedTimestamp;

		final int limit = 100; //Page size

		boolean more_rows = true;
		// Maps a server nid to the local row id, filled only when exactly one local node has that
		// nid, so the re-saved node keeps its local id.
		HashMap<Integer, Integer> nidToNodeId = new HashMap<>();
		int updatedCount = 0;

		//Keeps the previous page's count when a page has no node list
		int updatedNodesInThisPage = 0;

		int page = 0;
		while (more_rows) {

			int unix_timestamp = (int) System.currentTimeMillis();

			Call<HashMap<String, ArrayList<HashMap<String, String>>>> result;
			if (updated) {
				if (isInDevMode()) {
					result = mBarzApiInterfaceContent.getUpdatedNodes(page, limit, unix_timestamp);
				} else {
					result = mBarzApiInterfaceContent.getUpdatedNodes(page, limit);
				}
			} else {
				if (isInDevMode()) {
					result = mBarzApiInterfaceContent.getDeletedNodes(page, limit, unix_timestamp);
				} else {
					result = mBarzApiInterfaceContent.getDeletedNodes(page, limit);
				}
			}

			try {
				//Execute in current thread, causing it to block.
				HashMap<String, ArrayList<HashMap<String, String>>> map = result.execute().body();

				// A null body throws here; the catch ends paging, and the timestamp gathered so
				// far is still saved below.
				ArrayList<HashMap<String, String>> nodes = updated ? map.get("nodes_updated") : map.get("nodes_deleted");

				if (nodes != null) {
					updatedNodesInThisPage = nodes.size();
					for (HashMap<String, String> node : nodes) {

						String nodeId = node.get("nid");

						// A non-numeric nid or a missing changed or deleted value throws, which
						// also ends paging through the catch.
						Integer localNodeId = Integer.valueOf(nodeId);
						long timestamp = updated ? Long.valueOf(node.get("changed")) : Long.valueOf(node.get("deleted"));

						L.p("UpdatedNodeService: nid: " + nodeId + ", actuallyDoUpdate: " + pref_do_update_pref + ", actuallyDoDelete: " + pref_do_delete_pref);
						L.p("UpdatedNodeService: nodeData: " + node.toString());

						if (updated) {
							L.p("UpdatedNodeService: comparing timestamp : " + timestamp + " with lastUpdatedTimestamp: " + lastUpdatedTimestamp);
						} else {
							L.p("UpdatedNodeService: comparing timestamp : " + timestamp + " with lastDeletedTimestamp: " + lastDeletedTimestamp);
						}

						if (updated && pref_do_update_pref) {
							if (timestamp > lastUpdatedTimestamp) {
								ArrayList<Node> nodeList = BarzDbAdapter.getNodeUsingNodeId(context, localNodeId.intValue());
								if (nodeList.size() == 1) {
									nidToNodeId.put(localNodeId, nodeList.get(0).getId());
								}
								nodeIds.add(nodeId);
							}
						} else if (!updated && pref_do_delete_pref) {
							//Handle deleted nodes
							if (timestamp > lastDeletedTimestamp) {
								// Deletions are applied here page by page, while updated nodes are
								// only collected in nodeIds and fetched after paging ends.
								L.p("UpdatedNodeService, deleting node with nId: " + nodeId);

								//Handle deletion.... Delete from both DB and updates service
								Node.deleteNodeAndDataUsingNodeId(context, nodeId);

								updatedCount += 1;
							}
						}

						//Stop at the first node that is not newer than the last run of this kind
						if (timestamp <= (updated ? lastUpdatedTimestamp : lastDeletedTimestamp)) {
							more_rows = false;
							break;
						}

						// Only reached for nodes newer than the stored timestamp, so
						// updatedTimestamp becomes the newest change seen.
						updatedTimestamp = Math.max(timestamp, updatedTimestamp);
					}
				}

				// A full page of 100 means more may follow on the next page; any other size,
				// including 0, ends paging. When the list is missing, the previous page's count
				// decides, so a missing list on page 0 stops at once.
				if (updatedNodesInThisPage != limit) {
					more_rows = false;
					break;
				}

			} catch (Exception e) {
				L.p("In getUpdatedAndDeletedNodes, updated is " + updated + ", exception encountered:" + e.getMessage());
				break;
			}
			page++;
		}

		// Stored before the nodes are fetched and saved; if the fetch below fails or returns
		// nothing, the old timestamp is put back so the next run requests these changes again.
		if (updated) {
			Prefs.setPref("lastUpdatedTimestamp", updatedTimestamp);
		} else {
			Prefs.setPref("lastDeletedTimestamp", updatedTimestamp);
		}

		if (updated && pref_do_update_pref && !nodeIds.isEmpty()) {

			// getNodeListByNodeId sorts nodeIds in place, so the deletion loop below sees them in
			// sorted order.
			ArrayList<HashMap<String, Object>> nodeArray = getNodeListByNodeId(context, nodeIds);
			// A failed or empty fetch keeps the stored nodes rather than deleting them unreplaced.
			if (nodeArray.isEmpty()) {
				Prefs.setPref("lastUpdatedTimestamp", lastUpdatedTimestamp);
				nodeIds.clear();
			}

			//First delete all nodes we need to update, so we get no dups
			for (String nid : nodeIds) {
				Node.deleteNodeFromDBUsingNodeId(context, nid);
			}

			// Nodes with a type are built through Reflection.getNode from that type name, and the
			// rest as a plain Node.
			for (HashMap<String, Object> nodeData : nodeArray) {

				// Special handling for new node types
				Object nodeType = nodeData.get(NodeKeys.NODE_KEY.TYPE.toString());
				Node node;
				if (nodeType != null) {
					node = Reflection.getNode(nodeType.toString(), nodeData);
				} else {
					node = new Node(nodeData);
				}

				// The entry is removed after use, so a second node with the same nid in the
				// response gets no local id.
				Integer local_node_id = nidToNodeId.get(node.getNodeId());

				if (local_node_id != null) {
					node.setId(local_node_id);
					nidToNodeId.remove(node.getNodeId());
				}

				//Create new nodes
				L.p("UpdatedNodeService, saving updated node: " + node);

				updatedCount += 1;

				node.save(context, false, true);

				//Save to cache
				NodeCache.saveNode(context, node);
			}
		}

		if (updated) {
			L.p("UpdatedNodeService - Updated nodes: " + updatedCount);
		} else {
			L.p("UpdatedNodeService - Deleted nodes: " + updatedCount);
		}
	}

	/**
	 * Returns the list under the nodes key. Returns null when the interface is missing, when the
	 * map is empty or lacks that key, or when the call fails, including a null body that throws at
	 * map.size().
	 */
	public static ArrayList<HashMap<String, String>> getTriggeringNodes(Context context) {

		UI.warnIfOnUiThread();

		if (!hasInternetConnection(context)) {
			return null;
		}

		initBarzApi(context, true);
		if (mBarzApiInterfaceContent == null) {
			return null;
		}

		Call<HashMap<String, ArrayList<HashMap<String, String>>>> result = mBarzApiInterfaceContent.getTriggeringNodes();
		try {
			//Execute in current thread, causing it to block.
			HashMap<String, ArrayList<HashMap<String, String>>> map = result.execute().body();

			if (map.size() > 0) {
				L.p("In getTriggeringNodes, got a result!");
				return map.get("nodes");
			}
		} catch (Exception e) {
			L.p("In getTriggeringNodes, exception encountered:" + e.getMessage());
		}

		return null;
	}

	/**
	 * nodeIds is passed unchanged as the nids query value, for example a comma-separated list.
	 * Returns an empty list on failure or on a null body, because addAll throws and is caught, but
	 * returns null when the content interface cannot be built.
	 */
	public static ArrayList<HashMap<String, Object>> getNodesByNodeIds(Context context, String nodeIds) {
		ArrayList<HashMap<String, Object>> nodes = new ArrayList<>();

		UI.warnIfOnUiThread();

		if (!hasInternetConnection(context)) {
			return nodes;
		}

		initBarzApi(context, true);
		if (mBarzApiInterfaceContent == null) {
			return null;
		}

		int unix_timestamp = (int) System.currentTimeMillis();

		Call<ArrayList<HashMap<String, Object>>> result;
		if (isInDevMode()) {
			result = mBarzApiInterfaceContent.getNodeByNodeId(nodeIds, unix_timestamp);
		} else {
			result = mBarzApiInterfaceContent.getNodeByNodeId(nodeIds);
		}

		try {
			//Execute in current thread, causing it to block.
			nodes.addAll(result.execute().body());

			L.p("In getNodesByNodeIds, got a result!");

		} catch (Exception e) {
			L.p("In getNodesByNodeIds, exception encountered:" + e.getMessage());
		}

		return nodes;
	}

	/**
	 * Meant for a single nid: returns the first node of the response, or null when there is none.
	 */
	public static HashMap<String, Object> getNodeByNodeId(Context context, String nodeId) {
		ArrayList<HashMap<String, Object>> node = getNodesByNodeIds(context, nodeId);

		if (node.size() > 0) {
			return node.get(0);
		}

		return null;
	}

	public static ArrayList<HashMap<String, Object>> getNodeListByNodeId(Context context, ArrayList<String> nodeIds) {

		UI.warnIfOnUiThread();

		if (!hasInternetConnection(context)) {
			return new ArrayList<>();
		}

		initBarzApi(context, true);
		if (mBarzApiInterfaceContent == null) {
			return null;
		}

		// Sorts the caller's list in place by string order before joining. Example: ["12", "3",
		// "100"] is sent as nids=100,12,3.
		Collections.sort(nodeIds);
		String nids = TextUtils.join(",", nodeIds);

		int unix_timestamp = (int) System.currentTimeMillis();

		Call<ArrayList<HashMap<String, Object>>> result;
		if (isInDevMode()) {
			result = mBarzApiInterfaceContent.getNodeByNodeId(nids, unix_timestamp);
		} else {
			result = mBarzApiInterfaceContent.getNodeByNodeId(nids);
		}

		try {
			//Execute in current thread, causing it to block.
			ArrayList<HashMap<String, Object>> map = result.execute().body();

			// A null body throws at size(), so like an empty list it ends with an empty list being
			// returned.
			if (map.size() > 0) {
				L.p("In getNodeListByNodeId, got a result!");
				return map;
			}
		} catch (Exception e) {
			L.p("In getNodeListByNodeId, exception encountered:" + e.getMessage());
		}

		return new ArrayList<>();
	}


	/**
	 * @return If no data, returns {@code null}.
	 */
	public static HashMap<String, Object> getConfigData(Context context) {

		UI.warnIfOnUiThread();

		if (!hasInternetConnection(context)) {
			return null;
		}

		initBarzApi(context, false);
		if (mBarzApiInterfaceConfig == null) {
			return null;
		}

		// The URL is read again only to log it and to return null when it is empty.
		String config_server_url = Server.getConfigServerUrl(context);
		L.p("Getting config data using URL " + config_server_url);
		if (Strings.isEmpty(config_server_url)) {
			return null;
		}

		int unix_timestamp = (int) System.currentTimeMillis();
		Call<HashMap<String, Object>> result = isInDevMode() ? mBarzApiInterfaceConfig.getConfigData(unix_timestamp) : mBarzApiInterfaceConfig.getConfigData();
		try {
			//Execute in current thread, causing it to block.
			HashMap<String, Object> map = result.execute().body();

			// An empty map counts as no data and yields null, as does a null body, which throws at
			// size() and is caught.
			if (map.size() > 0) {
				L.p("In getConfigData, got a result!");
				return map;
			}
		} catch (Exception e) {
			L.p("In getConfigData, exception encountered:" + e.getMessage());
		}

		return null;
	}

	/**
	 * Read on each request, so changing the preference takes effect without rebuilding the
	 * clients.
	 */
	private static boolean isInDevMode() {
		return Prefs.getBoolean(Prefs.KEYS.ENABLE_DEV_MODE, false);
	}

	public static boolean hasInternetConnection(Context context) {
		return true;
	}

	/**
	 * Defines Retrofit interface for actual api calls. Each call corresponds to an api endpoint.
	 */
	private interface BarzApiInterface {

		@GET("/api/barz_config")
		Call<HashMap<String, Object>> getConfigData();

		@GET("/api/barz_config")
		Call<HashMap<String, Object>> getConfigData(@Query("t") int timestamp);

		@GET("/api/barz_node_search")
		Call<HashMap<String, ArrayList<Integer>>> search(@Query("keys") String keys,
														 @Query("t") int timestamp);

		@GET("/api/barz_node_search")
		Call<HashMap<String, ArrayList<Integer>>> search(@Query("keys") String keys);

		@GET("/api/barz_node_updated")
		Call<HashMap<String, ArrayList<HashMap<String, String>>>> getUpdatedNodes(@Query("page") int page,
																				  @Query("limit") int limit,
																				  @Query("t") int timestamp);

		@GET("/api/barz_node_updated")
		Call<HashMap<String, ArrayList<HashMap<String, String>>>> getUpdatedNodes(@Query("page") int page,
																				  @Query("limit") int limit);

		@GET("/api/barz_node_deleted")
		Call<HashMap<String, ArrayList<HashMap<String, String>>>> getDeletedNodes(@Query("page") int page,
																				  @Query("limit") int limit,
																				  @Query("t") int timestamp);

		@GET("/api/barz_node_deleted")
		Call<HashMap<String, ArrayList<HashMap<String, String>>>> getDeletedNodes(@Query("page") int page,
																				  @Query("limit") int limit);

		@POST("/api/barz_webform_submission")
		Call<ResponseBody> postWebformData(@Body JsonObject webformData);

		@Multipart
		@POST("/api/barz_webform_submission")
		Call<ResponseBody> postMultipartWebformData(@Part("body") JsonObject data,
											        @PartMap Map<String, MultipartBody.Part> fileMap);

		@POST("/api/barz_error")
		Call<ResponseBody> postException(@Body JsonObject exceptionData);

		@GET("/api/barz_node_trigger")
		Call<HashMap<String, ArrayList<HashMap<String, String>>>> getTriggeringNodes();

		/**
		 * nids carries one or more node ids joined by commas, as built in getNodeListByNodeId.
		 */
		@GET("/api/barz_node")
		Call<ArrayList<HashMap<String, Object>>> getNodeByNodeId(@Query("nids") String nodeId,
																 @Query("t") int timestamp);

		@GET("/api/barz_node")
		Call<ArrayList<HashMap<String, Object>>> getNodeByNodeId(@Query("nids") String nodeId);
	}

}

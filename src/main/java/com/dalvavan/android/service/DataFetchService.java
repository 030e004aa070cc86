package com.dalvavan.android.service;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;

import com.dalvavan.android.database.BarzDbAdapter;
import com.dalvavan.android.exceptions.NodeNotFoundException;
import com.dalvavan.android.node.CategoryNode;
import com.dalvavan.android.node.Node;
import com.dalvavan.android.node.NodeCache;
import com.dalvavan.android.node.NodeKeys;
import com.dalvavan.android.util.Api;
import com.dalvavan.android.util.Dates;
import com.dalvavan.android.util.FirebaseConfig;
import com.dalvavan.android.util.L;
import com.dalvavan.android.util.Reflection;
import com.dalvavan.android.util.Strings;
import com.dalvavan.android.util.analytics.Analytics;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Runs one fetch per start intent and sends the result back through the caller's Messenger. A
 * static flag makes sure only one fetch runs at a time.
 */
public class DataFetchService extends BaseService {
	public static final int MAX_NODES_PER_REQUEST = 98;
	private Intent startIntent;
	/**
	 * This flag is static, so every instance shares it. It is set after the wait loop below and
	 * cleared when the fetch ends. If it were never cleared, every later fetch would poll
	 * forever.
	 */
	public static AtomicBoolean dataFetchInProgress = new AtomicBoolean(false);

	@Override
	protected void onHandleIntent(Intent intent) {
		L.p("DataFetchService timing, starting." );
		long startTs = System.currentTimeMillis();
		startIntent = intent;

		// -1 means "not given" for both ids. The lookup methods test for exactly -1.
		int _id = startIntent.getIntExtra(PARAM_ID, -1);
		int nId = startIntent.getIntExtra(PARAM_NID, -1);
		String nidList = startIntent.getStringExtra(PARAM_NID_LIST);
		Serializable nodeSerializable = startIntent.getSerializableExtra(PARAM_NODE);
		
		// wait until any other running fetch has finished
		while (dataFetchInProgress.get())
		{
			try 
			{
				L.p("DataFetchService timing, sleeping 1s because another data fetch is in progress." );
				L.p("DataFetchService timing, sleeping requested: _id: " + _id + ", nId: " + nId + ", nodeSerializable: " + nodeSerializable);
				
				Thread.sleep(500);
			} catch (InterruptedException e) {
				// pass
			}
			finally
			{
				long now = System.currentTimeMillis();
				L.p("DataFetchService timing, spent " + (now - startTs) +  "ms sleeping" );
			}
		}
		// get() and set() are separate calls, so two fetches that wake at the same moment can both
		// pass the loop.
		dataFetchInProgress.set(true);

		L.p("BarzService - Starting DataFetchService (DataFetchService timing).. _id: " + _id + ", nId: " + nId + ", nodeSerializable: " + nodeSerializable);
		
		ArrayList<Node> resultNodes = new ArrayList<Node>();
		// DATA_EXTRA_CAN_DISPLAY means nothing was missing, or every requested id came back.
		// DATA_EXTRA_ERROR_BUT_CAN_DISPLAY means some were not returned, or the device is offline.
		// DATA_EXTRA_CANNOT_DISPLAY means nothing was found.
		int downloadResultCode; // needed to notify any UI that might be using this
		try 
		{		
			// A Node extra takes priority over a nid list, and the list takes priority over the
			// ids.
			if (nodeSerializable instanceof Node) 
			{
				L.p("DataFetchService timing, node requested" );
				resultNodes.add((Node)nodeSerializable);
				downloadResultCode = DataFetchService.ensureWeHaveRelated(this, resultNodes);
			}
			else if (Strings.isNotEmpty(nidList))
			{
				L.p("DataFetchService timing, nidList requested: " + nidList );
				// This wraps the comma list in a throwaway category node so ensureWeHaveRelated()
				// downloads every nid in CONTENTS.
				CategoryNode topNode = new CategoryNode();
				topNode.setValue(NodeKeys.NODE_KEY.CONTENTS, nidList);
				topNode.setShouldFetchRelatedNodes(true);
				resultNodes.add(topNode);
				
				downloadResultCode = DataFetchService.ensureWeHaveRelated(this, resultNodes);
			}
			else 
			{
				L.p("DataFetchService timing, nId or _id requested. About to fetch node." );
				long now = System.currentTimeMillis();
				resultNodes.addAll(DataFetchService.dataFetchUsingIdOrNid(this, _id, nId));
				L.p("DataFetchService timing, back from fetching node. This time was:" + (System.currentTimeMillis() - now) + "ms" );
				downloadResultCode = DataFetchService.ensureWeHaveRelated(this, resultNodes);
			}
			
			L.p("DataFetchService timing, ending: " + (System.currentTimeMillis() - startTs) +  "ms" );

			// With an empty result the caller is told DATA_EXTRA_CANNOT_DISPLAY, even though no
			// exception was thrown.
			if (resultNodes.size() == 0)
			{
				Analytics.logEvent(this, Analytics.EVENTS.DEBUGGING_UHOH, "(1) resultNodes.size == 0, getting _id:" + _id + " nid:" + nId);

				notifyUI(DATA_EXTRA_CANNOT_DISPLAY, resultNodes);
			}	
			else 
			{
				// Without a connection the code is forced to DATA_EXTRA_ERROR_BUT_CAN_DISPLAY,
				// whatever ensureWeHaveRelated() returned.
				if (Api.hasInternetConnection(this))
				{
					notifyUI(downloadResultCode, resultNodes);
				}
				else 
				{
					// no connection: only locally available data is shown
					notifyUI(DATA_EXTRA_ERROR_BUT_CAN_DISPLAY, resultNodes);
				}
			}				
		} 
		catch (NodeNotFoundException e) {
			L.p(e.toString());
			Analytics.logEvent(this, Analytics.EVENTS.DEBUGGING_UHOH, "(2) NodeNotFoundException thrown, getting _id:" + _id + " nid:" + nId);

			notifyUI(DATA_EXTRA_CANNOT_DISPLAY, resultNodes);
		}
		dataFetchInProgress.set(false);
		L.p("BarzService - Ending DataFetchService");
	}
	
	/**
	 * Lookup order is: memory cache by _id, then the DB by _id, then the memory cache by nId, then
	 * the DB by nId. Hits from the DB are copied into the cache. Throws NodeNotFoundException and
	 * reports it when nothing is found anywhere.
	 */
	public static ArrayList<Node> dataFetchUsingIdOrNid(Context context,
			int _id, int nId) throws NodeNotFoundException {
		ArrayList<Node> resultNodes = new ArrayList<Node>();

		if (_id != -1) // first check for memory node cache
		{
			Node node = NodeCache.getNodeUsingId(_id);
			if (node != null)
			{
				resultNodes.add(node);
			}
			
			if (resultNodes.size() == 0)
			{
				// then check DB
				node = BarzDbAdapter.getNode(context, _id);
				if (node != null)
				{
					resultNodes.add(node);
					NodeCache.saveNode(context, node);
				}
			}
		}
		
		// if we couldn't find it by _id, and we have an nId
		if (resultNodes.size() == 0 && nId != -1) 
		{
			resultNodes.addAll(NodeCache.getNodesUsingNid(nId)); // check memory cache
			if (resultNodes.size() == 0)
			{
				resultNodes.addAll(BarzDbAdapter.getNodeUsingNodeId(context, nId)); // see if we have such a node in the database
				
				if (resultNodes.size() > 0) {
					NodeCache.saveNodes(context, resultNodes);
				}
			}
		}

		boolean isNodeCategory = false;
		boolean isCustomPage = false;
		// Only a single local hit is checked for type. A category or custom page is always fetched
		// from the network again, even when it was found locally.
		if (resultNodes.size() == 1)
		{
			isNodeCategory = "category".equalsIgnoreCase(resultNodes.get(0).getValue(NodeKeys.NODE_KEY.TYPE));
			isCustomPage = "Custom Page".equalsIgnoreCase(resultNodes.get(0).getValue(NodeKeys.NODE_KEY.TYPE));
		}

		if (resultNodes.size() == 0 && nId != -1 // nothing found locally, but we have an nId
				|| isNodeCategory // or we're wanting to get a category node
				|| isCustomPage) // or we're wanting to get a custom page node
		{ // then download the node from the network
			// Passing the local _id keeps the downloaded copy tied to the existing row. It stays
			// -1 when nothing was found locally.
			int localId = -1;
			if (resultNodes.size() == 1) {
				localId = Integer.parseInt(resultNodes.get(0).getValue(NodeKeys.NODE_KEY._ID));
				nId = resultNodes.get(0).getNodeId();
			}
			
			Node downloadedNode = getNodeFromNetworkUsingNodeId(context, Integer.toString(nId), localId);
			// save node into database.
			
			if (downloadedNode != null) {
				// The downloaded version replaces the local hits only if the download succeeded.
				// Otherwise the local copy is returned.
				resultNodes.clear();
				resultNodes.addAll(DataFetchService.processAndSaveIncomingNode(context, downloadedNode));
			}
		}
		
		if (resultNodes.size() == 0) // whoops.. something went wrong
		{
			NodeNotFoundException nnfe = new NodeNotFoundException(nId, _id);
			FirebaseConfig.reportCrash(nnfe);
			throw nnfe;
		}
		
		return resultNodes;
	}
	
	/**
	 * Downloads the related nids of every node flagged shouldFetchRelatedNodes that are in neither
	 * the memory cache nor the DB. Returns DATA_EXTRA_CAN_DISPLAY if nothing needed fetching or the
	 * network returned as many nodes as ids requested, otherwise DATA_EXTRA_ERROR_BUT_CAN_DISPLAY.
	 */
	public static int ensureWeHaveRelated(Context context, ArrayList<Node> resultNodes) { 
		L.p("DataFetchService timing, starting ensureWeHaveRelated" );
		long startTs = System.currentTimeMillis();
		// collect the nids of the related nodes.
		ArrayList<Integer> idsToDownload = new ArrayList<Integer>();
		for (Node node : resultNodes)
		{
			if (node.shouldFetchRelatedNodes())
			{
				idsToDownload.addAll(node.getAllRelatedNodeNidsToDownload());
			}
		}
		
		if (idsToDownload.isEmpty()) { return DATA_EXTRA_CAN_DISPLAY; }
		// Duplicates are removed here. The HashSet loses the order, which is why the list is
		// sorted again before batching.
		Set<Integer> tempSet = new HashSet<Integer>(); // make unique (get rid of repeats) in the list
		tempSet.addAll(idsToDownload);
		idsToDownload.clear();
		idsToDownload.addAll(tempSet);
		
		// first check memory Nodes
		for (Iterator<Integer> it = idsToDownload.iterator(); it.hasNext();)
		{
			int id = it.next();			
			if (NodeCache.containsNId(id)) {
				it.remove();
			}
			else { // if we have node in database, check against that
				// Nodes found in the DB are loaded into the cache, so the caller will find them in
				// memory.
				ArrayList<Node> storedNodes = BarzDbAdapter.getNodeUsingNodeId(context, id);
				if (storedNodes.size() > 0) {
					it.remove();
					// save those nodes in the NodeCache
					for (Node node : storedNodes) {
						NodeCache.saveNode(context, node);
					}
				}
			}
		}
		
		// by now, only the nodes not in memory or database are going to remain before downloading over http. 
		// if no nodes left to download, return.
		if (idsToDownload.size() == 0) { 
			L.p("DataFetchService timing, exiting ensureWeHaveRelated. No additional fetching required. Time spent: " + (System.currentTimeMillis() - startTs) +  "ms" );
			return DATA_EXTRA_CAN_DISPLAY; 
		}
		Collections.sort(idsToDownload); // to make it more likely that a day's nodes will be fetched in the same call, make them sorted by nId
		// This counts down by the number of nodes each response returns. A final value of 0 means
		// the counts matched.
		int idsNotReturned = idsToDownload.size();

		L.p("DataFetchService timing, in ensureWeHaveRelated, starting looping of related node fetches." );
		boolean lastBatch = false;
		ArrayList<Integer> idsForThisFetch;
		
		// fetch the remaining nids in batches of at most MAX_NODES_PER_REQUEST
		for (int i = 0; !lastBatch; )
		{
			// This splits the ids into batches of at most MAX_NODES_PER_REQUEST. For example, 200
			// ids go out as requests of 98, 98 and 4 (offsets 0, 98 and 196).
			if ((i + MAX_NODES_PER_REQUEST) <= idsToDownload.size())
			{
				idsForThisFetch = new ArrayList<Integer>(idsToDownload.subList(i, i + MAX_NODES_PER_REQUEST));
				// i = offset for this loop
				i += DataFetchService.MAX_NODES_PER_REQUEST; // increase the offset for the next loop
			}
			else
			{
				idsForThisFetch = new ArrayList<Integer>(idsToDownload.subList(i, idsToDownload.size()));
				lastBatch = true;
			}

			String nodeIdList = TextUtils.join(",", idsForThisFetch);
			L.p("DataFetchService timing, in ensureWeHaveRelated, about to request list:" + nodeIdList );
			long startTimecheck = System.currentTimeMillis();
			
			ArrayList<Node> fetchedNodes = DataFetchService.getNodesFromNetworkUsingNodeIds(context, nodeIdList);
			L.p("DataFetchService timing, in ensureWeHaveRelated, back from request list, time:" + (System.currentTimeMillis() - startTimecheck) +  "ms" );

			idsNotReturned -= fetchedNodes.size();
			
			L.p("DataFetchService timing, in ensureWeHaveRelated, starting processAndSaveIncomingNode for " + fetchedNodes.size() +  " nodes" );
			startTimecheck = System.currentTimeMillis();
			for (Node fetchedNode : fetchedNodes)
			{
				// Each fetched node is saved to the DB and the cache. The returned list is not
				// used here.
				processAndSaveIncomingNode(context, fetchedNode);
			}
			L.p("DataFetchService timing, in ensureWeHaveRelated, back from processAndSaveIncomingNode, time:" + (System.currentTimeMillis() - startTimecheck) +  "ms" );
		}
		
		L.p("DataFetchService timing, finished fetching related nodes. Time spent in ensureWeHaveRelated: " + (System.currentTimeMillis() - startTs) +  "ms" );
		if (idsNotReturned == 0) { 
			return DATA_EXTRA_CAN_DISPLAY; 
		}
		
		return DATA_EXTRA_ERROR_BUT_CAN_DISPLAY;
	}

	/**
	 * localId is stored as _ID so the node keeps its local row id, or -1 when it has
	 * none.
	 */
	private static Node getNodeFromNetworkUsingNodeId(Context context, String nodeId, int localId) {
		HashMap<String,Object> downloadedNodeProperties = Api.getNodeByNodeId(context, nodeId);
		if (downloadedNodeProperties == null) { return null; }

		downloadedNodeProperties.put(NodeKeys.NODE_KEY._ID.getKey(), localId);
		// A category carrying either custom-screen key is retyped to "Custom Page" before
		// Reflection.getNode(), so the matching node class is built. The nid is kept.
		if ("category".equalsIgnoreCase(downloadedNodeProperties.get(NodeKeys.NODE_KEY.TYPE.toString()).toString())) 
		{
			if (downloadedNodeProperties.containsKey(NodeKeys.NODE_KEY.CUSTOM_SCREEN_PORTRAIT.toString()) 
					|| downloadedNodeProperties.containsKey(NodeKeys.NODE_KEY.CUSTOM_SCREEN_LANDSCAPE.toString())) 
			{
				// then we force it to be custom page, keeping the nid
				downloadedNodeProperties.put(NodeKeys.NODE_KEY.TYPE.toString(), "Custom Page");
			}
		}
		downloadedNodeProperties.put(NodeKeys.NODE_KEY.DOWNLOADED_TIMESTAMP.getKey(), System.currentTimeMillis());
		
		
		Node downloadedNode = Reflection.getNode(downloadedNodeProperties, downloadedNodeProperties);
		return downloadedNode;
	}
	
	private static ArrayList<Node> getNodesFromNetworkUsingNodeIds(Context context, String nodeIdList) {
		ArrayList<Node> nodeList = new ArrayList<Node>();
		ArrayList<HashMap<String,Object>> downloadedNodes = Api.getNodesByNodeIds(context, nodeIdList);
		if (downloadedNodes == null || downloadedNodes.size() <= 0) { return nodeList; }

		// One timestamp covers the whole batch.
		long timestamp = System.currentTimeMillis();
		for (HashMap<String,Object> node : downloadedNodes) {
			node.put(NodeKeys.NODE_KEY.DOWNLOADED_TIMESTAMP.getKey(), timestamp);
			if ("category".equalsIgnoreCase(node.get(NodeKeys.NODE_KEY.TYPE.toString()).toString())) 
			{
				if (node.containsKey(NodeKeys.NODE_KEY.CUSTOM_SCREEN_PORTRAIT.toString()) 
						|| node.containsKey(NodeKeys.NODE_KEY.CUSTOM_SCREEN_LANDSCAPE.toString())) 
				{
					// then we force it to be custom page, keeping the nid
					node.put(NodeKeys.NODE_KEY.TYPE.toString(), "Custom Page");
				}
			}
			
			nodeList.add(Reflection.getNode(node, node));
		}
		
		return nodeList;
	}
	
	/**
	 * A TIME value containing '|' holds several occurrences. The node is split into one copy per
	 * occurrence, and past occurrences are dropped. Other nodes pass through unchanged. Every
	 * resulting node is saved to the DB and the cache. The list is empty for a null input, or when
	 * every occurrence is past.
	 */
	public static ArrayList<Node> processAndSaveIncomingNode(Context context, Node downloadedNode) {
		ArrayList<Node> processedNodes = new ArrayList<Node>();
		if (downloadedNode == null) { return processedNodes; }
		
		// node "unwrapping" from it's time property - this is very time specific.
		String downloadedNodeTimeString = downloadedNode.getValue(NodeKeys.NODE_KEY.TIME, ""); // Always blank, unless time is present.
		// deserialize node's time
		if (downloadedNodeTimeString.contains("|")) {// if it has a '|' in it - it is a normal node, within which there is an array of date data
			// Stored rows and cached copies for this nId are removed first, so only the fresh
			// occurrences remain under it.
			BarzDbAdapter.deleteNodeUsingNodeId(context, downloadedNode.getNodeId());
			NodeCache.removeNode(downloadedNode); // remove the original from memory to ensure there's only one version per nId in there.

			// then parse it out, and change those pieces one at a time
			String[] nodeTimesList = downloadedNodeTimeString.split("\\|");
			String nodeId = String.valueOf(downloadedNode.getNodeId());
			
			for (String nodeTimeString : nodeTimesList) {
				String nodeType = downloadedNode.getValue(NodeKeys.NODE_KEY.TYPE);
				Node node = Reflection.getNode(nodeType, downloadedNode.getAllData());
				node.setValue(NodeKeys.NODE_KEY.NODE_ID, nodeId);
				// _ID -1 and the forced insert below make each occurrence save as its own new
				// row rather than overwrite another.
				node.setValue(NodeKeys.NODE_KEY._ID, -1);
				
				node.setValue(NodeKeys.NODE_KEY.TIME, nodeTimeString);
				Dates.splitTimeIntoStartAndEnd(node);
				Dates.updateNodeDatesForTimezone(node);
				
				if (!Dates.isPast(node)) // only if next upcoming date is in the future, show the node's stuff
				{ 
					processedNodes.add(node);
				}
			}
		} else {
			processedNodes.add(downloadedNode);
		}
		
		// save each processed node to the database and the memory cache
		for (Node aNode : processedNodes) {
			aNode.save(context, false, downloadedNodeTimeString.contains("|"));
			NodeCache.saveNode(context, aNode);
		}

		return processedNodes;
	}

	private void notifyUI(int resultCode, ArrayList<Node> nodes) {

		// DATA_CALLBACK_ACTION_NONE, which is also the default, means the caller wants no reply.
		int callbackAction = startIntent.getIntExtra(PARAM_CALLBACK_ACTION, DATA_CALLBACK_ACTION_NONE);
		if (DATA_CALLBACK_ACTION_NONE == callbackAction) { return; }
		
		Message msg = Message.obtain();
		msg.arg2 = resultCode;
		
		// arg1 is DATA_RETRIEVE_SUCCESS for the two codes that carry data, and DATA_RETRIEVE_FAIL
		// for DATA_EXTRA_CANNOT_DISPLAY. arg2 carries the raw code.
		if (resultCode == DATA_EXTRA_CAN_DISPLAY || resultCode == DATA_EXTRA_ERROR_BUT_CAN_DISPLAY)
			msg.arg1 = DATA_RETRIEVE_SUCCESS;
		else
			msg.arg1 = DATA_RETRIEVE_FAIL;
		
		Bundle bundle = new Bundle();
		// The whole node list travels in the Bundle, so every Node must be Serializable.
		bundle.putSerializable(RESULT_NODE, nodes); 
		bundle.putSerializable(RESULT_CALLBACK_ACTION, callbackAction);
		
		msg.setData(bundle);
		try {
			((Messenger) startIntent.getParcelableExtra(PARAM_MESSENGER)).send(msg);
		} catch (RemoteException e) { 
			L.p("In DataFetchService's onHandleIntent RemoteException");
			e.printStackTrace();
		}
	}
	
	/**
	 * This wraps the Handler.Callback in a Messenger, because only a Parcelable can go into the
	 * intent.
	 */
	private static void start(Context context, Handler.Callback callback, Integer _id, Integer nId, Node node, int callbackAction) {
		start(context, new Messenger(new Handler(callback)), _id, nId, node, null, callbackAction);
	}
	
	private static void start(Context context, Messenger messenger, Integer _id, Integer nId, Node node, String nidList, int callbackAction) {
		
		Intent intent = new Intent(context, DataFetchService.class);
		intent.putExtra(PARAM_MESSENGER, messenger);
		intent.putExtra(PARAM_ID, _id);
		intent.putExtra(PARAM_NID, nId);
		intent.putExtra(PARAM_NODE, node);
		intent.putExtra(PARAM_NID_LIST, nidList);
		intent.putExtra(PARAM_CALLBACK_ACTION, callbackAction);
		
		context.startService(intent);
	}
	
	public static void start(Context context, Handler.Callback callback, Integer _id, Integer nId, int callbackAction) {
		start(context, callback, _id, nId, null, callbackAction);
	}
	
	public static void start(Context context, Handler.Callback callback, Node node, int callbackAction) {
		// -1 ids make onHandleIntent rely on the Node extra alone.
		start(context, callback, -1, -1, node, callbackAction);
	}
	
	public static void start(Context context, Messenger messenger, Node node, int callbackAction) {
		start(context, messenger, -1, -1, node, null, callbackAction);
	}

	public static void start(Context context, Handler.Callback callback, String nidList) {
		// A nid-list request always replies with DATA_CALLBACK_ACTION_ADD_TO_CATEGORY_PAGINATION.
		start(context, new Messenger(new Handler(callback)), null, null, null, nidList, DATA_CALLBACK_ACTION_ADD_TO_CATEGORY_PAGINATION);		
	}
	
}

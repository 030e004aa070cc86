/*
 * Wraps one lazily opened writable SQLite database held in static fields, and runs every query and
 * statement under a single lock. The schema is a "nodes" table with an autoincrement _id and one
 * TEXT column per NODE_KEY, plus loyalty-card tables whose SQL comes from LoyaltyCardNode.DB; a
 * version change drops and recreates all of them. Reads turn cursor rows into Node objects through
 * Reflection, keyed by the TYPE column. saveNode chooses between update and insert, then reloads
 * by node id to copy back the generated _id. getNodesFromNodeIds asks the server only for ids that
 * are missing locally.
 */
package com.dalvavan.android.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dalvavan.android.node.LoyaltyCardNode;
import com.dalvavan.android.node.Node;
import com.dalvavan.android.node.NodeKeys.NODE_KEY;
import com.dalvavan.android.service.DataFetchService;
import com.dalvavan.android.util.Api;
import com.dalvavan.android.util.FirebaseConfig;
import com.dalvavan.android.util.L;
import com.dalvavan.android.util.Reflection;
import com.dalvavan.android.util.Strings;
import com.dalvavan.android.util.UI.UI;

import java.util.ArrayList;
import java.util.HashMap;

public class BarzDbAdapter {
	private static BarzDatabaseHelper mDbHelper;
	private static SQLiteDatabase mDb;
	private static BarzDbAdapter dbAdapter;

	/**
	 * Called inside the syncObject lock by both runSql paths, so each static field is created
	 * once. The application context is passed so the long-lived helper does not keep an activity.
	 */
	private static void initDbVars(Context context) {
		context = context.getApplicationContext();

		if(dbAdapter==null) {
			dbAdapter = new BarzDbAdapter();
		}

		if (mDbHelper == null) {
			mDbHelper = new BarzDatabaseHelper(context);
		}
		if (mDb == null) {
			mDb = mDbHelper.getWritableDatabase();
		}
	}

	public SQLiteDatabase getDb() {
		return mDb;
	}

	public static class BarzDatabaseHelper extends SQLiteOpenHelper {
		public static final String NODES_TABLE_NAME = "nodes";
		/**
		 * LoyaltyCardNode.DB puts this marker between statements so the combined string can be
		 * split apart, because execSQL runs a single statement per call.
		 */
		private static final String SQL_STATEMENT_DELIMITER = "SQL_sT4TeMeeNT_DeL1M1Ter";
		private static final int DATABASE_VERSION=700;

		private static final String DATABASE_NAME="nodesdb";

		public BarzDatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}
		/**
		 * The loop leaves a trailing comma after every column and deleteCharAt removes the last
		 * one. For example, keys a and b give "CREATE TABLE nodes ( _id INTEGER PRIMARY KEY
		 * AUTOINCREMENT, a TEXT,b TEXT);". _ID is skipped because it is declared explicitly.
		 */
		private String getDbCreateString() {
			StringBuilder sb = new StringBuilder();
			sb.append("CREATE TABLE ");
			sb.append(NODES_TABLE_NAME);
			sb.append(" ( _id INTEGER PRIMARY KEY AUTOINCREMENT, ");
			for (NODE_KEY nodeKey : NODE_KEY.values()) {
				if (!NODE_KEY._ID.equals(nodeKey)) {
					sb.append(nodeKey.getKey());
					sb.append(" TEXT,");
				}
			}
			sb.deleteCharAt(sb.length() - 1);
			sb.append(");");
			return sb.toString();
		}
		@Override
		public void onCreate(SQLiteDatabase db) {
			String s = getDbCreateString();
			L.p("In DatabaseHelper onCreate: " + s);
			db.execSQL(s);

			String[] statements = LoyaltyCardNode.DB.getCreateTableSQL(SQL_STATEMENT_DELIMITER)
					.split(SQL_STATEMENT_DELIMITER);
			for(String statement : statements) {
				L.p("In DatabaseHelper onCreate: " + statement);
				db.execSQL(statement);
			}
		}
		/**
		 * Any version change discards all stored nodes and loyalty-card data, not just changed
		 * columns.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Just drop the tables and recreate them when upgrading.
			db.execSQL("drop table " + NODES_TABLE_NAME);
			LoyaltyCardNode.DB.dropLoyaltyCardTables(db);
			onCreate(db);
		}
	}

	/**
	 * Deletes rows but keeps the tables, unlike onUpgrade, which drops them.
	 */
	public static void clear(Context context) {

		runSql(context, "delete from " + BarzDatabaseHelper.NODES_TABLE_NAME);
		java.util.List<String> statements = LoyaltyCardNode.DB.getClearTableSQL();
		for(String statement : statements) {
			runSql(context, statement);
		}
	}
	/**
	 * One lock guards both the lazy setup of the static fields and every statement, so callers on
	 * different threads share one connection one at a time.
	 */
	private static final Object syncObject = new Object();
	/**
	 * Returns null for empty SQL, and the caller must close the cursor. The flag lets callers
	 * knowingly query on the main thread without the warning.
	 */
	public static Cursor runSqlForResult(Context context, String sql, boolean ignoreUiThreadWarning) {
		if(Strings.isEmpty(sql)) {
			return null;
		}
		if(!ignoreUiThreadWarning) {
			UI.warnIfOnUiThread();
		}
		synchronized (syncObject) {

			initDbVars(context);

			return mDb.rawQuery(sql, null);
		}
	}
	public static Cursor runSqlForResult(Context context, String sql) {
		return runSqlForResult(context, sql, false);
	}

	public static void runSql(Context context, String sql) {
		runSql(context, sql, new Object[0]);
	}

	public static void runSql(Context context, String sql, Object[] bindArgs) {
		if(Strings.isEmpty(sql)) {
			return;
		}
		synchronized (syncObject) {

			initDbVars(context);

			// Constraint violations are reported and swallowed, so a failed insert or update does
			// not reach the caller. Other SQLite exceptions still propagate.
			try {
				mDb.execSQL(sql, bindArgs);
			} catch (SQLiteConstraintException e) {
				FirebaseConfig.reportCrash(e);
			}
		}
	}

	public static ArrayList<Node> getFavoriteNodes(Context context) {
		// In SQLite, a NULL IS_FAVORITE also fails != '' because comparing with NULL is not true,
		// so only non-empty values count as favourites.
		String sql = "SELECT * FROM " + BarzDatabaseHelper.NODES_TABLE_NAME + " WHERE " + NODE_KEY.IS_FAVORITE.getKey() + " != ''";
		return getNodesViaSql(context, sql);
	}

	public static ArrayList<Node> getNodesViaSql(Context context, String sql) {
        return getNodesViaSql(context, sql, false);
    }

	/**
	 * Returns an empty list, never null, for empty SQL or no rows. The TYPE column index is read
	 * once, and each row's type string picks the Node built by Reflection.getNode.
	 */
	public static ArrayList<Node> getNodesViaSql(Context context, String sql, boolean ignoreUiThreadWarning) {
		ArrayList<Node> nodes = new ArrayList<>();

		if(Strings.isEmpty(sql)) {
			return nodes;
		}

		L.p("In getNode(), about to execute: " + sql);

		Cursor cursor = BarzDbAdapter.runSqlForResult(context, sql, ignoreUiThreadWarning);
		if(cursor != null){
			if(cursor.moveToFirst()) {
				int columnIndex=cursor.getColumnIndex(NODE_KEY.TYPE.getKey());
				do {
					nodes.add(Reflection.getNode(cursor.getString(columnIndex), cursor));
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		return nodes;
	}

    public static Node getNode(Context context, int id) {
        if (Node.INVALID_ID == id) {
            return null;
        }

        // When several rows match, the first returned row is used.
        ArrayList<Node> nodes = getNodesViaSql(context, Node.getSelectString(id));
        if (nodes.size() > 0) {
            return nodes.get(0);
        } else {
            return null;
        }
    }

	/**
	 * There can be multiple matching nodes, so this can return an ArrayList with more than one node.
	 */
	public static ArrayList<Node> getNodeUsingNodeId(Context context, String nid) {
		// Integer.valueOf throws NumberFormatException for a non-numeric string.
		return getNodeUsingNodeId(context, Integer.valueOf(nid));
	}
	public static ArrayList<Node> getNodeUsingNodeId(Context context, int nid) {
		ArrayList<Node> nodes = new ArrayList<>();

		if(Node.INVALID_NODE_ID==nid) {
			return nodes;
		}

		String sql = Node.getSelectStringUsingNodeId(nid);
		nodes.addAll(getNodesViaSql(context, sql));

		return nodes;
	}

	/**
	 * Branch priority is forceSaveUsingNodeId, then forceInsert, then a known _id, then an
	 * existence check by node id. If neither id is valid, sql stays null and nothing is written.
	 */
	public static void saveNode(Context context, Node node, boolean forceSaveUsingNodeId, boolean forceInsert) {
		if(null==node) {
			return;
		}

		int prevId=node.getId();
		int nodeNodeId=node.getNodeId();

        String sql=null;
		boolean isNewNodeProbably=false;
		if(forceSaveUsingNodeId) {
			sql=node.getUpdateString(forceSaveUsingNodeId);
			L.p("In saveNode(), want to force update using node id, about to execute: "+sql);
		} else if(forceInsert) {
			sql=node.getInsertString(true);
			L.p("In saveNode(), want to force insert, about to execute: " + sql);
			isNewNodeProbably=true;
		} else if(Node.INVALID_ID != prevId){
			//we know it is in there already
			sql=node.getUpdateString();
			L.p("In saveNode(), node already in DB, about to execute: " + sql);
		} else if(Node.INVALID_NODE_ID != nodeNodeId) {
			//the node id exists, but we don't know if it is already in there
			if(nodeExistsInDb(context, node)) {
				sql=node.getUpdateString(true);
				L.p("In saveNode(), node already in DB, about to execute: " + sql);
			} else {
				sql=node.getInsertString(false);
				L.p("In saveNode(), node isn't in DB, about to execute: "+sql);
				isNewNodeProbably=true;
			}
		}
		if(Strings.isNotEmpty(sql)) {
			runSql(context, sql);
		}
		// After an insert, the node's _id is refreshed from the last row returned for its node id,
		// since several rows can share one node id. With an invalid node id the lookup is empty
		// and _id is left unchanged.
		if(isNewNodeProbably) {
			//assume the insert happened
			//getting the auto-incremented id field of the node just saved
			ArrayList<Node> nodes=new ArrayList<>();
			nodes.addAll(getNodeUsingNodeId(context, nodeNodeId));
			if(nodes.size()>0) {
				Node insertedNode=nodes.get(nodes.size()-1);
				if(null!=insertedNode) {
					node.setValue(NODE_KEY._ID, insertedNode.getId());
				}
			}
		}
	}
    public static void deleteNodeUsingNodeId(Context context, int nodeId) {
		String sql = Node.getDeleteStringUsingNodeId(nodeId);
		BarzDbAdapter.runSql(context, sql);
    }

	/**
	 * Looks the node's nid up in the database, since its in-memory _ID is -1 here. Like the write
	 * that follows, this may run on the UI thread, as a favourite's save does.
	 */
	private static boolean nodeExistsInDb(Context context, Node node) {
		return !getNodesViaSql(context, Node.getSelectStringUsingNodeId(node.getNodeId()), true).isEmpty();
	}

    /**
     * Builds LIKE clauses with quotes doubled. For example, firstKeyword "Joe's" on field TITLE
     * gives "WHERE title LIKE '%Joe''s%'". The optional second keyword and node id are ANDed on. A
     * missing first keyword or field yields an empty list without querying.
     */
    public static ArrayList<Node> searchForNodes(Context context, boolean ignoreUiThreadWarning, NODE_KEY firstSearchField, String firstKeyword, NODE_KEY secondSearchField, String secondKeyword, String checkNodeId) {

        ArrayList<Node> nodes = new ArrayList<>();
        if(Strings.isEmpty(firstKeyword) || firstSearchField == null){
            return nodes;
        }

        // quotes are doubled so the keywords stay inside the SQL string literal
        //don't search for multiple terms, just search for the whole query string
        String searchTokens = firstKeyword.replace("'", "''");
        if (!Strings.isEmpty(searchTokens)) {
            searchTokens = "%" + searchTokens + "%";
        }

        String searchField = firstSearchField.getKey();

        String sql = "SELECT * FROM " + BarzDatabaseHelper.NODES_TABLE_NAME + " WHERE " + searchField + " LIKE '" + searchTokens + "'";

        if(Strings.isNotEmpty(secondKeyword) && secondSearchField != null) {
        	String secondLikes = "%" + secondKeyword.replace("'", "''") + "%";
        	sql = sql + " AND " + secondSearchField.getKey() + " LIKE '"+secondLikes+"'";
        }

        if(Strings.isNotEmpty(checkNodeId)) {
            sql = sql + " AND " + NODE_KEY.NODE_ID + " = '" + checkNodeId.replace("'", "''") + "'";
        }

        L.p("In searchForNodes(), about to execute: " + sql);

        nodes.addAll(getNodesViaSql(context, sql, ignoreUiThreadWarning));

        return nodes;
    }

    /**
     * Mutates the caller's nodeIds list by removing ids found locally. For example, ["1","2","3"]
     * with 1 and 3 in the database sends only ["2"] to the server. The result lists database nodes
     * first, then server nodes, each saved through processAndSaveIncomingNode. A null server
     * response returns only the local nodes.
     */
    public static ArrayList<Node> getNodesFromNodeIds(Context context, ArrayList<String> nodeIds) {
        String sql = Node.getSelectStringUsingNodeIdList(nodeIds);
		//these are the found nodes in DB
        ArrayList<Node> nodes=getNodesViaSql(context, sql);

		//now clear out all node ids that were found in the DB
		//so that we only call out to the server for those (the ones we couldn't find in the db)
		for(Node node : nodes) {
			String nodeId = String.valueOf(node.getNodeId());
			if(nodeIds.contains(nodeId)) {
				nodeIds.remove(nodeId);
			}
		}

        ArrayList<HashMap<String, Object>> rawNodesData = Api.getNodeListByNodeId(context, nodeIds);
        if(null!=rawNodesData) {
            for(HashMap<String, Object> rawNodeData : rawNodesData) {
                Node node = Reflection.getNode(rawNodeData, rawNodeData);
                DataFetchService.processAndSaveIncomingNode(context, node);
                nodes.add(node);
            }
        }
		return nodes;
	}
}

/*
 * Lists a category's children so the user can pick one to vote for. onCreateView starts
 * DataFetchService with the node's contents URL and this fragment as the Handler.Callback.
 * handleMessage receives the fetched CategoryNode and hands its content nodes to
 * updateAdapterData, which drops ads, shuffles the rest and fills the adapter. Taps on rows and on
 * checkmarks both arrive at onClick, which stores the chosen node id in selectedNid. getView reads
 * selectedNid to highlight that row and mark the others unselected.
 */
package com.dalvavan.android.fragment;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvavan.android.R;
import com.dalvavan.android.activity.BaseActivity;
import com.dalvavan.android.node.CategoryNode;
import com.dalvavan.android.node.Node;
import com.dalvavan.android.node.NodeKeys;
import com.dalvavan.android.service.BaseService;
import com.dalvavan.android.service.DataFetchService;
import com.dalvavan.android.util.Intents;
import com.dalvavan.android.util.L;
import com.dalvavan.android.util.Sort;
import com.dalvavan.android.util.UI.UI;

import java.util.ArrayList;
import java.util.Iterator;

public class VotingCategoryFragment extends BaseFragment implements Handler.Callback,View.OnClickListener{

    private ListView listview;
    private VotingCategoryAdapter adapter;
    /**
     * -1 means nothing is selected yet; until that changes, getView applies no selection styling.
     */
    private int selectedNid = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_votingcategory, null);
        listview = (ListView)v.findViewById(R.id.list);

        //Set the item borders
        listview.setBackgroundColor(UI.getMainAppColor());
        listview.setDividerHeight(0);

        v.findViewById(R.id.btn_vote).setOnClickListener(this);
        v.findViewById(R.id.btn_cancel).setOnClickListener(this);

        // The results arrive later through handleMessage, not as a return value.
        String serverUrl = node.getValue(NodeKeys.NODE_KEY.CONTENTS);
        DataFetchService.start(getContext(), this, serverUrl);

        return v;
    }

    /**
     * Changes the caller's list in place. Nodes whose TYPE is "ad" in any letter case are removed,
     * while nodes with no TYPE default to "" and are kept. The remaining nodes are shuffled again
     * on every refresh.
     */
    private void updateAdapterData(ArrayList<Node> list) {

        //Remove all ads, we don't want to see ads when voting
        Iterator<Node> itr = list.iterator();
        while (itr.hasNext()) {
            Node n = itr.next();
            if(n.getValue(NodeKeys.NODE_KEY.TYPE, "").equalsIgnoreCase("ad")) {
                itr.remove();
            }
        }

        Sort.sort(getContext(), list, Sort.SORT_ORDER.RANDOM);
        // The first result creates the adapter; later results only replace its contents.
        if(adapter == null) {
            adapter = new VotingCategoryAdapter(getActivity(), this, list);
            listview.setAdapter(adapter);
        }
        else {
            adapter.updateDisplayNodes(list);
        }
        listview.invalidateViews();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View view) {
        if(view.getId() == R.id.btn_vote) { //ok press
            Toast.makeText(getContext(),"Code to send vote goes here!",Toast.LENGTH_SHORT).show();

        } else if(view.getId() == R.id.btn_cancel) { //cancel press
            // Cancel ends the hosting activity by running its end runnable on the UI thread.
            getActivity().runOnUiThread(Intents.getEndActivityRunnable(getActivity()));

        } else if(view.getId() == R.id.node_base_vote_checkmark) { //checkmark press
            View parent = (View)view.getParent();
            Node node = (Node)parent.getTag();
            selectedNid = node.getNodeId();
            String msg = "Selected " + node.toString() + "! Click Vote to send your vote!";
            Toast.makeText(getContext(),msg,Toast.LENGTH_SHORT).show();
            listview.invalidate();
            // Notifying the adapter redraws the rows so the new selectedNid is styled.
            adapter.notifyDataSetChanged();

        } else { //node press
            Node node = (Node)view.getTag();
            selectedNid = node.getNodeId();
            BaseActivity.startWithNode(getContext(), node, false);
        }


    }

    @Override
    public boolean handleMessage(Message msg) {
        L.p("In VotingCategoryFragment handle message!");
        Bundle bundle = msg.getData();
        // Only exactly one result node is used; if it has no content nodes, the list is left
        // unchanged.
        ArrayList<CategoryNode> resultNodes = (ArrayList<CategoryNode>)bundle.getSerializable(BaseService.RESULT_NODE);
        if (resultNodes.size() == 1) {
            ArrayList<Node> children = resultNodes.get(0).getAllContentNodes();
            if(children.size()>0) {
                updateAdapterData(children);
            }

        } else {
            L.p("Error while getting node data!");
        }

        // Dialogs are hidden whatever the outcome. The null check covers a fragment that has been
        // detached from its listener.
        if(mListener != null) {
            mListener.onFragmentInteraction(BaseActivity.FRAGMENT_ACTIVITY_ACTION.HIDE_DIALOGS, null);
        }
        // Returning false reports the message as not handled.
        return false;
    }



    /**
     * Copies the given nodes into its own list, so later changes to the caller's list do not reach
     * it.
     */
    private class VotingCategoryAdapter extends BaseAdapter {
        final LayoutInflater inflater;
        final ArrayList<Node> nodes = new ArrayList<>();
        final View.OnClickListener listener;
        final Context context;

        VotingCategoryAdapter(Context context, View.OnClickListener listener, ArrayList<Node> nodes) {
            this.context = context;
            this.listener = listener;
            this.nodes.addAll(nodes);
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        private void updateDisplayNodes(ArrayList<Node> newList) {
            nodes.clear();
            nodes.addAll(newList);
            notifyDataSetChanged();
        }

        public int getCount() {
            return nodes.size();
        }

        public Object getItem(int position) {
            return nodes.get(position);
        }

        public long getItemId(int position) {
            // Every row reports the same id, 0.
            return 0;
        }

        /**
         * Both the row and its checkmark route clicks to the fragment's onClick, and the row
         * carries its Node as the tag that onClick reads.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            Node rowNode = nodes.get(position);
            View newView = rowNode.getVoteListview(context, convertView);

            newView.setOnClickListener(listener);
            newView.setTag(rowNode);

            ImageView checkmark = (ImageView)newView.findViewById(R.id.node_base_vote_checkmark);
            checkmark.setOnClickListener(listener);

            //Voting fragment listview node manipulation
            if(selectedNid != -1) {
                TextView title = (TextView)newView.findViewById(R.id.node_base_vote_title);
                TextView subtitle = (TextView)newView.findViewById(R.id.node_base_vote_subtitle);


                if(VotingCategoryFragment.this.selectedNid == rowNode.getNodeId()) {
                    title.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                    subtitle.setText(R.string.voting_selected);
                    subtitle.setBackgroundColor(Color.YELLOW);
                    subtitle.setTextColor(UI.getMainAppColor());
                    checkmark.setImageResource(R.drawable.ic_check_checked);
                } else {
                    title.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                    subtitle.setText("");
                    subtitle.setBackgroundColor(Color.WHITE);
                    checkmark.setImageResource(R.drawable.ic_check_unchecked);
                    title.setTextColor(Color.GRAY);
                    subtitle.setText("");
                }



            }

            return newView;
        }


    }
}

package com.dalvavan.android.interfaces;

/**
 * Implemented by the activity that hosts the fragments; the actions are BaseActivity.FRAGMENT_ACTIVITY_ACTION.
 */
public interface OnFragmentInteractionListener {

    /**
     * data depends on the action: text for UPDATE_ACTIONBAR_TEXT, null for HIDE_DIALOGS.
     */
    void onFragmentInteraction(int action, Object data);
}

/*
 * Shows a webform node's native form in the ScrollView that BaseFragment builds, then validates
 * and collects its values and posts them in the background. The HTTP outcome is reported in a
 * dialog. Clicks, activity results and permission results are passed on to every FormElement, so
 * each element can react to its own requests. An AdvancedWebView listener treats a page start at
 * any address other than url as a finished submission and closes the screen.
 */
package com.dalvavan.android.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.Toast;

import com.dalvavan.android.R;
import com.dalvavan.android.activity.BaseActivity;
import com.dalvavan.android.node.WebformNode;
import com.dalvavan.android.util.Api;
import com.dalvavan.android.util.DialogManager;
import com.dalvavan.android.util.Intents;
import com.dalvavan.android.util.L;
import com.dalvavan.android.util.Regform;
import com.dalvavan.android.util.UI.UI;
import com.dalvavan.android.util.webforms.FormElement;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import im.delight.android.webview.AdvancedWebView;

import java.net.HttpURLConnection;
import java.util.ArrayList;

public class WebformFragment extends BaseFragment implements View.OnClickListener,AdvancedWebView.Listener{


    /**
     * onPageStarted compares against this without a null check, so it must be set before the web
     * view starts loading.
     */
    protected String url;
    protected AdvancedWebView webView;
    private ScrollView scrollView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The superclass's view is cast to a ScrollView; it is the root view that form values are
        // read from and scrolled.
        scrollView = (ScrollView)super.onCreateView(inflater, container, savedInstanceState);
        // container is null when the view is created without a parent.
        if(container != null) {
            container.setBackgroundColor(UI.getMainAppColor());
        }
        ViewGroup webviewlayout = (ViewGroup)inflater.inflate(R.layout.fragment_webview, container, false);
        View url = webviewlayout.findViewById(R.id.url);
        url.setVisibility(View.GONE);
        webView = (AdvancedWebView)webviewlayout.findViewById(R.id.webview);
        // Registering with the activity routes the AdvancedWebView callbacks below to this
        // fragment.
        webView.setListener(getActivity(), this);

        return scrollView;
    }

    /**
     * Works on whatever fragment and root view it is given: values are read from base and elements
     * can act through fragment.
     */
    public void handleWebformClick(Fragment fragment, View base, WebformNode webformNode, View view) {

        if(view.getId() == R.id.cancel) { //cancel, just close the activity
            fragment.getActivity().finish();
        }
        else if(view.getId() == R.id.submit) {
            ArrayList<FormElement> elements = webformNode.getAllFormElements();
            JsonObject jsondata = new JsonObject();

            // Every element is checked and read even after one fails. Values that are not a
            // String, JsonObject or JsonArray, null included, are left out of jsondata.
            boolean isAllValid = true;
            for(FormElement element : elements) {
                boolean isValid = element.isValidInput(base);
                if(!isValid) {
                    isAllValid = false;
                }
                Object data = element.getValue(base);
                if(data instanceof String) {
                    jsondata.addProperty(element.getBackendname(),data.toString());
                } else if(data instanceof JsonObject) {
                    jsondata.add(element.getBackendname(), (JsonObject)data);
                } else if(data instanceof JsonArray) {
                    jsondata.add(element.getBackendname(),(JsonArray)data);
                }
            }
            if (isAllValid) {
                new WebformSubmitter(fragment.getContext(), base, jsondata, webformNode.getNodeId()).execute();
            } else {
                if(base instanceof ScrollView) {
                    ((ScrollView)base).smoothScrollTo(0, 0);
                }
                Toast.makeText(fragment.getContext(), R.string.webform_check_inputs, Toast.LENGTH_LONG).show();
            }

        }
        else { //see if the click is the text value for any of the elements

            // Any other click is offered to every element, and each element decides whether the
            // view is its own.
            for(FormElement element : webformNode.getAllFormElements()) {
                element.processClick(fragment, view);
            }
        }
    }
    @Override
    public void onClick(View view) {
        // node must be a WebformNode, otherwise this cast throws ClassCastException.
        handleWebformClick(this, scrollView, (WebformNode)node, view);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than RESULT_OK are ignored; each element receives requestCode and can
        // recognise its own request.
        if (Activity.RESULT_OK == resultCode) {
            ArrayList<FormElement> elements = ((WebformNode)node).getAllFormElements();
            for(FormElement element : elements) {
                element.updateFromIntent(scrollView, this.getContext(), requestCode, data);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Every element is told the result, whether or not the permissions were granted.
        ArrayList<FormElement> elements = ((WebformNode)node).getAllFormElements();
        for(FormElement element : elements) {
            element.updateFromOnRequestPermissionsResult(this, requestCode, permissions, grantResults);
        }

    }


    private class WebformSubmitter extends AsyncTask<Void, Void, Integer> {

        final Context context;
        final View wrapper;
        final JsonObject jsonData;
        final int nodeId;

        WebformSubmitter(Context context, View wrapper, JsonObject jsonData, int nodeId) {
            this.context = context;
            this.wrapper = wrapper;
            this.jsonData = jsonData;
            this.nodeId = nodeId;
        }

        @Override
        protected void onPreExecute() {
            DialogManager.showLoadingDialog(context, R.string.loading, true, true);
        }

        @Override
        protected Integer doInBackground(Void... params) {

            JsonObject jsonparam = new JsonObject();
            jsonparam.addProperty("nid",nodeId);
            jsonparam.add("webform_fields", jsonData);




            Integer result = Api.postWebformData(context, jsonparam);
            L.p("Webform http result code: " + result);
            return result;
        }

        @Override
        protected void onPostExecute(Integer result) {

            // context is final and set in the constructor, so this guard only matters when null
            // was passed in.
            if(context == null) { //If the context is null, we can not create a dialog
                // (cause we don't have an reference to an activity context))
                return;
            }

            DialogManager.removeAllDialogs();
            // Success means status 200 only. The OK dialog then ends the activity, while any other
            // code shows an error dialog and keeps the form open.
            if(result == HttpURLConnection.HTTP_OK) {
                Regform.wasThisTheRegformSubmit(nodeId, null);
                DialogManager.showOkDialog(context, R.string.webform_post_success, true,
                        Intents.getEndActivityRunnable(getActivity()), true);

            } else {
                DialogManager.showOkDialog(context, R.string.webform_post_error, true, (Runnable)null, true);
            }

        }
    }


    @Override
    public void onResume() {
        super.onResume();
        if(webView != null) {
            webView.onResume();
        }
    }
    /**
     * The web view is paused before the superclass and destroyed before the superclass in
     * onDestroy.
     */
    @Override
    public void onPause() {
        if(webView != null) {
            webView.onPause();
        }
        super.onPause();
    }

    @Override
    public void onDestroy()
    {
        if(webView != null) {
            webView.onDestroy();
        }
        super.onDestroy();
    }


    @Override
    public void onPageStarted(String url, Bitmap favicon) {
        L.p("onPageStarted! " + url);
        // Captured in a final local so the runnable finishes this same activity after the fragment
        // has been popped.
        final FragmentActivity fragmentActivity = getActivity();
        // The comparison ignores case. Any other address counts as a redirect after submission:
        // the fragment is popped and a dialog is shown whose OK finishes the activity.
        if(!this.url.equalsIgnoreCase(url)) {
            //Redirected, show OK-dialog and hide this fragment to release memory.

            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    fragmentActivity.finish();
                }
            };

            getActivity().getSupportFragmentManager().popBackStack();
            Dialog dialog = DialogManager.showOkDialog(getActivity(), R.string.webform_submission_ok, false, runnable, false);
            mListener.onFragmentInteraction(BaseActivity.FRAGMENT_ACTIVITY_ACTION.SHOW_DIALOG, dialog);

        } else {
            // Loading the expected address shows a loading dialog that onPageFinished removes.
            DialogManager.showLoadingDialog(getActivity(), R.string.loading, true, true);
        }

    }
    @Override
    public void onPageFinished(String url) {
        L.p("onPageFinished! " + url);
        DialogManager.removeAllDialogs();

    }

    @Override
    public void onPageError(int errorCode, String description, String failingUrl) {
        L.p("onPageError... " + errorCode + ". Desc: " + description + ". Failing url: " + failingUrl);
        // A load error shows a dialog whose OK finishes the activity; the host receives the dialog
        // through SHOW_DIALOG.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                getActivity().finish();
            }
        };
        Dialog dialog = DialogManager.showOkDialog(getActivity(), R.string.webform_unable_to_open, false, runnable, false);
        mListener.onFragmentInteraction(BaseActivity.FRAGMENT_ACTIVITY_ACTION.SHOW_DIALOG, dialog);
    }

    @Override
    public void onDownloadRequested(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {

    }

    @Override
    public void onExternalPageRequest(String url) {

    }
}

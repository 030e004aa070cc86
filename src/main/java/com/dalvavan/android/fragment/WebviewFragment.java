/*
 * Shows one address from the fragment's arguments in an embedded web view, routing addresses that
 * end in ".pdf" through an online viewer page. The menu can open the current page in an external
 * browser or download the PDF. onCreateView reads the address, sets up the view and starts
 * loading. Page callbacks then keep the url field and the address label in step with navigation,
 * while originalUrl keeps the address exactly as passed in, for downloading. A progress callback
 * clears the loading dialog, and lifecycle calls reach the web view only when it exists.
 */
package com.dalvavan.android.fragment;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvavan.android.R;
import com.dalvavan.android.activity.BaseActivity;
import com.dalvavan.android.util.DialogManager;
import com.dalvavan.android.util.Files;
import com.dalvavan.android.util.Intents;
import com.dalvavan.android.util.L;
import com.dalvavan.android.util.Permissions;
import com.dalvavan.android.util.Strings;

import im.delight.android.webview.AdvancedWebView;

public class WebviewFragment extends BaseFragment implements im.delight.android.webview.AdvancedWebView.Listener {

    /**
     * Sent with the storage permission request; onRequestPermissionsResult finds the answer by
     * permission name, not by this code.
     */
    public static final int REQUEST_WRITE_STORAGE_PERMISSION = 12345;

    public static final String URL_KEY = "com.dalvavan.android.fragment.webviewfragment.urlkey";

    protected AdvancedWebView webView;
    protected TextView urlTv;

    /**
     * Address of the page now loading. It starts as the argument, or its viewer wrapping for PDFs,
     * and onPageStarted replaces it on each navigation.
     */
    protected String url;
    /**
     * Never rewritten after onCreateView, so downloads get the real file address rather than the
     * viewer page.
     */
    protected String originalUrl;
    protected MenuItem openInBrowserMenuItem, downloadPdfMenuItem;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        url = this.bundle.getString(URL_KEY);
        originalUrl = url;
        // With no address the fragment returns no view, so webView stays null; this is why the
        // lifecycle methods check it before forwarding.
        if(Strings.isEmpty(url)){
            DialogManager.removeAllDialogs();
            DialogManager.showOkDialogAndClose(getActivity(), R.string.webform_unable_to_open, false, true);
            return null;
        }
        // PDFs are shown through the embedded Google Drive viewer
        if(url.toLowerCase().endsWith(".pdf")){
            url = "http://drive.google.com/viewerng/viewer?embedded=true&url="+url;
        }
        // This dialog stays up until onProgressChanged passes 90 below.
        DialogManager.showLoadingDialog(getContext(), false);
        L.p("Webform url is "+url);
        ViewGroup root = (ViewGroup)inflater.inflate(R.layout.fragment_webview, container, false);

        urlTv = (TextView)root.findViewById(R.id.url);
        webView = (AdvancedWebView) root.findViewById(R.id.webview);
        // Registers this fragment so the page callbacks below (onPageStarted, onPageFinished and
        // the rest) receive the web view's events.
        webView.setListener(getActivity(), this);
        // A scale of 0 leaves the initial zoom to the web view's default.
        webView.setInitialScale(0);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        WebSettings webSettings = webView.getSettings();
        webSettings.setDefaultFontSize(16);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setLoadWithOverviewMode(false);
        webView.setWebChromeClient(new WebChromeClient() {
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                L.p("WebView console: "+consoleMessage.message());
                return super.onConsoleMessage(consoleMessage);
            }

            public void onProgressChanged(WebView view, int progress) {
                L.p("WebView Progress: "+progress);
                // Progress runs from 0 to 100, so dialogs close at 91 or more, slightly before the
                // page is fully done.
                if(progress > 90){
                    DialogManager.removeAllDialogs();
                }
            }
        });
        webView.loadUrl(url);
        return root;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Passes results on so the web view can handle activities it launched itself.
        webView.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        if(webView != null)
            webView.onResume();
    }

    @Override
    public void onPause() {
        // The web view is paused before the fragment's own pause, and destroyed before the
        // fragment's own destroy below.
        if(webView != null)
            webView.onPause();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if(webView != null)
            webView.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onPageStarted(String url, Bitmap favicon) {
        // For a PDF the label and url show the viewer address, so "open in browser" opens the
        // viewer page rather than the bare file.
        urlTv.setText(url);
        this.url = url;
    }

    @Override
    public void onPageFinished(String url) {
        if(mListener != null){
            // The page title goes to the host activity once loading finishes.
            mListener.onFragmentInteraction(BaseActivity.FRAGMENT_ACTIVITY_ACTION.UPDATE_ACTIONBAR_TEXT, webView.getTitle());
        }
    }

    @Override
    public void onPageError(int errorCode, String description, String failingUrl) {
    }

    @Override
    public void onDownloadRequested(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
    }

    @Override
    public void onExternalPageRequest(String url) {
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_open_in_external_browser, menu);
        openInBrowserMenuItem = menu.findItem(R.id.action_open_in_external_browser);
        downloadPdfMenuItem = menu.findItem(R.id.action_download_pdf);
        // Checks the current url for a "pdf" ending, in any case, at the moment the menu is built;
        // if the item is hidden here, it cannot be selected.
        if(!url.toLowerCase().endsWith("pdf")){
            downloadPdfMenuItem.setVisible(false);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.equals(openInBrowserMenuItem)){
            Intents.openUrlRunnable(getContext(), url, null, null, true, true);
            return true;
        }
        if(item.equals(downloadPdfMenuItem)){
            // If the permission is already held the download starts at once; otherwise the answer
            // arrives later in onRequestPermissionsResult.
            if(Permissions.hasWriteExternalPermission(getContext())){
                downloadFile();
            }else{
                Permissions.requestPermissions(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE, R.string.permissions_explanation_write_storage, REQUEST_WRITE_STORAGE_PERMISSION);
            }
        }
        // The download branch does not return true, so it also falls through to the superclass
        // handler.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        int index = -1;
        // Looks for the storage permission in the request's result arrays; if it is absent, index
        // stays -1 and nothing happens.
        for(int i = 0 ; i <= permissions.length-1 ; i++){
            if(Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permissions[i])){
                index = i;
                break;
            }
        }
        if(index >= 0){
            // grantResults runs parallel to permissions, so the same index gives that permission's
            // outcome.
            if(grantResults[index] == PackageManager.PERMISSION_GRANTED){
                downloadFile();
            }else{
                Toast.makeText(getActivity(), R.string.unable_to_download_file_permissions, Toast.LENGTH_SHORT).show();
            }

        }
    }

    protected void downloadFile(){
        Files.downloadFileToDevice(getContext(), originalUrl);
    }

    @Override
    public boolean shouldHideToolbar() {
        // Keeps the host toolbar visible, where onPageFinished sets the page title.
        return false;
    }
}

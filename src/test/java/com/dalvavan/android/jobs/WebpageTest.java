/*
 * Tests in-app web pages. Robolectric's WebView loads nothing, so loaded plays the page lifecycle
 * by hand through the shadow's WebViewClient and WebChromeClient. select runs a toolbar action
 * after checking that it is visible. The first test opens node 80's link from the drawer and
 * checks that the title follows the page. It also checks that open-in-browser sends a chooser
 * wrapping ACTION_VIEW of the page last loaded. The second test opens node 61's PDF, answers the
 * storage request denied and then granted, and expects one download only after the grant.
 */
package com.dalvavan.android.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.webkit.WebView;

import com.dalvavan.android.Host;
import com.dalvavan.android.R;
import com.dalvavan.android.activity.BaseActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Job 5: a web page opened in the app, then in the browser; a PDF offered for download.
 */
@RunWith(RobolectricTestRunner.class)
public class WebpageTest {

    /** The renderer's part: the page the web view was asked for starts, progresses and finishes. */
    static WebView loaded(Host host, String url) {
        WebView web = host.current().findViewById(R.id.webview);
        // The calls follow a real load's order: started, 100% progress, finished. Settling then
        // lets the app's callbacks update the title and the menu.
        shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        host.settle();
        return web;
    }

    static MenuItem item(Host host, int id) {
        // Items are looked up on the toolbar's own menu.
        return ((Toolbar) host.current().findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    static void select(Host host, int id) {
        // Asserting visibility first makes a hidden action fail the test instead of being run;
        // performIdentifierAction then runs the item as a tap would.
        assertTrue(item(host, id).isVisible());
        ((Toolbar) host.current().findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        host.settle();
    }

    @Test
    public void aLinkOpensInTheAppWithItsTitleAndThenThePageShownOpensInTheBrowser() {
        Host host = Host.home();
        ((DrawerLayout) host.current().findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        host.settle();
        host.tap(Host.server.node("80").get("title").getAsString());
        String url = Host.server.node("80").get("external_url").getAsString();
        WebView web = host.current().findViewById(R.id.webview);
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        loaded(host, url);
        // No dialog remains once the load has finished.
        assertEquals(null, Host.dialog());
        assertEquals(web.getTitle(), host.current().getTitle().toString());
        // The page's URL is shown as text on screen.
        assertTrue(host.texts().contains(url));
        // The PDF action stays hidden for an ordinary page.
        assertFalse(item(host, R.id.action_download_pdf).isVisible());

        String next = Host.base + "/pages/happy-hour.html";
        // A second page loaded here becomes the one the browser action must open, instead of the
        // first link.
        loaded(host, next);
        select(host, R.id.action_open_in_external_browser);
        // The last external intent is the chooser, and the VIEW intent is inside its EXTRA_INTENT.
        Intent chooser = host.external.get(host.external.size() - 1);
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(next, view.getDataString());
    }

    @Test
    public void aPdfLinkOffersItsDownloadOnceStorageIsGranted() {
        Host host = Host.home();
        BaseActivity.startWithNodeId(host.app, 61, false);
        host.settle();
        host.tap(host.current().findViewById(R.id.node_base_action_button_web));
        String pdf = Host.server.node("61").get("url").getAsString();
        WebView web = host.current().findViewById(R.id.webview);
        // The PDF is loaded through a URL that ends in url= followed by the file's address.
        assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("url=" + pdf));
        loaded(host, shadowOf(web).getLastLoadedUrl());
        DownloadManager downloads = (DownloadManager) host.app.getSystemService(Context.DOWNLOAD_SERVICE);
        // The request count is taken first, so that only this test's downloads are counted.
        int before = shadowOf(downloads).getRequestCount();
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

        select(host, R.id.action_download_pdf);
        assertEquals(storage[0], shadowOf(host.current()).getLastRequestedPermission().requestedPermissions[0]);
        // Delivers a denial as the system would; a toast must say so and nothing may be queued.
        host.current().onRequestPermissionsResult(BaseActivity.REQUEST_WRITE_STORAGE_PERMISSION, storage, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(host.app.getString(R.string.unable_to_download_file_permissions), ShadowToast.getTextOfLatestToast());
        assertEquals(before, shadowOf(downloads).getRequestCount());

        select(host, R.id.action_download_pdf);
        // The permission is granted both on the shadow app and in the results passed in, after
        // which one request is queued.
        shadowOf(host.app).grantPermissions(storage);
        host.current().onRequestPermissionsResult(BaseActivity.REQUEST_WRITE_STORAGE_PERMISSION, storage, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(before + 1, shadowOf(downloads).getRequestCount());
        // ShadowDownloadManager's static queueCounter is read by reflection as the id of the
        // request just queued.
        long id = ReflectionHelpers.getStaticField(ShadowDownloadManager.class, "queueCounter");
        assertEquals(pdf, shadowOf(shadowOf(downloads).getRequest(id)).getUri().toString());
        String saved = shadowOf(shadowOf(downloads).getRequest(id)).getDestination().getPath();
        // The file is saved into the public Downloads directory as drinks-list.pdf.
        assertTrue(saved, saved.endsWith("/" + Environment.DIRECTORY_DOWNLOADS + "/drinks-list.pdf"));
    }
}

/*
 * Robolectric tests drive search through Host, starting on home each time. They reach the search
 * screen either from the list entry titled like node 88 or from the search menu item. They then
 * type a term into the first text box and tap the first button, and read the screen's texts. shown
 * must be called again after each navigation, because it only looks at the fragment present when
 * it is called.
 */
package com.dalvavan.android.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.dalvavan.android.Host;
import com.dalvavan.android.R;
import com.dalvavan.android.activity.BaseActivity;
import com.dalvavan.android.fragment.SearchFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * Job 6: search from the Search link and the search menu.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    /**
     * Returns whatever fragment currently fills fragment_wrapper in the current activity; the cast
     * requires the current activity to be a BaseActivity.
     */
    static Fragment shown(Host host) {
        return ((BaseActivity) host.current()).getSupportFragmentManager().findFragmentById(R.id.fragment_wrapper);
    }

    /** Types the term in the search box and taps the search button. */
    static void search(Host host, String term) {
        View screen = shown(host).getView();
        // Takes the first EditText and the first Button that MapTest.first finds in the fragment's
        // view, so a screen with several of either gets the term or the tap on whichever comes
        // first.
        MapTest.first(screen, EditText.class).setText(term);
        host.tap(MapTest.first(screen, Button.class));
    }

    @Test
    public void theSearchLinkFindsTheMatchingNodesAndOpensOne() {
        Host host = Host.home();
        MapTest.tapInList(host, Host.server.node("88").get("title").getAsString(), true);
        assertTrue(shown(host) instanceof SearchFragment);
        search(host, "jazz");
        List<String> texts = host.texts();
        // Using texts.toString() as the message prints the whole screen when a match is missing.
        assertTrue(texts.toString(), texts.contains("Blue Note Bar") && texts.contains("Jazz Night at Blue Note"));
        // Harbour Grill must be absent, so the results are filtered rather than the full list.
        assertTrue(texts.toString(), !texts.contains("Harbour Grill"));
        host.tap("Blue Note Bar");
        assertEquals("Blue Note Bar", host.current().getTitle().toString());
    }

    @Test
    public void theSearchMenuOpensSearchAndATermWithoutMatchSaysSo() {
        Host host = Host.home();
        host.tap(host.current().findViewById(R.id.search));
        assertTrue(shown(host) instanceof SearchFragment);
        search(host, "zebra crossing");
        // With no match, the no-results string must be among the screen's texts.
        assertTrue(host.texts().contains(host.app.getString(R.string.search_no_results)));
    }
}

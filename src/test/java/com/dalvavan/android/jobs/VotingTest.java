/*
 * Tests the voting category screen. It opens the list from home and checks that nodes 10, 11 and
 * 12 are shown and node 40 is not. It then ticks rows and reads each row's subtitle. The helpers
 * climb from a title's view to the row that sits directly in the ListView, so ticks and subtitles
 * are looked up per row and not across the whole screen. Ticking a second row must clear the
 * first, and cancel must return to the home title.
 */
package com.dalvavan.android.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvavan.android.Host;
import com.dalvavan.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/**
 * Job 9: the voting category's list, its ticks and its buttons.
 */
@RunWith(RobolectricTestRunner.class)
public class VotingTest {

    /** The row's subtitle: "Selected" on the ticked row, empty on the others. */
    static String subtitleOf(Host host, String title) {
        // Climbs from the title's parent until the next parent is the ListView; that view is the
        // row whose subtitle is read.
        View row = (View) host.viewWithText(title).getParent();
        while (!(row.getParent() instanceof ListView)) {
            row = (View) row.getParent();
        }
        return ((TextView) row.findViewById(R.id.node_base_vote_subtitle)).getText().toString();
    }

    static void tick(Host host, String title) {
        // Starts from the title view itself and climbs the same way to the row.
        View row = host.viewWithText(title);
        while (!(row.getParent() instanceof ListView)) {
            row = (View) row.getParent();
        }
        // The tap goes to the row's checkmark, not its title.
        host.tap(row.findViewById(R.id.node_base_vote_checkmark));
    }

    @Test
    public void theVotingListShowsItsItemsWithoutAdsTicksOneAtATimeAndVoteKeepsItsMessage() {
        Host host = Host.home();
        MapTest.tapInList(host, "Vote: Best Bar of the Year", false);
        List<String> texts = host.texts();
        for (String nid : new String[]{"10", "11", "12"}) {
            assertTrue(texts.toString(), texts.contains(Host.server.node(nid).get("title").getAsString()));
        }
        assertFalse(texts.contains(Host.server.node("40").get("title").getAsString()));
        // A count of exactly 3 means no other row, such as an ad, sits among the three items.
        assertEquals(3, ((ListView) host.current().findViewById(R.id.list)).getCount());

        String selected = host.app.getString(R.string.voting_selected);
        tick(host, "Blue Note Bar");
        assertEquals(selected, subtitleOf(host, "Blue Note Bar"));
        tick(host, "Harbour Grill");
        assertEquals(selected, subtitleOf(host, "Harbour Grill"));
        // Only one row is ticked at a time, so the earlier tick's subtitle is emptied.
        assertEquals("", subtitleOf(host, "Blue Note Bar"));

        host.tap(host.current().findViewById(R.id.btn_vote));
        assertEquals("Code to send vote goes here!", ShadowToast.getTextOfLatestToast());
        host.tap(host.current().findViewById(R.id.btn_cancel));
        // Cancel leaves the voting screen, and the home title comes back.
        assertEquals("Welcome to Barz", host.current().getTitle().toString());
    }
}

/*
 * Robolectric tests of a game's list row and detail screen: team names, scores, the period label,
 * team images or acronyms, and the period table. table gathers the non-empty texts under the
 * parent of the table's innings row, depth-first, so the header is read first and then each team
 * row from left to right. open starts a node by nid and lets the screen settle. The
 * HOME_TEAM_FIRST preference decides which team's row comes first.
 */
package com.dalvavan.android.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalvavan.android.Host;
import com.dalvavan.android.R;
import com.dalvavan.android.activity.BaseActivity;
import com.dalvavan.android.node.GameNode;
import com.dalvavan.android.service.ConfigDumpService;
import com.dalvavan.android.util.Dates;
import com.dalvavan.android.util.Prefs;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Job 8: a game's list row and detail with both teams and the period table.
 */
@RunWith(RobolectricTestRunner.class)
public class GameTest {

    /** The period table's texts, row by row from the top. */
    static List<String> table(Host host) {
        List<String> texts = new ArrayList<>();
        collect(host.current().findViewById(R.id.game_overview_row_innings).getParent(), texts);
        return texts;
    }

    private static void collect(Object view, List<String> texts) {
        // Empty texts are skipped, so a team cell that shows an image adds nothing to the list.
        if (view instanceof TextView && !((TextView) view).getText().toString().isEmpty()) {
            texts.add(((TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    static void open(Host host, int nid) {
        BaseActivity.startWithNodeId(host.app, nid, false);
        host.settle();
    }

    @Test
    public void aGameRowOpensItsDetailWithBothTeamsAndTheHomeTeamFirstInThePeriodTable() {
        Host host = Host.home();
        MapTest.scrollTo(host, "Harbour Hawks", false);
        List<String> row = host.texts();
        int at = row.indexOf("Harbour Hawks");
        // The list row is read from the first team's name: its score, the period, "@", the other
        // score, then the other team.
        assertEquals(Arrays.asList("Harbour Hawks", "3", "3rd", "@", "2", "River Foxes"), row.subList(at, at + 6));
        host.tap("Harbour Hawks");
        List<String> texts = host.texts();
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Harbour Hawks", "River Foxes", "3", "2", "3rd")));
        assertEquals(View.VISIBLE, host.current().findViewById(R.id.team1_image).getVisibility());
        assertEquals(View.VISIBLE, host.current().findViewById(R.id.team2_image).getVisibility());
        // Both teams have images, so their cells show those; the home row (1|0|2) is first.
        assertEquals(Arrays.asList("1", "2", "3", host.app.getString(R.string.sports_total_label), "1", "0", "2", "3", "0", "1", "1", "2"), table(host));
    }

    @Test
    public void aTeamWithoutImageShowsItsAcronymAndHomeTeamFirstZeroPutsTheVisitorOnTop() {
        Host host = Host.home();
        // With the preference at "0" the visitor's row comes first.
        Prefs.setPref(ConfigDumpService.CMS_CONFIG.HOME_TEAM_FIRST.beNm(), "0");
        open(host, 35);
        assertEquals(View.INVISIBLE, host.current().findViewById(R.id.team1_image).getVisibility());
        String fin = host.app.getString(R.string.sports_final_label);
        // The first row, 1, 1, 0, sums to 2 and has no name text. The second starts with the
        // acronym GOA and sums 2, 0, 1 to 3.
        assertEquals(Arrays.asList("1", "2", "3", fin, "1", "1", "0", "2", "GOA", "2", "0", "1", "3"), table(host));
        assertTrue(host.texts().contains(fin));

        // A game still to come, with no periods yet: dashes, no period label, scores of 0.
        open(host, 33);
        assertEquals(Arrays.asList("1", "2", "3", fin, "-", "-", "-", "0", "-", "-", "-", "0"), table(host));
        assertEquals(View.INVISIBLE, host.current().findViewById(R.id.game_period).getVisibility());
        // A start the server sends as words shows no date.
        assertEquals("", Dates.getUserFriendlyStartDate(host.app, "To be announced"));
    }

    @Test
    public void aVisitorWithMorePeriodsAndABlankPeriodShowEveryPeriodAndTheirSums() {
        Host host = Host.home();
        JsonObject game = Host.server.node("35");
        game.addProperty("home_periods", "2||1");
        game.addProperty("visitor_periods", "1|1|0|3");
        // The game is opened straight from the edited JSON.
        BaseActivity.startWithNode(host.current(), new GameNode(game.toString()), false);
        host.settle();
        String fin = host.app.getString(R.string.sports_final_label);
        // The home row GOA is traced as follows. Its blank period is an empty cell that table
        // skips. Then comes its 1, a dash for the fourth period it lacks, and a total of 3. The
        // visitor's 1, 1, 0, 3 total 5.
        assertEquals(Arrays.asList("1", "2", "3", "4", fin, "GOA", "2", "1", "-", "3", "1", "1", "0", "3", "5"), table(host));
    }
}

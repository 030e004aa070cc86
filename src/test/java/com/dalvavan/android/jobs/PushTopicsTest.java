/*
 * Robolectric tests of PushByTopicConfig, whose checkboxes come from the comma-separated topic
 * list in config. Saving subscribes the checked topics through FirebaseMessaging and brings them
 * back ticked next time, while leaving without saving subscribes nothing. The boxes helper reads
 * each checkbox's label and state in screen order, and openFromSettings reaches the screen from
 * home through the navigation drawer's config button.
 */
package com.dalvavan.android.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.CheckBox;

import com.dalvavan.android.Host;
import com.dalvavan.android.R;
import com.dalvavan.android.activity.PushByTopicConfig;
import com.dalvavan.android.service.ConfigDumpService;
import com.dalvavan.android.util.Prefs;
import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PushTopicsTest {

    /** The topics screen's checkboxes as "label" or "label checked". */
    private static List<String> boxes(Host host) {
        // Every child of the wrapper is cast to CheckBox, so a child of any other kind fails the
        // cast.
        ViewGroup wrapper = (ViewGroup) host.current().findViewById(R.id.subscription_item_wrapper);
        List<String> boxes = new ArrayList<>();
        for (int i = 0; i < wrapper.getChildCount(); i++) {
            CheckBox box = (CheckBox) wrapper.getChildAt(i);
            boxes.add(box.getText() + (box.isChecked() ? " checked" : ""));
        }
        return boxes;
    }

    private static void openFromSettings(Host host) {
        host.tap(host.current().findViewById(R.id.navigation_drawer_config_button));
        host.tap(host.app.getString(R.string.config_push_topics));
        assertTrue(host.current() instanceof PushByTopicConfig);
    }

    @Test
    public void fromSettingsTheChosenTopicsAreSubscribedAndShowCheckedNextTime() {
        Host host = Host.home();
        openFromSettings(host);
        // The configuration Host.home starts with offers these three topics in this order.
        assertEquals("[News, Events, Offers]", boxes(host).toString());
        host.tap("News");
        host.tap("Offers");
        host.tap(host.app.getString(R.string.button_save_subscriptions));
        // Saving confirms with a toast.
        assertEquals(host.app.getString(R.string.updated_subscriptions), ShadowToast.getTextOfLatestToast());
        assertEquals("[News, Offers]", FirebaseMessaging.getInstance().getTopics().toString());

        openFromSettings(host);
        // Saved topics come back ticked.
        assertEquals("[News checked, Events, Offers checked]", boxes(host).toString());
        host.tap("News");
        host.tap(host.app.getString(R.string.button_save_subscriptions));
        // Unticking a topic and saving unsubscribes from it.
        assertEquals("[Offers]", FirebaseMessaging.getInstance().getTopics().toString());
        openFromSettings(host);
        assertEquals("[News, Events, Offers checked]", boxes(host).toString());
    }

    @Test
    public void labelsAreTrimmedTheirTopicsKeepOnlyTopicCharactersAndLeavingUnsavedChangesNothing() {
        Host host = Host.start();
        // Labels are split at commas and trimmed.
        Prefs.setPref(ConfigDumpService.CMS_CONFIG.PUSH_BY_SUBJECT.beNm(), "Live Music! , Sports");
        host.launch(PushByTopicConfig.class);
        host.tap("Sports");
        host.back();
        // Backing out without saving subscribes nothing.
        assertEquals("[]", FirebaseMessaging.getInstance().getTopics().toString());

        host.launch(PushByTopicConfig.class);
        assertEquals("[Live Music!, Sports]", boxes(host).toString());
        host.tap("Live Music!");
        host.tap(host.app.getString(R.string.button_save_subscriptions));
        // The topic drops the space and the exclamation mark, so Live Music! subscribes as
        // LiveMusic while its label keeps both.
        assertEquals("[LiveMusic]", FirebaseMessaging.getInstance().getTopics().toString());
        host.launch(PushByTopicConfig.class);
        assertEquals("[Live Music! checked, Sports]", boxes(host).toString());
    }

    @Test
    public void withNoTopicsItSaysSoAndCloses() {
        Host host = Host.start();
        host.launch(PushByTopicConfig.class);
        // With no topic config, the screen says none were found and closes after OK.
        assertTrue(host.texts().contains(host.app.getString(R.string.push_by_topic_none_found)));
        host.tap(host.app.getString(android.R.string.ok));
        assertNull(host.current());
    }
}

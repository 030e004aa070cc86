/*
 * Robolectric tests of GcmBroadcastReceiver. One test sends a broadcast through the manifest and
 * follows its text and node through the next Splash launch. The others call onReceive directly and
 * check what it leaves in Prefs under PUSH_NOTIFICATION_TEXT and OPEN_THIS_NID_ON_LAUNCH, the two
 * entries that a later launch reads.
 */
package com.dalvavan.android.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.dalvavan.android.Host;
import com.dalvavan.android.R;
import com.dalvavan.android.activity.Splash;
import com.dalvavan.android.service.notifications.GcmBroadcastReceiver;
import com.dalvavan.android.util.Prefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

/**
 * A push message: its text shows at once on the open screen, and the next launch opens the node
 * it names, with home behind it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.StartedTogether.class)
public class PushMessageTest {

    /**
     * Builds an intent with the body extra and, unless nid is null, the node to open.
     */
    static Intent push(String body, String nid) {
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
        intent.putExtra("gcm.notification.body", body);
        if (nid != null) {
            intent.putExtra("nid", nid);
        }
        return intent;
    }

    static String title(Host host, String nid) {
        return Host.server.node(nid).get("title").getAsString();
    }

    @Test
    public void aMessageShowsOnTheOpenScreenAndTheNextLaunchOpensItsNode() {
        Host host = Host.home();
        // The device delivers the message to the manifest's receiver.
        host.app.sendBroadcast(push("Two for one tonight", "10").addCategory(host.app.getPackageName()));
        host.settle();
        List<String> texts = host.texts();
        assertTrue(texts.toString(), texts.contains(host.app.getString(R.string.notification_title)));
        // Each message is shown after a prefix ending in a colon.
        assertTrue(texts.toString(), texts.toString().contains(": Two for one tonight"));
        host.tap(host.app.getString(android.R.string.ok));

        // Finishing and relaunching from the launcher opens the stored node, 10.
        host.current().finish();
        host.settle();
        host.launch(Splash.class);
        host.advance(5000);
        assertEquals(title(host, "10"), host.current().getTitle().toString());
        // Shown once: not again on the next screens.
        assertFalse(host.texts().contains(host.app.getString(R.string.notification_title)));
        // Back from the node lands on home, node 1.
        host.back();
        assertEquals(title(host, "1"), host.current().getTitle().toString());
    }

    @Test
    public void messagesAddUpOldestFirstAndTheNewestNodeWins() {
        Host host = Host.start();
        GcmBroadcastReceiver receiver = new GcmBroadcastReceiver();
        receiver.onReceive(host.app, push("First", "10"));
        receiver.onReceive(host.app, push("Second", "20"));
        // A third message without a nid adds text but keeps the earlier node id.
        receiver.onReceive(host.app, push("Third", null));
        String text = Prefs.getString(Prefs.KEYS.PUSH_NOTIFICATION_TEXT);
        // Texts are joined oldest first, separated by blank lines, each after a one-line prefix.
        assertTrue(text, text.matches("(?s)[^\n]*: First\n\n[^\n]*: Second\n\n[^\n]*: Third"));
        // The newest message that carries a nid decides the node to open: 20.
        assertEquals("20", Prefs.getString(Prefs.KEYS.OPEN_THIS_NID_ON_LAUNCH));
    }

    @Test
    public void sendErrorsDeletedNoticesAndErrorMessagesStoreNothing() {
        Host host = Host.start();
        GcmBroadcastReceiver receiver = new GcmBroadcastReceiver();
        // Messages of type send_error or deleted_messages, and any with an error extra, leave both
        // entries unset.
        receiver.onReceive(host.app, push("a", "10").putExtra("message_type", "send_error"));
        receiver.onReceive(host.app, push("b", "10").putExtra("message_type", "deleted_messages"));
        receiver.onReceive(host.app, push("c", "10").putExtra("error", "SERVICE_NOT_AVAILABLE"));
        assertNull(Prefs.getString(Prefs.KEYS.PUSH_NOTIFICATION_TEXT));
        assertNull(Prefs.getString(Prefs.KEYS.OPEN_THIS_NID_ON_LAUNCH));
    }

    @Test
    public void anUnusableNodeIdOpensHome() {
        Host host = Host.start();
        // Onboarding is marked done so Splash heads for home.
        Prefs.setPref(Prefs.KEYS.COMPLETED_ONBOARDING, true, true);
        // A node id that is not a number.
        Prefs.setPref(Prefs.KEYS.OPEN_THIS_NID_ON_LAUNCH, "ten");
        host.launch(Splash.class);
        host.advance(5000);
        assertEquals(title(host, "1"), host.current().getTitle().toString());
        // The stored id is cleared after the launch, even though it could not be used.
        assertNull(Prefs.getString(Prefs.KEYS.OPEN_THIS_NID_ON_LAUNCH));
    }
}

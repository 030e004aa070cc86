/*
 * Robolectric tests of the crash report path. An uncaught exception thrown on its own thread is
 * stored under the errorloggingkey preference. Sending it posts one report to the test server and
 * drops the stored text, whether or not the post succeeds. crash raises the exception and waits
 * for its thread. reportsWith polls the reports the server received.
 */
package com.dalvavan.android.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dalvavan.android.Host;
import com.dalvavan.android.activity.BaseActivity;
import com.dalvavan.android.app.BarzApplication;
import com.dalvavan.android.service.ConfigDumpService;
import com.dalvavan.android.util.Prefs;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A crash: the uncaught exception's report is stored, and the next screen posts it, once, to
 * /api/barz_error.
 */
@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {

    /**
     * The preference key holding the stored crash text, read back by these tests.
     */
    private static final String KEY = "errorloggingkey";

    /** The reports the server received that mention this text, after the app's post had time to arrive. */
    static List<JsonObject> reportsWith(String text) throws InterruptedException {
        List<JsonObject> found = new ArrayList<>();
        // Polls up to 20 times, 100 ms apart, and stops at the first round with a match. Each
        // round rescans all reports, so found holds only that round's matches.
        for (int tries = 0; tries < 20 && found.isEmpty(); tries++) {
            Thread.sleep(100);
            for (JsonObject report : Host.server.errorReports()) {
                if (report.get("message").getAsString().contains(text)) {
                    found.add(report);
                }
            }
        }
        return found;
    }

    /**
     * Throws on a new thread so the exception reaches the uncaught handler and not the test. join
     * returns only after the handler has run on that thread, so the stored text is ready for the
     * caller. The anonymous class is CrashReportTest$1, which the stored text names.
     */
    static void crash(final String message) throws InterruptedException {
        Thread thread = new Thread() {
            @Override
            public void run() {
                throw new IllegalStateException(message, new IOException("disk full"));
            }
        };
        thread.start();
        thread.join();
    }

    @Test
    public void aCrashIsReportedOnceByTheNextScreen() throws InterruptedException {
        Host host = Host.start();
        crash("crash 1");
        String stored = Prefs.getString(KEY);
        // The stored text names the throwing class and method in this layout, each on its own
        // line.
        assertTrue(stored, stored.contains("Classname: " + CrashReportTest.class.getName() + "$1\nMethod name: run\n"));

        // The app starts again: its config, then a screen.
        ConfigDumpService.start(host.app);
        host.settle();
        BaseActivity.startWithNodeId(host.app, 60, false);
        host.settle();
        List<JsonObject> reports = reportsWith("IllegalStateException: crash 1");
        // Exactly one matching report arrived, so the crash was posted once.
        assertEquals(1, reports.size());
        JsonObject report = reports.get(0);
        assertEquals("Unhandled exception", report.get("type").getAsString());
        assertEquals("WATCHDOG_ERROR", report.get("severity").getAsString());
        String message = report.get("message").getAsString();
        assertTrue(message, message.contains("Stack trace:") && message.contains("Caused by: java.io.IOException: disk full"));

        // A later screen, plus a half-second wait, must not post the same crash again.
        BaseActivity.startWithNodeId(host.app, 60, false);
        host.settle();
        Thread.sleep(500);
        assertEquals(1, reportsWith("IllegalStateException: crash 1").size());
    }

    @Test
    public void aReportWhosePostFailsIsNotSentAgain() throws InterruptedException {
        Host host = Host.start();
        crash("crash 2");
        // Points the content server at port 1 on localhost, so the post cannot reach a server.
        Prefs.setPref(ConfigDumpService.CMS_CONFIG.CONTENT_SERVER, "http://localhost:1");
        BarzApplication.sendErrorReportIfExists(host.app);
        // Dropped before the post starts: a post that fails is not tried again.
        assertNull(Prefs.getString(KEY));
        // The failing post ends here, not in the next test.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Joins every live thread whose class name begins with BarzApplication's name, which
            // takes in its nested and anonymous classes.
            if (thread.getClass().getName().startsWith(BarzApplication.class.getName())) {
                thread.join();
            }
        }
    }
}

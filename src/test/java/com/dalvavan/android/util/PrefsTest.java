/*
 * Checks a static preference store: values of several types, removal, and values kept only in
 * memory. Each value is set, restart() is called, and the value is read again; restart() repeats
 * the Host.resetStatics call that setUp makes.
 */
package com.dalvavan.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.dalvavan.android.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PrefsTest {

    @Before
    public void setUp() {
        Host.resetStatics(RuntimeEnvironment.getApplication());
    }

    /**
     * Reads as a new process does, from the stored values alone.
     */
    private static void restart() {
        Host.resetStatics(RuntimeEnvironment.getApplication());
    }

    @Test
    public void eachValueTypeIsStoredAndReadBack() {
        Prefs.setPref("s", "text");
        Prefs.setPref("b", true);
        Prefs.setPref("i", 42);
        Prefs.setPref("l", 1500000000000L);
        Prefs.setPref("d", 3.9);
        Prefs.setPref("n", "17");
        restart();
        assertEquals("text", Prefs.getString("s"));
        assertEquals(true, Prefs.getBoolean("b"));
        assertEquals(Integer.valueOf(42), Prefs.getInt("i"));
        assertEquals(Long.valueOf(1500000000000L), Prefs.getLong("l", null));
        // The double 3.9 read as a long gives 3, so the fraction is cut off, not rounded.
        assertEquals(Long.valueOf(3), Prefs.getLong("d", null));
        // The String "17" read as an int gives 17.
        assertEquals(Integer.valueOf(17), Prefs.getInt("n"));
        // A key never set gives the default passed in, here -1.
        assertEquals(Integer.valueOf(-1), Prefs.getInt("missing", -1));
    }

    @Test
    public void aRemovedValueIsGoneAtOnceAndAfterARestart() {
        Prefs.setPref(Prefs.KEYS.OPEN_THIS_NID_ON_LAUNCH, "12");
        assertEquals("12", Prefs.getString(Prefs.KEYS.OPEN_THIS_NID_ON_LAUNCH));
        Prefs.removePref(Prefs.KEYS.OPEN_THIS_NID_ON_LAUNCH);
        assertNull(Prefs.getString(Prefs.KEYS.OPEN_THIS_NID_ON_LAUNCH));
        restart();
        assertNull(Prefs.getString(Prefs.KEYS.OPEN_THIS_NID_ON_LAUNCH));
    }

    @Test
    public void aValueKeptOnlyInMemoryIsGoneAfterARestart() {
        // The third argument false keeps the value in memory only: readable now, gone after
        // restart().
        Prefs.setPref("temp", "x", false);
        assertEquals("x", Prefs.getString("temp"));
        restart();
        assertNull(Prefs.getString("temp"));
    }
}

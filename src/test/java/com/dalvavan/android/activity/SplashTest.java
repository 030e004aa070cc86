/*
 * Checks that creating Splash after a reset of statics starts ConfigDumpService and no activity,
 * so the config fetch comes before any move on.
 */
package com.dalvavan.android.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.dalvavan.android.Host;
import com.dalvavan.android.service.ConfigDumpService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {

    @Test
    public void splashStartsTheConfigFetchFirst() {
        Host.resetStatics(RuntimeEnvironment.getApplication());
        Robolectric.buildActivity(Splash.class).setup();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(ConfigDumpService.class.getName(), started.getComponent().getClassName());
        // No started activity shows Splash does not navigate on its own at setup.
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}

/*
 * Checks that UI's layout builders turn a dimension resource into pixel padding at xhdpi, where
 * the density is 2.
 */
package com.dalvavan.android.util;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.dalvavan.android.R;
import com.dalvavan.android.util.UI.UI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi")
public class UITest {

    @Test
    public void aPaddingResourceIsScaledByDensityOnce() {
        Context context = RuntimeEnvironment.getApplication();
        // 16dp at density 2.
        assertEquals(32, UI.getLinearLayoutVertical(context, R.dimen.activity_padding).getPaddingTop());
        // The scroll view variant reports the same 32 on the view it returns, not a doubled 64.
        assertEquals(32, UI.getScrollViewWithLinearLayout(context, R.dimen.activity_padding).getPaddingTop());
    }
}

/*
 * Covers two lifecycle cases of BaseActivity on top of a home screen from Host.home. A screen
 * opened for a Category fragment with node 56 must still hold a CategoryFragment in
 * fragment_wrapper after recreate(). A reloadWithNode call made on home while node 10's screen
 * covers it must show its result once back returns to home.
 */
package com.dalvavan.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.dalvavan.android.Host;
import com.dalvavan.android.R;
import com.dalvavan.android.fragment.CategoryFragment;
import com.dalvavan.android.node.NodeCache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {

    @Test
    public void aScreenStartedWithAFragmentTypeAndANodeKeepsThatFragmentWhenRotated() {
        Host host = Host.home();
        BaseActivity.startWithFragment(host.app, "Category", NodeCache.getNodesUsingNid(56).get(0));
        // startWithFragment only queues an intent; the test builds the activity from that intent
        // itself so the controller can recreate it.
        ActivityController<BaseActivity> screen = Robolectric.buildActivity(BaseActivity.class, shadowOf(host.app).getNextStartedActivity()).setup();
        host.settle();
        screen.recreate();
        host.settle();
        assertTrue(screen.get().getSupportFragmentManager().findFragmentById(R.id.fragment_wrapper) instanceof CategoryFragment);
    }

    @Test
    public void aReloadAnsweredWhileTheScreenIsStoppedShowsOnReturn() {
        Host host = Host.home();
        BaseActivity home = (BaseActivity) host.current();
        BaseActivity.startWithNodeId(host.app, 10, false, false);
        host.settle();
        // Home is stopped here, under node 10's screen; the title checked after back comes from
        // this reload.
        home.reloadWithNode(NodeCache.getNodesUsingNid(57).get(0));
        host.settle();
        host.back();
        assertEquals("What's On", host.current().getTitle().toString());
    }
}

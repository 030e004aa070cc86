/*
 * Robolectric tests of image pagers: a place's header pager with its dot indicator and timed
 * turning, a slideshow cell on the home list, and a node with a single image that shows no
 * indicator. filledDot reads which dot shows the filled drawable. pager searches the view tree for
 * a shown pager with a given page count. host.advance moves the clock, and each 5000 ms advance is
 * expected to turn a pager by one page.
 */
package com.dalvavan.android.jobs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dalvavan.android.Host;
import com.dalvavan.android.R;
import com.dalvavan.android.activity.BaseActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 7: a node's images page in its header with an indicator; a slideshow cell turns by itself.
 */
@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

    /** The index of the filled dot of a pager's indicator, beside the pager. */
    private static int filledDot(ViewPager pager) {
        LinearLayout dots = (LinearLayout) ((View) pager.getParent()).findViewById(R.id.pager_indicator);
        assertEquals(View.VISIBLE, dots.getVisibility());
        // filled takes the index of the first filled dot. A second filled dot sets it to -2, so an
        // assert on one index fails when more than one dot is filled. No filled dot leaves -1.
        int filled = -1;
        for (int i = 0; i < dots.getChildCount(); i++) {
            if (shadowOf(((ImageView) dots.getChildAt(i)).getDrawable()).getCreatedFromResId() == R.drawable.ic_progress_black) {
                filled = filled == -1 ? i : -2;
            }
        }
        return filled;
    }

    /** The first shown pager under view whose adapter has this many pages. */
    private static ViewPager pager(View view, int pages) {
        // Depth-first: the pager itself is checked before its children, and the first match in
        // child order wins.
        if (view instanceof ViewPager && view.getVisibility() == View.VISIBLE && ((ViewPager) view).getAdapter().getCount() == pages) {
            return (ViewPager) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ViewPager found = pager(((ViewGroup) view).getChildAt(i), pages);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void aPlacesImagesPageWithTheirIndicatorAndTurnByThemselves() {
        Host host = Host.home();
        host.tap("Harbour Grill");
        host.texts();
        ViewPager pager = (ViewPager) host.current().findViewById(R.id.pager);
        int start = pager.getCurrentItem();
        // The header pager starts at a multiple of its image count, 3 here, so the remainder gives
        // image 0. The pages wrap, which is why start - 1 fills dot 2.
        assertEquals(0, start % 3);
        assertEquals(0, filledDot(pager));
        pager.setCurrentItem(start - 1);
        assertEquals(2, filledDot(pager));
        pager.setCurrentItem(start + 1);
        host.advance(5000);
        // From start + 1, one 5000 ms advance turns the pager to start + 2, whose remainder fills
        // dot 2.
        assertEquals(start + 2, pager.getCurrentItem());
        assertEquals(2, filledDot(pager));
    }

    @Test
    public void aSlideshowCellTurnsAndStartsOverUntilItsRowIsRecycled() {
        Host host = Host.home();
        host.texts();
        host.advance(5000);
        ViewPager slides = pager(host.current().findViewById(R.id.fragment_wrapper), 3);
        int start = slides.getCurrentItem();
        for (int turn = 1; turn <= 3; turn++) {
            host.advance(5000);
            // The three slides wrap: after 3 turns the page is (start + 3) % 3, the start page
            // again.
            assertEquals((start + turn) % 3, slides.getCurrentItem());
            assertEquals((start + turn) % 3, filledDot(slides));
        }
        // Giving the pager a different tag, as a recycled row does, stops the turning. The next
        // advance leaves it at start.
        slides.setTag(new Object());
        host.advance(5000);
        assertEquals(start, slides.getCurrentItem());
    }

    @Test
    public void aSingleImageShowsNoIndicator() {
        Host host = Host.home();
        BaseActivity.startWithNodeId(host.app, 21, false, false);
        host.settle();
        // Node 21 has a single image.
        assertEquals(View.GONE, host.current().findViewById(R.id.pager_indicator).getVisibility());
    }
}

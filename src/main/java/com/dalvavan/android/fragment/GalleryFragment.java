package com.dalvavan.android.fragment;

import android.content.Context;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalvavan.android.R;
import com.dalvavan.android.node.Node;
import com.dalvavan.android.util.Images;
import com.dalvavan.android.util.UI.UI;

import java.util.ArrayList;

/**
 * Pages a node's images in the pager of a cell or header layout, with a page indicator and an
 * optional slideshow. A slideshow stops once the pager's tag is replaced, which CategoryFragment
 * does for rows that are no longer shown, or once the pager leaves the window.
 */
public class GalleryFragment {

	// Milliseconds each image stays on screen in a slideshow.
	private static final int SLIDESHOW_DELAY_MS = 5000;

	// Pages per image in a circular pager; the pager starts in the middle so it can turn both ways.
	private static final int CIRCULAR_LOOPS = 1000;

	/**
	 * Fills layout's R.id.pager with the node's images and R.id.pager_indicator with the current
	 * position.
	 *
	 * @param doCircularPager the last image is followed by the first one again.
	 * @param showAsLink tapping an image opens the node.
	 * @param fitWithRotate images are shown whole instead of cropped to the pager.
	 * @param addRuleAfterGallery a horizontal rule follows the pager when its parent is a LinearLayout.
	 * @param doSlideShow the pager turns to the next image on its own.
	 */
	public static void setupGallery(final Context context, ViewGroup layout, final Node node, final boolean doCircularPager,
									final boolean showAsLink, final boolean fitWithRotate, boolean addRuleAfterGallery, boolean doSlideShow) {
		final ViewPager pager = (ViewPager) layout.findViewById(R.id.pager);
		final View indicator = layout.findViewById(R.id.pager_indicator);
		final ArrayList<String> images = node.getImages();
		// Without a pager or images nothing changes, and the pager's visibility is left as it was.
		if (pager == null || images.isEmpty()) {
			return;
		}
		pager.setVisibility(View.VISIBLE);

		final int imageCount = images.size();
		// A single image is never circular: there is nothing to wrap to.
		final boolean circular = doCircularPager && imageCount > 1;

		pager.setAdapter(new PagerAdapter() {
			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				ImageView imageView = new ImageView(context);
				imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				imageView.setScaleType(fitWithRotate ? ImageView.ScaleType.FIT_CENTER : ImageView.ScaleType.CENTER_CROP);
				// A page position maps to an image by remainder. With 3 images, page 1501 shows
				// image 1.
				Images.loadSmallCmsImage(context, imageView, images.get(position % imageCount), /*isThumbnail*/false);
				if (showAsLink) {
					imageView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							// Posted, so the node's action runs after the click has been handled.
							view.post(node.doWhenSelected(context));
						}
					});
				}
				container.addView(imageView);
				return imageView;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}

			@Override
			public int getCount() {
				// For example, 3 images circular give 3 × 1000 = 3000 pages.
				return circular ? imageCount * CIRCULAR_LOOPS : imageCount;
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}
		});

		if (circular) {
			// A multiple of imageCount opens on the first image. With 3 images that is page 1500,
			// and 1500 % 3 = 0. It moves without animation.
			pager.setCurrentItem(imageCount * (CIRCULAR_LOOPS / 2), false);
		}

		if (indicator != null) {
			// With one image the indicator is hidden but still filled in.
			indicator.setVisibility(imageCount > 1 ? View.VISIBLE : View.GONE);
			updateIndicator(context, indicator, pager.getCurrentItem() % imageCount, imageCount);
			pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
				@Override
				public void onPageSelected(int position) {
					updateIndicator(context, indicator, position % imageCount, imageCount);
				}
			});
		}

		if (addRuleAfterGallery && pager.getParent() instanceof LinearLayout) {
			LinearLayout parent = (LinearLayout) pager.getParent();
			// The rule goes directly after the pager. Each call adds another rule.
			parent.addView(Node.getHorizontalRule(context), parent.indexOfChild(pager) + 1);
		}

		if (doSlideShow && imageCount > 1) {
			// A slideshow needs at least two images.
			startSlideShow(pager);
		}
	}

	/**
	 * Dots for a LinearLayout indicator (the current one filled), "n/m" for a TextView.
	 */
	private static void updateIndicator(Context context, View indicator, int current, int count) {
		if (indicator instanceof TextView) {
			((TextView) indicator).setText((current + 1) + "/" + count);
		} else if (indicator instanceof LinearLayout) {
			LinearLayout dots = (LinearLayout) indicator;
			// All dots are rebuilt on every page change.
			dots.removeAllViews();
			int mainAppColor = UI.getMainAppColor();
			for (int i = 0; i < count; i++) {
				ImageView dot = new ImageView(context);
				dot.setImageResource(i == current ? R.drawable.ic_progress_black : R.drawable.ic_progress_white);
				// Both dot drawables get the same tint. Only the drawable shows which dot is
				// current.
				dot.setColorFilter(mainAppColor);
				dots.addView(dot);
			}
		}
	}

	/**
	 * Turns the pager one page on every few seconds while its tag is still the one set here. The
	 * tag is replaced when the pager leaves the window, so a slideshow in a closed screen stops too.
	 */
	private static void startSlideShow(final ViewPager pager) {
		final Object slideShowTag = new Object();
		// Only this object's identity matters. Any earlier tag is overwritten, so an earlier
		// slideshow on this pager stops.
		pager.setTag(slideShowTag);
		pager.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
			@Override
			public void onViewAttachedToWindow(View view) {
			}

			@Override
			public void onViewDetachedFromWindow(View view) {
				// Replacing the tag stops the slideshow for good. Attaching again does not restart
				// it.
				view.setTag(new Object());
			}
		});

		// Bound to the calling thread's Looper, so this must be called on the main thread.
		final Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Returning without posting again ends the loop.
				if (pager.getTag() != slideShowTag || pager.getAdapter() == null) {
					return;
				}
				int next = pager.getCurrentItem() + 1;
				// A pager that isn't circular starts over after its last image.
				if (next >= pager.getAdapter().getCount()) {
					// A circular pager also jumps back to page 0 after reaching its last virtual
					// page.
					next = 0;
				}
				pager.setCurrentItem(next, true);
				// Posted again only after a turn, so turns are SLIDESHOW_DELAY_MS apart.
				handler.postDelayed(this, SLIDESHOW_DELAY_MS);
			}
		}, SLIDESHOW_DELAY_MS);
	}
}

/*
 * Runs a one-time onboarding pager. onCreate builds up to four screens (location permission, push
 * topics, registration form, get started), each pairing texts and an image with a Runnable fired
 * by its button, and drops the screens that don't apply. The screens list is shared with the pager
 * adapter; removeFromScreenList edits it and notifies the adapter, which rebuilds every page. The
 * permission request, PushByTopicConfig and the registration form report back through
 * onRequestPermissionsResult and onActivityResult, which remove finished screens, persist "already
 * viewed" flags and advance the pager. The final step marks onboarding complete and hands over to
 * Splash.
 */
package com.dalvavan.android.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalvavan.android.R;
import com.dalvavan.android.service.ConfigDumpService;
import com.dalvavan.android.util.Permissions;
import com.dalvavan.android.util.Prefs;
import com.dalvavan.android.util.Regform;
import com.dalvavan.android.util.Strings;
import com.dalvavan.android.util.UI.UI;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

public class WelcomeActivity extends AppCompatActivity implements View.OnClickListener {

	/**
	 * Request codes that tell the returning permission and activity results apart.
	 */
	private final int
            REQUEST_LOCATION_PERMISSION_CODE = 12345,
            PUSH_NOTIF_SUBS_CODE = 54321,
            REGFORM_RESULT_CODE = 12121;
	/**
	 * Screen identifiers, matched case-insensitively by getPositionOfScreen and
	 * removeFromScreenList.
	 */
	private final String
			LOCATION_SCREEN = "keylocation",
            PUSH_NOTIF_SCREEN = "keypushnotif",
            REGFORM_SCREEN = "keyregform",
            GET_STARTED_SCREEN = "keygetstarted";
    /**
     * Pref keys that keep a finished push or registration screen from reappearing on later
     * launches.
     */
    private final String
            ALREADY_VIEWED_NOTIFIC = "WELCOME_ALREADY_VIEWED_NOTIFIC",
            ALREADY_VIEWED_REGFORM = "WELCOME_ALREADY_VIEWED_REGFORM";
	private ViewPager viewPager;
	/**
	 * Node id of the registration form; -1 means none is configured.
	 */
	private int regformNId;
    private PagerAdapter pagerAdapter;

	/**
	 * List order is page order; the adapter holds this same list, so removals here change the
	 * pager.
	 */
	private final ArrayList<WelcomeScreen> screens = new ArrayList<>();

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_welcome);

        viewPager = (ViewPager) findViewById(R.id.pager);

		final Runnable VIEW_LOCATION_PERMISSION = new Runnable() {
			@Override
			public void run() {
				Permissions.requestPermissions(WelcomeActivity.this, Manifest.permission.ACCESS_FINE_LOCATION, R.string.permissions_explanation_gps, REQUEST_LOCATION_PERMISSION_CODE);
			}
		};

		final Runnable VIEW_PUSH_NOTIFICATIONS = new Runnable() {
			@Override
            public void run() {
				PushByTopicConfig.startForResult(WelcomeActivity.this, PUSH_NOTIF_SUBS_CODE);
			}
		};

		final Runnable VIEW_REGFORM = new Runnable() {
			@Override
            public void run() {
				// regformNId is assigned later in onCreate, but this only runs on a button click,
				// after it has been set.
				BaseActivity.startWithNodeIdForResult(WelcomeActivity.this, regformNId, REGFORM_RESULT_CODE);
			}
		};

		final Runnable GET_STARTED = new Runnable() {
			@Override
            public void run() {
				startAppAfterWelcomeScreens();
			}
		};

		// DISPLAY request for location if permission is not already granted
		screens.add(new WelcomeScreen(LOCATION_SCREEN, R.string.welcome_location_title, R.string.welcome_location, R.string.welcome_location_button, R.drawable.welcome_0, VIEW_LOCATION_PERMISSION));
        screens.add(new WelcomeScreen(PUSH_NOTIF_SCREEN, R.string.welcome_push_subscriptions_title, R.string.welcome_push_subscriptions, R.string.welcome_push_subscriptions_button, R.drawable.welcome_1, VIEW_PUSH_NOTIFICATIONS));
        screens.add(new WelcomeScreen(REGFORM_SCREEN, R.string.welcome_regform_title, R.string.welcome_regform, R.string.welcome_regform_button, R.drawable.welcome_2, VIEW_REGFORM));
        screens.add(new WelcomeScreen(GET_STARTED_SCREEN, R.string.welcome_get_started_title, R.string.welcome_get_started, R.string.welcome_get_started_button, R.drawable.welcome_3, GET_STARTED));

        // Screens are removed when they don't apply, so the pager shows only the remaining ones in
        // their original order.
        regformNId = Prefs.getInt(ConfigDumpService.CMS_CONFIG.REGFORM_NODE_ID, -1);
        if (regformNId == -1) {
            removeFromScreenList(REGFORM_SCREEN);
        }
        if (Strings.isEmpty(Prefs.getString(ConfigDumpService.CMS_CONFIG.PUSH_BY_SUBJECT))) {
            removeFromScreenList(PUSH_NOTIF_SCREEN);
        }
        if (Permissions.hasLocationPermission(this)) {
            removeFromScreenList(LOCATION_SCREEN);
        }
        // The push screen may already be gone from the empty-config check; removing it again finds
        // nothing and changes nothing.
        if (Prefs.getBoolean(ALREADY_VIEWED_NOTIFIC, false)) {
            removeFromScreenList(PUSH_NOTIF_SCREEN);
        }
        if (Prefs.getBoolean(ALREADY_VIEWED_REGFORM, false)) {
            removeFromScreenList(REGFORM_SCREEN);
        }
        // The get-started screen is never removed, so a single remaining screen means nothing
        // needs onboarding. The app moves straight on, though the rest of onCreate still runs
        // after finish().
        if (screens.size() == 1) {
            startAppAfterWelcomeScreens();
        }

		pagerAdapter = new BarzWelcomePagerAdapter(this, screens);
		viewPager.setAdapter(pagerAdapter);
		viewPager.setOffscreenPageLimit(0);
	}

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        // The pager index equals the index into screens because the adapter reads the same list.
        final int currentItem = viewPager.getCurrentItem();
        if (id == R.id.welcome_skip_tv) {
            // Skip just moves one page on without running the screen's action; the last page hides
            // skip.
            viewPager.setCurrentItem(currentItem+1);
        } else if (id == R.id.welcome_button) {
            screens.get(currentItem).runnable.run();
        }
    }

	/**
	 * Both flags are written before Splash starts so the next launch can see onboarding as done.
	 */
	private void startAppAfterWelcomeScreens() {
		Prefs.setPref(Prefs.KEYS.BASE_ACTIVITY_AFTER_WELCOME_SCREEN, true);
		setHasCompletedOnboarding();
		startActivity(new Intent(this, Splash.class));
		finish();
	}

    private int getPositionOfScreen(String identifier) {
        for (int i = 0; i < screens.size(); i++) {
            if (screens.get(i).identifier.equalsIgnoreCase(identifier)) {
                return i;
            }
        }
        // -1 means the identifier is not in the list.
        return -1;
    }

    private void removeFromScreenList(String identifier) {
        for (Iterator<WelcomeScreen> i = screens.iterator(); i.hasNext(); ) {
            WelcomeScreen screen = i.next();
            if (screen.identifier.equalsIgnoreCase(identifier)) {
                i.remove();
                // Only the first match is removed.
                break;
            }
        }
        // The adapter is still null while onCreate filters the list, so those early removals only
        // edit the list.
        if (pagerAdapter != null) {
            pagerAdapter.notifyDataSetChanged();
        }
    }

	@Override
	public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions, @NonNull final int[] grantResults) {
		// Only the first ACCESS_FINE_LOCATION entry is examined and requestCode is not checked. A
		// denial leaves the screen in place so the user can tap again or skip.
		for (int i = 0; i <= permissions.length - 1; i++) {
			final String permission = permissions[i];

			if (Manifest.permission.ACCESS_FINE_LOCATION.equals(permission)) {
				final int grantResult = grantResults[i];
				if (grantResult == PackageManager.PERMISSION_GRANTED) {
                    // The position is looked up before the list entry is removed, since removal
                    // shifts the indices of the later screens.
                    int pos = getPositionOfScreen(LOCATION_SCREEN);
                    if (pos >= 0) {
                        viewPager.removeViewAt(pos);
                    }
                    removeFromScreenList(LOCATION_SCREEN);
				}
				break;
			}
		}
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == PUSH_NOTIF_SUBS_CODE) {
            // The pager advances after 500 ms whatever the result, so pressing back from the topic
            // screen also moves on.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    viewPager.setCurrentItem(viewPager.getCurrentItem()+1, true);
                }
            }, 500);
			// The flag is set only when the user saved, so a screen left with back appears again
			// next launch.
			if (resultCode == Activity.RESULT_OK) {
                Prefs.setPref(ALREADY_VIEWED_NOTIFIC, true);
			}
        } else if (requestCode == REGFORM_RESULT_CODE) {
            // The form counts only if Regform reports it submitted; otherwise the screen stays and
            // the pager does not move.
            if (Regform.regformHasBeenSubmitted()) {
                removeFromScreenList(REGFORM_SCREEN);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        viewPager.setCurrentItem(viewPager.getCurrentItem()+1, true);
                    }
                }, 500);
                Prefs.setPref(ALREADY_VIEWED_REGFORM, true);
            }
        }
	}

	/**
	 * Content of one page; the Integer fields are resource ids, and runnable is the button's
	 * action.
	 */
	private class WelcomeScreen {
		final Integer titleText;
        final String identifier;
		final Integer descriptionText;
		final Integer buttonText;
		final Integer image;
		final Runnable runnable;

		WelcomeScreen(final String identifier, final Integer titleText, final Integer descriptionText, final Integer buttonText, final Integer image, final Runnable runnable) {
			this.titleText = titleText;
            this.identifier = identifier;
			this.descriptionText = descriptionText;
            this.buttonText = buttonText;
			this.image = image;
			this.runnable = runnable;
		}
    }

    /**
     * Inflates one page per screen and rebuilds all of them whenever the shared list changes.
     */
    private class BarzWelcomePagerAdapter extends PagerAdapter {

        final ArrayList<WelcomeScreen> screens;
        final WeakReference<Context> contextRef;

        BarzWelcomePagerAdapter(final Context context, final ArrayList<WelcomeScreen> screens) {
            this.contextRef = new WeakReference<>(context);
            this.screens = screens;
        }

        @Override
        public Object instantiateItem(final ViewGroup container, final int position) {
            final Context context = contextRef.get();
            // Returns null if the context has been collected; the pager then gets no view for that
            // page.
            if (context == null) return null;

            final LayoutInflater inflater = LayoutInflater.from(context);
            final ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.activity_welcome_steps, container, false);
            final int mainAppColor = UI.getMainAppColor();

            TextView titleText = (TextView) layout.findViewById(R.id.welcome_title);
            TextView descriptionText = (TextView) layout.findViewById(R.id.welcome_description);
            TextView skipText = (TextView) layout.findViewById(R.id.welcome_skip_tv);
            Button actionButton = (Button) layout.findViewById(R.id.welcome_button);
            ImageView imageView = (ImageView) layout.findViewById(R.id.welcome_image);
            titleText.setText(screens.get(position).titleText);
            descriptionText.setText(screens.get(position).descriptionText);
            actionButton.setText(screens.get(position).buttonText);
            imageView.setImageResource(screens.get(position).image);
            imageView.setColorFilter(mainAppColor);
            // The context is the WelcomeActivity, which implements OnClickListener, so both taps
            // reach its onClick.
            skipText.setOnClickListener((View.OnClickListener)context);
            actionButton.setOnClickListener((View.OnClickListener)context);

            LinearLayout progress = (LinearLayout) layout.findViewById(R.id.welcome_pager_progress);
            // One dot per screen, with the filled dot at this page's position. For example, page 1
            // of 3 shows white, black, white.
            for (int i = 0; i < screens.size(); i++) {
                ImageView indicator = new ImageView(context);
                if (position == i) {
                    indicator.setImageResource(R.drawable.ic_progress_black);
                } else {
                    indicator.setImageResource(R.drawable.ic_progress_white);
                }
                indicator.setColorFilter(mainAppColor);
                progress.addView(indicator);
            }

            // The last page hides skip, since there is no later page to skip to.
            if (position == screens.size()-1) {
                skipText.setVisibility(View.INVISIBLE);
            }

            actionButton.setBackgroundColor(UI.getMainAppColor());
            titleText.setTextColor(UI.getMainAppColor());
            descriptionText.setTextColor(UI.getMainAppColor());


            container.addView(layout);
            return layout;
        }

        @Override
        public void destroyItem(final ViewGroup container, final int position, final Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return screens.size();
        }

        @Override
        public boolean isViewFromObject(final View view, final Object object) {
            return view == object;

        }

        @Override
        public int getItemPosition(final Object object){
            // POSITION_NONE makes notifyDataSetChanged destroy and recreate every page, so the
            // content and progress dots match the edited list.
            return POSITION_NONE;
        }
    }

	public static boolean hasCompletedOnboarding() {
		// False until setHasCompletedOnboarding has written the flag.
		return Prefs.getBoolean(Prefs.KEYS.COMPLETED_ONBOARDING, false);
	}

	protected void setHasCompletedOnboarding() {
		Prefs.setPref(Prefs.KEYS.COMPLETED_ONBOARDING, true, true);
	}
}

/*
 * Lets the user choose which push topics to receive. The full topic list is a comma-separated pref
 * string from the CMS config, and the chosen subset is kept as a second comma-separated pref.
 * onCreate builds one checkbox per topic, checked when the topic appears in the chosen list.
 * Pressing save walks the checkboxes, subscribes or unsubscribes each one through
 * MessagingSubscriptions, rewrites the chosen-list pref and finishes with RESULT_OK. The static
 * helpers let other code subscribe to every topic or open this screen, optionally for a result.
 */
package com.dalvavan.android.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.dalvavan.android.R;
import com.dalvavan.android.service.ConfigDumpService;
import com.dalvavan.android.util.DialogManager;
import com.dalvavan.android.util.Intents;
import com.dalvavan.android.util.MessagingSubscriptions;
import com.dalvavan.android.util.Prefs;
import com.dalvavan.android.util.Strings;
import com.dalvavan.android.util.UI.UI;
import com.google.firebase.FirebaseApp;

import java.util.ArrayList;

public class PushByTopicConfig extends AppCompatActivity implements View.OnClickListener {

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_show_node);

		// Set and show the toolbar
		final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		setTitle(R.string.title_push_by_topic);

		if (toolbar != null) toolbar.setBackgroundColor(UI.getMainAppColor());
		final ActionBar supportActionBar = getSupportActionBar();
		if (supportActionBar != null) supportActionBar.setBackgroundDrawable(UI.getActionBarColorDrawable());

		// Abort if no topics are available
		final String pushByTopicString = Prefs.getString(ConfigDumpService.CMS_CONFIG.PUSH_BY_SUBJECT.beNm());

		// With no topics configured, the dialog's runnable ends the activity, and the return skips
		// inflating a list that would be empty.
		if (Strings.isEmpty(pushByTopicString)) {
			DialogManager.showOkDialog(this, R.string.push_by_topic_none_found, false, Intents.getEndActivityRunnable(this), true);
			return;
		}

		//
		// Get and display all subscriptions
		//
		final ArrayList<String> allTopics = getAllSubjects();
		final ArrayList<String> selectedTopics = getSelectedSubjects();

		final ViewGroup fragmentView = (ViewGroup) ViewGroup.inflate(this, R.layout.push_by_topic_config, null);
		final FrameLayout wrapper = (FrameLayout) findViewById(R.id.fragment_wrapper);
		wrapper.addView(fragmentView);
		final LinearLayout subscriptionWrapper = (LinearLayout) fragmentView.findViewById(R.id.subscription_item_wrapper);

		// Build the checkboxes
		for (String topic : allTopics) {
			// The topic is used as both label and tag; onClick reads the tag back as the label to
			// store.
			final CheckBox checkBox = UI.getCheckBox(this, topic, topic);

			if (selectedTopics.contains(topic)) {
				checkBox.setChecked(true);
			}
			else {
				checkBox.setChecked(false);
			}

			subscriptionWrapper.addView(checkBox);
		}

		fragmentView.findViewById(R.id.save_subscriptions).setOnClickListener(this);
	}

	@Override
	public void onClick(final View v) {
		if (v.getId() == R.id.save_subscriptions) {
			final ViewGroup subscriptionWrapper = (ViewGroup) findViewById(R.id.subscription_item_wrapper);
			for (int i = 0; i < subscriptionWrapper.getChildCount(); i++) {
				final View child = subscriptionWrapper.getChildAt(i);
				if (child instanceof CheckBox) {
					// Each checkbox is handled separately, so the selected-topics pref is reread
					// and rewritten once per topic in this loop.
					signupOrUnsignupForSubject(this, child.getTag().toString(), ((CheckBox) child).isChecked());
				}
			}
			Toast.makeText(this, R.string.updated_subscriptions, Toast.LENGTH_SHORT).show();
			setResult(RESULT_OK);
			finish();
		}
	}

	private static final String DELIMITER = ",";
	private static void signupOrUnsignupForSubject(final Context context, final String topiclabel, final boolean isChecked) {
		// Sanitize the topic name
		final String topicName = topiclabel.replaceAll("[^a-zA-Z0-9-_.~%]+","");

		// Init Firebase
		FirebaseApp.initializeApp(context);

		if (isChecked) {
			MessagingSubscriptions.suscribeToTopic(topicName);
		} else {
			MessagingSubscriptions.unsuscribeFromTopic(topicName);
		}

		// The list is reread on every call, so changes saved by earlier iterations of the same
		// save loop are kept.
		final ArrayList<String> pushTopicList = getSelectedSubjects();

		if (isChecked) {
			if (!pushTopicList.contains(topiclabel)) {
				pushTopicList.add(topiclabel);
			}
		}
		else {
			// A duplicate label stored twice would lose only its first copy here.
			if (pushTopicList.contains(topiclabel)) {
				pushTopicList.remove(topiclabel);
			}
		}
		// Writing the joined list replaces the whole pref, and an empty list yields an empty
		// string.
		Prefs.setPref(ConfigDumpService.PUSH_BY_SUBJECT_SELECTED_ITEMS, TextUtils.join(DELIMITER, pushTopicList));
	}

	private static ArrayList<String> getAllSubjects() {
		final ArrayList<String> out = new ArrayList<>();
		final String pushByTopicString = Prefs.getString(ConfigDumpService.CMS_CONFIG.PUSH_BY_SUBJECT.beNm());
		if (Strings.isNotEmpty(pushByTopicString)) {
			String[] splitPushByTopicString = pushByTopicString.split(DELIMITER);
			for (String s : splitPushByTopicString) {
				// Entries are trimmed, so a config of "a, b" yields the labels "a" and "b".
				out.add(s.trim());
			}
		}

		return out;
	}

	private static ArrayList<String> getSelectedSubjects() {
		final ArrayList<String> selectedTopics = new ArrayList<>();
		final String selectedTopicsString = Prefs.getString(ConfigDumpService.PUSH_BY_SUBJECT_SELECTED_ITEMS);
		if (Strings.isNotEmpty(selectedTopicsString)) {
			String[] splitSelectedTopicsString = selectedTopicsString.split(DELIMITER);
			for (String s : splitSelectedTopicsString) {
				// Entries are not trimmed. They still match the checkbox labels because they are
				// written only from already-trimmed labels.
				selectedTopics.add(s);
			}
		}
		return selectedTopics;
	}

	public static void signUpForAllSubjects(final Context c) {
		for (String topic : getAllSubjects()) {
			// Each topic is subscribed and also added to the selected pref, so a later visit to
			// this screen shows every box checked.
			signupOrUnsignupForSubject(c, topic, true);
		}
	}

	public static void start(final Context c) {
		c.startActivity(new Intent(c, PushByTopicConfig.class));
	}

	public static void startForResult(final Activity a, final int requestCode) {
		// The caller gets RESULT_OK only when the save button was pressed.
		a.startActivityForResult(new Intent(a, PushByTopicConfig.class), requestCode);
	}
}

/*
 * Tests webform screens in native graphics mode, so layout gives real view positions for the
 * warning-placement check. The first test goes from the regform prompt on home to the Register
 * form. It submits empty, then fills the fields, picks a location through the map's click listener
 * and submits again, checking the JSON Host.server recorded. The second test feeds node 71's
 * fields in reverse under nid 60 to check order by weight, a required choice and the error shown
 * when the post is refused.
 */
package com.dalvavan.android.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.dalvavan.android.Host;
import com.dalvavan.android.R;
import com.dalvavan.android.activity.BaseActivity;
import com.dalvavan.android.node.WebformNode;
import com.dalvavan.android.util.Regform;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.List;

/**
 * Job 3: the registration form from the prompt on the first screen to the server, and the rules a
 * form is checked and answered by.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WebformTest {

    private static String s(Host host, int id) {
        return host.app.getString(id);
    }

    private static void type(Host host, String label, String text) {
        // A field is found from its label's parent. The first child of its inputwrapper is taken
        // as the EditText, so a field laid out another way fails the cast.
        ViewGroup field = (ViewGroup) host.viewWithText(label).getParent();
        ((EditText) ((ViewGroup) field.findViewById(R.id.inputwrapper)).getChildAt(0)).setText(text);
    }

    private static void assertInOrder(List<String> texts, String... labels) {
        for (int i = 1; i < labels.length; i++) {
            // Each label must be present and come before the next one; comparing adjacent pairs
            // with indexOf's first match fixes the whole order.
            assertTrue(texts.toString(), texts.indexOf(labels[i - 1]) >= 0 && texts.indexOf(labels[i - 1]) < texts.indexOf(labels[i]));
        }
    }

    @Test
    public void theRegformPromptOpensTheFormWhichIsCheckedSentAndNotAskedAgain() {
        Host host = Host.home();
        // A fresh home must have the prompt due.
        assertTrue(Regform.show(host.current()));
        host.tap(s(host, R.string.welcome_regform_button));
        assertEquals("Register", host.current().getTitle().toString());
        assertInOrder(host.texts(), "First name *", "Email *", "Age group", "25 to 34", "Your neighbourhood");

        int sent = Host.server.submissions().size();
        host.tap(host.current().findViewById(R.id.submit));
        assertTrue(host.screen("register-warnings").contains(s(host, R.string.webform_input_required)));
        // An unchanged submission count shows that an empty required field blocks the post.
        assertEquals(sent, Host.server.submissions().size());
        View warning = host.viewWithText(s(host, R.string.webform_input_required));
        // The warning's top must not be above the bottom of its parent's first child, so it sits
        // below that child.
        assertTrue(warning.getTop() >= ((ViewGroup) warning.getParent()).getChildAt(0).getBottom());

        type(host, "First name *", "Ana");
        type(host, "Email *", "ana@example.com");
        host.tap("25 to 34");
        host.tap(host.current().findViewById(R.id.map));
        // Tapping the map field opens a plain BaseActivity holding the map.
        assertEquals(BaseActivity.class, host.current().getClass());
        // The GoogleMap is read from map_view's map field by reflection; its first marker starts
        // at latitude 9.9333.
        GoogleMap map = ReflectionHelpers.getField(host.current().findViewById(R.id.map_view), "map");
        assertEquals(9.9333, map.getMarkers().get(0).getPosition().latitude, 1e-9);
        // Calls the click listener directly as a tap on the map would; settling then brings the
        // Register form back.
        map.getOnMapClickListener().onMapClick(new LatLng(9.94, -84.05));
        host.settle();
        assertEquals("Register", host.current().getTitle().toString());

        host.tap(host.current().findViewById(R.id.submit));
        assertEquals(sent + 1, Host.server.submissions().size());
        // get(sent) is the first submission after the count was taken, that is, this form's post.
        JsonObject fields = Host.server.submissions().get(sent).getAsJsonObject("webform_fields");
        assertEquals("70", Host.server.submissions().get(sent).get("nid").getAsString());
        assertEquals("Ana", fields.get("first_name").getAsString());
        // The choice labelled 25 to 34 is posted as 25_34.
        assertEquals("25_34", fields.get("age_group").getAsString());
        assertEquals("9.94", fields.getAsJsonObject("home_location").get("gmap_lat").getAsString());
        assertEquals("-84.05", fields.getAsJsonObject("home_location").get("gmap_lon").getAsString());
        assertTrue(host.texts().contains(s(host, R.string.webform_post_success)));
        host.tap(s(host, android.R.string.ok));
        assertEquals(Host.server.node("1").get("title").getAsString(), host.current().getTitle().toString());
        // Once the form has been sent, the prompt is no longer due.
        assertFalse(Regform.show(host.current()));
    }

    /**
     * The feedback form's fields as served, in reverse order, on a node whose nid the server does
     * not take as a webform: shown by weight, a required choice checked, the refusal shown.
     */
    @Test
    public void fieldsShowByWeightARequiredChoiceIsCheckedAndARefusalShowsTheError() {
        Host host = Host.home();
        // deepCopy keeps these edits off the JSON that Host.server holds for node 71.
        JsonObject data = Host.server.node("71").deepCopy();
        JsonArray fields = data.getAsJsonArray("webform_fields");
        JsonArray reversed = new JsonArray();
        for (int i = fields.size() - 1; i >= 0; i--) {
            reversed.add(fields.get(i));
        }
        data.add("webform_fields", reversed);
        data.addProperty("nid", "60");
        @SuppressWarnings("unchecked")
        HashMap<String, Object> map = new Gson().fromJson(data, HashMap.class);
        BaseActivity.startWithFragment(host.app, "webform", new WebformNode(map));
        host.settle();
        // The reversed input still shows the comments first, so order comes from weight and not
        // from input order.
        assertInOrder(host.texts(), "Your comments *", "How was your visit? *", "Great", "Where were you?");

        int sent = Host.server.submissions().size();
        type(host, "Your comments *", "Nice music");
        host.tap(host.current().findViewById(R.id.submit));
        // With comments typed but no choice made, the required warning shows.
        assertTrue(host.texts().contains(s(host, R.string.webform_input_required)));
        host.tap("Great");
        host.tap(host.current().findViewById(R.id.submit));
        assertTrue(host.texts().contains(s(host, R.string.webform_post_error)));
        // The refused post adds nothing to the submissions.
        assertEquals(sent, Host.server.submissions().size());
        host.tap(s(host, android.R.string.ok));
        // After the error is dismissed the form stays open.
        assertEquals("Feedback", host.current().getTitle().toString());
    }
}

/*
 * Checks the home weather cell and its detail screen against a forecast fetched over HTTP from a
 * URL built from Host.server's config and node 86's coordinates. listTexts scrolls home's list
 * until the cell's title or the no-weather text is among the texts. refresh sends WeatherService's
 * refresh broadcast and idles the main looper so that receivers run. Tests that need no forecast
 * first clear WeatherService's static allWeatherData map through Host.getStatic. The last test
 * also overwrites the key and base URL preferences so that fetches fail.
 */
package com.dalvavan.android.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.dalvavan.android.Host;
import com.dalvavan.android.R;
import com.dalvavan.android.activity.BaseActivity;
import com.dalvavan.android.node.HelperNodes;
import com.dalvavan.android.node.NodeKeys;
import com.dalvavan.android.service.ConfigDumpService;
import com.dalvavan.android.service.WeatherService;
import com.dalvavan.android.util.Prefs;
import com.dalvavan.android.util.Strings;
import com.dalvavan.android.util.UI.weathericons.SkyconView;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * The weather link on home (HelperNodes.WeatherNode, WeatherService, the weather icons).
 */
@RunWith(RobolectricTestRunner.class)
public class WeatherTest {

    /**
     * ICONS and VIEWS are parallel arrays: the icon name at index i maps to the SkyconView
     * subclass named at the same index, e.g. rain at 5 gives CloudRainView.
     */
    private static final String[] ICONS = {"cloudy", "partly-cloudy-day", "clear-night", "partly-cloudy-night", "fog", "rain", "snow", "wind", "clear-day"};
    private static final String[] VIEWS = {"CloudView", "CloudSunView", "MoonView", "CloudMoonView", "CloudFogView", "CloudRainView", "CloudSnowView", "WindView", "SunView"};

    /** The forecast the stand-in server gives for the weather link's place. */
    private static JsonObject forecast() throws Exception {
        JsonObject link = Host.server.node("86");
        // The URL is the base URL, then the key, then "/", then latitude "," longitude of node 86.
        URL url = new URL(Host.server.config().get("forecast_base_url").getAsString() + Host.server.config().get("dark_sky_api_key").getAsString()
                + "/" + link.get("latitude").getAsString() + "," + link.get("longitude").getAsString());
        // try-with-resources closes the stream after parsing; a network or parse failure throws
        // out of the test.
        try (InputStreamReader in = new InputStreamReader(url.openStream(), "UTF-8")) {
            return new JsonParser().parse(in).getAsJsonObject();
        }
    }

    private static void icons(View view, List<String> found) {
        // Depth-first walk that records a SkyconView before its children, so the order follows the
        // view tree; the tests rely on this to match icons to days.
        if (view instanceof SkyconView) {
            found.add(view.getClass().getSimpleName());
        }
        // The instanceof test in the loop condition gives zero iterations for a view that is not a
        // group.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            icons(((ViewGroup) view).getChildAt(i), found);
        }
    }

    private static List<String> icons(View view) {
        List<String> found = new ArrayList<>();
        icons(view, found);
        return found;
    }

    private static String iconView(String icon) {
        // An icon name missing from ICONS makes indexOf return -1, and the lookup then throws
        // ArrayIndexOutOfBoundsException.
        return VIEWS[Arrays.asList(ICONS).indexOf(icon)];
    }

    /**
     * The texts of home with the weather cell in view (its data or its no-weather state), the
     * list's pages loaded first.
     */
    static List<String> listTexts(Host host) {
        // Called for its side effect of loading the list's pages; its result is discarded.
        host.textsThroughList();
        ListView list = Host.firstList(host.current().findViewById(R.id.fragment_wrapper));
        String title = Host.server.node("86").get("title").getAsString();
        String none = host.app.getString(R.string.weather_not_available);
        List<String> texts = host.texts();
        // Moves the selection one position at a time, settling and rereading texts each time. It
        // stops once the title or the no-weather text is on screen, or when the list runs out.
        for (int p = 0; p < list.getCount() && !texts.contains(title) && !texts.contains(none); p++) {
            list.setSelection(p);
            host.settle();
            texts = host.texts();
        }
        return texts;
    }

    /** The refresh the list gets from WeatherService, sent by hand and delivered. */
    private static void refresh(Host host) {
        host.app.sendBroadcast(new Intent(WeatherService.WEATHER_REFRESH_INTENT));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theCellShowsTheWeatherNowAndTheDetailTheWeekAndTheNext24Hours() throws Exception {
        Host host = Host.home();
        JsonObject forecast = forecast();
        JsonObject today = forecast.getAsJsonObject("daily").getAsJsonArray("data").get(0).getAsJsonObject();
        List<String> texts = listTexts(host);
        String title = Host.server.node("86").get("title").getAsString();
        int at = texts.indexOf(title);
        // The cell's texts follow its title in this order: summary at +1, high at +2, low at +3.
        assertEquals(texts.toString(), today.get("summary").getAsString(), texts.get(at + 1));
        assertEquals(Strings.formatTemp(today.get("temperatureHigh")), texts.get(at + 2));
        assertEquals(Strings.formatTemp(today.get("temperatureLow")), texts.get(at + 3));
        View cell = host.viewWithText(title);
        // Climbs from the title to the first ancestor that contains icon_wrapper, so that only
        // that cell's icons are collected.
        while (cell.findViewById(R.id.icon_wrapper) == null) {
            cell = (View) cell.getParent();
        }
        // The cell's icon is matched against the hourly block's icon, not today's daily icon.
        assertEquals(iconView(forecast.getAsJsonObject("hourly").get("icon").getAsString()), icons(cell).get(0));

        host.tap(title);
        texts = host.texts();
        assertTrue(texts.contains(host.app.getString(R.string.weather_this_week)));
        assertTrue(texts.contains(host.app.getString(R.string.weather_24_hours)));
        assertTrue(texts.contains(forecast.getAsJsonObject("daily").get("summary").getAsString()));
        JsonArray days = forecast.getAsJsonObject("daily").getAsJsonArray("data");
        List<String> icons = icons(host.current().getWindow().getDecorView());
        // The first seven icons in the detail window are the week's days, in order.
        for (int i = 0; i < 7; i++) {
            JsonObject day = days.get(i).getAsJsonObject();
            assertTrue(texts.contains(Strings.formatTemp(day.get("temperatureHigh"))));
            assertTrue(texts.contains(Strings.formatTemp(day.get("temperatureLow"))));
            assertEquals(iconView(day.get("icon").getAsString()), icons.get(i));
        }
        // 7 daily icons plus 25 more, all from the 24-hour block.
        assertEquals(7 + 25, icons.size());
    }

    @Test
    public void theDetailOpenedWhileNoForecastIsHeldShowsNoForecastBlocks() {
        Host host = Host.home();
        ((Map<?, ?>) Host.getStatic(WeatherService.class, "allWeatherData")).clear();
        JsonObject link = Host.server.node("86");
        // The node carries only node 86's latitude and longitude.
        HelperNodes.WeatherNode weather = new HelperNodes.WeatherNode();
        weather.setValue(NodeKeys.NODE_KEY.LATITUDE, link.get("latitude").getAsString());
        weather.setValue(NodeKeys.NODE_KEY.LONGITUDE, link.get("longitude").getAsString());
        BaseActivity.startWithNode(host.current(), weather, false);
        host.settle();
        // The missing week heading shows that no forecast blocks were added.
        assertFalse(host.texts().contains(host.app.getString(R.string.weather_this_week)));
    }

    @Test
    public void theListShowsTheWeatherWhenWeatherServiceBroadcastsIt() {
        Host host = Host.home();
        String title = Host.server.node("86").get("title").getAsString();
        String none = host.app.getString(R.string.weather_not_available);
        List<String> shown = listTexts(host);
        assertTrue(shown.toString(), shown.contains(title));
        ((Map<?, ?>) Host.getStatic(WeatherService.class, "allWeatherData")).clear();
        refresh(host);
        // Redrawn with no forecast, the cell shows its no-weather state and starts WeatherService.
        assertTrue(host.texts().contains(none));
        // Settling lets the service started by the redraw finish, after which listTexts must find
        // the title and not the no-weather text.
        host.settle();
        List<String> texts = listTexts(host);
        assertFalse(texts.contains(none));
        assertTrue(texts.contains(title));
    }

    @Test
    public void withNoForecastKeyOrNoAnswerTheCellShowsNoWeather() {
        Host host = Host.home();
        String none = host.app.getString(R.string.weather_not_available);
        String key = Host.server.config().get("dark_sky_api_key").getAsString();
        String url = Host.server.config().get("forecast_base_url").getAsString();
        listTexts(host);
        // Three failing setups: an empty key, a key other than the configured one, and a base URL
        // on localhost port 1.
        String[][] cases = {{"", url}, {"wrong-key", url}, {key, "http://localhost:1/"}};
        for (String[] c : cases) {
            ((Map<?, ?>) Host.getStatic(WeatherService.class, "allWeatherData")).clear();
            // Overwrites the key and base URL preferences with this case's pair.
            Prefs.setPref(ConfigDumpService.CMS_CONFIG.WEATHER_API_KEY.beNm(), c[0]);
            Prefs.setPref(ConfigDumpService.CMS_CONFIG.FORECAST_BASE_URL.beNm(), c[1]);
            // The first refresh redraws the cell with no forecast, and settling lets the attempt
            // that starts run. The second refresh redraws after that attempt, and the cell must
            // still show no weather.
            refresh(host);
            host.texts();
            host.settle();
            refresh(host);
            // Concatenating key and URL as the message names the failing case.
            assertTrue(c[0] + c[1], host.texts().contains(none));
        }
    }
}

/*
 * Keeps a static, concurrent map of weather forecasts keyed by a "latitude,longitude" string built
 * from a node's coordinates. start registers an empty entry for a node and starts the service.
 * onHandleIntent then walks every registered entry, skips those fetched in the last five minutes,
 * and fetches the rest through Retrofit when a connection exists. Results are flattened into each
 * entry's weatherData map under the WEATHER_NOW_, WEATHER_WEEK_ and WEATHER_HOUR_ keys, and a
 * WEATHER_REFRESH_INTENT broadcast follows. A failed fetch drops the entry, so getWeatherData
 * returns null for it until start registers it again.
 */
package com.dalvavan.android.service;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.text.format.DateUtils;

import com.dalvavan.android.node.Node;
import com.dalvavan.android.node.NodeKeys;
import com.dalvavan.android.util.Api;
import com.dalvavan.android.util.L;
import com.dalvavan.android.util.Prefs;
import com.dalvavan.android.util.Strings;
import com.google.gson.internal.LinkedTreeMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Path;

public class WeatherService extends BaseService
{
    private final long UPDATE_FREQUENCY_MS = 5 * DateUtils.MINUTE_IN_MILLIS;
    public static final String WEATHER_KEY_DATA = "data";
    public static final String WEATHER_KEY_TEMP = "temperature";
    public static final String WEATHER_KEY_ICON = "icon";
    public static final String WEATHER_KEY_SUMMARY = "summary";
    public static final String WEATHER_KEY_TEMP_HIGH = "temperatureHigh";
    public static final String WEATHER_KEY_TEMP_LOW = "temperatureLow";

    public static final String WEATHER_REFRESH_INTENT = "REFRESH_WEATHER_INTENT";

    /**
     * Used only when no FORECAST_BASE_URL is configured.
     */
    private final String BASE_URL = "https://api.darksky.net/forecast/";

    public static final String WEATHER_NOW_ICON = "WEATHER_NOW_ICON";
    public static final String WEATHER_NOW_SUMMARY = "WEATHER_NOW_SUMMARY";
    public static final String WEATHER_NOW_HIGH = "WEATHER_NOW_HIGH";
    public static final String WEATHER_NOW_LOW = "WEATHER_NOW_LOW";
    public static final String WEATHER_WEEK_SUMMARY = "WEATHER_WEEK_SUMMARY";
    public static final String WEATHER_WEEK_DATA = "WEATHER_WEEK_DATA";
    public static final String WEATHER_HOUR_DATA = "WEATHER_HOUR_DATA";

    /**
     * Keys are built the same way by start and getWeatherData, so both must join latitude and
     * longitude with a single comma.
     */
    @NonNull
    private static final ConcurrentHashMap<String, WeatherFetchData> allWeatherData = new ConcurrentHashMap<>();

    /**
     * Returns null when start never registered these coordinates or the last fetch failed; a
     * registered but not yet fetched entry returns an empty weatherData.
     */
    public static WeatherFetchData getWeatherData(@NonNull Node node)
    {
        String latitude = node.getValue(NodeKeys.NODE_KEY.LATITUDE, "");
        String longitude = node.getValue(NodeKeys.NODE_KEY.LONGITUDE, "");
        String latLon = latitude + "," + longitude;

        return allWeatherData.get(latLon);
    }

    public WeatherService()
    {
    }

    /**
     * weatherData is filled in place by onHandleIntent, so a caller keeping this object sees new
     * values after the next successful fetch.
     */
    public static class WeatherFetchData
    {
        long lastFetch = 0;
        public final HashMap<String, Object> weatherData = new HashMap<>();

    }


    @Override
    protected void onHandleIntent(@NonNull Intent intent)
    {
        // With no key the run ends before any entry is visited, so registered entries stay empty.
        String apiKey = Prefs.getString(ConfigDumpService.CMS_CONFIG.WEATHER_API_KEY);

        if (Strings.isEmpty(apiKey))
        {
            L.p("Weather API key not available!");
            return;
        }


        for (Map.Entry<String, WeatherFetchData> entry : allWeatherData.entrySet()) {
            final String latLon = entry.getKey();
            WeatherFetchData fetchData = entry.getValue();

            // lastFetch starts at 0, so a new entry always passes the check below; one fetched at
            // time T is skipped until T plus five minutes.
            long now = System.currentTimeMillis();
            //Only update the weather info for a lat/lon every 5 minutes.
            if (fetchData.lastFetch + UPDATE_FREQUENCY_MS > now)
            {
                L.p("Weather too soon to fetch again for this lat/lon!");
                continue;
            }

            // Without a connection the entry and its lastFetch are left as they are, so the next
            // run tries again.
            if (Api.hasInternetConnection(this))
            {
                Retrofit retrofit = new Retrofit.Builder()
                        .baseUrl(Prefs.getString(ConfigDumpService.CMS_CONFIG.FORECAST_BASE_URL, BASE_URL))
                        .addConverterFactory(GsonConverterFactory.create())
                        .build();
                WeatherInterface weatherInterface = retrofit.create(WeatherInterface.class);

                // The key and the lat,lon string fill the two path segments, for example base URL
                // + key + "/12.5,-3.25?exclude=...".
                final Call<HashMap<String, Object>> forecastCall = weatherInterface.getWeather(apiKey, latLon);


                try
                {
                    Response<HashMap<String, Object>> response = forecastCall.execute();
                    HashMap<String, Object> weatherData = response.body();

                    L.p("WeatherService lat,lon:" + latLon);
                    L.p("Got the following in the WeatherService data " + weatherData);

                    // Gson parses nested JSON objects into LinkedTreeMap and arrays into
                    // ArrayList, which these casts rely on; a missing daily, hourly or today's
                    // field throws and lands in the catch.
                    LinkedTreeMap<String, Object> daily = (LinkedTreeMap<String, Object>) weatherData.get("daily");
                    LinkedTreeMap<String, Object> hourly = (LinkedTreeMap<String, Object>) weatherData.get("hourly");

                    ArrayList<LinkedTreeMap<String, Object>> dailyInfo = (ArrayList<LinkedTreeMap<String, Object>>) daily.get(WEATHER_KEY_DATA);
                    // The first daily entry supplies today's summary and high and low
                    // temperatures.
                    LinkedTreeMap<String, Object> dailyRightNow = dailyInfo.get(0);

                    fetchData.weatherData.put(WEATHER_NOW_ICON, hourly.get(WEATHER_KEY_ICON).toString());
                    fetchData.weatherData.put(WEATHER_NOW_SUMMARY, dailyRightNow.get(WEATHER_KEY_SUMMARY).toString());
                    fetchData.weatherData.put(WEATHER_NOW_HIGH, dailyRightNow.get(WEATHER_KEY_TEMP_HIGH).toString());
                    fetchData.weatherData.put(WEATHER_NOW_LOW, dailyRightNow.get(WEATHER_KEY_TEMP_LOW).toString());
                    fetchData.weatherData.put(WEATHER_WEEK_SUMMARY, daily.get(WEATHER_KEY_SUMMARY));
                    fetchData.weatherData.put(WEATHER_WEEK_DATA, daily.get(WEATHER_KEY_DATA));
                    fetchData.weatherData.put(WEATHER_HOUR_DATA, hourly.get(WEATHER_KEY_DATA));
                    fetchData.lastFetch = System.currentTimeMillis();
                    // fetchData is already this key's value, so the same object is stored again.
                    allWeatherData.put(latLon, fetchData); //Put in the hashmap.
                    // Sent once per successful entry, so a run over several coordinates can send
                    // several broadcasts.
                    sendBroadcast(new Intent(WEATHER_REFRESH_INTENT));
                }
                catch (Exception e)
                {
                    L.p("Could not get weather data!");
                    // Later runs skip the removed key until start adds it again.
                    allWeatherData.remove(latLon);
                }
            }
        }
    }

    /**
     * onHandleIntent only fetches keys already in the map, so the entry is added before the
     * service starts; an existing entry keeps its data and lastFetch.
     */
    public static void start(@NonNull final Context context, @NonNull Node node)
    {
        Intent intent = new Intent(context, WeatherService.class);

        String latitude = node.getValue(NodeKeys.NODE_KEY.LATITUDE, "");
        String longitude = node.getValue(NodeKeys.NODE_KEY.LONGITUDE, "");
        String latLon = latitude + "," + longitude;

        //If it does not already exist, add it.
        if (!allWeatherData.containsKey(latLon))
        {
            allWeatherData.put(latLon, new WeatherFetchData());
        }

        context.startService(intent);
    }

    private interface WeatherInterface
    {
        /**
         * The exclude list drops the flags, alerts, minutely and currently blocks, leaving the
         * daily and hourly blocks that onHandleIntent reads.
         */
        @GET("{key}/{latlon}?exclude=flags,alerts,minutely,currently")
        Call<HashMap<String, Object>> getWeather(@Path("key") String key, @Path("latlon") String latlon);
    }
}

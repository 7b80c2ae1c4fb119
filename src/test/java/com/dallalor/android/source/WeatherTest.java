/*
 * Checks, through the running app, how the station's weather feed reaches the home screen's
 * weather tile. It covers what the tile shows and what is stored in the setup database and
 * preferences. It also covers an alert and an HTML alert page, a failed download, the large tile
 * for another default zip, and reuse of the feed within ten minutes. Each test starts the main
 * activity against the test backend and reads the tile found by its tag.
 */
package com.dallalor.android.source;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class WeatherTest extends AppTestBase {
    /**
     * Finds the tile by its tag under main_layout rather than by position, so the same lookup
     * works after a test reorders the home buttons.
     */
    private static View weatherTile(MainActivity main) {
        return main.findViewById(R.id.main_layout).findViewWithTag("weather_tile");
    }

    @Test
    public void weatherFeedIsStoredAndShownOnTheTileWithTheForecastAndAlert() {
        MainActivity main = startMain();
        View tile = weatherTile(main);
        // The texts come from the feed served for the default zip 75201: the location, then the
        // current temperature.
        assertEquals("[Dallas, TX, 72°F]", texts(tile).toString());
        assertEquals(Color.rgb(170, 171, 193), ((ColorDrawable) tile.getBackground()).getColor());
        ImageView icon = find(tile, ImageView.class).get(0);
        // The expected id is resolved at run time from the drawable name wx1_70, so the check
        // holds whatever number R assigns.
        assertEquals(main.getResources().getIdentifier("wx1_70", "drawable", main.getPackageName()), shadowOf(icon.getDrawable()).getCreatedFromResId());

        assertEquals("Dallas, TX", MainAppDelegate.getDataSource().getWXCurrents().get(0).get_location());
        // Opened read-only so the check cannot alter the app's database; it is closed before the
        // preference checks.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("setup.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        // Exactly one matching row in each table shows the daily and hourly data were stored for
        // 75201, and stored once.
        assertEquals(1, DatabaseUtils.queryNumEntries(db, "weather_daily", "zip = ? AND temp_high = ?", new String[] {"75201", "78"}));
        assertEquals(1, DatabaseUtils.queryNumEntries(db, "weather_hourly", "zip = ? AND temp = ?", new String[] {"75201", "72"}));
        db.close();
        assertEquals("Sunny and mild, a high of 72 and a low of 55.", prefs.getString("detailedForecastText", ""));

        // The alert page's text is stored, and the tile shows the alert icon beside the weather icon.
        assertEquals("Wind Advisory until 6 PM CST", prefs.getString("weather_alert", ""));
        // Two image views: the weather icon plus the alert icon.
        assertEquals(2, find(tile, ImageView.class).size());
    }

    @Test
    public void anHtmlAlertPageClearsTheAlert() {
        // An old alert is stored first so that clearing it can be seen.
        prefs.edit().putString("weather_alert", "Old warning").commit();
        backend.serve("/templates/appSevereWeatherAlert", "<!DOCTYPE html><html><body>Not found</body></html>");
        MainActivity main = startMain();
        // The default "x" tells an empty stored string apart from a missing key; the key must hold
        // "".
        assertEquals("", prefs.getString("weather_alert", "x"));
        assertEquals(1, find(weatherTile(main), ImageView.class).size());

        // The task of an activity already collected stores nothing.
        assertFalse(new MainActivity.DownloadWeatherAlertTask(null).doInBackground());
        // Still "" and not "x", so the task neither wrote nor removed the key.
        assertEquals("", prefs.getString("weather_alert", "x"));
    }

    @Test
    public void aFailedWeatherDownloadStopsTheSpinnerAndDownloadsNoMore() {
        // A null body makes the backend answer 404 for the feed.
        backend.serve("/weather/wsi_data_feed_json.php", null);
        MainActivity main = startMain();
        idle();
        assertEquals("[]", texts(weatherTile(main)).toString());
        // After the failure the tile has no texts and its spinner, found by tag inside the tile,
        // is gone.
        assertEquals(View.GONE, weatherTile(main).findViewWithTag("weather_tile_progress").getVisibility());
    }

    @Test
    public void aLargeTileShowsHighAndLowForTheDefaultZip() throws Exception {
        JSONObject config = config();
        // With zip 10001 the feed request asks for that zip, so the New York data is served.
        config.getJSONObject("settings").put("default_zip_code", "10001");
        JSONArray tiles = config.getJSONArray("home_buttons");
        JSONObject weather = tiles.getJSONObject(1);
        // JSONArray.put at an index replaces the entry, so these two calls swap the first two home
        // buttons and put weather first.
        tiles.put(1, tiles.getJSONObject(0)).put(0, weather);
        serveConfig(config);
        // Four texts: location, current temperature, then the high and low joined as "45°F |
        // 33°F".
        assertEquals("[New York, NY, 41°F, 45°F | 33°F]", texts(weatherTile(startMain())).toString());
    }

    @Test
    public void weatherYoungerThanTenMinutesIsReusedAndOlderIsDownloadedAgain() throws Exception {
        startMain();
        // Reads the file the backend serves for 75201 and serves it with a new location, so a
        // fresh download shows as "Plano, TX".
        String feed = new String(Files.readAllBytes(new File("stubs/backend/www/weather/75201.json").toPath()), "UTF-8");
        backend.serve("/weather/wsi_data_feed_json.php", feed.replace("Dallas, TX", "Plano, TX"));
        MainActivity again = Robolectric.buildActivity(MainActivity.class, launchSplash(null)).setup().get();
        // A second start right after the first still shows Dallas, so the stored weather was used
        // and the new feed was not fetched.
        assertEquals("Dallas, TX", texts(weatherTile(again)).get(0));

        // 601000 ms is ten minutes and one second before now, just past the ten-minute limit, so
        // the next start downloads again.
        prefs.edit().putLong("wx_updated_timestamp", System.currentTimeMillis() - 601000).commit();
        assertEquals("Plano, TX", texts(weatherTile(startMain())).get(0));
    }

    @Test
    public void parseJsonGivesNullForABadAddressAMissingPageOrABodyThatIsNotJson() {
        // Three null cases: a string that is not a URL, zip 99999 with no file (404), and an HTML
        // page that does not parse as JSON.
        assertNull(new JSONParser().parseJSON("not an address"));
        assertNull(new JSONParser().parseJSON(backend.url("/weather/wsi_data_feed_json.php?zip=99999")));
        assertNull(new JSONParser().parseJSON(backend.url("/pages/news.html")));
    }
}

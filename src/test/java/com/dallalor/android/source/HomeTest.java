package com.dallalor.android.source;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;

import com.quantcast.measurement.service.QuantcastClient;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

public class HomeTest extends AppTestBase {
    /**
     * Returns the banners in layout order, so index 0 is the topmost banner; an empty list means
     * no banner was shown.
     */
    private static List<ResizableImageView> banners(MainActivity main) {
        return find(main.findViewById(R.id.main_layout), ResizableImageView.class);
    }

    @Test
    public void closingsWeeklyAndDailyBannersInTheirWindowShowAndATapOpensItsPage() {
        MainActivity main = startMain();
        List<ResizableImageView> banners = banners(main);
        assertEquals(3, banners.size());
        assertEquals(View.VISIBLE, main.findViewById(R.id.mainactivity_header_adview_container).getVisibility());

        // Each tap's intent is read with nextStarted before the next tap, because reading it takes
        // that intent off the shadow's queue of started activities.
        banners.get(0).performClick();
        Intent closings = nextStarted(main);
        assertEquals(backend.url("/pages/closings.html"), closings.getStringExtra("url"));
        assertEquals("Home Screen/Closing", closings.getStringExtra("trackerString"));

        // The weekly banner's module is the button titled Weather.
        banners.get(1).performClick();
        Intent weather = nextStarted(main);
        assertEquals(backend.url("/pages/weather.html"), weather.getStringExtra("url"));
        assertEquals("Weather", weather.getStringExtra("title"));
    }

    @Test
    public void bannersOutsideTheirDateDaysOrHoursAreHiddenAndTheDefaultClosingsBannerOpensTheClosingsTile() throws Exception {
        // Builds today's US weekday name and an hour window in the other half of the day: before
        // noon the window is 13:00:00 to 13:59:59, otherwise 01:00:00 to 01:59:59, so the current
        // time is never inside it.
        Calendar now = Calendar.getInstance();
        String today = new SimpleDateFormat("EEEE", Locale.US).format(now.getTime());
        String hours = now.get(Calendar.HOUR_OF_DAY) < 12 ? "13:00:00" : "01:00:00";
        JSONObject config = config();
        JSONArray banners = config.getJSONArray("banners");
        // After the first banner is removed, banner 0 gets a days list in which today's name is
        // swapped for Someday, and banner 1 gets the hour window that excludes now. The appended
        // copy of banner 1 keeps those hours and gets cid 203, an empty type and an end_date, yet
        // it is the one banner expected to show, and it opens the Closings page.
        banners.remove(0);
        banners.getJSONObject(0).put("days", "Sunday,Monday,Tuesday,Wednesday,Thursday,Friday,Saturday".replace(today, "Someday"));
        banners.getJSONObject(1).put("start_time", hours).put("end_time", hours.replace(":00:00", ":59:59"));
        banners.put(new JSONObject(banners.getJSONObject(1).toString()).put("cid", "203").put("type", "").put("end_date", "2021-01-01"));
        serveConfig(config);

        MainActivity main = startMain();
        List<ResizableImageView> shown = banners(main);
        assertEquals(1, shown.size());
        shown.get(0).performClick();
        Intent closings = nextStarted(main);
        assertEquals(backend.url("/pages/closings.html"), closings.getStringExtra("url"));
        assertEquals("Closings", closings.getStringExtra("title"));
        assertEquals("closings", closings.getStringExtra("openExternal"));
    }

    @Test
    public void phoneTilesShowTheHomeButtonsAndATapOpensTheTilesAction() {
        // texts returns every TextView's text in layout order, so containsAll checks only that the
        // four labels are present, not their order.
        MainActivity main = startMain();
        LinearLayout home = main.findViewById(R.id.main_layout);
        List<String> texts = texts(home);
        assertTrue(texts.toString(), texts.containsAll(List.of("Headlines", "Weather", "Closings", "Live")));
        // home_news_image "true|..." marks the headlines as breaking.
        assertTrue(find(home, ImageView.class).stream().anyMatch(image -> image.getDrawable() != null
                && shadowOf(image.getDrawable()).getCreatedFromResId() == R.drawable.breaking_banner));

        // The tile is taken as the grandparent of the TextView that reads Closings. The index from
        // texts picks the matching TextView because both helpers walk the tree in the same order,
        // and the tap goes to the tile's first ImageView.
        View closingsTile = (View) find(home, TextView.class).get(texts.indexOf("Closings")).getParent().getParent();
        find(closingsTile, ImageView.class).get(0).performClick();
        Intent page = nextStarted(main);
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(backend.url("/pages/closings.html"), page.getStringExtra("url"));
        assertEquals("Home Screen/Closings", page.getStringExtra("trackerString"));
    }

    @Test
    @Config(qualifiers = "large")
    public void tabletTilesStandTwoInARow() {
        MainActivity main = startMain();
        LinearLayout home = main.findViewById(R.id.main_layout);
        // On a large screen the tiles sit in rows tagged row0, row1 and so on. The first row holds
        // two tiles, Headlines first and Weather last, and finding row2 shows that there are at
        // least three rows.
        LinearLayout firstRow = home.findViewWithTag("row0");
        assertEquals(2, firstRow.getChildCount());
        List<String> texts = texts(firstRow);
        assertEquals("Headlines", texts.get(0));
        assertEquals("Weather", texts.get(texts.size() - 1));
        assertNotNull(home.findViewWithTag("row2"));
        assertEquals("Select Notifications", title(latestDialog()));
    }

    @Test
    public void aTileCountOtherThanMasterButtonCountShowsTheErrorDialogWithRetry() {
        // launchSplash runs first so that the config is stored. masterButtonCount is then set to
        // 5, which differs from the 4 that launch stores, and noti_popup_shown1 keeps the
        // notification popup from replacing the error dialog as the latest dialog.
        Intent start = launchSplash(null);
        prefs.edit().putInt("masterButtonCount", 5).putBoolean("noti_popup_shown1", true).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, start).setup().get();
        Dialog error = latestDialog();
        assertEquals("Error", title(error));
        ((AlertDialog) error).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        assertEquals(SplashScreen.class.getName(), nextStarted(main).getComponent().getClassName());
    }

    /**
     * idle runs pending main-looper work before the toolbar menu is read. The query is then
     * submitted (true), and the page it starts is returned.
     */
    private static Intent search(MainActivity main, String query) {
        idle();
        SearchView searchView = (SearchView) main.toolbar.getMenu().findItem(R.id.action_search).getActionView();
        searchView.setQuery(query, true);
        return nextStarted(main);
    }

    @Test
    public void searchOpensTheSearchUrlPageElseTheHeadlinesSearch() {
        MainActivity main = startMain();
        // Spaces are trimmed and the inner space becomes a plus sign, so " storm warning " gives
        // storm+warning in the search URL's path, followed by /1/.
        Intent page = search(main, " storm warning ");
        assertEquals(backend.url("/search/storm+warning/1/"), page.getStringExtra("url"));
        assertEquals("Search", page.getStringExtra("container"));

        // An empty search_url makes the search fall back to the headlines search, whose url extra
        // carries only the encoded query.
        prefs.edit().putString("search_url", "").commit();
        Intent headlines = search(main, "storm warning");
        assertEquals("storm+warning", headlines.getStringExtra("url"));
        assertEquals("Search Results", headlines.getStringExtra("title"));
        assertEquals("false", headlines.getStringExtra("openExternal"));
    }

    @Test
    public void menuOpensSettingsAndInbox() {
        MainActivity main = startMain();
        // The intent from each menu click is read before the next click, so each assertion checks
        // only its own item's activity.
        shadowOf(main).clickMenuItem(R.id.menu_settings);
        assertEquals(SettingsActivity.class.getName(), nextStarted(main).getComponent().getClassName());
        shadowOf(main).clickMenuItem(R.id.menu_inbox);
        assertEquals(InboxView.class.getName(), nextStarted(main).getComponent().getClassName());
    }

    @Test
    @Config(qualifiers = "mcc999")
    public void ghdWelcomesAndItsLocationPickerStoresTheChosenStationOrNational() throws Exception {
        // Stored coordinates of 40, -100 stand in for a granted location. Of the stations k1 at
        // 38, -98 and n1 at 40.5, -100, n1 is expected to be chosen and its brand stored.
        prefs.edit().putString("location_latitude", "40.0").putString("location_longitude", "-100.0").commit();
        serveConfig(config().put("ghd_stations", new JSONArray().put(station("k1", 38.0, -98.0)).put(station("n1", 40.5, -100.0))));
        MainActivity main = startMain();
        assertEquals("Welcome to Bridging the Great Health Divide", title(latestDialog()));
        assertEquals("n1 brand", prefs.getString("GHD_branding", ""));

        shadowOf(main).clickMenuItem(R.id.location_picker);
        AlertDialog picker = (AlertDialog) latestDialog();
        // The spinner holds three entries, the national choice at position 0 followed by the two
        // stations in config order, so position 1 stores k1's id, section and redirect.
        Spinner spinner = find(picker.getWindow().getDecorView(), Spinner.class).get(0);
        assertEquals(3, spinner.getCount());
        spinner.getOnItemSelectedListener().onItemSelected(spinner, null, 1, 1);
        assertEquals("k1", prefs.getString("GHD_id", ""));
        assertEquals("k1-section", prefs.getString("GHD_sectionId", ""));
        assertEquals("/k1", prefs.getString("GHD_redirectUri", ""));

        // The positive button is expected to bring GHD_id back to n1, the station chosen at start,
        // whatever the spinner last chose.
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("n1", prefs.getString("GHD_id", ""));

        // Position 0 stores the national defaults and removes GHD_redirectUri altogether rather
        // than storing an empty value.
        spinner.getOnItemSelectedListener().onItemSelected(spinner, null, 0, 0);
        assertEquals("health-divide", prefs.getString("GHD_id", ""));
        assertEquals("National", prefs.getString("GHD_branding", ""));
        assertEquals("NATIONALCOLLECTION", prefs.getString("GHD_sectionId", ""));
        assertFalse(prefs.contains("GHD_redirectUri"));
    }

    @Test
    public void quantcastMeasuresHomeAndPagesExceptOnAmazonDevices() {
        Intent start = launchSplash(null);
        // Sessions are counted relative to the number before this test's activities start: each
        // started activity adds one and each stop removes one.
        int before = QuantcastClient.getActiveSessions();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, start).setup();
        ActivityController<WebViewActivity> page = Robolectric.buildActivity(WebViewActivity.class).setup();
        assertEquals(before + 2, QuantcastClient.getActiveSessions());
        page.pause().stop();
        assertEquals(before + 1, QuantcastClient.getActiveSessions());
        waitForWeather(main.get());
        main.pause().stop();
        assertEquals(before, QuantcastClient.getActiveSessions());

        // With Build.MANUFACTURER set to Amazon through reflection, neither activity opens a
        // session, so the count stays where it was.
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "Amazon");
        Robolectric.buildActivity(WebViewActivity.class).setup();
        waitForWeather(Robolectric.buildActivity(MainActivity.class, start).setup().get());
        assertEquals(before, QuantcastClient.getActiveSessions());
    }
}

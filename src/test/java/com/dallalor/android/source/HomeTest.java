package com.dallalor.android.source;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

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
    private static List<ResizableImageView> banners(MainActivity main) {
        return find(main.findViewById(R.id.main_layout), ResizableImageView.class);
    }

    @Test
    public void closingsWeeklyAndDailyBannersInTheirWindowShowAndATapOpensItsPage() {
        MainActivity main = startMain();
        List<ResizableImageView> banners = banners(main);
        assertEquals(3, banners.size());
        assertEquals(View.VISIBLE, main.findViewById(R.id.mainactivity_header_adview_container).getVisibility());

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
        Calendar now = Calendar.getInstance();
        String today = new SimpleDateFormat("EEEE", Locale.US).format(now.getTime());
        String hours = now.get(Calendar.HOUR_OF_DAY) < 12 ? "13:00:00" : "01:00:00";
        JSONObject config = config();
        JSONArray banners = config.getJSONArray("banners");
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
        MainActivity main = startMain();
        LinearLayout home = main.findViewById(R.id.main_layout);
        List<String> texts = texts(home);
        assertTrue(texts.toString(), texts.containsAll(List.of("Headlines", "Weather", "Closings", "Live")));
        // home_news_image "true|..." marks the headlines as breaking.
        assertTrue(find(home, ImageView.class).stream().anyMatch(image -> image.getDrawable() != null
                && shadowOf(image.getDrawable()).getCreatedFromResId() == R.drawable.breaking_banner));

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
        Intent start = launchSplash(null);
        prefs.edit().putInt("masterButtonCount", 5).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, start).setup().get();
        Dialog error = latestDialog();
        assertEquals("Error", title(error));
        ((AlertDialog) error).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        assertEquals(SplashScreen.class.getName(), nextStarted(main).getComponent().getClassName());
    }
}

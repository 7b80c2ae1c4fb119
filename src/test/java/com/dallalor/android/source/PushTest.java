/*
 * Opens MainActivity the way a tapped push would. The launcher runs first, then the base class's
 * openPush hands a notification result to the push library, and the intent it starts is used to
 * build MainActivity. Assertions then read the activity MainActivity starts next, preferences, or
 * the dialog shown. Without a push, the test checks the analytics hit and the
 * notification-category popup instead.
 */
package com.dallalor.android.source;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.onesignal.OneSignal;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class PushTest extends AppTestBase {
    /** The app running, then MainActivity opened by a push with the given data. */
    private MainActivity openedByPush(JSONObject data, String title, String body) {
        // The launcher's result is dropped; the launch runs so that the config is stored before
        // the push's intent is built.
        launchSplash(null);
        return waitForWeather(Robolectric.buildActivity(MainActivity.class, openPush(data, title, body)).setup().get());
    }

    @Test
    public void aPushWithAUrlOpensItAsAPageWhenOnArcHeadlines() throws Exception {
        launchSplash(null);
        // The flag is set after launch because launch stores false for using_arc_headlines from
        // the config.
        prefs.edit().putBoolean("using_arc_headlines", true).commit();
        MainActivity main = waitForWeather(Robolectric.buildActivity(MainActivity.class,
                openPush(new JSONObject().put("url", "https://news.example/story/1"), "Breaking", "Story")).setup().get());
        Intent page = nextStarted(main);
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("https://news.example/story/1", page.getStringExtra("url"));
        assertEquals("WebView from Push", page.getStringExtra("title"));
        // Handling the push sets SplashScreen's static pushNotification. The getBoolean default of
        // true means freshPushFlag must be present and false for the assertion to pass.
        assertTrue(SplashScreen.pushNotification);
        assertFalse(prefs.getBoolean("freshPushFlag", true));
    }

    @Test
    public void aPushMenuNameOpensAutoPagesOrTheButtonOfThatTitleAndContainer() throws Exception {
        // mn names what to open. autoSevere opens the alerts page with hideNav=yes, and Live in
        // container News opens live.html marked to open externally. Live in container home starts
        // nothing, and Weather without mc opens the Weather page.
        Intent severe = nextStarted(openedByPush(new JSONObject().put("mn", "autoSevere"), null, null));
        assertEquals(backend.url("/weather/alerts?hideNav=yes"), severe.getStringExtra("url"));

        Intent live = nextStarted(openedByPush(new JSONObject().put("mn", "Live").put("mc", "News"), null, null));
        assertEquals(backend.url("/pages/live.html"), live.getStringExtra("url"));
        assertEquals("true", live.getStringExtra("openExternal"));

        assertNull(nextStarted(openedByPush(new JSONObject().put("mn", "Live").put("mc", "home"), null, null)));

        Intent weather = nextStarted(openedByPush(new JSONObject().put("mn", "Weather"), null, null));
        assertEquals(backend.url("/pages/weather.html"), weather.getStringExtra("url"));
    }

    @Test
    public void aPushWithTextAloneShowsItInADialog() {
        // Setting noti_popup_shown1 keeps the category popup away, so the latest dialog is the one
        // showing the push's title and body, opened here with null data.
        prefs.edit().putBoolean("noti_popup_shown1", true).commit();
        openedByPush(null, "School news", "Classes start late");
        Dialog dialog = latestDialog();
        assertEquals("School news", title(dialog));
        assertEquals("Classes start late", ((android.widget.TextView) dialog.findViewById(android.R.id.message)).getText());
    }

    @Test
    public void withoutAPushHomeSendsItsScreenViewAndThePopupOffersTheCategoriesOnce() throws Exception {
        // Sports is sent as false before start, so in the popup it is expected unchecked at index
        // 3 while index 0 is checked. Clicking index 3 sends Sports as true, which tags reads
        // back.
        OneSignal.sendTag("Sports", "false");
        startMain();
        // The first hit the tracker recorded names the screen under &cd.
        Map<String, String> hit = MainAppDelegate.getGaTracker().getHits().get(0);
        assertEquals("Home Screen", hit.get("&cd"));

        AlertDialog popup = (AlertDialog) latestDialog();
        assertEquals("Select Notifications", title(popup));
        ListView categories = popup.getListView();
        assertEquals(4, categories.getCount());
        assertTrue(categories.isItemChecked(0));
        assertFalse(categories.isItemChecked(3));
        categories.performItemClick(null, 3, 3);
        assertEquals("true", tags().optString("Sports"));

        // A second start adds no popup: the latest dialog is still the first popup.
        startMain();
        assertEquals(popup, latestDialog());
    }
}

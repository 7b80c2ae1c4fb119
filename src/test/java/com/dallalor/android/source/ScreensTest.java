/*
 * Checks the settings, inbox and story screens, built directly with Robolectric or from intents
 * the app produces. Taps in settings change preferences and the push subscription. A page built
 * from ActionHandler's intent and a newly started MainActivity's weather tile then show those
 * changes. Pushes given to the push library's receive appear in InboxView, and a story push's
 * intent is carried through MainActivity into ScreenSlideActivity.
 */
package com.dallalor.android.source;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.RadioButton;

import com.onesignal.OSNotification;
import com.onesignal.OneSignal;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class ScreensTest extends AppTestBase {
    @Test
    public void settingsReachTheNextPageTheWeatherTileAndThePushSubscription() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        View content = settings.findViewById(R.id.content_frame);
        // The second radio button's choice later shows as a default font size of 20 in a page, and
        // the celsius switch makes the weather tile read 22°C.
        find(content, RadioButton.class).get(1).performClick();
        content.findViewWithTag("celsiusEnabled").performClick();
        content.findViewWithTag("pushAlertsEnabled").performClick();
        assertFalse(prefs.getBoolean("pushAlertsEnabled", true));
        assertFalse(OneSignal.isSubscribed());

        // The page comes from an intent that ActionHandler builds, so the font setting is checked
        // through the same path the app uses to open pages.
        Intent page = new ActionHandler(app).getSingleIntent("action_get_url", "Story", "https://partner.example/story", "false", "", "", "", false);
        WebView webView = Robolectric.buildActivity(WebViewActivity.class, page).setup().get().findViewById(R.id.webView);
        assertEquals(20, webView.getSettings().getDefaultFontSize());
        assertTrue(texts(startMain().findViewById(R.id.main_layout).findViewWithTag("weather_tile")).contains("22°C"));
    }

    /**
     * Hands the push library a received notification with only a title and body, without opening
     * it.
     */
    private static void receive(String title, String body) {
        OSNotification notification = new OSNotification();
        notification.payload.title = title;
        notification.payload.body = body;
        OneSignal.receive(notification);
    }

    @Test
    public void receivedPushesAreListedInTheInboxNewestFirst() {
        receive("Storm", "Take cover");
        receive("School news", "Classes start late");
        InboxView inbox = Robolectric.buildActivity(InboxView.class).setup().get();
        ListView messages = find(inbox.findViewById(R.id.content_frame), ListView.class).get(0);
        // Two received pushes give two rows, and row 0 is the later push, with its title followed
        // by its body.
        assertEquals(2, messages.getAdapter().getCount());
        assertEquals("[School news, Classes start late]", texts(messages.getAdapter().getView(0, null, messages)).toString());
    }

    @Test
    public void aStoryPushOpensTheStoryUnderItsTitleInTheHomeContainer() throws Exception {
        launchSplash(null);
        // sid and st carry the story id and title. The story screen is expected to load the story
        // template with sid=55, use st as its toolbar title, and show the home container's buttons
        // in its drawer.
        Intent push = openPush(new JSONObject().put("sid", "55").put("st", "Storm damage"), null, null);
        Intent story = nextStarted(waitForWeather(Robolectric.buildActivity(MainActivity.class, push).setup().get()));
        ScreenSlideActivity screen = Robolectric.buildActivity(ScreenSlideActivity.class, story).setup().get();
        assertEquals(backend.url("/templates/App_Story?sid=55"), shadowOf((WebView) screen.findViewById(R.id.webView)).getLastLoadedUrl());
        assertEquals("Storm damage", screen.toolbar.getTitle());
        assertEquals("[Headlines, Weather, Closings]", texts(screen.findViewById(R.id.left_drawer)).toString());
    }
}

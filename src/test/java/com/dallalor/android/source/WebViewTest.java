/*
 * Exercises WebViewActivity opened with the intent ActionHandler builds for a "get url" action.
 * The tests cover loading, the ad view and analytics, mail and phone links, the gallery template,
 * an outside page opened in a custom tab, the menu, back navigation and full-screen video.
 * Robolectric shadows report the web view's last loaded URL and history and hand out its clients,
 * so tests call those clients directly instead of loading real pages.
 */
package com.dallalor.android.source;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.browser.customtabs.CustomTabsIntent;

import org.junit.Test;
import org.robolectric.Robolectric;

public class WebViewTest extends AppTestBase {
    /**
     * Only the url and the open-external flag ("true" or "false") vary between tests. The title
     * "Weather Page" becomes the share subject and, with "Weather", the screen name
     * "Weather/Weather Page".
     */
    private static Intent intent(String url, String openExternal) {
        return new ActionHandler(org.robolectric.RuntimeEnvironment.getApplication()).getSingleIntent("action_get_url", "Weather Page", url, openExternal, "News", "/1/zone", "Weather", false);
    }

    private static WebViewActivity page(Intent intent) {
        // setup() takes the activity through create, start and resume, so the page load has been
        // started when it is returned.
        return Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
    }

    @Test
    public void inAppPageLoadsItsUrlWithTheAdOnlyForStationUrlsAndAnalyticsOnlyForOutsidePages() {
        launchSplash(null);
        WebViewActivity outside = page(intent("https://partner.example/wdlr/forecast", "false"));
        WebView webView = outside.findViewById(R.id.webView);
        assertEquals("https://partner.example/wdlr/forecast", shadowOf(webView).getLastLoadedUrl());
        // The page sets a default font size of 15.
        assertEquals(15, webView.getSettings().getDefaultFontSize());
        assertEquals(View.VISIBLE, outside.findViewById(R.id.webview_adview).getVisibility());
        // The first analytics hit carries the screen name in its "&cd" field.
        assertEquals("Weather/Weather Page", MainAppDelegate.getGaTracker().getHits().get(0).get("&cd"));

        // The chrome client is called by hand with 40 percent and the bar follows; finishing the
        // page then hides the bar.
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 40);
        ProgressBar progress = outside.findViewById(R.id.progressBar);
        assertEquals(40, progress.getProgress());
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://partner.example/wdlr/forecast");
        assertEquals(View.GONE, progress.getVisibility());

        // A page from the backend hides the ad view and, with the count still 1, sends no
        // analytics hit.
        WebViewActivity own = page(intent(backend.url("/pages/news.html"), "false"));
        assertEquals(View.GONE, own.findViewById(R.id.webview_adview).getVisibility());
        assertEquals(1, MainAppDelegate.getGaTracker().getHits().size());
    }

    @Test
    public void mailAndPhoneLinksOpenTheirAppsAndGalleryUrlsUseTheSlideShowTemplate() {
        launchSplash(null);
        WebViewActivity page = page(intent(backend.url("/pages/news.html"), "false"));
        WebView webView = page.findViewById(R.id.webView);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // The space after "mailto:" is dropped: the extra holds just the address.
        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto: news@dallalor.example"));
        Intent mail = nextStarted(page);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[] {"news@dallalor.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        // Only the started intent is checked for tel links, not the return value.
        client.shouldOverrideUrlLoading(webView, "tel:5551234");
        Intent dial = nextStarted(page);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:5551234", dial.getDataString());

        // With the gallery and story extras, the url "987" is taken as an id and loaded as sid=987
        // in the backend's App_Slide_Show template.
        WebViewActivity gallery = page(intent("987", "false").putExtra("isImageGallery", "true").putExtra("fromStory", "true"));
        assertEquals(backend.url("/templates/App_Slide_Show?sid=987"), shadowOf((WebView) gallery.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    @Test
    public void outsidePageOpensACustomTabInTheNavColorAndFinishes() {
        launchSplash(null);
        WebViewActivity page = page(intent("https://partner.example/live", "true"));
        // The custom tab is started while the activity is set up, with no user action.
        Intent tab = nextStarted(page);
        assertEquals(Intent.ACTION_VIEW, tab.getAction());
        assertEquals("https://partner.example/live", tab.getDataString());
        // The toolbar gets the nav color, rgb(21, 101, 192), which is 0x1565C0.
        assertEquals(Color.rgb(21, 101, 192), tab.getIntExtra(CustomTabsIntent.EXTRA_TOOLBAR_COLOR, 0));
        // The tab's first menu item is titled "Settings".
        Bundle settings = (Bundle) tab.getParcelableArrayListExtra(CustomTabsIntent.EXTRA_MENU_ITEMS).get(0);
        assertEquals("Settings", settings.getString(CustomTabsIntent.KEY_MENU_ITEM_TITLE));
        // After handing the URL to the tab, the activity finishes itself.
        assertTrue(page.isFinishing());
    }

    @Test
    public void webMenuSharesTheTitleAndUrlAndOpensSettings() {
        WebViewActivity page = page(intent("https://partner.example/story", "false"));
        // The shadow's clickMenuItem sends the item to the activity as a real tap would.
        shadowOf(page).clickMenuItem(R.id.menu_share);
        Intent share = nextStarted(page);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Weather Page", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("https://partner.example/story", share.getStringExtra(Intent.EXTRA_TEXT));
        shadowOf(page).clickMenuItem(R.id.menu_settings);
        assertEquals(SettingsActivity.class.getName(), nextStarted(page).getComponent().getClassName());
    }

    @Test
    public void backGoesThroughThePageHistoryFirstAndFullScreenVideoCoversTheWindow() {
        WebViewActivity page = page(intent("https://partner.example/news/1", "false"));
        WebView webView = page.findViewById(R.id.webView);
        // Two entries make news/2 current, so the first back press goes to news/1 and keeps the
        // page open, and the second, with no history left, finishes it.
        shadowOf(webView).pushEntryToHistory("https://partner.example/news/1");
        shadowOf(webView).pushEntryToHistory("https://partner.example/news/2");
        page.onBackPressed();
        assertEquals("https://partner.example/news/1", webView.getUrl());
        assertFalse(page.isFinishing());
        page.onBackPressed();
        assertTrue(page.isFinishing());

        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        View video = new View(page);
        boolean[] hidden = {false};
        // The callback flips a flag so the test can see that hiding the video calls it.
        chrome.onShowCustomView(video, () -> hidden[0] = true);
        // The video view is added straight to the window's decor view, over the whole window.
        assertEquals(page.getWindow().getDecorView(), video.getParent());
        assertNotNull(chrome.getDefaultVideoPoster());
        chrome.onHideCustomView();
        // Hiding removes the view from the decor view and calls the callback.
        assertNull(video.getParent());
        assertTrue(hidden[0]);
    }
}

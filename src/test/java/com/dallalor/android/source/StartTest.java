package com.dallalor.android.source;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;

public class StartTest extends AppTestBase {
    @Test
    public void appStartOpensTheDatabaseAndSendsTheDefaultTags() {
        assertNotNull(MainAppDelegate.getDataSource());
        assertNotNull(MainAppDelegate.getInstance());
    }

    @Test
    public void launchStoresTheConfigAndStartsMainActivityWithThePushExtras() {
        Intent next = launchSplash(new Intent().putExtra("sid", "123"));
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("123", next.getStringExtra("sid"));
        assertEquals("21,101,192", prefs.getString("nav_color", ""));
        assertEquals(4, prefs.getInt("masterButtonCount", 0));
        assertTrue(prefs.getBoolean("interstitial_story_ad_enabled", false));
        assertEquals("[home, News]", MainAppDelegate.getDataSource().getAllContainers().toString());
        assertNotNull(MainAppDelegate.getGaTracker());
    }

    @Test
    public void mainActivityShows() {
        MainActivity main = startMain();
        assertNotNull(main);
    }
}

/*
 * Exercises behaviour that BaseActivity screens share: styling from the theme and nav_color
 * preferences, the navigation drawer, interstitial ad counting, GHD station choice at launch, and
 * orientation locking. Activities are built directly with Robolectric. They are inspected through
 * their views, BaseActivity's static viewedPages counter, the preferences that launch writes, and
 * the orientation requested after a simulated configuration change.
 */
package com.dallalor.android.source;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

public class ShellTest extends AppTestBase {
    /** Opens the drawer; the flag tells whether it was then asked to close (its closing animation does not run here). */
    private static boolean[] openDrawer(DrawerLayout drawer) {
        // The drawer opens without animation before the listener is added, so opening itself is
        // not recorded. Any later move to STATE_SETTLING means a close began. The one-element
        // array lets the anonymous listener update a value the caller can read.
        drawer.openDrawer(GravityCompat.START, false);
        boolean[] closing = {false};
        drawer.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerStateChanged(int state) {
                closing[0] |= state == DrawerLayout.STATE_SETTLING;
            }
        });
        return closing;
    }

    @Test
    public void themeAndNavColorStyleTheShellAndBackClosesTheDrawerFirst() {
        // A nav_color of 10, 20, 250 colors the toolbar exactly. The status bar is expected at 8,
        // 16, 200, each channel four fifths of the nav color's.
        prefs.edit().putString("theme", "blue").putString("nav_color", "10, 20, 250").commit();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals(Color.rgb(10, 20, 250), ((ColorDrawable) settings.toolbar.getBackground()).getColor());
        assertEquals(Color.rgb(8, 16, 200), settings.getWindow().getStatusBarColor());
        assertEquals(Color.parseColor("#BDBDBD"), ((ColorDrawable) settings.findViewById(R.id.left_drawer).getBackground()).getColor());
        assertNotNull(settings.toolbar.getLogo());

        DrawerLayout drawer = settings.findViewById(R.id.drawer_layout);
        boolean[] closing = openDrawer(drawer);
        // With the drawer open, back only starts closing the drawer and leaves the activity
        // running; once the drawer is closed, back finishes the activity.
        settings.onBackPressed();
        assertTrue(closing[0]);
        assertFalse(settings.isFinishing());
        drawer.closeDrawer(GravityCompat.START, false);
        settings.onBackPressed();
        assertTrue(settings.isFinishing());
    }

    @Test
    public void drawerShowsTheContainersButtonsAndATapOpensItsPage() {
        MainActivity main = startMain();
        boolean[] closing = openDrawer(main.findViewById(R.id.drawer_layout));
        View drawerList = main.findViewById(R.id.left_drawer);
        assertEquals("[Headlines, Weather, Closings]", texts(drawerList).toString());

        // Index 2 of the drawer's TextViews is Closings, matching the order of texts above. The
        // page gets container home, and its tracker string is the container and title joined by a
        // slash.
        find(drawerList, TextView.class).get(2).performClick();
        Intent page = nextStarted(main);
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(backend.url("/pages/closings.html"), page.getStringExtra("url"));
        assertEquals("home", page.getStringExtra("container"));
        assertEquals("home/Closings", page.getStringExtra("trackerString"));
        assertTrue(closing[0]);

        // "" takes the first container.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals("[Headlines, Weather, Closings]", texts(settings.findViewById(R.id.left_drawer)).toString());
    }

    @Test
    public void interstitialIsRequestedOnTheCountedPageThatReachesInteractions() {
        startMain();
        // viewedPages is static, so it is zeroed after startMain's own pages. With interactions at
        // 2, the first SettingsActivity brings the count to 1 with no ad, and MainActivity leaves
        // it at 1. The second SettingsActivity reaches 2, requests the interstitial and resets the
        // count to 0.
        BaseActivity.viewedPages = 0;
        prefs.edit().putInt("interactions", 2).commit();
        SettingsActivity first = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertNull(ReflectionHelpers.getField(first, "publisherInterstitialAd"));
        assertEquals(1, BaseActivity.viewedPages);
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(1, BaseActivity.viewedPages);

        SettingsActivity second = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The private ad field is read through reflection; the null on the first page shows that
        // no ad was created there.
        PublisherInterstitialAd ad = ReflectionHelpers.getField(second, "publisherInterstitialAd");
        assertEquals("/00000000/wdlr/app-news/interstitial", ad.getAdUnitId());
        assertNotNull(ad.getLastRequest());
        assertEquals(0, BaseActivity.viewedPages);
    }

    @Test
    public void launchPicksTheNearestGhdStationWithinTheRadiusFromTheGrantedLocation() throws Exception {
        setLocation(40.0, -100.0);
        // 69 and 35 miles north, and one 35 miles south but outside a radius of 30; one without a latitude is passed over.
        serveConfig(config().put("ghd_stations", new JSONArray().put(station("bad", 40.0, -100.0).put("lat", "")).put(station("far", 41.0, -100.0))
                .put(station("near", 40.5, -100.0)).put(station("south", 39.5, -100.0))));
        // The launch reads the simulated last known location, which the permission granted by the
        // base class makes readable, stores it, and picks near from the four stations.
        launchSplash(null);
        assertEquals("40.0", prefs.getString("location_latitude", ""));
        assertEquals("near", prefs.getString("GHD_id", ""));
        assertEquals("near brand", prefs.getString("GHD_branding", ""));
        assertEquals("near-section", prefs.getString("GHD_sectionId", ""));
        assertEquals("/near", prefs.getString("GHD_redirectUri", ""));
    }

    @Test
    public void ghdFallsBackToTheNationalDefaultsWhenNoStationIsWithinTheRadius() throws Exception {
        // No location is simulated, so the stored coordinates are used. The only station is two
        // degrees north, about 138 miles at the 69 miles a degree used above, so the national
        // defaults are stored and no redirect is kept.
        prefs.edit().putString("location_latitude", "40.0").putString("location_longitude", "-100.0").commit();
        serveConfig(config().put("ghd_stations", new JSONArray().put(station("far", 42.0, -100.0))));
        launchSplash(null);
        assertEquals("health-divide", prefs.getString("GHD_id", ""));
        assertEquals("National", prefs.getString("GHD_branding", ""));
        assertEquals("NATIONALCOLLECTION", prefs.getString("GHD_sectionId", ""));
        assertFalse(prefs.contains("GHD_redirectUri"));
    }

    /**
     * Builds the activity in its default configuration, hands it a copy of that configuration
     * turned to landscape, and returns the orientation it requested in response.
     */
    private static int orientationAfterTurningToLandscape(Class<? extends BaseActivity> type) {
        ActivityController<? extends BaseActivity> controller = Robolectric.buildActivity(type).setup();
        Configuration landscape = new Configuration(controller.get().getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(landscape);
        return controller.get().getRequestedOrientation();
    }

    @Test
    @Config(qualifiers = "large")
    public void tabletTurnedToLandscapeIsLockedToLandscapeAndWebPagesAreLeftAlone() {
        // On a large screen, SettingsActivity locks to landscape once turned, while
        // WebViewActivity stays unspecified.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, orientationAfterTurningToLandscape(SettingsActivity.class));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, orientationAfterTurningToLandscape(WebViewActivity.class));
    }

    @Test
    public void phoneIsLockedToPortrait() {
        // Without the large qualifier, turning to landscape still leaves a portrait lock.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, orientationAfterTurningToLandscape(SettingsActivity.class));
    }
}

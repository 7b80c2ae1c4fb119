/*
 * Shared base for the app's screens. onCreate opens the "GDM" preferences, picks a layout from the
 * stored theme, colours the toolbar and status bar from a stored "r,g,b" value, ties the
 * navigation drawer to the toolbar and counts a page view that can trigger an interstitial ad.
 * Subclasses then call setContainer to fill the drawer. An array cached in the cache directory
 * feeds findSectionForGHD, which picks the nearest entry within a radius of the stored location
 * and saves it into the same preferences.
 */
package com.dallalor.android.source;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaseActivity extends AppCompatActivity
{
	/**
	 * Assigned first in onCreate; every method here reads it, so none of them may run before
	 * onCreate.
	 */
	public SharedPreferences	sharedPrefs = null;
	/**
	 * The base layout's content frame, for subclasses to put their own views in.
	 */
	protected FrameLayout	    frameLayout;
	private DrawerLayout	    drawerLayout;
	private LinearLayout	    drawerList;
	public Toolbar			    toolbar;
	/**
	 * The last name passed to setContainer; an empty string means the default container was
	 * requested.
	 */
	public String				container;
	private PublisherAdRequest  adRequest;
	private PublisherInterstitialAd publisherInterstitialAd;
	/**
	 * Static, so one count is shared by every subclass instance in the process and carries over
	 * from screen to screen; it is reset to 0 after each ad request.
	 */
	static int                  viewedPages;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		sharedPrefs = getSharedPreferences("GDM", Context.MODE_PRIVATE);
		// "black" and "gray", and the default when no theme is stored, use the plain layout; any
		// other stored value selects the _dark one.
		if(sharedPrefs.getString("theme", "black").equals("black") || sharedPrefs.getString("theme", "black").equals("gray")) {
			setContentView(R.layout.navigation_drawer_base_layout);
		} else {
			setContentView(R.layout.navigation_drawer_base_layout_dark);
		}
		frameLayout = findViewById(R.id.content_frame);

		// Expects three integer parts separated by commas, with spaces allowed: " 0, 128, 255"
		// becomes ["0","128","255"].
		String navColor = sharedPrefs.getString("nav_color", "255,255,255");
		navColor = navColor.replace(" ", "");
		String[] navColors = navColor.split("[,]");

		if (Build.VERSION.SDK_INT >= 21) { // Setting status bar color
			Window window = getWindow();
			// The status bar gets 80% of each channel, truncated: 255,255,255 gives 204,204,204
			// and 0,128,255 gives 0,102,204.
			window.setStatusBarColor(Color.rgb((int)(Integer.parseInt(navColors[0])*.8), (int)(Integer.parseInt(navColors[1])*.8), (int)(Integer.parseInt(navColors[2])*.8)));
		}
		// Setting up the Navigation Bar
		toolbar = findViewById(R.id.nav_toolbar);
		toolbar.setBackgroundColor(Color.rgb(Integer.parseInt(navColors[0]), Integer.parseInt(navColors[1]), Integer.parseInt(navColors[2])));
		toolbar.setLogo(R.drawable.ic_logo);
		toolbar.setNavigationIcon(R.drawable.ic_drawer);
		toolbar.setTitle("");
		if (Build.VERSION.SDK_INT >= 21) { // Setting popup theme
			toolbar.setPopupTheme(android.R.style.Theme_Material_Light);
		}
		setSupportActionBar(toolbar);

		// Setting up the Drawer Layout
		drawerLayout = findViewById(R.id.drawer_layout);
		ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close)
		{
			@Override
			public void onDrawerOpened(View drawerView)
			{
				super.onDrawerOpened(drawerView);
			}

			@Override
			public void onDrawerClosed(View drawerView)
			{
				super.onDrawerClosed(drawerView);
			}
		};
		drawerLayout.setDrawerListener(drawerToggle);
		// Matches the toggle's icon to the drawer's current open or closed state.
		drawerToggle.syncState();
		drawerList = findViewById(R.id.left_drawer);
		// Each creation of a screen counts as one page view.
		updatePageViews();
	}

	/**
	 * Counts views on screens other than SplashScreen and MainActivity. Once interstitials are
	 * enabled and the count reaches "interactions" (default 5), it builds a fresh interstitial and
	 * resets the count. With the default, the fifth counted screen requests an ad. While ads are
	 * disabled the count keeps rising, so the first counted screen after they are enabled requests
	 * one at once.
	 */
	public void updatePageViews() {
		if((!(this instanceof SplashScreen)) && (!(this instanceof MainActivity))) {
			viewedPages++;
			if(sharedPrefs.getBoolean("interstitial_story_ad_enabled", false) && viewedPages >= sharedPrefs.getInt("interactions", 5)) {
				publisherInterstitialAd = new PublisherInterstitialAd(this);
				adRequest = new PublisherAdRequest.Builder().build();
				publisherInterstitialAd.setAdListener(new AdListener() {
					@Override
					public void onAdLoaded() {
						super.onAdLoaded();

						// Shown from the load callback, so the ad appears only after a successful
						// load; a failed load only calls the superclass.
						publisherInterstitialAd.show();

					}

					@Override
					public void onAdFailedToLoad(int errorCode) {
						super.onAdFailedToLoad(errorCode);
					}
				});

				if(publisherInterstitialAd.getAdUnitId() == null) {
					// A stored unit ID wins; otherwise the default is built from the lower-cased
					// call_letters resource.
					publisherInterstitialAd.setAdUnitId(sharedPrefs.getString("interstitial_story_ad_adUnit", "/63316753/" + getString(R.string.call_letters).toLowerCase() + "/app-news/interstitial"));
				}
				publisherInterstitialAd.loadAd(adRequest);
				// Reset as soon as the request is made, whether or not the ad later loads.
				viewedPages = 0;
			}
		}
	}

	/**
	 * Needs onCreate first, because it adds to drawerList. A non-empty name builds that
	 * container's drawer view, and an empty name uses the first container from the data source.
	 * With no containers, a dialog offers Retry, which restarts at SplashScreen, or Exit, which
	 * goes to the home screen, and the drawer gets nothing.
	 */
	public void setContainer(String container)
	{
		LinearLayout drawerView = null;
		this.container = container;

		if (!this.container.equals(""))
		{
			drawerView = new NavigationSlide(this).getView(this.container);
		}
		else
		{
			// Empty container, so set up the default navigation container
			List<String> containersList = MainAppDelegate.getDataSource().getAllContainers();
			if (containersList.size() > 0)
			{
				drawerView = new NavigationSlide(this).getView(containersList.get(0));
			}
			else
			{
				// Skipped while the activity is finishing or destroyed, so no dialog window is
				// attached to an activity that is going away.
				if (!isFinishing() && !isDestroyed()) {
					new AlertDialog.Builder(this)
							.setMessage("There was a problem downloading data necessary for starting the app. Please check your network connection and try again.")
							.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface, int i) {
									Intent intent = new Intent(BaseActivity.this, SplashScreen.class);
									startActivity(intent);
									finish();
								}
							})
							.setNegativeButton("Exit", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface, int i) {
									Intent startMain = new Intent(Intent.ACTION_MAIN);
									startMain.addCategory(Intent.CATEGORY_HOME);
									startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									startActivity(startMain);
									finish();
								}
							})
							.setTitle("Network Issue")
							.show();
				}
			}
		}

		if (drawerView != null)
		{
			// The view is added rather than swapped in, so each call with a non-null result adds
			// another view to the drawer.
			drawerList.addView(drawerView);
		}
	}

	public void closeNavigation()
	{
		if (drawerLayout.isDrawerOpen(GravityCompat.START))
		{
			drawerLayout.closeDrawer(GravityCompat.START);
		}
	}

	@Override
	public void onBackPressed()
	{
		// Back first closes an open drawer; only with the drawer closed does it fall through to
		// the default back handling.
		if (drawerLayout.isDrawerOpen(GravityCompat.START))
		{
			drawerLayout.closeDrawer(GravityCompat.START);
		}
		else {
			super.onBackPressed();
		}
	}

	/**
	 * True only for the five listed IDs, matched exactly and with case; a null stationId throws.
	 */
	public static boolean checkIfNonWeatherStation(String stationId) {
		if (stationId.equals("FCP")
				|| stationId.equals("GHD")
				|| stationId.equals("GRAYDC")
				|| stationId.equals("KWCHCIK")
				|| stationId.equals("AGGIE")) {
			return true;
		}

		return false;
	}

/* GHD Methods */
	public void saveCachedGHDJson(JSONArray jsonArray) {
		// Stores the array's JSON text as one serialized String in cachedGHDJsonFile.srl under the
		// cache directory, overwriting any earlier copy; I/O errors are only logged.
		try {
			final String filename = "cachedGHDJsonFile.srl";
			final String dir = getCacheDir() + "";
			// The file lies inside the cache directory
			File cachedFile = new File(dir, filename);

			ObjectOutput out = new ObjectOutputStream(new FileOutputStream(cachedFile));
			out.writeObject(jsonArray.toString());
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads back the String written by saveCachedGHDJson and parses it again. It returns null when
	 * the file is missing, for example before any save or after the cache is cleared, and when it
	 * can't be read or parsed.
	 */
	public JSONArray retrieveCachedGHDJson() {
		try {
			final String filename = "cachedGHDJsonFile.srl";
			final String dir = getCacheDir() + "";
			File cachedFile = new File(dir, filename);

			ObjectInputStream in = new ObjectInputStream(new FileInputStream(cachedFile));
			JSONArray jsonArray = new JSONArray(in.readObject().toString());
			in.close();

			return jsonArray;
		} catch (IOException | ClassNotFoundException | JSONException e) {
			e.printStackTrace();
		}

		return null;
	}

	private double degreeToRadian(double deg) {
		return deg * (Math.PI / 180.0);
	}

	/**
	 * Picks the cached entry nearest to location_latitude/location_longitude by great-circle
	 * distance in miles, within defaultRadiusInMiles (default 100). Without a cache or a stored
	 * location nothing matches, and only the fallback below can apply.
	 */
	public void findSectionForGHD(boolean forceGHDLocalRefresh) {
		// Starts above any in-radius distance, so the first entry within the radius always
		// replaces it.
		double currentMinDistance = 9999999.9;
		JSONArray jsonArray = retrieveCachedGHDJson();
		String id = "";
		String branding = "";
		String sectionId = "";
		String redirectUri = "";
		String latitude = sharedPrefs.getString("location_latitude", "");
		String longitude = sharedPrefs.getString("location_longitude", "");

		if(jsonArray != null && !(latitude.equals("")) && !(longitude.equals(""))) {
			for (int i = 0; i < jsonArray.length(); i++) {
				try {
					JSONObject jsObject = jsonArray.getJSONObject(i);

					final String stationLatitude = jsObject.optString("lat");
					final String stationLongitude = jsObject.optString("lng");

					// The sign is dropped here and for longitude; both are used only through sin
					// squared, so the distance is unchanged.
					double lat = degreeToRadian(Double.parseDouble(stationLatitude) - Double.parseDouble(latitude));
					if (lat < 0) {
						lat = lat * -1;
					}
					double lng = Double.parseDouble(stationLongitude) - Double.parseDouble(longitude);
					lng = degreeToRadian(lng);

					if (lng < 0) {
						lng = lng * -1;
					}

					// Haversine distance
					double R = 3958.8; // mi
					// Haversine: a = sin²(Δlat/2) + cos(lat1)·cos(lat2)·sin²(Δlng/2), then d =
					// 2R·atan2(√a, √(1−a)). For example, points one degree of latitude apart give
					// about 69.1 miles.
					double a = (Math.sin(lat / 2.0) * Math.sin(lat / 2.0)) + (Math.cos(degreeToRadian(Double.parseDouble(stationLatitude))) * Math.cos(degreeToRadian(Double.parseDouble(latitude))) * Math.sin(lng / 2.0) * Math.sin(lng / 2.0));
					double d = R * (2.0 * Math.atan2(Math.sqrt(a), Math.sqrt(1.0 - a)));

					int defaultRadiusInMiles = sharedPrefs.getInt("defaultRadiusInMiles", 100);
					if (d <= defaultRadiusInMiles) {
						// Strict less-than, so on equal distances the earlier entry is kept.
						if (d < currentMinDistance) {
							currentMinDistance = d;
							id = jsObject.optString("_id");
							branding = jsObject.optString("branding");
							sectionId = jsObject.optString("sectionId");
							redirectUri = jsObject.optString("redirectUri");
						}
					}
				} catch (JSONException | NumberFormatException e) {
					e.printStackTrace();
				}
			}
		}

		SharedPreferences.Editor editor = sharedPrefs.edit();
		// With no stored GHD_id, the nearest match is saved; with no match either, the
		// "health-divide" default uses GHD_defaultCollection as its section. Once an ID is stored,
		// it changes only when forceGHDLocalRefresh is true and a match was found.
		if(!(id.isEmpty()) && sharedPrefs.getString("GHD_id", "").equals("")) {
			editor.putString("GHD_id", id);
			editor.putString("GHD_branding", branding);
			editor.putString("GHD_sectionId", sectionId);
			editor.putString("GHD_redirectUri", redirectUri);
		} else if(sharedPrefs.getString("GHD_id", "").equals("")){
			editor.putString("GHD_id", "health-divide");
			editor.putString("GHD_branding", "National");
			editor.putString("GHD_sectionId", sharedPrefs.getString("GHD_defaultCollection", "XSJK7IY2YNA2LP777OD7IPBW2U"));
			// Passing null to putString removes the key, so no redirect URI is stored for the
			// default.
			editor.putString("GHD_redirectUri", null);
		} else if(!(id.isEmpty()) && forceGHDLocalRefresh) {
			editor.putString("GHD_id", id);
			editor.putString("GHD_branding", branding);
			editor.putString("GHD_sectionId", sectionId);
			editor.putString("GHD_redirectUri", redirectUri);
		}
		editor.apply();
	}
	/* GHD Methods End */

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// WebViewActivity keeps whatever orientation the device reports.
		if ((this instanceof WebViewActivity)) {
			return;
		}

		// Non-phone device types lock to landscape when turned landscape; phones, and other
		// devices in portrait, lock to portrait.
		if (!getString(R.string.device_type).equals("phone") && newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}
}

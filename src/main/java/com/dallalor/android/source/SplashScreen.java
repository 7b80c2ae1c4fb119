/*
 * Runs at launch. It stores the last known location if location permission is granted, or asks for
 * it and stores it after a grant. In the same pass it starts the config download without waiting
 * for that answer. The download and storeConfig run on the task's worker thread. onPostExecute
 * then decides on the main thread whether to move on to MainActivity. It moves on with the freshly
 * stored config, or with containers kept from an earlier run.
 */
package com.dallalor.android.source;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.lang.ref.WeakReference;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The launcher: downloads the station's config from config_url, stores its settings and tables, then
 * starts MainActivity with the push extras it was started with. When the download fails or brings no
 * containers, it goes on with the containers stored from an earlier config, if there are any.
 */
public class SplashScreen extends BaseActivity
{
	public static boolean pushNotification = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
		{
			storeLastKnownLocation();
		}
		else
		{
			ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, MainAppDelegate.MY_PERMISSIONS_REQUEST_FINE_LOCATION);
		}
		// A config_url saved from an earlier config's settings overrides the URL built into the
		// app's resources.
		new DownloadConfigTask(this).execute(sharedPrefs.getString("config_url", getString(R.string.config_url)));
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// An empty grantResults means the request was cancelled, and nothing is stored.
		if (requestCode == MainAppDelegate.MY_PERMISSIONS_REQUEST_FINE_LOCATION && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
		{
			storeLastKnownLocation();
		}
	}

	/**
	 * Both callers check or have just been granted the location permission before calling.
	 */
	@SuppressLint("MissingPermission")
	private void storeLastKnownLocation()
	{
		LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		// Walks the enabled providers and keeps the first one that has a cached fix, storing
		// latitude and longitude as strings. If none has a fix, the stored coordinates stay as
		// they were.
		for (String provider : locationManager.getProviders(true))
		{
			Location location = locationManager.getLastKnownLocation(provider);
			if (location != null)
			{
				sharedPrefs.edit().putString("location_latitude", String.valueOf(location.getLatitude()))
						.putString("location_longitude", String.valueOf(location.getLongitude())).apply();
				return;
			}
		}
	}

	/** Stores the config's settings with their JSON types, and replaces the station's containers, home tiles and banners. */
	private void storeConfig(JSONObject config) throws JSONException
	{
		SharedPreferences.Editor editor = sharedPrefs.edit();
		JSONObject settings = config.getJSONObject("settings");
		for (Iterator<String> keys = settings.keys(); keys.hasNext(); )
		{
			String key = keys.next();
			Object value = settings.get(key);
			// Numbers that fit an int are parsed as Integer and stored with putInt. Longs and
			// decimals fall through to strings, so 3 becomes an int and 3.5 becomes "3.5". A JSON
			// null is stored as the string "null". Readers must use the getter that matches the
			// stored type.
			if (value instanceof Boolean)
			{
				editor.putBoolean(key, (Boolean) value);
			}
			else if (value instanceof Integer)
			{
				editor.putInt(key, (Integer) value);
			}
			else
			{
				editor.putString(key, value.toString());
			}
		}

		SetupDataSource database = MainAppDelegate.getDataSource();
		// Each array is read before its table is emptied, so a missing key throws while the old
		// rows are still in place. Settings reach the preferences only at the final apply(), so a
		// JSONException in any section leaves them unchanged, while tables already refilled stay
		// refilled.
		JSONArray containers = config.getJSONArray("containers");
		database.deleteAllButtons();
		for (int i = 0; i < containers.length(); i++)
		{
			JSONObject container = containers.getJSONObject(i);
			JSONArray buttons = container.getJSONArray("buttons");
			for (int k = 0; k < buttons.length(); k++)
			{
				JSONObject b = buttons.getJSONObject(k);
				// A container without a name throws, and button fields missing from the JSON are
				// stored as "".
				database.createButton(container.getString("name"), b.optString("title"), b.optString("action"), b.optString("data"), b.optString("extra"), b.optString("adzone"));
			}
		}

		JSONArray homeButtons = config.getJSONArray("home_buttons");
		database.deleteAllHomeButtons();
		for (int i = 0; i < homeButtons.length(); i++)
		{
			JSONObject b = homeButtons.getJSONObject(i);
			database.createHomeButton(b.optString("title"), b.optString("action"), b.optString("data"), b.optString("extra"), b.optString("adzone"), b.optString("image"));
		}
		// masterButtonCount records how many home tiles were stored; eight tiles give 8.
		editor.putInt("masterButtonCount", homeButtons.length());

		JSONArray banners = config.getJSONArray("banners");
		database.deleteAllBanners();
		for (int i = 0; i < banners.length(); i++)
		{
			JSONObject b = banners.getJSONObject(i);
			database.createBanner(b.optString("cid"), b.optString("image2x"), b.optString("module"), b.optString("link"), b.optString("type"),
					b.optString("start_date"), b.optString("start_time"), b.optString("end_date"), b.optString("end_time"), b.optString("days"));
		}
		editor.apply();
	}

	static class DownloadConfigTask extends AsyncTask<String, Void, JSONObject>
	{
		/**
		 * The weak reference lets a finished splash screen be collected while the download runs.
		 * Each callback checks it for null.
		 */
		private WeakReference<SplashScreen> activityReference;

		DownloadConfigTask(SplashScreen context)
		{
			activityReference = new WeakReference<>(context);
		}

		@Override
		protected JSONObject doInBackground(String... urls)
		{
			JSONObject config = new JSONParser().parseJSON(urls[0]);
			SplashScreen activity = activityReference.get();
			// Missing or empty containers count as a failed download, and nothing is stored.
			if (activity == null || config == null || config.optJSONArray("containers") == null || config.optJSONArray("containers").length() == 0)
			{
				return null;
			}
			try
			{
				activity.storeConfig(config);
			}
			catch (JSONException e)
			{
				e.printStackTrace();
				return null;
			}
			return config;
		}

		@Override
		protected void onPostExecute(JSONObject config)
		{
			SplashScreen activity = activityReference.get();
			if (activity == null)
			{
				return;
			}
			// With no fresh config, the splash screen still moves on if containers from an earlier
			// config are stored.
			if (config == null && MainAppDelegate.getDataSource().getAllContainers().isEmpty())
			{
				// No containers, and none stored: BaseActivity shows its Network Issue dialog.
				activity.setContainer("");
				return;
			}
			// ghd_stations is read only from a freshly downloaded config.
			JSONArray ghdStations = config == null ? null : config.optJSONArray("ghd_stations");
			if (ghdStations != null)
			{
				activity.saveCachedGHDJson(ghdStations);
				activity.findSectionForGHD(false);
			}
			MainAppDelegate.getInstance().configureGA();

			Intent intent = new Intent(activity, MainActivity.class);
			// Extras from the launch intent, such as a push tap's, are copied onto MainActivity's
			// intent.
			Bundle pushExtras = activity.getIntent().getExtras();
			if (pushExtras != null)
			{
				intent.putExtras(pushExtras);
			}
			activity.startActivity(intent);
			// Finishing the splash screen takes it off the back stack, so Back from MainActivity
			// does not return to it.
			activity.finish();
		}
	}
}

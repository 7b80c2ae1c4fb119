/*
 * Keeps the app's setup, weather and inbox data in one SQLite file, setup.db. Each table has an
 * autoincrement _id followed by TEXT columns named by the column arrays below. open() must run
 * before any other call because database stays null until then. Each create method inserts one row
 * with its values in the array's order, and each delete method empties one table. List reads come
 * back in _id (insertion) order, while the inbox cursor is newest first. SplashScreen clears and
 * refills buttons, home tiles and banners from each downloaded config.
 */
package com.dallalor.android.source;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The station's data on SQLite: containers and their buttons, home tiles, banners, locations, the
 * weather and the push inbox. SplashScreen replaces the station's rows with each config it downloads.
 */
public class SetupDataSource
{
	/**
	 * Each column array fixes both the CREATE TABLE layout and the position of every value passed
	 * to insert and returned by query. Reordering an array changes what both ends mean.
	 */
	private static final String[] BUTTON_COLUMNS = {"container", "title", "action", "data", "extra", "adzone"};
	private static final String[] HOME_BUTTON_COLUMNS = {"title", "action", "data", "extra", "adzone", "image"};
	private static final String[] BANNER_COLUMNS = {"cid", "image2x", "module", "link", "type", "start_date", "start_time", "end_date", "end_time", "days"};
	private static final String[] LOCATION_COLUMNS = {"place_id", "name", "zip", "is_gps"};
	private static final String[] CURRENTS_COLUMNS = {"zip", "updated", "location", "temperature", "temperature_c", "dewpoint", "dewpoint_c", "rh",
			"wind_dir", "wind_speed", "wind_deg", "wind_gusts", "pressure", "weather", "sky", "icon_code", "ceiling", "visibility", "heat_index",
			"heat_index_c", "wind_chill", "wind_chill_c", "feels_like", "feels_like_c", "snow_depth", "six_hour_max", "twenty_four_hour_max",
			"six_hour_min", "twenty_four_hour_min", "six_hour_precip", "twenty_four_hour_precip", "temp_trend"};
	private static final String[] DAILY_COLUMNS = {"zip", "day_name", "temp_high", "temp_high_c", "temp_low", "temp_low_c", "short_phrase",
			"phrase_day", "phrase_night", "icon_code", "sky_code", "sky_text", "precip_chance", "snow_chance", "rh", "wind_speed_mph",
			"wind_speed_km", "wind_speed_kn", "wind_deg", "wind_dir", "cloud_coverage", "uv_index", "uv_description", "uv_warn", "sunrise",
			"sunset", "moonrise", "moonset", "moon_phase", "moon_phase_text", "sky_code_day", "sky_code_night", "precip_chance_day",
			"precip_chance_night", "icon_code_day", "icon_code_night", "sky_text_day", "sky_text_night", "rh_night", "wind_speed_mph_night",
			"wind_speed_km_night", "wind_speed_kn_night", "wind_deg_night", "wind_dir_night", "phrase_day_c", "phrase_night_c",
			"snow_amount_in", "snow_amount_cm"};
	private static final String[] HOURLY_COLUMNS = {"zip", "valid_date_utc", "valid_date_local", "temp", "temp_c", "sky_code", "sky_code_ext",
			"icon_code", "sky_long", "sky_medium", "sky_short", "precip_chance", "snow_chance", "rh", "wind_speed_mph", "wind_speed_km",
			"wind_speed_kn", "wind_deg", "wind_dir", "heat_index", "heat_index_c", "wind_chill", "wind_chill_c", "visibility_mi",
			"visibility_km", "cloud_coverage", "dewpoint", "dewpoint_c", "uv_index", "uv_description", "uv_warn"};
	private static final String[] INBOX_COLUMNS = {"title", "body"};

	private final SQLiteOpenHelper dbHelper;
	private SQLiteDatabase database;

	public SetupDataSource(Context context)
	{
		// The tables are created only when setup.db does not exist yet. With the version fixed at
		// 1, an existing file keeps the tables it was made with even if the arrays change.
		dbHelper = new SQLiteOpenHelper(context, "setup.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db)
			{
				createTable(db, "buttons", BUTTON_COLUMNS);
				createTable(db, "home_buttons", HOME_BUTTON_COLUMNS);
				createTable(db, "banners", BANNER_COLUMNS);
				createTable(db, "locations", LOCATION_COLUMNS);
				createTable(db, "weather_currents", CURRENTS_COLUMNS);
				createTable(db, "weather_daily", DAILY_COLUMNS);
				createTable(db, "weather_hourly", HOURLY_COLUMNS);
				createTable(db, "inbox", INBOX_COLUMNS);
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) { }
		};
	}

	private static void createTable(SQLiteDatabase db, String table, String[] columns)
	{
		// Builds the statement by joining column names. For example, inbox with {"title", "body"}
		// becomes CREATE TABLE inbox (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, body
		// TEXT).
		db.execSQL("CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + String.join(" TEXT, ", columns) + " TEXT)");
	}

	public void open()
	{
		// getWritableDatabase creates the file and runs onCreate on the first call. Every read and
		// write below uses the handle stored here.
		database = dbHelper.getWritableDatabase();
	}

	private void insert(String table, String[] columns, String... values)
	{
		ContentValues row = new ContentValues();
		// The loop runs over columns, so values needs at least that many entries. Fewer throws
		// ArrayIndexOutOfBoundsException, and any extra values are ignored.
		for (int i = 0; i < columns.length; i++)
		{
			// A null value is stored as SQL NULL, and query later reads it back as "".
			row.put(columns[i], values[i]);
		}
		database.insert(table, null, row);
	}

	/** Each row of the query as its values in the order of columns, first stored first. */
	private List<String[]> query(String table, String[] columns, String selection, String... selectionArgs)
	{
		List<String[]> rows = new ArrayList<>();
		// Ordering by _id returns rows in insertion order. The cursor's columns follow the order
		// requested, so index i matches columns[i].
		Cursor cursor = database.query(table, columns, selection, selectionArgs, null, null, "_id");
		while (cursor.moveToNext())
		{
			String[] row = new String[columns.length];
			for (int i = 0; i < columns.length; i++)
			{
				// Null cells become "", so the row arrays and the objects built from them never
				// hold null.
				row[i] = cursor.isNull(i) ? "" : cursor.getString(i);
			}
			rows.add(row);
		}
		cursor.close();
		return rows;
	}

	/* Containers and their buttons */
	public void deleteAllButtons() { database.delete("buttons", null, null); }

	public void createButton(String container, String title, String action, String data, String extra, String adzone)
	{
		insert("buttons", BUTTON_COLUMNS, container, title, action, data, extra, adzone);
	}

	public List<String> getAllContainers()
	{
		List<String> containers = new ArrayList<>();
		// GROUP BY lists each container once, and ORDER BY MIN(_id) sorts them by each one's first
		// stored button. Buttons stored in the containers News, Sports, News give [News, Sports].
		Cursor cursor = database.rawQuery("SELECT container FROM buttons GROUP BY container ORDER BY MIN(_id)", null);
		while (cursor.moveToNext())
		{
			containers.add(cursor.getString(0));
		}
		cursor.close();
		return containers;
	}

	private List<ButtonSetup> getButtons(String selection, String... selectionArgs)
	{
		List<ButtonSetup> buttons = new ArrayList<>();
		for (String[] row : query("buttons", BUTTON_COLUMNS, selection, selectionArgs))
		{
			// row[0] is the container and is skipped; the other five fields map onto ButtonSetup's
			// constructor in order.
			buttons.add(new ButtonSetup(row[1], row[2], row[3], row[4], row[5]));
		}
		return buttons;
	}

	public List<ButtonSetup> getButtonsFromContainer(String container) { return getButtons("container = ?", container); }

	public List<ButtonSetup> getButtonsFromTitle(String title) { return getButtons("title = ?", title); }

	public ButtonSetup getSingleButtonFromTitle(String title)
	{
		List<ButtonSetup> buttons = getButtonsFromTitle(title);
		// When a title appears in several containers, this returns the row stored first. It
		// returns null when no row matches.
		return buttons.isEmpty() ? null : buttons.get(0);
	}

	public ButtonSetup getSingleButtonFromTitleAndContainer(String title, String container)
	{
		List<ButtonSetup> buttons = getButtons("title = ? AND container = ?", title, container);
		// Both the title and the container must match exactly; if several rows match, the first
		// stored wins.
		return buttons.isEmpty() ? null : buttons.get(0);
	}

	/* Home tiles */
	public void deleteAllHomeButtons() { database.delete("home_buttons", null, null); }

	public void createHomeButton(String title, String action, String data, String extra, String adzone, String image)
	{
		insert("home_buttons", HOME_BUTTON_COLUMNS, title, action, data, extra, adzone, image);
	}

	public List<HomeButton> getAllHomeButtons()
	{
		List<HomeButton> homeButtons = new ArrayList<>();
		for (String[] row : query("home_buttons", HOME_BUTTON_COLUMNS, null))
		{
			homeButtons.add(new HomeButton(row[0], row[1], row[2], row[3], row[4], row[5]));
		}
		return homeButtons;
	}

	/** The stored title of the home tile with that title, or the title itself when there is none. */
	public String getHomeButtonTitle(String title)
	{
		List<String[]> rows = query("home_buttons", new String[] {"title"}, "title = ?", title);
		return rows.isEmpty() ? title : rows.get(0)[0];
	}

	/* Banners */
	public void deleteAllBanners() { database.delete("banners", null, null); }

	/**
	 * Takes the ten banner values in BANNER_COLUMNS order, from cid to days.
	 */
	public void createBanner(String... values) { insert("banners", BANNER_COLUMNS, values); }

	public List<Banner> getAllBanners()
	{
		List<Banner> banners = new ArrayList<>();
		for (String[] r : query("banners", BANNER_COLUMNS, null))
		{
			banners.add(new Banner(r[0], r[1], r[2], r[3], r[4], r[5], r[6], r[7], r[8], r[9]));
		}
		return banners;
	}

	/* Locations */
	public List<Locations> getAllLocations()
	{
		List<Locations> locations = new ArrayList<>();
		for (String[] row : query("locations", LOCATION_COLUMNS, null))
		{
			Locations location = new Locations();
			location.setPlaceID(row[0]);
			location.setName(row[1]);
			location.setZip(row[2]);
			location.setIsGPS(row[3]);
			locations.add(location);
		}
		return locations;
	}

	/* Weather: the zip, then the feed's fields in the order of their columns */
	public void createWeatherCurrents(String... values) { insert("weather_currents", CURRENTS_COLUMNS, values); }

	public void createWeatherDaily(String... values) { insert("weather_daily", DAILY_COLUMNS, values); }

	public void createWeatherHourly(String... values) { insert("weather_hourly", HOURLY_COLUMNS, values); }

	/**
	 * This empties only weather_currents. Daily and hourly rows have their own delete methods
	 * below.
	 */
	public void deleteAllWeather() { database.delete("weather_currents", null, null); }

	public void deleteAllWeatherDaily() { database.delete("weather_daily", null, null); }

	public void deleteAllWeatherHourly() { database.delete("weather_hourly", null, null); }

	public List<WXCurrents> getWXCurrents()
	{
		List<WXCurrents> currents = new ArrayList<>();
		// Reads six of the currents columns, in the order of WXCurrents' constructor parameters,
		// so r[0] is the location and r[5] the 24-hour minimum.
		String[] columns = {"location", "temperature", "temperature_c", "icon_code", "twenty_four_hour_max", "twenty_four_hour_min"};
		for (String[] r : query("weather_currents", columns, null))
		{
			currents.add(new WXCurrents(r[0], r[1], r[2], r[3], r[4], r[5]));
		}
		return currents;
	}

	/* Push inbox */
	public void createInboxMessage(String title, String body) { insert("inbox", INBOX_COLUMNS, title, body); }

	/** The messages received, newest first, with the columns _id, title and body. */
	public Cursor getInboxMessages()
	{
		// The cursor goes to the caller, who owns it from here. The _id column is included because
		// CursorAdapter requires it.
		return database.query("inbox", new String[] {"_id", "title", "body"}, null, null, null, null, "_id DESC");
	}
}

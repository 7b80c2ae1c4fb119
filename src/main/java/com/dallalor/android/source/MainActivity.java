/*
 * Builds and runs the home screen. onCreate sets up two ad slots and loads the stored weather,
 * locations, banners and home buttons. It adds a closings banner and any scheduled banners whose
 * time window is open, then asks OneSignal for notification tags. The first onResume lays out the
 * home-button tiles, as a phone grid or as two columns, and every resume refreshes the weather
 * tile and handles a fresh push payload. Weather flows through DownloadWeatherTask, then
 * optionally DownloadWeatherAlertTask, into the data source, the static currents list and the
 * "GDM" preferences, and ends in updateWeatherView. The paused flag, read by both tasks,
 * suppresses network work and redraws while the screen is in the background.
 */
package com.dallalor.android.source;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.google.android.gms.analytics.HitBuilders;
import com.onesignal.OneSignal;
import com.quantcast.measurement.service.QuantcastClient;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Random;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Home screen activity on top of BaseActivity. Apart from the activity_main shell, the views are
 * created in code, and later steps find them again by tag: "weather_tile", "weather_tile_progress"
 * and "row" plus an index. Changing a tag in one place means changing every lookup that uses it.
 */
public class MainActivity extends BaseActivity {
	
	/**
	 * Error dialog shown by createLayout or createLayoutLand when the number of tiles built
	 * differs from masterButtonCount; kept here so onPause can dismiss it.
	 */
	private AlertDialog issueLoadingAlertDialog;
	/**
	 * Set in onPause and cleared in onResume. Both download tasks read it from their worker or
	 * post-execute code, to skip network requests and view updates while the screen is not in
	 * front.
	 */
	private boolean paused = false;
	private Context mContext;
	private Activity mActivity;
	private PublisherAdView publisherAdView;
	private PublisherAdView headerPublisherAdView;
	private SharedPreferences sharedPrefs;
	private String defaultAdzone;
	/**
	 * Static so DownloadWeatherTask can replace it without holding the activity strongly. Readers
	 * only use index 0, and an empty list means there is no weather to draw.
	 */
	private static List<WXCurrents> currents;
	/**
	 * Locations whose zip codes DownloadWeatherTask fetches in list order; onCreate makes sure the
	 * list holds at least one entry.
	 */
	private List<Locations> locations;
	/**
	 * True when the weather tile uses the large style. createLayout sets it only when a weather
	 * button is first; createLayoutLand sets it for every weather tile. updateWeatherView then
	 * uses bigger text and adds a high/low line.
	 */
	private boolean showingLargeWx = false;
	/**
	 * Together with fromAmazonStore, this turns off the measurement calls in onStart and onStop
	 * when either flag is true.
	 */
	private boolean isAmazonDevice = false;
	private boolean fromAmazonStore = false;
	/**
	 * Screen name sent to the analytics tracker, and the prefix of every tracking path built here,
	 * for example "Home Screen/Closing" or "Home Screen/" plus a button title.
	 */
	private String trackerString = "Home Screen";
	/**
	 * Tags last returned by OneSignal, or null when the device had none.
	 * showNotificationPopupIfNeeded reads it to pre-check the dialog choices.
	 */
	private JSONObject tagsObject;
	/**
	 * Makes onResume build the tiles only once per activity instance, because onResume runs again
	 * every time the screen returns; onDestroy resets it.
	 */
	private Boolean drewLayoutFlag = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    	// Alter Layout/Buttons for Custom Interface
        getLayoutInflater().inflate(R.layout.activity_main, frameLayout);

    	// setContainer comes from the base class. The container value is later passed to the
    	// article viewer when a push opens a story.
    	setContainer("home");

    	// The weak reference is read back at once while the activity is still strongly held, so
    	// mContext and mActivity both end up as this activity.
    	mContext = new WeakReference<Context>(MainActivity.this).get();
		
    	if (null != mContext) {
    		mActivity = (Activity) mContext;
    	}
    	
    	isAmazonDevice = Build.MANUFACTURER.equalsIgnoreCase("amazon");
    	// getInstallerPackageName returns null when no installer is recorded, as for side-loaded
    	// builds, so the null check leaves fromAmazonStore false in that case.
    	String installingStore = Objects.requireNonNull(mContext).getPackageManager().getInstallerPackageName(getPackageName());
    	fromAmazonStore = installingStore != null && installingStore.equalsIgnoreCase("com.amazon.venezia");

		// Every setting read here and in both tasks comes from this one "GDM" preferences file.
		sharedPrefs = this.getSharedPreferences("GDM", MODE_MULTI_PROCESS);
		defaultAdzone = sharedPrefs.getString("default_adzone", "");

		// Passed to both ad setups below.
		Boolean ENABLE_TESTMODE = false;

   		// Create Publication Ad View
    	RelativeLayout adViewContainer = findViewById(R.id.adview);
		AdViewHelper adViewHelper = new AdViewHelper();
    	publisherAdView = adViewHelper.setupAdView(adViewContainer, defaultAdzone, mContext, mActivity, ENABLE_TESTMODE, sharedPrefs.getString("domainPrefix", ""));

		// Create Video Header Ad View
		RelativeLayout headerAdViewContainer = findViewById(R.id.mainactivity_header_adview_container);
		// When homeVideoAd_adUnit is not stored, the header slot falls back to an ad unit path
		// built from the lowercase call letters. The ad view is set up either way, but its
		// container is shown only when homeVideoAd_enabled is true.
		headerPublisherAdView = adViewHelper.setupAdView(findViewById(R.id.mainactivity_header_adview), sharedPrefs.getString("homeVideoAd_adUnit", "/00000000/" + getString(R.string.call_letters).toLowerCase() + "/app-news/app-homepage"), mContext, mActivity, ENABLE_TESTMODE, sharedPrefs.getString("domainPrefix", ""));
		if (sharedPrefs.getBoolean("homeVideoAd_enabled", false)) {
			headerAdViewContainer.setVisibility(View.VISIBLE);
		}
    	LinearLayout mainLayout = findViewById(R.id.main_layout);
    		
    	// Weather conditions stored by the last download; startWxDownload reuses them when they
    	// are recent enough.
    	currents = MainAppDelegate.getDataSource().getWXCurrents();

		// Retrieve all locations from DB; if there are none, create a default location object
		locations = MainAppDelegate.getDataSource().getAllLocations();
		if (locations.size() < 1) {
			// The placeholder carries default_zip_code, so the weather download still has one zip
			// to fetch when no location is stored.
			String zip = sharedPrefs.getString("default_zip_code", "");
			Locations defaultLocation = new Locations();
			defaultLocation.setPlaceID("0");
			defaultLocation.setName("Default");
			defaultLocation.setZip(zip);
			defaultLocation.setIsGPS("false");
			locations.add(defaultLocation);
		}

    	// Both lists are read once here and captured by the click handlers below.
    	final List<Banner> allBanners = MainAppDelegate.getDataSource().getAllBanners();
		final List<HomeButton> homeButtons = MainAppDelegate.getDataSource().getAllHomeButtons();

		boolean hasClosing = false;
		// closeKey becomes the index of the banner whose cid is 101010. The loop does not stop
		// early, so if several banners match, the last one wins.
		int closeKey = -1;

		// has_closings is stored as the string "true", not as a boolean. The closings banner is
		// added to mainLayout first, so it sits above the scheduled banners and above the tiles
		// that onResume adds later.
		if (sharedPrefs.getString("has_closings", "false").equals("true")) {
			RelativeLayout.LayoutParams imageLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

			for (int i=0; i<allBanners.size(); i++) {
				if (allBanners.get(i).getCid().equals("101010")) {
					hasClosing = true;
					closeKey = i;
				}
			}
			if (hasClosing && Integer.bitCount(closeKey)>=0) {
				// With a cid 101010 banner present, its remote image fills the closings slot; the
				// else branch uses the bundled closings_banner drawable instead.
				final Banner banner = allBanners.get(closeKey);

				ResizableImageView imageView = new ResizableImageView(mContext);
				imageView.setLayoutParams(imageLayout);
				imageView.setScaleType(ImageView.ScaleType.FIT_XY);
				imageView.setPadding(0, 0, 0, 16);
				// Glide loads the image asynchronously into the full-width view, and the request
				// is tied to the activity's lifecycle.
				Glide.with(mActivity).load(banner.getImage2x()).into(imageView);

				imageView.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// A module name takes priority over a link. Only the first ButtonSetup
						// found for that module is launched, and an empty lookup opens nothing.
						if (!banner.getModule().equals("")) {
							List<ButtonSetup> buttonSetups = MainAppDelegate.getDataSource().getButtonsFromTitle(banner.getModule());
							for (int i = 0; i < buttonSetups.size(); i++) {
								if (i == 0) {

									ActionHandler buttonActionHandler = new ActionHandler(mContext);
									Intent intent = buttonActionHandler.getSingleIntent(buttonSetups.get(i).getAction(), buttonSetups.get(i).getTitle(), buttonSetups.get(i).getData(), buttonSetups.get(i).getExtra(), "", buttonSetups.get(i).getAdZone(), trackerString + "/" + buttonSetups.get(i).getTitle(), false);
									startActivity(intent);
								}
							}
						} else if (!banner.getLink().equals("")) {
							ActionHandler actionHandler = new ActionHandler(mContext);
							String bannerTracker;
							// Tracking suffix is the banner type, else its module, else "Closing".
							// For example, type "WEEKLY" gives "Home Screen/WEEKLY".
							if (!banner.getType().isEmpty()) {
								bannerTracker = trackerString + "/" + banner.getType();
							} else if (!banner.getModule().isEmpty()) {
								bannerTracker = trackerString + "/" + banner.getModule();
							} else {
								bannerTracker = trackerString + "/Closing";
							}
							// Opens the banner link through the generic URL action, with the
							// station-wide default ad zone.
							Intent intent = actionHandler.getSingleIntent("action_get_url", "", banner.getLink(), "false", "", defaultAdzone, bannerTracker, false);
							startActivity(intent);
						}
					}
				});
				mainLayout.addView(imageView);
			} else {
				ResizableImageView imageView = new ResizableImageView(mContext);
				imageView.setLayoutParams(imageLayout);
				imageView.setScaleType(ImageView.ScaleType.FIT_XY);
				imageView.setPadding(0, 0, 0, 16);
				imageView.setImageResource(R.drawable.closings_banner);
				imageView.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						String buttonTitle = "";
						String buttonData = "";
						String buttonExtra = "";
						String buttonAdzone = "";
						// Looks for a URL home button whose extra is "closings". If several match,
						// the last one supplies the title, URL, extra and ad zone.
						for (int i = 0; i < homeButtons.size(); i++) {
							HomeButton homeButton = homeButtons.get(i);
							if (homeButton.getAction().equals("action_get_url") && homeButton.getExtra().equals("closings")) {
								buttonTitle = homeButton.getTitle();
								buttonData = homeButton.getData();
								buttonExtra = homeButton.getExtra();
								buttonAdzone = homeButton.getAdzone();
							}
						}

						// With no such button, the closings_url preference opens under the title
						// "Closings". An unset preference still launches, with an empty URL.
						if (buttonData.equals("")) {
							ActionHandler actionHandler = new ActionHandler(mContext);
							Intent intent = actionHandler.getSingleIntent("action_get_url", "Closings", sharedPrefs.getString("closings_url", ""), "", "", defaultAdzone, trackerString, false);
							startActivity(intent);
						} else {
							ActionHandler actionHandler = new ActionHandler(mContext);
							Intent intent = actionHandler.getSingleIntent("action_get_url", buttonTitle, buttonData, buttonExtra, "", buttonAdzone, trackerString, false);
							startActivity(intent);
						}
					}
				});
				mainLayout.addView(imageView);
			}

		}
		// Cids already shown. A cid is added only once its banner is actually displayed, so a
		// later banner with the same cid can still appear when the earlier one was outside its
		// window.
		ArrayList<String> cids = new ArrayList<>();
    	if (allBanners.size() > 0) {
	    	for (int i=0; i<allBanners.size(); i++) {
	    		final Banner currentB = allBanners.get(i);
	    		// The cid 101010 banner belongs only to the closings slot above, so it is never
	    		// shown again as a scheduled banner.
	    		if (!cids.contains(currentB.getCid()) && !currentB.getCid().equals("101010")) {
		    		// Start and end are stored as separate date and time fields and joined into
		    		// "yyyy-MM-dd HH:mm:ss". If either fails to parse, the error is printed and
		    		// the banner is skipped.
		    		String sdt = currentB.getStartDate() + " " + currentB.getStartTime();
		    		String edt = currentB.getEndDate() + " " + currentB.getEndTime();
		    		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		
		    		Date startDate = null;
		    		try {
		    		    startDate = formatter.parse(sdt);
		    		} catch (ParseException e) {
						e.printStackTrace();
		    		}
		
		    		Date endDate = null;
		    		try {
		    			endDate = formatter.parse(edt);
		    		} catch (ParseException e) {
						e.printStackTrace();
		    		}
		
		    		if (startDate != null && endDate != null) {
			    		Date currentDate = new Date();
			
			    		// The bounds are strict: a banner shows only after its start and before
			    		// its end, never at exactly those instants.
			    		if (currentDate.after(startDate) && currentDate.before(endDate)) {
			    			boolean showBanner = true;
							// Indexed by Calendar.DAY_OF_WEEK minus one, because Calendar numbers
							// Sunday as 1. For example, Wednesday is 4 and maps to days[3].
							String days[] = {"Sunday","Monday","Tuesday","Wednesday","Thursday","Friday","Saturday"};

			    			// WEEKLY with a day list shows only on listed days, and only between
			    			// today's start and end times. Entries are split on commas and
			    			// compared exactly, so in "Monday, Tuesday" the second entry is "
			    			// Tuesday" with a space and never matches.
			    			if (currentB.getType().equals("WEEKLY") && !currentB.getDays().equals("")) {
								showBanner = false;

			    				Calendar cal = Calendar.getInstance();
			    				cal.setTime(currentDate);

								int dweek = cal.get(Calendar.DAY_OF_WEEK)-1;

			    		        String[] dayOfWeeks = currentB.getDays().split(",");
			    		        for (String dayOfWeek: dayOfWeeks) {
									if (days[dweek].equals(dayOfWeek)) {
										int month = cal.get(Calendar.MONTH) + 1;
										// Builds today's date with the banner's times. Month and
										// day are not zero-padded (month 3 gives "-3-"); the
										// numeric pattern fields still parse this because a
										// separator follows each one.
										String sdt2 = cal.get(Calendar.YEAR) + "-" + month + "-" + cal.get(Calendar.DAY_OF_MONTH) + " " + currentB.getStartTime();
										String edt2 = cal.get(Calendar.YEAR) + "-" + month + "-" + cal.get(Calendar.DAY_OF_MONTH) + " " + currentB.getEndTime();
										SimpleDateFormat formatter2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
	
										Date startDate2 = null;
										try {
											startDate2 = formatter2.parse(sdt2);
										} catch (ParseException e) {
											e.printStackTrace();
										}
	
										Date endDate2 = null;
										try {
											endDate2 = formatter2.parse(edt2);
										} catch (ParseException e) {
											e.printStackTrace();
										}
	
										if (startDate2 != null && endDate2 != null) {
											// Any listed day that matches today and whose time
											// window contains now turns the banner back on.
											if (currentDate.after(startDate2) && currentDate.before(endDate2)) {
												showBanner = true;
											}
										}
	
									}
			    		        }

			    			} else if (currentB.getType().equals("DAILY")) {
								// DAILY ignores the day list and applies the same time-of-day
								// window every day. Any type other than WEEKLY (with days) or
								// DAILY shows for the whole date range.
								showBanner = false;

			    				Calendar cal = Calendar.getInstance();
			    				cal.setTime(currentDate);
			    				
			    					int month = cal.get(Calendar.MONTH) + 1;
			    					String sdt2 = cal.get(Calendar.YEAR) + "-" + month + "-" + cal.get(Calendar.DAY_OF_MONTH) + " " + currentB.getStartTime();
			    					String edt2 = cal.get(Calendar.YEAR) + "-" + month + "-" + cal.get(Calendar.DAY_OF_MONTH) + " " + currentB.getEndTime();
			    					SimpleDateFormat formatter2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
										
									Date startDate2 = null;
									try {
									    startDate2 = formatter2.parse(sdt2);
									} catch (ParseException e) {
										e.printStackTrace();
									}
									
									Date endDate2 = null;
									try {
										endDate2 = formatter2.parse(edt2);
									} catch (ParseException e) {
										e.printStackTrace();
									}
	
									if (startDate2 != null && endDate2 != null) {
										if (currentDate.after(startDate2) && currentDate.before(endDate2)) {
											showBanner = true;
										}
									}
	
			    			}

			    			if (showBanner) {
					    		// Recording the cid here stops later banners with the same cid
					    		// from stacking a second copy.
					    		cids.add(currentB.getCid());
					    		
					    		RelativeLayout.LayoutParams imageLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		
				    			ResizableImageView imageView = new ResizableImageView(mContext);
				    			imageView.setLayoutParams(imageLayout);
				    			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
					    		imageView.setPadding(0, 0, 0, 16);
							    // Shown banners stack in list order under the closings banner,
							    // each at full width with 16 px of bottom padding.
							    Glide.with(mActivity).load(currentB.getImage2x()).into(imageView);
				    			
				    			imageView.setOnClickListener(new View.OnClickListener() {
				    			    public void onClick(View v) {
						    			// Same click rules as the closings banner: a module first,
						    			// then the link with the type, module or "Closing"
						    			// tracking suffix.
						    			if (!currentB.getModule().equals("")) {
						    				List<ButtonSetup> buttonSetups = MainAppDelegate.getDataSource().getButtonsFromTitle(currentB.getModule());
		
						    				for (int i = 0; i < buttonSetups.size(); i++) {
								    			if (i == 0) {
	
									    			ActionHandler buttonActionHandler = new ActionHandler(mContext);
									    			Intent intent = buttonActionHandler.getSingleIntent(buttonSetups.get(i).getAction(), buttonSetups.get(i).getTitle(), buttonSetups.get(i).getData(), buttonSetups.get(i).getExtra(), "", buttonSetups.get(i).getAdZone(), trackerString + "/" + buttonSetups.get(i).getTitle(), false);
									    			startActivity(intent);
								    			}
						    				}
						    			} else if (!currentB.getLink().equals("")) {
					    					ActionHandler actionHandler = new ActionHandler(mContext);
					    					String bannerTracker;
					    					if (!currentB.getType().isEmpty()) {
										    	bannerTracker = trackerString + "/" + currentB.getType();
					    					} else if (!currentB.getModule().isEmpty()) {
										    	bannerTracker = trackerString + "/" + currentB.getModule();
					    					} else {
										    	bannerTracker = trackerString + "/Closing";
					    					}
					    					Intent intent = actionHandler.getSingleIntent("action_get_url", "", currentB.getLink(), "", "", defaultAdzone, bannerTracker, false);
					    					startActivity(intent);
						    			}
				    			    }
				    			});
				    			mainLayout.addView(imageView);
			    		    }
			    		}
		    		}
	    		}
			}
    	}

    	// Asks OneSignal for this device's tags. The reply arrives later and decides whether the
    	// notification popup appears.
    	getTags();
    }

    @Override
    public void closeOptionsMenu() {
    	// Routes the framework's close-options-menu request to the base class's closeNavigation.
    	closeNavigation();
    }

	/**
	 * Builds the phone grid from the stored home buttons. The first button becomes a full-width
	 * tile and the rest pair up two per row, each with an image (or the weather tile) and a
	 * caption bar. onResume calls it once; startWxDownload later fills whichever tile carries the
	 * "weather_tile" tag.
	 */
	@SuppressLint("NewApi")
	private void createLayout(LinearLayout mainLayout){
		
		// headlinesAdded and weatherAdded limit the special headline image and the live weather
		// tile to the first matching button. row is true while the current row still has its right
		// slot open.
		boolean headlinesAdded = false, weatherAdded = false;
		int count = 0;
		boolean row = false;
		final List<HomeButton> homeButtons = MainAppDelegate.getDataSource().getAllHomeButtons();

		//Get Screen Resolution
    	Display display = getWindowManager().getDefaultDisplay();
    	DisplayMetrics metrics = new DisplayMetrics();
    	display.getMetrics(metrics);

    	//Determine Heights and Margins
    	int sideWidth = (metrics.widthPixels)/2;
    	// Heights use 16:9 with integer division. A 1080 px wide screen gives sideWidth 540,
    	// tileHeight 303 and largeTileHeight 607.
    	int tileHeight = sideWidth*9/16;
    	int largeTileHeight = (metrics.widthPixels)*9/16;
    	
		for (int i=0; i<homeButtons.size(); i++) {
			boolean breaking = false;
			final HomeButton homeButton = homeButtons.get(i);
			String title = homeButton.getTitle();
			
			LinearLayout rowLayout;
			final ImageView imageView;
			TextView caption;
			LinearLayout bannersLayout;
			
			RelativeLayout imageContainer = new RelativeLayout(mContext);
			RelativeLayout.LayoutParams imageContainerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			imageContainer.setLayoutParams(imageContainerParams);
			
			// Each tile takes weight 1 of its row's weightSum of 2, so it gets half the width. The
			// left tile has an 8 px right margin and the right tile an 8 px left margin, leaving a
			// 16 px gutter between them.
			LinearLayout.LayoutParams bannersParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
			if (row) {
				bannersParams.setMargins(8, 0, 0, 0);
			} else {
				bannersParams.setMargins(0, 0, 8, 0);
			}
			bannersLayout = new LinearLayout(mContext);
			bannersLayout.setOrientation(LinearLayout.VERTICAL);
			bannersLayout.setLayoutParams(bannersParams);
			
			RelativeLayout.LayoutParams imageParams;
			
			// Any of the four weather actions counts. Only the first one becomes the live weather
			// tile; later ones are ordinary image tiles.
			if (homeButton.getAction().equals("action_weather_currents") || homeButton.getAction().equals("action_weather_currents_only") || homeButton.getAction().equals("action_hourly_forecast") || homeButton.getAction().equals("action_daily_forecast")) {
				if (!weatherAdded) {
					imageParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, largeTileHeight);
				
					// The weather tile is large only when it is the very first button, which also
					// switches updateWeatherView to the large style.
					if (i == 0) {
						showingLargeWx = true;
					} else {
						imageParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, tileHeight);
					}
					
					RelativeLayout weatherTile = new RelativeLayout(mContext);
					weatherTile.setLayoutParams(imageParams);
					weatherTile.setBackgroundColor(Color.LTGRAY);
					// startWxDownload and updateWeatherView find the tile and its spinner by these
					// two tags.
					weatherTile.setTag("weather_tile");
					// getIdentifier looks the drawable up by name at run time. The gradient
					// background replaces the light gray color set just before.
					int resourceId = getResources().getIdentifier("wx_background_gradient", "drawable", getPackageName());
					weatherTile.setBackground(ContextCompat.getDrawable(this, resourceId));
					ProgressBar pBar = new ProgressBar(mContext, null, android.R.attr.progressBarStyle);
					RelativeLayout.LayoutParams layoutparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					layoutparams.addRule(RelativeLayout.CENTER_IN_PARENT);
					pBar.setLayoutParams(layoutparams);
					pBar.setTag("weather_tile_progress");

					weatherTile.addView(pBar);

					weatherTile.setOnClickListener(new View.OnClickListener() {
						@SuppressLint("InlinedApi")
						public void onClick(View v) {
							// The destination is built at click time from the data source's title
							// for this button and the button itself.
							String mButtonTitle = MainAppDelegate.getDataSource().getHomeButtonTitle(homeButton.getTitle());
			
							ActionHandler homeActionHandler = new ActionHandler(mContext);
							Intent intent = homeActionHandler.getHomeAction(homeButton, mButtonTitle, trackerString);
							startActivity(intent);
						}
					});
				
					imageContainer.addView(weatherTile);
					weatherAdded = true;
				} else {
					imageParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, tileHeight);
					imageView = new ImageView(mContext);
					imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
					imageView.setLayoutParams(imageParams);
					imageView.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							String mButtonTitle = MainAppDelegate.getDataSource().getHomeButtonTitle(homeButton.getTitle());
			
							ActionHandler homeActionHandler = new ActionHandler(mContext);
							Intent intent = homeActionHandler.getHomeAction(homeButton, mButtonTitle, trackerString);
							startActivity(intent);
						}
					});
					
					// Only the first headlines button reads home_news_image, stored as
					// "flag|imageUrl". A value like "true|" followed by a URL marks the tile as
					// breaking and loads that URL. With fewer than two parts, the button's own
					// image is used and no breaking badge appears.
					if ((homeButton.getAction().equals("action_headlines") || homeButton.getAction().equals("action_arc_headlines")) && !headlinesAdded) {
						String[] images = sharedPrefs.getString("home_news_image", "").split("\\|");
		                if (images.length > 1) {
		                	breaking = images[0].equals("true");

		                    Glide.with(this.mActivity).load(Uri.parse(images[1]))
		                            .apply(new RequestOptions().placeholder(R.drawable.default_thumb))
		                            .into(imageView);
		                } else {
		                	breaking = false;

		                    Uri uri = Uri.parse(homeButton.getImage());

		                    Glide.with(this.mActivity).load(uri)
									.apply(new RequestOptions().placeholder(R.drawable.default_thumb))
									.into(imageView);
		                }
		                headlinesAdded = true;
					} else {
	                    // Every other button loads its own image URL, with surrounding whitespace
	                    // trimmed.
	                    Uri uri = Uri.parse(homeButton.getImage().trim());
	
	                    Glide.with(this.mActivity).load(uri)
								.apply(new RequestOptions().placeholder(R.drawable.default_thumb))
								.into(imageView);
					}
	
					imageContainer.addView(imageView);
				}
			} else {
				// Non-weather buttons are drawn large only at index 0.
				imageParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, i == 0 ? largeTileHeight : tileHeight);
				
				imageView = new ImageView(mContext);
				imageView.setLayoutParams(imageParams);
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				imageView.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						String mButtonTitle = MainAppDelegate.getDataSource().getHomeButtonTitle(homeButton.getTitle());
			
						ActionHandler homeActionHandler = new ActionHandler(mContext);
						Intent intent = homeActionHandler.getHomeAction(homeButton, mButtonTitle, trackerString);
						startActivity(intent);
					}
				});
				
				if ((homeButton.getAction().equals("action_headlines") || homeButton.getAction().equals("action_arc_headlines")) && !headlinesAdded) {
					String[] images = sharedPrefs.getString("home_news_image", "").split("\\|");
                	if (images.length > 1) {
                        breaking = images[0].equals("true");

                        Glide.with(mActivity).load(Uri.parse(images[1]))
								.apply(new RequestOptions().placeholder(R.drawable.default_thumb))
								.into(imageView);
                	} else {
                        breaking = false;

                        Uri uri = Uri.parse(homeButton.getImage());

                        Glide.with(mActivity).load(uri)
								.apply(new RequestOptions().placeholder(R.drawable.default_thumb))
								.into(imageView);
                	}
                    headlinesAdded = true;
				} else {
                    Uri uri = Uri.parse(homeButton.getImage().trim());

                    Glide.with(mActivity).load(uri)
                            .apply(new RequestOptions().placeholder(R.drawable.default_thumb))
                            .into(imageView);
				}
				
				imageContainer.addView(imageView);
			}
			
			// The caption sits at the bottom left inside a full-width bar. The bar's color
			// #88000000 is black with alpha 0x88, about half opaque, so the image shows through
			// under the text.
			caption = new TextView(mContext);
			caption.setText(title);
			RelativeLayout.LayoutParams textLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			textLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			textLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			caption.setPadding(4, 0, 0, 0);
			caption.setLayoutParams(textLayoutParams);
			caption.setTextSize(16);
			caption.setTextColor(Color.WHITE);
			
			RelativeLayout bottomTextView = new RelativeLayout(mContext);
			RelativeLayout.LayoutParams bottomTextParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			bottomTextParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			bottomTextView.setLayoutParams(bottomTextParams);
			bottomTextView.setBackgroundColor(Color.parseColor("#88000000"));
			bottomTextView.addView(caption);

	        // Places the breaking badge in the tile's top right corner. The drawable is looked up
	        // by name, like the weather gradient.
	        if (breaking) {
	            RelativeLayout.LayoutParams bannerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	            bannerParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
	            bannerParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
	            
	            ImageView imageView2 = new ImageView(mContext);
	            int resId = getResources().getIdentifier("breaking_banner", "drawable", getPackageName());
	            imageView2.setImageDrawable(ContextCompat.getDrawable(mContext, resId));
	            imageView2.setLayoutParams(bannerParams);
	            imageContainer.addView(imageView2);
	        }

	        // The caption bar is added after the image and badge, so it draws above them inside
	        // the RelativeLayout.
	        imageContainer.addView(bottomTextView);

			// Large Tile
			if (i==0) {
				mainLayout.addView(imageContainer);
			} else {
				bannersLayout.addView(imageContainer);
				// After the large tile, buttons pair up. An odd index opens a row tagged "row"
				// plus its index, and the next even index finds that row by the tag for i-1:
				// buttons 1 and 2 share "row1", 3 and 4 share "row3". A lone last button leaves
				// its row half filled.
				if (row) {
					rowLayout = mainLayout.findViewWithTag("row" + (i-1));
					if (rowLayout != null) {
						rowLayout.addView(bannersLayout);
					}
					row = false;
				} else {
					rowLayout = new LinearLayout(mContext);
					rowLayout.setWeightSum(2);
					rowLayout.setOrientation(LinearLayout.HORIZONTAL);
					LinearLayout.LayoutParams rowLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					
					rowLP.setMargins(0, 16, 0, 0);
					rowLayout.setLayoutParams(rowLP);
					rowLayout.setTag("row"+(i));
					rowLayout.addView(bannersLayout);
					mainLayout.addView(rowLayout);
					
					row = true;
				}
			}
			count++;
		}

		// count always ends equal to homeButtons.size(), so this compares the stored buttons
		// against masterButtonCount (default 0). Any mismatch offers Retry, which restarts
		// SplashScreen and closes this screen. With no buttons and no stored count, no dialog
		// appears.
		int buttonCount = sharedPrefs.getInt("masterButtonCount", 0);
		if (count != buttonCount) {
	    	// Skipped when the activity is finishing or already destroyed, since a dialog needs a
	    	// live window.
	    	if (mActivity != null && !mActivity.isFinishing() && !mActivity.isDestroyed()) {
				AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
	    		builder.setTitle("Error");
	    		builder.setMessage("There was an issue displaying all required information.");
	    		builder.setNeutralButton("Retry", new DialogInterface.OnClickListener() {
	        	   public void onClick(DialogInterface dialog, int which) {
	        		   Intent intent = new Intent(MainActivity.this, SplashScreen.class);
	        		   startActivity(intent);
	        		   finish();
	        	   }
		    	});
	        	
	    		issueLoadingAlertDialog = builder.show();
	    	}
		}
	}
	
	/**
	 * Builds the non-phone layout. There is no full-width first tile: every button, including
	 * index 0, goes into a two-column row, every tile uses the half-width 16:9 height, and
	 * captions are larger and wrap to two lines. Each weather-action button gets its own tile
	 * tagged "weather_tile" and turns on the large weather style.
	 */
	@SuppressLint("NewApi")
	private void createLayoutLand(LinearLayout mainLayout){
		
		int count = 0;
		boolean row = false;
		final List<HomeButton> homeButtons = MainAppDelegate.getDataSource().getAllHomeButtons();

		//Get Screen Resolution
    	Display display = getWindowManager().getDefaultDisplay();
    	DisplayMetrics metrics = new DisplayMetrics();
    	display.getMetrics(metrics);

    	//Determine Heights and Margins
    	int sideWidth = (metrics.widthPixels)/2;
    	// For example, a 1920 px wide screen gives sideWidth 960 and tileHeight 540.
    	int tileHeight = sideWidth*9/16;
    	
		for (int i=0; i<homeButtons.size(); i++) {
			boolean breaking = false;
			final HomeButton homeButton = homeButtons.get(i);
			String title = homeButton.getTitle();
			
			LinearLayout rowLayout;
			final ImageView imageView;
			TextView caption;
			LinearLayout bannersLayout;
			
			RelativeLayout imageContainer = new RelativeLayout(mContext);
			RelativeLayout.LayoutParams imageContainerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			imageContainer.setLayoutParams(imageContainerParams);
			
			LinearLayout.LayoutParams bannersParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
			if (row) {
				bannersParams.setMargins(8, 0, 0, 0);
			} else {
				bannersParams.setMargins(0, 0, 8, 0);
			}
			bannersLayout = new LinearLayout(mContext);
			bannersLayout.setOrientation(LinearLayout.VERTICAL);
			bannersLayout.setLayoutParams(bannersParams);
			
			if (homeButton.getAction().equals("action_weather_currents") || homeButton.getAction().equals("action_weather_currents_only") || homeButton.getAction().equals("action_hourly_forecast") || homeButton.getAction().equals("action_daily_forecast")) {
				showingLargeWx = true;
				RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, tileHeight);
				
				RelativeLayout weatherTile = new RelativeLayout(mContext);
				weatherTile.setLayoutParams(imageParams);
				weatherTile.setTag("weather_tile");
				int resourceId = getResources().getIdentifier("wx_background_gradient", "drawable", getPackageName());
				weatherTile.setBackground(ContextCompat.getDrawable(mContext, resourceId));
				ProgressBar pBar = new ProgressBar(mContext, null, android.R.attr.progressBarStyle);
				RelativeLayout.LayoutParams layoutparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				layoutparams.addRule(RelativeLayout.CENTER_IN_PARENT);
				pBar.setLayoutParams(layoutparams);
				pBar.setTag("weather_tile_progress");

				weatherTile.addView(pBar);

				weatherTile.setOnClickListener(new View.OnClickListener() {
					@SuppressLint("InlinedApi")
					public void onClick(View v) {
						String mButtonTitle = MainAppDelegate.getDataSource().getHomeButtonTitle(homeButton.getTitle());
		
						ActionHandler homeActionHandler = new ActionHandler(mContext);
						Intent intent = homeActionHandler.getHomeAction(homeButton, mButtonTitle, trackerString);
						startActivity(intent);
					}
				});
			
				imageContainer.addView(weatherTile);
			} else {
				RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, tileHeight);
				// The image from home_news_image applies only when a headlines or pwa-headlines
				// button comes first. In any other position such a button loads its own image.
				if ((homeButton.getAction().equals("action_headlines") || homeButton.getAction().equals("action_pwa_headlines")) && i==0) {
					imageView = new ImageView(mContext);
					imageView.setLayoutParams(imageParams);
					imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
					imageView.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							String mButtonTitle = MainAppDelegate.getDataSource().getHomeButtonTitle(homeButton.getTitle());
			
							ActionHandler homeActionHandler = new ActionHandler(mContext);
							Intent intent = homeActionHandler.getHomeAction(homeButton, mButtonTitle, trackerString);
							startActivity(intent);
						}
					});
					
					if (homeButton.getAction().equals("action_headlines") || homeButton.getAction().equals("action_pwa_headlines")) {
						// Same "flag|imageUrl" format as the phone layout. With fewer than two
						// parts, the button's own image loads and there is no breaking badge.
						String[] images = sharedPrefs.getString("home_news_image", "").split("\\|");
		                	if (images.length > 1) {
		                		title = homeButton.getTitle();

			                	breaking = images[0].equals("true");
			
			                    Glide.with(mActivity).load(images[1])
											.apply(new RequestOptions().placeholder(R.drawable.default_thumb))
											.into(imageView);
			
		                	} else {
			                    Glide.with(mActivity).load(homeButton.getImage())
											.apply(new RequestOptions().placeholder(R.drawable.default_thumb))
											.into(imageView);
		                	}
					} else {
	                    Glide.with(mActivity).load(homeButton.getImage())
								.apply(new RequestOptions().placeholder(R.drawable.default_thumb))
								.into(imageView);
					}
					
					imageContainer.addView(imageView);
				} else {
					imageView = new ImageView(mContext);
					imageView.setLayoutParams(imageParams);
					imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
					imageView.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							String mButtonTitle = MainAppDelegate.getDataSource().getHomeButtonTitle(homeButton.getTitle());
			
							ActionHandler homeActionHandler = new ActionHandler(MainActivity.this);
							Intent intent = homeActionHandler.getHomeAction(homeButton, mButtonTitle, trackerString);
							startActivity(intent);
						}
					});
					
					Uri uri = Uri.parse(homeButton.getImage());

					Glide.with(mActivity).load(uri).apply(new RequestOptions().placeholder(R.drawable.default_thumb)).into(imageView);
					
					imageContainer.addView(imageView);
				}
			}
			
			caption = new TextView(mContext);
			caption.setText(title);
			caption.setMaxLines(2);
			RelativeLayout.LayoutParams textLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			textLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			textLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			caption.setPadding(4, 0, 0, 0);
			caption.setLayoutParams(textLayoutParams);
			// Captions are 30 sp, capped at two lines, so long titles wrap before they are cut
			// off.
			caption.setTextSize(30);
			caption.setTextColor(Color.WHITE);
			
			RelativeLayout bottomTextView = new RelativeLayout(mContext);
			RelativeLayout.LayoutParams bottomTextParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			bottomTextParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			bottomTextView.setLayoutParams(bottomTextParams);
			bottomTextView.setBackgroundColor(Color.parseColor("#88000000"));
			bottomTextView.addView(caption);

	        imageContainer.addView(bottomTextView);

	        // Here the badge is added after the caption bar, so it draws above the bar.
	        if (breaking) {
	            RelativeLayout.LayoutParams bannerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	            bannerParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
	            bannerParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
	            
	            ImageView imageView2 = new ImageView(mContext);
	            int resId = getResources().getIdentifier("breaking_banner", "drawable", getPackageName());
	            imageView2.setImageDrawable(ContextCompat.getDrawable(mContext, resId));
	            imageView2.setLayoutParams(bannerParams);
	            imageContainer.addView(imageView2);
	        }
	        
			bannersLayout.addView(imageContainer);
			// Pairing starts at index 0: buttons 0 and 1 share "row0", 2 and 3 share "row2", and
			// only rows after the first get a 16 px top margin.
			if (row) {
				rowLayout = mainLayout.findViewWithTag("row" + (i-1));
				if (rowLayout != null) {
					rowLayout.addView(bannersLayout);
				}
				row = false;
			} else {
				rowLayout = new LinearLayout(mContext);
				rowLayout.setWeightSum(2);
				rowLayout.setOrientation(LinearLayout.HORIZONTAL);
				LinearLayout.LayoutParams rowLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				
				if (i>0) {
					rowLP.setMargins(0, 16, 0, 0);
				}
				rowLayout.setLayoutParams(rowLP);
				rowLayout.setTag("row"+(i));
				rowLayout.addView(bannersLayout);
				mainLayout.addView(rowLayout);
				
				row = true;
			}
			count++;
		}

		// Same button-count check and Retry dialog as in createLayout.
		int buttonCount = sharedPrefs.getInt("masterButtonCount", 0);
		if (count != buttonCount) {
	    	if (mActivity != null && !mActivity.isFinishing() && !mActivity.isDestroyed()) {
				AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
	    		builder.setTitle("Error");
	    		builder.setMessage("There was an issue displaying all required information.");
	    		builder.setNeutralButton("Retry", new DialogInterface.OnClickListener() {
	        	   public void onClick(DialogInterface dialog, int which) {
	        		   Intent intent = new Intent(MainActivity.this, SplashScreen.class);
	        		   startActivity(intent);
	        		   finish();
	        	   }
		    	});
	    	
	    		issueLoadingAlertDialog = builder.show();
	    	}
		}
	}

	/**
	 * Runs on the UI thread from the getTags callback. It keeps trying until one popup has
	 * actually been shown. Stations for which checkIfNonWeatherStation is false get the
	 * notification-choice dialog, which needs tags; the "GHD" build gets a welcome note, shown
	 * only while the window is visible.
	 */
	private void showNotificationPopupIfNeeded() {
		if (!sharedPrefs.getBoolean("noti_popup_shown1", false)) {
			boolean popupShown = false;
			if (!checkIfNonWeatherStation(getString(R.string.call_letters))) {
				// tagsObject is null when OneSignal returned no tags. getTags then sends News=true
				// and no dialog appears, so the popup waits for a later call made once tags exist.
				if (tagsObject != null) {
					if (mActivity != null && !mActivity.isFinishing() && !mActivity.isDestroyed()) {
						AlertDialog.Builder builder = new AlertDialog.Builder(this);
						builder.setTitle("Select Notifications");
						final CharSequence[] items = {"Breaking News", "Trending", "Live Reminders", "Sports"};
						// dbItems[i] is the tag key behind items[i]. Both arrays must keep the
						// same order as the checkedItems indexes set below.
						final String[] dbItems = {"News", "General", "Live", "Sports"};

						final boolean[] checkedItems = new boolean[items.length];

						try {
							// Tag values are strings, so only the text "true" pre-checks an item.
							// A missing key leaves the item unchecked.
							if (tagsObject.has("News"))	{
								if (tagsObject.getString("News").equals("true")) {
									checkedItems[0] = true;
								}
							}

							if (!checkIfNonWeatherStation(getString(R.string.call_letters))) {
								if (tagsObject.has("General"))	{
									if (tagsObject.getString("General").equals("true")) {
										checkedItems[1] = true;
									}
								}
								if (tagsObject.has("Live"))	{
									if (tagsObject.getString("Live").equals("true")) {
										checkedItems[2] = true;
									}
								}
								if (tagsObject.has("Sports"))	{
									if (tagsObject.getString("Sports").equals("true")) {
										checkedItems[3] = true;
									}
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}

						// Each tick or untick is sent to OneSignal at once as "true" or "false";
						// Done only closes the dialog.
						builder.setMultiChoiceItems(items, checkedItems, new DialogInterface.OnMultiChoiceClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int which, boolean isChecked) {
								if (isChecked) {
									OneSignal.sendTag(dbItems[which], "true");
								} else {
									OneSignal.sendTag(dbItems[which], "false");
								}
							}
						});

						builder.setNegativeButton("Done", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});

						final AlertDialog dialog = builder.create();
						dialog.show();
						popupShown = true;
					}
				}
			} else {
				if (getString(R.string.call_letters).equals("GHD")) {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle("Welcome to Bridging the Great Health Divide");
					builder.setMessage("Tap the location icon above to select your closest location for local stories.");

					if (getWindow().getDecorView().isShown()) {
						AlertDialog dialog = builder.create();
						dialog.show();
						popupShown = true;
					}
				}
			}

			SharedPreferences.Editor editor = sharedPrefs.edit();
			// Saved once a popup was shown, so one that couldn't show yet comes on a later call.
			editor.putBoolean("noti_popup_shown1", popupShown);
			editor.apply();
		}
	}

	/**
	 * Refreshes the weather tile if this layout has one. It clears the tile, then either draws
	 * from the cached currents or shows a spinner and starts DownloadWeatherTask, whose completion
	 * leads to updateWeatherView.
	 */
	private void startWxDownload(LinearLayout mainLayout) {
		if(mainLayout.findViewWithTag("weather_tile") != null) {
			RelativeLayout weatherTile = mainLayout.findViewWithTag("weather_tile");
			// Clearing first removes the previous spinner, text and alert icon, so each refresh
			// redraws from scratch.
			weatherTile.removeAllViews();

			// The size check also forces a download when the cache is empty, even if the timestamp
			// is recent.
			if ((System.currentTimeMillis() - sharedPrefs.getLong("wx_updated_timestamp", 0)) <= 600000 && currents.size() >= 1) { // reuse cached weather if it was updated within the last 10 minutes
				updateWeatherView();
			} else {
				int resourceId = getResources().getIdentifier("wx_background_gradient", "drawable", getPackageName());
				weatherTile.setBackground(ContextCompat.getDrawable(mContext, resourceId));

				ProgressBar pBar = new ProgressBar(mContext, null, android.R.attr.progressBarStyle);
				RelativeLayout.LayoutParams layoutparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				layoutparams.addRule(RelativeLayout.CENTER_IN_PARENT);
				pBar.setLayoutParams(layoutparams);
				pBar.setTag("weather_tile_progress");
				weatherTile.addView(pBar);

				// Execute the download of updated weather data
				new DownloadWeatherTask(this).execute(locations.get(0).getZip());
			}
		}
	}

	private void updateWeatherView() {
		boolean celsius = sharedPrefs.getBoolean("celsiusEnabled", false);
		LinearLayout mainLayout = findViewById(R.id.main_layout);
		if(currents.size() > 0) { //make sure the list has something in it
			RelativeLayout weatherTile = mainLayout.findViewWithTag("weather_tile");
			ProgressBar progressBar = weatherTile.findViewWithTag("weather_tile_progress");
			if (progressBar != null) {
				progressBar.setVisibility(View.GONE);
			}

			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
			LinearLayout innerLayout = new LinearLayout(mContext);
			innerLayout.setOrientation(LinearLayout.VERTICAL);
			innerLayout.setPadding(10, 4, 10, 4);
			innerLayout.setLayoutParams(params);
			innerLayout.setWeightSum(5);

			float locationTextSize;
			float tempTextSize;
			// Large style uses 24 sp location and 48 sp temperature text and adds a high/low line;
			// the small style uses 18 sp and 30 sp.
			if (showingLargeWx) {
				locationTextSize = 24;
				tempTextSize = 48;
			} else {
				locationTextSize = 18;
				tempTextSize = 30;
			}

			LinearLayout.LayoutParams locationTextlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.4f);
			TextView locationText = new TextView(mContext);
			locationText.setMaxLines(1);
			locationText.setLayoutParams(locationTextlp);
			locationText.setTextColor(Color.WHITE);
			locationText.setTextSize(locationTextSize);
			innerLayout.addView(locationText);

			// Container for Temp and Weather Icon
			LinearLayout.LayoutParams tempContainerLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 3.6f);
			LinearLayout tempContainerLayout = new LinearLayout(mContext);
			tempContainerLayout.setOrientation(LinearLayout.HORIZONTAL);
			tempContainerLayout.setLayoutParams(tempContainerLP);
			tempContainerLayout.setWeightSum(2);

			//	Temp/Hi/Lo Container Layout
			LinearLayout.LayoutParams mainTempLP = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);

			LinearLayout tempLayout = new LinearLayout(mContext);
			tempLayout.setOrientation(LinearLayout.VERTICAL);
			tempLayout.setLayoutParams(mainTempLP);

			// Today Temp
			LinearLayout.LayoutParams tempTextlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			TextView temperatureText = new TextView(mContext);
			temperatureText.setMaxLines(1);
			temperatureText.setLayoutParams(tempTextlp);
			temperatureText.setTextColor(Color.WHITE);
			temperatureText.setTypeface(null, Typeface.BOLD);
			temperatureText.setTextSize(tempTextSize);
			temperatureText.setGravity(Gravity.END);
			tempLayout.addView(temperatureText);

			tempContainerLayout.addView(tempLayout);

			// Alert Icon Layout
			RelativeLayout.LayoutParams iconTextlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			iconTextlp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			iconTextlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

			innerLayout.addView(tempContainerLayout);

			weatherTile.addView(innerLayout);

			//show the alert icon when a weather alert has been saved in our prefs
			if (!sharedPrefs.getString("weather_alert","").equals("")) {
				int resId = getResources().getIdentifier("wx_alert", "drawable", getPackageName());
				ImageView alertIcon = new ImageView(mContext);
				alertIcon.setImageDrawable(ContextCompat.getDrawable(mContext, resId));
				alertIcon.setLayoutParams(iconTextlp);
				alertIcon.setPadding(8,8,8,8);
				weatherTile.addView(alertIcon);
			}

			// Replaces the gradient with a flat color chosen by getWeatherBackgroundColor from the
			// icon code.
			weatherTile.setBackgroundColor(getWeatherBackgroundColor(currents.get(0).get_icon_code())); //change tile background color to match weather state
			locationText.setText(currents.get(0).get_location());
			// celsiusEnabled chooses the Celsius field. Either value is shown as the stored string
			// followed by a degree sign and the unit letter.
			if (celsius) {
				temperatureText.setText(String.format("%s\u00B0C", currents.get(0).get_temperatureC()));
			} else {
				temperatureText.setText(String.format("%s\u00B0F", currents.get(0).get_temperature()));
			}

			//Get Icon ID for current weather state and set image on layout
			int resId = getResources().getIdentifier("drawable/wx1_" + currents.get(0).get_icon_code(), "drawable", getPackageName());
			ImageView icon = new ImageView(mContext);
			icon.setImageDrawable(ContextCompat.getDrawable(mContext, resId));
			LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
			icon.setLayoutParams(iconParams);
			icon.setPadding(8,8,8,8);
			tempContainerLayout.addView(icon);

			if (showingLargeWx) {
				// Built from the 24-hour max and min fields, separated by " | ".
				String hiLowString = currents.get(0).get_twenty_four_hour_max() + "\u00B0F | " + currents.get(0).get_twenty_four_hour_min() + "\u00B0F";

				TextView hiLoText = new TextView(mContext);
				hiLoText.setMaxLines(1);
				hiLoText.setLayoutParams(tempTextlp);
				hiLoText.setTextColor(Color.WHITE);
				hiLoText.setText(hiLowString);
				hiLoText.setTextSize(18);
				hiLoText.setGravity(Gravity.END);
				tempLayout.addView(hiLoText);
			}
		} else {
			// The download brought no current conditions: the spinner stops, and the next resume downloads again.
			View progressBar = mainLayout.findViewWithTag("weather_tile_progress");
			if (progressBar != null) {
				progressBar.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The "GHD" build inflates its own menu. The search item is then looked up in whichever
		// menu was inflated.
		if (getString(R.string.call_letters).equals("GHD")) {
			getMenuInflater().inflate(R.menu.home_ghd, menu);
		} else {
			getMenuInflater().inflate(R.menu.home, menu);
		}

		MenuItem searchItem = menu.findItem(R.id.action_search);
		final SearchView searchView = (SearchView) searchItem.getActionView();
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				// Hides the soft keyboard before another screen opens.
				InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm != null) {
					imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
				}
				String queryString = query.trim();
				// Percent-encodes everything except unreserved characters and spaces, then turns
				// spaces into "+". For example, "storm warning" becomes "storm+warning" and "a&b"
				// becomes "a%26b".
				queryString = Uri.encode(queryString, " ").replace(" ", "+");
				ActionHandler actionHandler = new ActionHandler(mContext);
				// A configured search_url takes priority. The result URL is search_url, then the
				// query, then "/1/".
				if (!sharedPrefs.getString("search_url","").equals("")) {
					Intent intent = actionHandler.getSingleIntent("action_get_url", queryString, sharedPrefs.getString("search_url","") + queryString + "/1/", "false", "Search", defaultAdzone, "", false);
					startActivity(intent);
				} else {
					String actionName;
					// Without a search_url, when using_arc_headlines is false the query itself
					// goes to the headlines action. Otherwise the query is turned into a feed URL
					// that matches the phrase, wrapped in %22 quotes, against published story
					// headlines for the station's site.
					if (!sharedPrefs.getBoolean("using_arc_headlines", true)) {
						actionName = "action_headlines";
					} else {
						queryString = "https://api.news.example/feeds/ans/?query=type:story+AND+revision.published:true+AND+headlines.basic:%22" + queryString + "%22&website=" + getString(R.string.call_letters).toLowerCase();
						actionName = "action_arc_headlines";
					}

					Intent intent = actionHandler.getSingleIntent(actionName, "Search Results", queryString, "true", "",  defaultAdzone, trackerString, false);
					startActivity(intent);
				}
				// Returning false leaves SearchView's own submit handling in place after the
				// results screen is started.
				return false;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				return false;
			}
		});
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.menu_refresh) {
			return true;
		} else if (id == R.id.menu_settings) {
			Intent intent = new Intent(this, SettingsActivity.class);
			// Settings and inbox both open with request code 1.
			startActivityForResult(intent, 1);
			return true;
		} else if (id == R.id.menu_inbox) {
			Intent intent = new Intent(this, InboxView.class);
			startActivityForResult(intent, 1);
			return true;
		} else if(id == R.id.location_picker) {
			// Builds the location chooser. Index 0 is "National", followed by one entry per cached
			// branding, so spinner position p maps to ghdJson entry p-1.
			JSONArray branding = retrieveCachedGHDJson();
			final List<String> brands = new ArrayList<>();
			brands.add("National");
			for (int i=0; i< branding.length(); i++) {
				try {
					brands.add(branding.getJSONObject(i).optString("branding"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			final JSONArray ghdJson = branding;
			// select_dialog_item is the platform's list-row layout, used for each brand name.
			ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(this, android.R.layout.select_dialog_item, brands);

			final Spinner spinner = new Spinner(this);
			spinner.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			spinner.setAdapter(spinnerAdapter);
			spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					// Each selection writes the four GHD_ preferences. "National" restores the
					// stored default collection id (or the fallback given here), the id
					// "health-divide" and a null redirect URI.
					if (position == 0) {
						sharedPrefs.edit().putString("GHD_sectionId", sharedPrefs.getString("GHD_defaultCollection","XSJK7IY2YNA2LP777OD7IPBW2U")).apply();
						sharedPrefs.edit().putString("GHD_id", "health-divide").apply();
						sharedPrefs.edit().putString("GHD_branding", "National").apply();
						sharedPrefs.edit().putString("GHD_redirectUri", null).apply();
					} else {
						try {
							// For example, position 2 copies sectionId, _id, branding and
							// redirectUri from ghdJson[1]; optString turns a missing field into an
							// empty string.
							sharedPrefs.edit().putString("GHD_sectionId", ghdJson.getJSONObject(position - 1).optString("sectionId")).apply();
							sharedPrefs.edit().putString("GHD_id", ghdJson.getJSONObject(position - 1).optString("_id")).apply();
							sharedPrefs.edit().putString("GHD_branding", ghdJson.getJSONObject(position - 1).optString("branding")).apply();
							sharedPrefs.edit().putString("GHD_redirectUri", ghdJson.getJSONObject(position - 1).optString("redirectUri")).apply();
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) { }
			});

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Welcome to Bridging the Great Health Divide");
			builder.setMessage("Select your closest location for local stories.");
			// OK only closes the dialog. setCancelable(false) stops the back key or an outside tap
			// from closing it.
			builder.setNeutralButton("OK", (dialog, which) -> { });

			builder.setCancelable(false);
			// Given a null listener here; the real one is attached after show.
			builder.setPositiveButton("Use My Location", null);

			builder.setView(spinner);

			// The dialog is created only while the decor view is on screen.
			if (getWindow().getDecorView().isShown()) {
				AlertDialog dialog = builder.create();
				dialog.show();

				// Preselects the saved branding without animation. An unknown value leaves the
				// first entry, "National", selected.
				for (int i=0; i<brands.size(); i++) {
					if (sharedPrefs.getString("GHD_branding", "National").equals(brands.get(i))) {
						spinner.setSelection(i, false);
					}
				}

				// Attached after show, so pressing the button does not close the dialog. It calls
				// findSectionForGHD(true), then moves the spinner to whatever GHD_branding holds
				// afterwards.
				dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
					findSectionForGHD(true);

					for (int i=0; i<brands.size(); i++) {
						if (sharedPrefs.getString("GHD_branding", "National").equals(brands.get(i))) {
							spinner.setSelection(i, true);
						}
					}

				});
			}
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
    
    @Override
    protected void onPause() {
    	super.onPause();
    	// Pauses both ad views and flags the pause for the background tasks. An open loading-error
    	// dialog is dismissed when the screen leaves the foreground.
    	if (publisherAdView != null) publisherAdView.pause();
    	if (headerPublisherAdView != null) headerPublisherAdView.pause();
    	paused = true;
    	if (issueLoadingAlertDialog != null) {
    		issueLoadingAlertDialog.dismiss();
    	}
    }

	@Override
	protected void onResume() {
		super.onResume();

		// Resumes the ads, builds the tiles once per instance, refreshes weather on every resume,
		// then handles a fresh push payload or, when there is none, reports a screen view.
		if (publisherAdView != null) publisherAdView.resume();
		if (headerPublisherAdView != null) headerPublisherAdView.resume();
		paused = false;
		LinearLayout mainLayout = findViewById(R.id.main_layout);

		// device_type "phone" selects createLayout; any other value uses createLayoutLand.
		if (getString(R.string.device_type).equals("phone") && !drewLayoutFlag) {
			drewLayoutFlag = true;
			createLayout(mainLayout);
		} else if (!drewLayoutFlag) {
			drewLayoutFlag = true;
			createLayoutLand(mainLayout);
		}

		startWxDownload(mainLayout);

		// freshPushFlag gates push handling and is cleared at once, so coming back to this screen
		// later does not replay the same push. A resume that takes this branch sends no
		// screen-view hit.
		if (getIntent() != null && getIntent().getExtras() != null && sharedPrefs.getBoolean("freshPushFlag", false)) {
			Bundle extras = getIntent().getExtras();
			sharedPrefs.edit().putBoolean("freshPushFlag", false).apply();

			// Order of priority: an article (sid, url or link), then a menu name mn, then a plain
			// pushText message. Only the first kind present with a non-empty value runs.
			if ((extras.containsKey("sid") && !extras.getString("sid","").equals("")) || (extras.containsKey("url") && !extras.getString("url","").equals("")) || (extras.containsKey("link") && !extras.getString("link","").equals(""))) {
				String urlText = "No Title Found";

				// The title comes from st, then from title, and is "No Title Found" when both are
				// empty.
				if (!extras.getString("st","").equals("")) {
					urlText = extras.getString("st");
				} else if (!extras.getString("title","").equals("")) {
					urlText = extras.getString("title");
				}

				Intent intent = null;
				// With using_arc_headlines false, only sid goes to the slide viewer. Otherwise the
				// first non-empty value of sid, url and link opens as a web page.
				if (!sharedPrefs.getBoolean("using_arc_headlines", true)) {
					intent = new Intent(this, ScreenSlideActivity.class);
					intent.putExtra("startPage", 0);
					intent.putExtra("sid", extras.getString("sid",""));
					intent.putExtra("saved", "true");
					intent.putExtra("container", container);
					intent.putExtra("title", urlText);
					intent.putExtra("adzone", defaultAdzone);
				} else {
					ActionHandler actionHandler = new ActionHandler(mContext);
					intent = actionHandler.getSingleIntent("action_get_url", "WebView from Push", extras.getString("sid","") != null && !extras.getString("sid", "").equals("") ? extras.getString("sid") : extras.getString("url", "") != null && !extras.getString("url", "").equals("") ? extras.getString("url") : extras.getString("link", "") != null && !extras.getString("link", "").equals("") ? extras.getString("link") : "", "false", "", sharedPrefs.getString("default_adzone", ""), trackerString, false);
				}
				// Sets the static flag on SplashScreen and removes sid from this intent before the
				// story opens.
				SplashScreen.pushNotification = true;
				getIntent().removeExtra("sid");
				startActivity(intent);
			} else if (extras.containsKey("mn") && !extras.getString("mn","").equals("")) {
				ActionHandler actionHandler = new ActionHandler(mContext);
				Intent intent;
				if (Objects.requireNonNull(extras.getString("mn")).equals("autoClosings")) {
					intent = actionHandler.getSingleIntent("action_get_url", "Closings", sharedPrefs.getString("domainPrefix","") + "/weather/closings?hideNav=yes", "false", "", sharedPrefs.getString("default_adzone", ""), trackerString,
							false);
					startActivity(intent);
				} else if (Objects.requireNonNull(extras.getString("mn")).equals("autoSevere")) {
					intent = actionHandler.getSingleIntent("action_get_url", "Severe Weather", sharedPrefs.getString("domainPrefix","") + "/weather/alerts?hideNav=yes", "false", "", sharedPrefs.getString("default_adzone", ""), trackerString,
							false);
					startActivity(intent);
				} else if (Objects.requireNonNull(extras.getString("mn")).contains("http://") || Objects.requireNonNull(extras.getString("mn")).contains("https://")) {
					intent = actionHandler.getSingleIntent("action_get_url", "WebView from Push", extras.getString("mn"),
							"false", "",
							sharedPrefs.getString("default_adzone", ""), trackerString, false);
					startActivity(intent);
				} else {
					if (extras.containsKey("mc")) {
						ButtonSetup button = MainAppDelegate.getDataSource().getSingleButtonFromTitleAndContainer(extras.getString("mn",""), extras.getString("mc",""));
						if (button != null) {
							intent = actionHandler.getSingleIntent(button.getAction(), button.getTitle(), button.getData(), button.getExtra(), "",
									button.getAdZone(), trackerString, false);
							startActivity(intent);
						}
					} else {
						ButtonSetup button = MainAppDelegate.getDataSource().getSingleButtonFromTitle(extras.getString("mn"));
						if (button != null) {
							intent = actionHandler.getSingleIntent(button.getAction(), button.getTitle(), button.getData(), button.getExtra(), "",
									button.getAdZone(), trackerString, false);
							startActivity(intent);
						}
					}
				}
				getIntent().removeExtra("mn");
			} else if (extras.containsKey("pushText") && !extras.getString("pushText","").equals("")) {
				// Shows pushTitle and pushText in a dialog that cannot be cancelled. The extra is
				// removed only when the dialog was shown.
				if (mActivity != null && !mActivity.isFinishing() && !mActivity.isDestroyed()) {
				    AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create();

					String title = extras.getString("pushTitle", "Title Not Found");
					String body = extras.getString("pushText", "Message Body Not Found");

				    alertDialog.setTitle(title);
				    alertDialog.setMessage(body);
				    alertDialog.setIcon(R.drawable.ic_launcher);
					alertDialog.setCancelable(false);
				    alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
				            new DialogInterface.OnClickListener() {
				        public void onClick(DialogInterface dialog, int which) {
				            dialog.dismiss();
				        }
				    });

				    alertDialog.show();
					getIntent().removeExtra("pushText");
				}
			}
		} else {
			// Reached when the intent has no extras or freshPushFlag is false.
			MainAppDelegate.getGaTracker().setScreenName(trackerString);
			MainAppDelegate.getGaTracker().send(new HitBuilders.ScreenViewBuilder().build());
		}
	}

    
    @Override
    public void onDestroy() {
		// Each ad view has its children removed before it is destroyed.
		if (publisherAdView != null) {
			publisherAdView.removeAllViews();
			publisherAdView.destroy();
		}
		if (headerPublisherAdView != null) {
			headerPublisherAdView.removeAllViews();
			headerPublisherAdView.destroy();
		}
		// Cleared here so a later onResume on this object would rebuild the tiles.
		drewLayoutFlag = false;


		super.onDestroy();
    }	

	@Override
	public void onStart() {
		super.onStart();
		//Begin Quantcast Measurement
		if(!isAmazonDevice && !fromAmazonStore){
		    String[] labels = {"Stations." + getString(R.string.call_letters)};
			QuantcastClient.activityStart(mContext, mActivity.getString(R.string.quantcast_api_key), null, labels);	
		}
	}
	 
	@Override
	public void onStop() {
		super.onStop();		
		if(!isAmazonDevice && !fromAmazonStore){ QuantcastClient.activityStop(); }
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	public void getTags() {
		// When the device has no tags yet, News=true is sent while tagsObject stays null. The
		// popup check is posted to the UI thread because it builds dialogs.
		OneSignal.getTags(new OneSignal.GetTagsHandler() {
			@Override
			public void tagsAvailable(JSONObject tags) {
				tagsObject = tags;
				if (tags == null) {
					JSONObject dataBody = new JSONObject();
					try {
						dataBody.put("News", "true");
						OneSignal.sendTags(dataBody);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				MainActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showNotificationPopupIfNeeded();
					}
				});
			}

		});
	}

	/**
	 * Downloads weather for every stored location, then reads a detailed forecast feed. The static
	 * flag keeps a second task from starting while one runs. onPostExecute either redraws the tile
	 * directly or chains DownloadWeatherAlertTask.
	 */
	public static class DownloadWeatherTask extends AsyncTask<String, Void, Boolean> {
		/**
		 * Static, so shared by all instances. It is set when doInBackground starts and cleared in
		 * onPostExecute. A task cancelled in onPreExecute never reaches onPostExecute, so it
		 * leaves the flag as it was.
		 */
		private static boolean currentlyDownloadingFlag;
		private WeakReference<MainActivity> activityReference;

		// only retain a weak reference to the activity
		DownloadWeatherTask(MainActivity context) {
			activityReference = new WeakReference<>(context);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Don't allow two weather downloads to run at the same time
			if (currentlyDownloadingFlag) {
				cancel(false);
			}
		}

		// Retrieve weather info for zip codes
		@Override
		protected Boolean doInBackground(String... zipCodes) {
			currentlyDownloadingFlag = true;
			boolean storedWeatherCleared = false;

			// Taken once: the activity may be collected while the task runs.
			MainActivity activity = activityReference.get();
			if (activity != null) {
				if (activity.locations != null) {
					// Locations are fetched in list order. While the activity is paused, or when
					// there is no data source, a location is skipped with no network request.
					for (int l=0; l < activity.locations.size(); l++) {
						String zip;
						if (l >= activity.locations.size()) {
							zip = activity.sharedPrefs.getString("default_zip_code", "");
						} else {
							zip = activity.locations.get(l).getZip();
						}

						JSONParser jParser = new JSONParser();
						if (!activity.paused) {
							if (MainAppDelegate.getDataSource() != null) {
								try {
									String weatherServer = activity.sharedPrefs.getString("weather_server", "http://weather.example/");
									// The feed URL is weather_server, the feed script name and the
									// zip. A null result leaves the stored weather as it was for
									// this location.
									JSONObject json = jParser.parseJSON(weatherServer + "wsi_data_feed_json.php?zip=" + zip);

									if (json != null) {
										// The stored weather is replaced only once new weather has come in.
										if (!storedWeatherCleared) {
											MainAppDelegate.getDataSource().deleteAllWeather();
											MainAppDelegate.getDataSource().deleteAllWeatherDaily();
											MainAppDelegate.getDataSource().deleteAllWeatherHourly();
											storedWeatherCleared = true;
										}
										// Any missing key throws JSONException. That ends this
										// location after the rows already written, and the catch
										// inside the loop lets later locations still run.
										JSONObject weather = json.getJSONObject("weather");
										JSONArray currents = weather.getJSONArray("currents");
										// Each current-conditions row is stored together with the
										// zip it came from.
										for (int i = 0; i < currents.length(); i++) {
											JSONObject c = currents.getJSONObject(i);

											MainAppDelegate.getDataSource().createWeatherCurrents(zip, c.getString("updated"), c.getString("location"),
													c.getString("temperature"), c.getString("temperature_c"), c.getString("dewpoint"), c.getString("dewpoint_c"), c.getString("rh"), c.getString("wind_dir"), c.getString("wind_speed"),
													c.getString("wind_deg"), c.getString("wind_gusts"), c.getString("pressure"), c.getString("weather"), c.getString("sky"), c.getString("icon_code"),
													c.getString("ceiling"), c.getString("visibility"), c.getString("heat_index"), c.getString("heat_index_c"), c.getString("wind_chill"), c.getString("wind_chill_c"),
													c.getString("feels_like"), c.getString("feels_like_c"), c.getString("snow_depth"), c.getString("six_hour_max"), c.getString("twenty_four_hour_max"),
													c.getString("six_hour_min"), c.getString("twenty_four_hour_min"), c.getString("six_hour_precip"), c.getString("twenty_four_hour_precip"), c.getString("temp_trend"));
										}

										// The daily and hourly feeds are arrays of groups, each
										// holding a forecast array; every inner entry becomes one
										// row.
										JSONArray forecastDaily = weather.getJSONArray("forecast_daily");
										for (int i = 0; i < forecastDaily.length(); i++) {
											JSONObject current = forecastDaily.getJSONObject(i);
											JSONArray forecast = current.getJSONArray("forecast");
											for (int k = 0; k < forecast.length(); k++) {
												JSONObject fc = forecast.getJSONObject(k);

												MainAppDelegate.getDataSource().createWeatherDaily(zip, fc.getString("day_name"), fc.getString("temp_high"), fc.getString("temp_high_c"),
														fc.getString("temp_low"), fc.getString("temp_low_c"), fc.getString("short_phrase"), fc.getString("phrase_day"), fc.getString("phrase_night"),
														fc.getString("icon_code"), fc.getString("sky_code"), fc.getString("sky_text"), fc.getString("precip_chance"), fc.getString("snow_chance"),
														fc.getString("rh"), fc.getString("wind_speed_mph"), fc.getString("wind_speed_km"), fc.getString("wind_speed_kn"), fc.getString("wind_deg"),
														fc.getString("wind_dir"), fc.getString("cloud_coverage"), fc.getString("uv_index"), fc.getString("uv_description"), fc.getString("uv_warn"),
														fc.getString("sunrise"), fc.getString("sunset"), fc.getString("moonrise"), fc.getString("moonset"), fc.getString("moon_phase"),
														fc.getString("moon_phase_text"), fc.getString("sky_code_day"), fc.getString("sky_code_night"), fc.getString("precip_chance_day"), fc.getString("precip_chance_night"),
														fc.getString("icon_code_day"), fc.getString("icon_code_night"), fc.getString("sky_text_day"), fc.getString("sky_text_night"), fc.getString("rh_night"),
														fc.getString("wind_speed_mph_night"), fc.getString("wind_speed_km_night"), fc.getString("wind_speed_kn_night"), fc.getString("wind_deg_night"),
														fc.getString("wind_dir_night"), fc.getString("phrase_day_c"), fc.getString("phrase_night_c"), fc.getString("snow_amount_in"), fc.getString("snow_amount_cm"));
											}
										}

										JSONArray forecastHourly = weather.getJSONArray("forecast_hourly");
										for (int i = 0; i < forecastHourly.length(); i++) {
											JSONObject current = forecastHourly.getJSONObject(i);
											JSONArray forecast = current.getJSONArray("forecast");
											for (int k = 0; k < forecast.length(); k++) {
												JSONObject fc = forecast.getJSONObject(k);

												MainAppDelegate.getDataSource().createWeatherHourly(zip, fc.getString("valid_date_utc"), fc.getString("valid_date_local"), fc.getString("temp"),
														fc.getString("temp_c"), fc.getString("sky_code"), fc.getString("sky_code_ext"), fc.getString("icon_code"), fc.getString("sky_long"), fc.getString("sky_medium"),
														fc.getString("sky_short"), fc.getString("precip_chance"), fc.getString("snow_chance"), fc.getString("rh"), fc.getString("wind_speed_mph"), fc.getString("wind_speed_km"),
														fc.getString("wind_speed_kn"), fc.getString("wind_deg"), fc.getString("wind_dir"), fc.getString("heat_index"), fc.getString("heat_index_c"), fc.getString("wind_chill"),
														fc.getString("wind_chill_c"), fc.getString("visibility_mi"), fc.getString("visibility_km"), fc.getString("cloud_coverage"), fc.getString("dewpoint"), fc.getString("dewpoint_c"),
														fc.getString("uv_index"), fc.getString("uv_description"), fc.getString("uv_warn"));
											}
										}

										// After each successful location, the static list and
										// wx_updated_timestamp are refreshed, which starts a new
										// cache window for startWxDownload.
										MainActivity.currents = MainAppDelegate.getDataSource().getWXCurrents();

										SharedPreferences.Editor editor = activity.sharedPrefs.edit();
										editor.putLong("wx_updated_timestamp", System.currentTimeMillis());
										editor.apply();
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}
					}
				}
				// The forecast feed is read even when every weather request failed. Its
				// content:encoded text goes to detailedForecastText; with several items, the last
				// one wins.
				String domainPrefix = activity.sharedPrefs.getString("domainPrefix","");

				try {
					URL url = new URL(domainPrefix + "/arcio/rss/sites/weather/forecast/?sort=display_date:desc&size=1");

					DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
					DocumentBuilder db = dbf.newDocumentBuilder();
					Document doc;
					try (InputStream stream = url.openStream()) {
						doc = db.parse(new InputSource(stream));
					}
					doc.getDocumentElement().normalize();

					NodeList nList = doc.getElementsByTagName("content:encoded");
					for (int temp = 0; temp < nList.getLength(); temp++) {
						Element elm = (Element) nList.item(temp);
						// Stores the value of the element's first child node, which is the text
						// inside the element.
						Node child = elm.getChildNodes().item(0);
						activity.sharedPrefs.edit().putString("detailedForecastText", child.getNodeValue()).apply();
					}
				} catch (ParserConfigurationException | IOException | SAXException e) {
					e.printStackTrace();
				}
			}

			return true;
		}

		@Override
		protected void onPostExecute(Boolean bool) {
			super.onPostExecute(bool);
			// Cleared before the activity check, so a finished task always frees the way for the
			// next one.
			currentlyDownloadingFlag = false;
			if (activityReference.get() == null) {
				return;
			}
			// With using_arc_headlines true, the tile redraws at once; otherwise the alert text is
			// fetched first and DownloadWeatherAlertTask redraws. Both are skipped while paused,
			// and the spinner stays until the next resume starts a new refresh.
			if (activityReference.get().sharedPrefs.getBoolean("using_arc_headlines", true)) {
				if (!activityReference.get().paused) {
					activityReference.get().updateWeatherView();
				}
			} else {
				if (!activityReference.get().paused) {
					new DownloadWeatherAlertTask(activityReference.get()).execute();
				}
			}
		}
	}

	/**
	 * Fetches the severe-weather alert template from domainPrefix and stores its text in
	 * weather_alert; updateWeatherView shows the alert icon only when that text is not empty.
	 */
	public static class DownloadWeatherAlertTask extends AsyncTask<Void, Void, Boolean> {
		private WeakReference<MainActivity> activityReference;

		// only retain a weak reference to the activity
		DownloadWeatherAlertTask(MainActivity context) {
			activityReference = new WeakReference<>(context);
		}

		// Retrieve the severe weather alert text
		@Override
		protected Boolean doInBackground(Void... nothing) {
			// Taken once: the activity may be collected while the task runs.
			MainActivity activity = activityReference.get();
			if (activity == null) {
				return false;
			}
			String templateServer = activity.sharedPrefs.getString("domainPrefix","");
			HttpURLConnection connection;
			BufferedInputStream in;
			String line;
			Random rand = new Random();
			// nextInt(999) gives a number from 0 to 998. It is added as the abc query parameter,
			// so consecutive request URLs usually differ.
			int randomNum = rand.nextInt(999);
			StringBuilder responseBody = new StringBuilder();
			String returnBody = "";

			// Create connection
			try {
				URL url = new URL(templateServer + "/templates/appSevereWeatherAlert?abc=" + randomNum);
				connection = (HttpURLConnection) url.openConnection();
				// A plain GET with no request body.
				connection.setDoOutput(false);
				connection.setRequestMethod("GET");
				connection.setRequestProperty("Accept-Charset", "UTF-8");
				// Reading gives up after 10 s without data and connecting after 15 s. Either
				// timeout raises an IOException, caught below, and returnBody stays empty.
				connection.setReadTimeout(10000);
				connection.setConnectTimeout(15000);

				// Connect to the web service
				connection.connect();

				try {
					// Retrieve response
					in = new BufferedInputStream(connection.getInputStream());
					BufferedReader br = new BufferedReader(new InputStreamReader(in));

					// Build response body
					while ((line = br.readLine()) != null) {
						responseBody.append(line);
					}

					returnBody = responseBody.toString();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					// The connection is closed in finally, whether reading succeeded or not.
					connection.disconnect();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

			// The preference is written even while the activity is paused; only the redraw in
			// onPostExecute checks paused.
			SharedPreferences.Editor editor = activity.sharedPrefs.edit();

			// A body of five characters or fewer, or one containing "DOCTYPE" such as an HTML
			// page, clears the alert. A failed request clears it too, because returnBody stays
			// empty.
			if (returnBody.length() > 5 && !returnBody.contains("DOCTYPE")) {
				editor.putString("weather_alert", returnBody);
			} else {
				editor.putString("weather_alert", "");
			}

			editor.apply();

			return true;
		}

		@Override
		protected void onPostExecute(Boolean bool) {
			// Nothing is redrawn when the activity has been collected or is paused.
			if (activityReference.get() == null) {
				return;
			}
			if (!activityReference.get().paused) {
				activityReference.get().updateWeatherView();
			}
		}
	}

	/**
	 * Maps an icon code string to a tile color. Ten groups of codes each share one RGB value, and
	 * any code not listed, such as "1", keeps the default rgb(51, 127, 235).
	 */
	private int getWeatherBackgroundColor(String icon_code) {
		int active_color_dark = Color.rgb(51, 127, 235);

		switch(icon_code) {
			case "66":
			case "67":
			case "69":
			case "75":
			case "91":
			case "92":
			case "93":
			case "94":
				active_color_dark = Color.rgb(52, 118, 212);
				break;
			case "70":
			case "104":
				active_color_dark = Color.rgb(170, 171, 193);
				break;
			case "74":
			case "77":
			case "79":
			case "80":
			case "81":
			case "83":
			case "88":
				active_color_dark = Color.rgb(147, 156, 199);
				break;
			case "76":
			case "82":
			case "87":
			case "89":
			case "90":
				active_color_dark = Color.rgb(81, 102, 212);
				break;
			case "84":
			case "95":
			case "96":
				active_color_dark = Color.rgb(138, 140, 167);
				break;
			case "97":
			case "115":
				active_color_dark = Color.rgb(57, 3, 82);
				break;
			case "98":
			case "99":
			case "102":
			case "103":
				active_color_dark = Color.rgb(74, 52, 85);
				break;
			case "105":
			case "106":
			case "107":
			case "111":
			case "112":
				active_color_dark = Color.rgb(56, 40, 64);
				break;
			case "100":
			case "101":
			case "116":
				active_color_dark = Color.rgb(57, 56, 58);
				break;
			case "108":
			case "109":
			case "110":
			case "113":
			case "114":
				active_color_dark = Color.rgb(111, 85, 123);
				break;
		}

		return active_color_dark;
	}
}

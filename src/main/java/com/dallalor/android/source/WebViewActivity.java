/*
 * Shows a web page passed in through the launching Intent, either inside an embedded WebView with
 * a banner ad, pull-to-refresh and analytics, or in a Custom Tab, after which the activity
 * finishes. onCreate reads the extras and the "GDM" shared preferences, then picks one of these
 * two paths from the "openExternal" extra. On the embedded path, the WebViewClient and
 * CustomWebChromeClient keep the progress bar, refresh spinner and ad visibility in step with each
 * page load. The lifecycle methods pause, resume and destroy the ad view and WebView, and start or
 * stop Quantcast measurement. The title and url fields set in onCreate are later used for the
 * share intent and the ad checks.
 */
package com.dallalor.android.source;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.google.android.gms.analytics.HitBuilders;
import com.quantcast.measurement.service.QuantcastClient;

import java.lang.reflect.Method;
import java.util.Objects;

public class WebViewActivity extends BaseActivity {

    /**
     * Lets CustomWebChromeClient reach the outer activity's setProgress without qualifying the
     * outer this.
     */
    private final AppCompatActivity activity = this;
    private ProgressBar progressBar;
    private PublisherAdView publisherAdView;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Set from the Intent extras in onCreate; url may later be rewritten to a full gallery address
     * and is then reused by returnShareIntent and CustomWebChromeClient.
     */
    private String title = "", url = "", trackerString = "";
    private WebView webView;

    /**
     * Pending file-chooser callback; onActivityResult answers it once and then clears it.
     */
    private ValueCallback<Uri> mUploadMessage;
    private static final int FILECHOOSER_RESULTCODE = 1;
    /**
     * Both flags are set in onCreate from the manufacturer and installer checks; when either is
     * true, onStart and onStop skip Quantcast.
     */
    boolean isAmazonDevice = false;
    boolean fromAmazonStore = false;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Other request codes, such as the settings screen started with code 1 from the menu, pass
        // through untouched here only if they differ from FILECHOOSER_RESULTCODE.
        if (requestCode == FILECHOOSER_RESULTCODE) {
            if (null == mUploadMessage)
                return;
            // A cancelled chooser or a missing Intent yields null, so the page still gets an
            // answer and is not left waiting.
            Uri result = intent == null || resultCode != RESULT_OK ? null : intent.getData();
            mUploadMessage.onReceiveValue(result);
            // Cleared so a later result cannot answer a callback that has already been answered.
            mUploadMessage = null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Inflated into the frameLayout that BaseActivity provides, so super.onCreate must run
        // first.
        getLayoutInflater().inflate(R.layout.view_webview, frameLayout);
        progressBar = findViewById(R.id.progressBar);
        progressBar.setMax(100);

        isAmazonDevice = Build.MANUFACTURER.equalsIgnoreCase("amazon");
        String installer = getPackageManager().getInstallerPackageName(getPackageName());
        fromAmazonStore = installer != null && installer.equalsIgnoreCase("com.amazon.venezia");

        SharedPreferences prefs = getSharedPreferences("GDM", MODE_PRIVATE);
        String domain = prefs.getString("domain", "");
        String domainPrefix = prefs.getString("domainPrefix", "");
        String callLetters = prefs.getString("station_callletters", "");

        swipeRefreshLayout = findViewById(R.id.refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(() -> {
            // A pull-to-refresh goes back to normal cache rules before reloading, instead of
            // keeping any other cache mode set on the view.
            webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
            webView.reload();
        });

        // Refresh is enabled only at scroll position 0, so a downward drag in the middle of a page
        // scrolls instead of starting a reload.
        final ViewTreeObserver.OnScrollChangedListener mOnScrollChangedListener = () -> {
            if (webView.getScrollY() == 0)
                swipeRefreshLayout.setEnabled(true);
            else
                swipeRefreshLayout.setEnabled(false);
        };

        swipeRefreshLayout.getViewTreeObserver().addOnScrollChangedListener(mOnScrollChangedListener);

        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            setContainer("News");
            title = extras.getString("title", "");
            // The ad zone falls back to the stored default_adzone when the Intent carries none.
            String adzone = extras.getString("adzone", prefs.getString("default_adzone", ""));

            url = extras.getString("url", "");

            boolean isAdFlag = extras.getBoolean("isAdFlag", false);
            // With an empty stored domain, contains("") is true, so every url counts as internal
            // and no analytics hit is sent.
            boolean isInternal = url.contains(prefs.getString("domain", ""));

            if (!isAdFlag && !isInternal) {
                String containerExtra = extras.getString("container", "");
                if (!containerExtra.isEmpty()) {
                    setContainer(containerExtra);
                }
                trackerString = extras.getString("trackerString", "");

                //Set up GA screen name
                if (!trackerString.equals("") && !trackerString.toLowerCase().contains(title.toLowerCase())) {
                    trackerString = trackerString + "/" + title;
                    MainAppDelegate.getGaTracker().setScreenName(trackerString);
                } else {
                    if (!container.toLowerCase().contains(title.toLowerCase())) {
                        trackerString = container + "/" + title;
                    }
                    MainAppDelegate.getGaTracker().setScreenName(trackerString);
                }

                //Send ga screen hit
                MainAppDelegate.getGaTracker().send(new HitBuilders.ScreenViewBuilder().build());
            }

            // The "openExternal" extra must be present, since requireNonNull throws when it is
            // missing; any value other than "true" or "external" takes the embedded WebView path.
            if (!Objects.requireNonNull(extras.getString("openExternal")).equals("true") &&
                    !Objects.requireNonNull(extras.getString("openExternal")).equals("external")) {

                // Enables hardware acceleration for device
                ViewGroup parentContentView = (ViewGroup) ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
                if (parentContentView != null) {
                    parentContentView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                }

                webView = findViewById(R.id.webView);

                // Handles full-screen custom views such as embedded videos
                webView.setWebChromeClient(new CustomWebChromeClient());

                // Hardware layers are set on both the content root and the WebView itself.
                webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                webView.setScrollContainer(false);

                WebSettings webSettings = webView.getSettings();
                webSettings.setJavaScriptEnabled(true);
                webSettings.setAllowContentAccess(true);
                webSettings.setDomStorageEnabled(true);
                webSettings.setUseWideViewPort(false);
                webSettings.setLoadWithOverviewMode(false);
                webSettings.setJavaScriptCanOpenWindowsAutomatically(false);
                webSettings.setAllowFileAccess(false);
                webSettings.setAppCacheEnabled(true);
                webSettings.setLoadsImagesAutomatically(true);
                webSettings.setMediaPlaybackRequiresUserGesture(false);

                //Let's setup the font sizes for the next article
                String fontSizePref = getSharedPreferences("GDM", MODE_PRIVATE).getString("font_size", "normal");

                // Example: "large" gives a 20 default font size, "extra_large" 25, and "normal" or
                // any unknown value 15.
                switch (fontSizePref) {
                    case "large":
                        webSettings.setDefaultFontSize(20);
                        break;
                    case "extra_large":
                        webSettings.setDefaultFontSize(25);
                        break;
                    default:
                        webSettings.setDefaultFontSize(15);
                        break;
                }

                // From API 21 up, pages served over HTTPS may load some HTTP resources in
                // compatibility mode.
                if (Build.VERSION.SDK_INT >= 21) {
                    webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
                } else {
                    try {
                        Method m = WebSettings.class.getMethod("setMixedContentMode", int.class);
                        m.invoke(webSettings, WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
                    } catch (Exception e) {
                        Log.e("WebSettings", "Error calling setMixedContentMode: " + e.getMessage(), e);
                    }
                }

                //Setup the ad
                final RelativeLayout adview = findViewById(R.id.webview_adview);

                AdViewHelper adViewHelper = new AdViewHelper();
                // The url passed here is the one from the extras, before any gallery rewrite
                // further down.
                publisherAdView = adViewHelper.setupAdView(adview, adzone, this, this, false, url);

                //Check if URL contains the station call letters, if it doesn't the ad should not appear
                //If it contains the call letters, we should show the ads
                if (url != null) {
                    // An empty call-letters preference matches every url, because contains("") is
                    // true, so the ad is then always shown.
                    if (url.toLowerCase().contains(callLetters.toLowerCase())) {
                        adview.setVisibility(View.VISIBLE);
                    } else {
                        adview.setVisibility(View.GONE);
                    }
                }

                webView.setWebViewClient(new WebViewClient() {

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        // Returning true for every scheme means this client handles each
                        // navigation itself: mail and dial links go to other apps, and all other
                        // links are loaded into this same WebView.
                        if (url.startsWith("mailto:")) {
                            // Only the text after the scheme is kept and is passed as the single
                            // recipient of a plain-text send Intent.
                            url = url.replaceFirst("mailto:", "").trim();
                            Intent emailIntent = new Intent(Intent.ACTION_SEND);
                            String[] to = {url};
                            emailIntent.setType("text/plain");
                            emailIntent.putExtra(Intent.EXTRA_EMAIL, to);
                            startActivity(emailIntent);
                        } else if (url.startsWith("tel:")) {
                            Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                            startActivity(callIntent);
                        } else {
                            //Check if URL contains the station call letters, if it doesn't the ad should not appear
                            //If it contains the call letters, we should show the ads
                            if (url.toLowerCase().contains(callLetters.toLowerCase())) {
                                adview.setVisibility(View.VISIBLE);
                            } else {
                                adview.setVisibility(View.GONE);
                            }
                            view.loadUrl(url);
                        }
                        return true;
                    }

                    @Override
                    public void onPageStarted(WebView view, String url, Bitmap favicon) {
                        progressBar.setProgress(0);
                        progressBar.setVisibility(View.VISIBLE);

                        //Check if URL contains the station call letters, if it doesn't the ad should not appear
                        //If it contains the call letters, we should show the ads
                        if (url.toLowerCase().contains(callLetters.toLowerCase())) {
                            adview.setVisibility(View.VISIBLE);
                        } else {
                            adview.setVisibility(View.GONE);
                        }
                        // Stops the pull-to-refresh spinner once a load begins, while the progress
                        // bar shows the progress of that load.
                        swipeRefreshLayout.setRefreshing(false);
                    }

                    @Override
                    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                        super.onReceivedError(view, request, error);
                        Log.e("HERE", "StoryWebViewArcFragment - onReceivedError - error: " + error.toString() + " request: " + request.toString() + " url: " + url);
                        // Hides both loading indicators so a failed load does not leave them
                        // spinning.
                        progressBar.setVisibility(View.GONE);
                        swipeRefreshLayout.setRefreshing(false);
                    }

                    @Override
                    public void onPageFinished(WebView view, String url) {

                        //Check if URL contains the station call letters, if it doesn't the ad should not appear
                        //If it contains the call letters, we should show the ads
                        if (url.toLowerCase().contains(callLetters.toLowerCase())) {
                            adview.setVisibility(View.VISIBLE);
                        } else {
                            adview.setVisibility(View.GONE);
                        }

                        swipeRefreshLayout.setRefreshing(false);
                        progressBar.setVisibility(View.GONE);
                    }
                });

                //Load the URL
                if (url != null && !url.equals("")) {

                    if (extras.containsKey("isImageGallery") && Objects.requireNonNull(extras.getString("isImageGallery")).equals("true")) {
                        if (extras.containsKey("fromStory")) {
                            if (Objects.requireNonNull(extras.getString("fromStory")).equals("true")) {
                                url = "http://" + domain + "/templates/App_Slide_Show?sid=" + url;
                            }
                        } else {
                            // Without a fromStory extra, the url is taken as a path on the domain,
                            // and "&fs=y" is appended when showFullScreen is "true", so that path
                            // should already hold a query string.
                            url = "http://" + domain + url;
                            if (extras.containsKey("showFullScreen") && Objects.requireNonNull(extras.getString("showFullScreen")).equals("true")) {
                                url = url + "&fs=y";
                            }
                        }
                    }

                    webView.loadUrl(url);
                }
            } else {
                // This means our "url" is external and we should open it in a custom tab

                //Let's make sure we view the video as HTML not mp4
                if (extras.getString("isExternalVideo", "false").equals("true")) url = domainPrefix + url;

                Intent ccIntent = returnShareIntent();
                Intent configIntent = new Intent(this, SettingsActivity.class);

                // Both PendingIntents use request code 100, but their Intents differ in action and
                // component, so FLAG_UPDATE_CURRENT does not merge them.
                PendingIntent ccPendingIntent = PendingIntent.getActivity(
                        this,
                        100,
                        ccIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);

                PendingIntent configPendingIntent = PendingIntent.getActivity(
                        this,
                        100,
                        configIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);

                Bitmap ccIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_menu_share);

                final String colorPrimary = "nav_color";
                // The stored color must be three comma-separated integers; spaces are removed
                // first, and a value with fewer than three parts or a non-number throws.
                String colorPrimaryArray[] = prefs.getString(colorPrimary, "255,255,255").replace(" ", "").split(",");

                // Darken primary color
                int colorPrimaryDarkRed = (int) (Integer.parseInt(colorPrimaryArray[0]) * 0.8);
                int colorPrimaryDarkGreen = (int) (Integer.parseInt(colorPrimaryArray[1]) * 0.8);
                int colorPrimaryDarkBlue = (int) (Integer.parseInt(colorPrimaryArray[2]) * 0.8);

                int colorPrimaryDark = Color.rgb(colorPrimaryDarkRed, colorPrimaryDarkGreen, colorPrimaryDarkBlue);


                CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
                builder.setToolbarColor(Color.rgb(Integer.parseInt(colorPrimaryArray[0]), Integer.parseInt(colorPrimaryArray[1]), Integer.parseInt(colorPrimaryArray[2])));
                builder.setSecondaryToolbarColor(colorPrimaryDark);
                builder.setShowTitle(true);
                builder.enableUrlBarHiding();
                builder.addDefaultShareMenuItem();
                builder.setActionButton(ccIcon, "Share Link", ccPendingIntent, true);
                builder.addMenuItem("Settings", configPendingIntent);

                CustomTabsIntent customTabsIntent = builder.build();
                // The Custom Tab runs in the browser's own process, so this activity is not needed
                // once the tab has launched.
                customTabsIntent.launchUrl(this, Uri.parse(url));

                // Finish our Activity as we don't want the loading webView hanging around in the background
                finish();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.webview, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int itemId = item.getItemId();

        // Refresh is consumed here without reloading; reloading is done through the swipe gesture.
        if (itemId == R.id.menu_refresh) {
            return true;
        } else if (itemId == R.id.menu_settings) {
            Intent settingsActivity = new Intent(this, SettingsActivity.class);
            startActivityForResult(settingsActivity, 1);
            return true;
        } else if (itemId == R.id.menu_share) {
            startActivity(this.returnShareIntent());
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {

        if (publisherAdView != null) {
            publisherAdView.pause();
        }

        if (webView != null) {
            webView.onPause();
        }

        // Clearing trackerString and the shared container means the next screen builds its
        // analytics name from scratch.
        this.trackerString = "";
        container = "";

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Resume the adview.
        if (publisherAdView != null) {
            publisherAdView.resume();
        }

        // Resume the webView.
        if (webView != null) {
            // resumeTimers acts on all WebViews in the process, not only this one.
            webView.resumeTimers();
            webView.onResume();
        }

    }

    @Override
    public void onDestroy() {

        // Destroy the adview.
        if (publisherAdView != null) {
            // Child views are removed before destroy so the ad view releases its contents.
            publisherAdView.removeAllViews();
            publisherAdView.destroy();
        }

        // Destroy the webView.
        if (webView != null) {
            webView.destroy();
        }

        super.onDestroy();
    }


    @Override
    public void onStart() {
        super.onStart();

        if (!(isAmazonDevice || fromAmazonStore)) {
            // The label is "Stations." followed by the call_letters string resource, for example
            // "Stations.ABCD" for call letters "ABCD".
            final String LABEL_TOP = "Stations." + getString(R.string.call_letters);

            String[] labels = {LABEL_TOP};
            QuantcastClient.activityStart(this, getString(R.string.quantcast_api_key), null, labels);
        }
    }


    @Override
    public void onStop() {
        super.onStop();

        if (!(isAmazonDevice || fromAmazonStore)) {
            QuantcastClient.activityStop();
        }
    }

    /**
     * Navigates back within the WebView when possible, otherwise lets the Activity handle it.
     */

    @Override
    public void onBackPressed() {

        boolean passToSuper = true;

        // Handles back button for embedded urls
        if (webView != null) {
            String currentUrl = webView.getUrl();

            if (currentUrl != null) {
                String urlSplit[] = currentUrl.split("/");

                // Both a history entry and a path below the host are needed; otherwise back closes
                // the activity.
                if (webView.canGoBack() && urlSplit.length > 3) {
                    webView.goBack();
                    passToSuper = false;
                }
            }
        }

        if (passToSuper) {
            // If we make it to this point of the code then the user hasn't navigated within the WebView
            // Let whatever called this wrap up our Activity
            super.onBackPressed();
        }
    }

    /*
     * Builds a share intent for the current page
     * @returns Intent - the share intent
     */
    public Intent returnShareIntent() {
        Intent intent = new Intent();

        intent.setAction(Intent.ACTION_SEND);
        // Uses the title and url fields as they stand when called, so an embedded gallery shares
        // its rewritten full address.
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        intent.putExtra(Intent.EXTRA_TEXT, url);
        intent.setType("text/plain");

        return intent;
    }

    /**
     * This class tracks page progress and shows full-screen custom views (such as videos) within the webview.
     */
    protected class CustomWebChromeClient extends WebChromeClient {

        /**
         * The full-screen view currently added to the window decor; it is non-null only between
         * onShowCustomView and onHideCustomView.
         */
        private View mCustomView;
        private CustomViewCallback mCustomViewCallback;
        /**
         * Orientation and system UI flags saved when full screen starts, so onHideCustomView can
         * restore them.
         */
        private int mOriginalOrientation;
        private int mOriginalSystemUiVisibility;

        @Override
        public void onProgressChanged(WebView view, int progress) {
            progressBar.setProgress(progress);
            // Activity progress runs from 0 to 10000, so the WebView's 0 to 100 is scaled by 100;
            // example: 45 becomes 4500.
            activity.setProgress(progress * 100);

            //Check if URL contains the station call letters, if it doesn't the ad should not appear
            //If it contains the call letters, we should show the ads
            SharedPreferences prefs = getSharedPreferences("GDM", MODE_PRIVATE);
            String callLetters = prefs.getString("station_callletters", "");
            RelativeLayout adview = findViewById(R.id.webview_adview);

            // Checks the activity's url field rather than the page now loading, and hides the ad
            // when that field is empty.
            if (url != null && !url.isEmpty())
                if (url.toLowerCase().contains(callLetters.toLowerCase())) {
                    adview.setVisibility(View.VISIBLE);
                } else {
                    adview.setVisibility(View.GONE);
                }
            else
                adview.setVisibility(View.GONE);

        }

        @Override
        public Bitmap getDefaultVideoPoster() {
            // The bundled poster is used only while a custom view is showing and the platform has
            // no default; otherwise the result is null or the platform poster.
            if (super.getDefaultVideoPoster() == null) {
                if (mCustomView == null) {
                    return null;
                }
                return BitmapFactory.decodeResource(getResources(), R.drawable.video_poster);
            }
            return super.getDefaultVideoPoster();
        }

        @Override
        public void onHideCustomView() {
            ((FrameLayout) getWindow().getDecorView()).removeView(this.mCustomView);
            this.mCustomView = null;
            getWindow().getDecorView().setSystemUiVisibility(this.mOriginalSystemUiVisibility);
            setRequestedOrientation(this.mOriginalOrientation);
            // The WebView is told the view is gone only after the window state has been restored,
            // and the callback is then dropped so it is not called again.
            this.mCustomViewCallback.onCustomViewHidden();
            this.mCustomViewCallback = null;
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // A second show request while one view is up works as a toggle: the current view is
            // removed, and the new view and callback are not kept.
            if (this.mCustomView != null) {
                onHideCustomView();
                return;
            }
            this.mCustomView = view;
            this.mOriginalSystemUiVisibility = getWindow().getDecorView().getSystemUiVisibility();
            this.mOriginalOrientation = getRequestedOrientation();
            this.mCustomViewCallback = callback;
            ((FrameLayout) getWindow().getDecorView()).addView(this.mCustomView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            // Immersive flags hide the status and navigation bars while the layout stays stable
            // for the full-screen view.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE);
        }
    }
}

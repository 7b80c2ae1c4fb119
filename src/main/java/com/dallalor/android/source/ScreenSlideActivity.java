/*
 * Opens one story page in a WebView, with an ad loaded for the same page. The container, title,
 * sid and adzone come from the launching intent's extras.
 */
package com.dallalor.android.source;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.android.gms.ads.doubleclick.PublisherAdView;

/** A story: the page of the story sid from the station's domain, under its title, in the container given. */
public class ScreenSlideActivity extends BaseActivity
{
	private PublisherAdView publisherAdView;
	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		getLayoutInflater().inflate(R.layout.view_webview, frameLayout);
		Bundle extras = getIntent().getExtras();
		setContainer(extras.getString("container", ""));
		toolbar.setTitle(extras.getString("title", ""));

		// The story address is built from the domain setting that SplashScreen stores from the
		// config's settings, plus the sid extra. If no domain is stored, the host part is empty.
		String url = "http://" + sharedPrefs.getString("domain", "") + "/templates/App_Story?sid=" + extras.getString("sid", "");
		// The default_adzone setting applies only when the intent has no adzone extra at all. An
		// adzone extra set to "" is kept as it is.
		String adzone = extras.getString("adzone", sharedPrefs.getString("default_adzone", ""));
		// The story URL is also passed as the ad request's content URL.
		publisherAdView = new AdViewHelper().setupAdView(findViewById(R.id.webview_adview), adzone, this, this, false, url);
		findViewById(R.id.progressBar).setVisibility(View.GONE);
		webView = findViewById(R.id.webView);
		// A plain WebViewClient keeps link taps inside this WebView instead of handing them to
		// another app.
		webView.setWebViewClient(new WebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.loadUrl(url);
	}

	@Override
	public void onDestroy()
	{
		// Both views are created in onCreate and are released here before the activity's own
		// teardown.
		publisherAdView.destroy();
		webView.destroy();
		super.onDestroy();
	}
}

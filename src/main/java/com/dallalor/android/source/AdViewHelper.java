package com.dallalor.android.source;

import android.app.Activity;
import android.content.Context;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;

public class AdViewHelper
{
	/** Puts an ad view for the ad unit adzone into the container and requests an ad for the content url. */
	public PublisherAdView setupAdView(RelativeLayout container, String adzone, Context context, Activity activity, Boolean testMode, String url)
	{
		PublisherAdView publisherAdView = new PublisherAdView(context);
		publisherAdView.setAdUnitId(adzone);
		container.addView(publisherAdView);

		PublisherAdRequest.Builder builder = new PublisherAdRequest.Builder().setContentUrl(url);
		if (testMode)
		{
			builder.addTestDevice(PublisherAdRequest.DEVICE_ID_EMULATOR);
		}
		publisherAdView.loadAd(builder.build());
		return publisherAdView;
	}
}

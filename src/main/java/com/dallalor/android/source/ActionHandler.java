package com.dallalor.android.source;

import android.content.Context;
import android.content.Intent;

/**
 * Builds the intent for every tap in the app. Every action opens its data in WebViewActivity:
 * action_get_url as its extra says (in the app, or outside for "true" and "external"), the others
 * (headlines, weather) inside the app.
 */
public class ActionHandler
{
	private Context context;

	public ActionHandler(Context context)
	{
		this.context = context;
	}

	public Intent getSingleIntent(String action, String title, String data, String extra, String container, String adzone, String trackerString, boolean isAdFlag)
	{
		Intent intent = new Intent(context, WebViewActivity.class);
		intent.putExtra("url", data);
		intent.putExtra("openExternal", "action_get_url".equals(action) && extra != null ? extra : "false");
		intent.putExtra("title", title);
		intent.putExtra("adzone", adzone);
		intent.putExtra("container", container);
		intent.putExtra("trackerString", trackerString);
		intent.putExtra("isAdFlag", isAdFlag);
		return intent;
	}

	public Intent getHomeAction(HomeButton homeButton, String title, String trackerString)
	{
		return getSingleIntent(homeButton.getAction(), title, homeButton.getData(), homeButton.getExtra(), "", homeButton.getAdzone(), trackerString + "/" + title, false);
	}
}

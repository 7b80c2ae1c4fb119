/*
 * One drawer button: the title shown, plus the action, data, extra and ad zone that
 * NavigationSlide passes to ActionHandler.getSingleIntent on a tap. The container is not kept
 * here; it is the key the buttons were queried by.
 */
package com.dallalor.android.source;

public class ButtonSetup
{
	private String title;
	private String action;
	private String data;
	private String extra;
	private String adZone;

	public ButtonSetup(String title, String action, String data, String extra, String adZone)
	{
		this.title = title;
		this.action = action;
		this.data = data;
		this.extra = extra;
		this.adZone = adZone;
	}

	public String getTitle() { return title; }

	public String getAction() { return action; }

	public String getData() { return data; }

	public String getExtra() { return extra; }

	public String getAdZone() { return adZone; }
}

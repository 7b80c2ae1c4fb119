/*
 * One home tile from the home_buttons table. ActionHandler.getHomeAction hands its action, data,
 * extra and adzone to getSingleIntent, where extra counts only when the action is action_get_url.
 * The image field is not part of that intent.
 */
package com.dallalor.android.source;

public class HomeButton
{
	private String title;
	private String action;
	private String data;
	private String extra;
	private String adzone;
	private String image;

	public HomeButton(String title, String action, String data, String extra, String adzone, String image)
	{
		this.title = title;
		this.action = action;
		this.data = data;
		this.extra = extra;
		this.adzone = adzone;
		this.image = image;
	}

	public String getTitle() { return title; }

	public String getAction() { return action; }

	public String getData() { return data; }

	public String getExtra() { return extra; }

	public String getAdzone() { return adzone; }

	public String getImage() { return image; }
}

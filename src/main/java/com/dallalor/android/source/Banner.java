/*
 * Holds one banner row as SetupDataSource.getAllBanners reads it back from the banners table, with
 * the fields in BANNER_COLUMNS order. Every field is a plain string, and a stored null arrives as
 * "" because query maps nulls to empty strings.
 */
package com.dallalor.android.source;

public class Banner
{
	private String cid;
	private String image2x;
	private String module;
	private String link;
	private String type;
	/**
	 * The schedule fields (start and end date and time, and days) keep the config's text as it
	 * was. Nothing in this class parses or checks them.
	 */
	private String startDate;
	private String startTime;
	private String endDate;
	private String endTime;
	private String days;

	public Banner(String cid, String image2x, String module, String link, String type, String startDate, String startTime, String endDate, String endTime, String days)
	{
		this.cid = cid;
		this.image2x = image2x;
		this.module = module;
		this.link = link;
		this.type = type;
		this.startDate = startDate;
		this.startTime = startTime;
		this.endDate = endDate;
		this.endTime = endTime;
		this.days = days;
	}

	public String getCid() { return cid; }

	public String getImage2x() { return image2x; }

	public String getModule() { return module; }

	public String getLink() { return link; }

	public String getType() { return type; }

	public String getStartDate() { return startDate; }

	public String getStartTime() { return startTime; }

	public String getEndDate() { return endDate; }

	public String getEndTime() { return endTime; }

	public String getDays() { return days; }
}

/*
 * Carries six fields of a current-weather row. SetupDataSource.getWXCurrents builds it from the
 * weather_currents columns location, temperature, temperature_c, icon_code, twenty_four_hour_max
 * and twenty_four_hour_min, in that order. Every value is text as stored, with "" for a null
 * column.
 */
package com.dallalor.android.source;

public class WXCurrents
{
	private String location;
	private String temperature;
	/**
	 * temperatureC holds the temperature_c column, so both temperature readings are kept side by
	 * side and the reader chooses one.
	 */
	private String temperatureC;
	private String icon_code;
	private String twenty_four_hour_max;
	private String twenty_four_hour_min;

	public WXCurrents(String location, String temperature, String temperatureC, String icon_code, String twenty_four_hour_max, String twenty_four_hour_min)
	{
		this.location = location;
		this.temperature = temperature;
		this.temperatureC = temperatureC;
		this.icon_code = icon_code;
		this.twenty_four_hour_max = twenty_four_hour_max;
		this.twenty_four_hour_min = twenty_four_hour_min;
	}

	public String get_location() { return location; }

	public String get_temperature() { return temperature; }

	public String get_temperatureC() { return temperatureC; }

	public String get_icon_code() { return icon_code; }

	public String get_twenty_four_hour_max() { return twenty_four_hour_max; }

	public String get_twenty_four_hour_min() { return twenty_four_hour_min; }
}

/*
 * A location row that SetupDataSource.getAllLocations fills through the setters. Only the zip can
 * be read back.
 */
package com.dallalor.android.source;

public class Locations
{
	private String placeID;
	private String name;
	private String zip;
	private String isGPS;

	public void setPlaceID(String placeID) { this.placeID = placeID; }

	public void setName(String name) { this.name = name; }

	public void setZip(String zip) { this.zip = zip; }

	public void setIsGPS(String isGPS) { this.isGPS = isGPS; }

	public String getZip() { return zip; }
}

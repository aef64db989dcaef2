/*
 * Plain bean for one port record parsed by fastjson in ProviderManager; its NameEn is matched
 * against port queries and its ID links companies.
 */
package com.quavavel.provider;

public class ProviderPort {
	private String ID;
	private String NameEn;
	private double Lat;
	private double Lon;
	/**
	 * 0 means no parent port; otherwise companies on the parent serve as fallback.
	 */
	private int ParentID;

	public void setID(String sID) {
		ID = sID;
	}

	public String getID() {
		return ID;
	}

	public void setNameEn(String sNameEn) {
		NameEn = sNameEn;
	}

	public String getNameEn() {
		return NameEn;
	}

	public void setLat(double lat) {
		Lat = lat;
	}

	public double getLat() {
		return Lat;
	}

	public void setLon(double lon) {
		Lon = lon;
	}

	public double getLon() {
		return Lon;
	}

	public void setParentID(int parentID) {
		ParentID = parentID;
	}

	public int getParentID() {
		return ParentID;
	}

}

/*
 * Plain bean for one service company record, built by fastjson's parseArray in ProviderManager
 * from the company list response.
 */
package com.quavavel.provider;

public class Provider {
	private String ID;
	private String SimpleName;
	private String SimpleService;
	/**
	 * Port ID as text; ProviderManager matches it to a ProviderPort ID, or to that port's ParentID
	 * as a string.
	 */
	private String CompanyPort;
	private String TelePhone;
	private String Contact;
	/**
	 * Coordinates stay 0.0 if never set.
	 */
	private double Lat;
	private double Lon;

	public void setID(String sID) {
		ID = sID;
	}

	public String getID() {
		return ID;
	}

	public void setSimpleName(String sSimpleName) {
		SimpleName = sSimpleName;
	}

	public String getSimpleName() {
		return SimpleName;
	}
	
	public void setSimpleService(String sSimpleService) {
		SimpleService = sSimpleService;
	}

	public String getSimpleService() {
		return SimpleService;
	}

	public void setCompanyPort(String sCompanyPort) {
		CompanyPort = sCompanyPort;
	}

	public String getCompanyPort() {
		return CompanyPort;
	}

	public void setTelePhone(String sTelePhone) {
		TelePhone = sTelePhone;
	}

	public String getTelePhone() {
		return TelePhone;
	}
	public void setContact(String sContact) {
		Contact = sContact;
	}

	public String getContact() {
		return Contact;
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
}

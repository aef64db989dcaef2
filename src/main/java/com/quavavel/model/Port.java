/*
 * A port with an id, two names, a country code and coordinates.
 */
package com.quavavel.model;

public class Port {
    public String portId;
    public String name;
    public String nameEN;
    public String countryCode;
    public double lat;
    public double lon;
}

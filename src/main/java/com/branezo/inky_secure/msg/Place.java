/*
 * Named place with address text and latitude/longitude as doubles.
 */
package com.branezo.inky_secure.msg;

public class Place {
    public String address;
    public double latitude;
    public double longitude;
    public String name;
}

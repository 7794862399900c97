/*
 * Pairs a URL string with a found time stored as a double; getgMapsURL trims the URL on each call,
 * so a null URL throws there.
 */
package com.lorrilia.adapters;

/**
 * Super simple class to package location information together
 */
public class GpsLocation {

    private final String gMapsURL;

    private final double foundTime;

    public GpsLocation(String gMapsURL, double foundTime) {
        this.gMapsURL = gMapsURL;
        this.foundTime = foundTime;
    }

    public String getgMapsURL() {
        return gMapsURL.trim();
    }

    public double getFoundTime() {
        return foundTime;
    }
}

/*
 * Holds one store for the near-me list: its name, address and offer text, its distance already
 * turned into display text, and its coordinates.
 */
package com.velmedex.billfree.app.offers2;

/**
 * A store shown in the near-me list, with its distance from the device as text.
 */
public class Store {

    private String name;
    private String address;
    /**
     * Kept as ready-made text, so it cannot be sorted or compared as a number.
     */
    private String distance;
    private String offer;
    private double latitude;
    private double longitude;

    /**
     * Every value is set only here and there are no setters, so each Store keeps what it was built
     * with.
     */
    public Store(String name, String address, String distance, String offer, double latitude, double longitude) {
        this.name = name;
        this.address = address;
        this.distance = distance;
        this.offer = offer;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public String getDistance() {
        return distance;
    }

    public String getOffer() {
        return offer;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}

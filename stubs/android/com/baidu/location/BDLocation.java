/*
 * Stand-in for the Baidu location SDK's BDLocation (com.baidu.location), not the real SDK: one
 * position fix. Only a test makes one, to hand it to LocationClient.deliver.
 */
package com.baidu.location;

public class BDLocation {
    private final double latitude;
    private final double longitude;
    private final Address address;

    public BDLocation(double latitude, double longitude, Address address) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.address = address;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getCity() {
        return address == null ? null : address.city;
    }

    public Address getAddress() {
        return address;
    }
}

/*
 * Stand-in for the Baidu location SDK's result (com.baidu.location.BDLocation), which no package
 * registry serves. Only what the app reads: getAddress(), getLocationDescribe(), getLatitude(),
 * getLongitude(). The coordinates are the platform's (WGS84), not converted to Baidu's bd09ll.
 */
package com.baidu.location;

public class BDLocation {
    private final double latitude;
    private final double longitude;
    private final Address address;
    private final String locationDescribe;

    public BDLocation(double latitude, double longitude, String address, String locationDescribe) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.address = new Address(address);
        this.locationDescribe = locationDescribe;
    }

    public Address getAddress() {
        return address;
    }

    public String getLocationDescribe() {
        return locationDescribe;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}

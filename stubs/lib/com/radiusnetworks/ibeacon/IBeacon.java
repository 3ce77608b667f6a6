// Stand-in for the Radius Networks iBeacon library's IBeacon: one beacon in range (uuid given lowercase, as the library does).
package com.radiusnetworks.ibeacon;

public class IBeacon {
    private final String proximityUuid;
    private final int major, minor;

    IBeacon(String proximityUuid, int major, int minor) {
        this.proximityUuid = proximityUuid.toLowerCase();
        this.major = major;
        this.minor = minor;
    }

    public String getProximityUuid() {
        return proximityUuid;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }
}

// Stand-in for the Radius Networks iBeacon library's Region: null identifiers match any beacon.
package com.radiusnetworks.ibeacon;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class Region {
    final String uniqueId;
    private final String proximityUuid;
    private final Integer major, minor;

    public Region(String uniqueId, String proximityUuid, Integer major, Integer minor) {
        this.uniqueId = uniqueId;
        this.proximityUuid = proximityUuid;
        this.major = major;
        this.minor = minor;
    }

    List<IBeacon> matching(Collection<IBeacon> beacons) {
        List<IBeacon> found = new ArrayList<IBeacon>();
        for (IBeacon b : beacons)
            if ((proximityUuid == null || proximityUuid.equalsIgnoreCase(b.getProximityUuid()))
                    && (major == null || major == b.getMajor()) && (minor == null || minor == b.getMinor()))
                found.add(b);
        return found;
    }
}

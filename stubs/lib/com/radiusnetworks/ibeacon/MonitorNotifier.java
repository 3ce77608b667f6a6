// Stand-in for the Radius Networks iBeacon library's MonitorNotifier (state 1 = inside, 0 = outside).
package com.radiusnetworks.ibeacon;

public interface MonitorNotifier {
    void didEnterRegion(Region region);

    void didExitRegion(Region region);

    void didDetermineStateForRegion(int state, Region region);
}

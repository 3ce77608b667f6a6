// Stand-in for the modified android-maps-utils' ClusterItem the app was built with (it adds getImage and getId).
package com.google.maps.android.clustering;

import android.graphics.Bitmap;

import com.google.android.gms.maps.model.LatLng;

public interface ClusterItem {
    LatLng getPosition();

    Bitmap getImage();

    int getId();
}

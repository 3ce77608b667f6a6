/*
 * Marker data for clustering: a fixed position plus an optional bitmap and store id; the
 * two-argument constructor leaves the bitmap null and the id 0.
 */
package com.lannora.fanly;

import android.graphics.Bitmap;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

/**
 * Extra information for an item with a position.
 */
public class MyItem implements ClusterItem {
    private final LatLng mPosition;
    private Bitmap image;
    private int id;

    public MyItem(double lat, double lng) {
        mPosition = new LatLng(lat, lng);
    }

    public MyItem(double lat, double lng, Bitmap bitmap, int id){
        mPosition = new LatLng(lat, lng);
        image = bitmap;
        this.id = id;
    }

    @Override
    public LatLng getPosition() {
        return mPosition;
    }
    
    @Override
    public Bitmap getImage(){
    	return image;
    }
    
    @Override
    public int getId(){
    	return id;
    }

}

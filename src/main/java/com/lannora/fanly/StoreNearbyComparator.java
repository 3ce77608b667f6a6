/*
 * Sorts StoreDistance objects by ascending integer distance; a null distance throws.
 */
package com.lannora.fanly;

import java.util.Comparator;

public class StoreNearbyComparator implements Comparator<StoreDistance> 
{ 
    @Override 
    public int compare(StoreDistance o1, StoreDistance o2) 
    { 
    		return o1.getDistInt().compareTo(o2.getDistInt());
    } 
}

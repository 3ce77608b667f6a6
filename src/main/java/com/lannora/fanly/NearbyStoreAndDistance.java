/*
 * Holds a store id paired with a distance number; both are boxed Integers and stay null until set.
 */
package com.lannora.fanly;

public class NearbyStoreAndDistance {

	Integer distanceNumber;
	Integer storeId;
	
	
	public void setDistanceNumber(Integer val)
	{
		distanceNumber = val;
	}
	public Integer getDistanceNumber()
	{
		return distanceNumber;
	}
	
	public void setStoreId(Integer val)
	{
		storeId = val;
	}
	public Integer getStoreId()
	{
		return storeId;
	}	
}

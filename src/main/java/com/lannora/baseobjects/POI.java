/*
 * Describes a point of interest with position, category, display and grouping fields. It builds
 * XMLRequests for grouped nearby points, bookmarks and points updated since a timestamp. Identity
 * rests on the inherited Id: equals and hashCode both use only it, so two POIs with the same Id
 * count as one in sets and maps.
 */
package com.lannora.baseobjects;

import com.lannora.businesslogic.base.XMLObject;
import com.lannora.businesslogic.base.XMLRequest;

public class POI extends XMLObject{

	public long UserId;
	public double Alt;
	public double Lat;
	public double Lon;
	public String Description;
	public String Title;
	public long POICategoryId;
	public boolean IsPublic;
	public String TimeStamp;
	public double Speed;
	public double Direction;
	public double HorizontalAccuracy;
	public double VerticalAccuracy;
	public boolean WantToDisplayInTicker;
	public long ActionEventListId;
	public int LannoraImageIdMenuIcon;
	public int LannoraImageIdMarkerIcon;
	public long GroupRadiusInMeters;
	public long DistanceInMeters;
	public long GroupCount;
	public long CategoryCount;
	public boolean IsBookmarked;
	public ActionEventList ActionEventList;
	
    public void getPOIsGroupedNearby(String aLon, String aLat, String aRadius){
    	
    	XMLRequest req = new XMLRequest(this, "POI", "getPOIsGroupedNearby");
    	req.params.put("lon", aLon);
    	req.params.put("lat", aLat);
    	req.params.put("radius", aRadius);
    	
    	req.Send();
    }
	
	/**
	 * Returns false for null or non-POI arguments because instanceof fails; a POI subclass with
	 * the same Id compares equal.
	 */
	@Override
	public boolean equals(Object poi) {
		if ((poi instanceof POI) &&
				this.Id == ((POI)poi).Id){
			return true;
		}
		else{
			return false;
		}
	}

	/**
	 * Folds the 64-bit Id into 32 bits by XOR of its halves; for example Id (1L<<32)|1 gives
	 * 1L<<32, which casts to 0. Id must not change while the POI sits in a hash-based collection.
	 */
	@Override
	public int hashCode() {
		return (int) (Id ^ (Id >>> 32));
	}
	
	public void getBookmarks(){
		XMLRequest req = new XMLRequest(this, "POI", "getBookmarks");
		
		req.Send();
	}
	
	public void removeBookmark(String aPoiId){
		XMLRequest req = new XMLRequest(this, "POI", "removeBookmark");
		req.params.put("poiId", aPoiId);
		
		req.Send();
	}
	
	public void createBookmark(String aPoiId){
		XMLRequest req = new XMLRequest(this, "POI", "createBookmark");
		req.params.put("poiId", aPoiId);
		req.Send();
	}
	
	/**
	 * The timestamp goes out under "lastUpdatedTimestamp", not under its parameter name.
	 */
	public void getUpdatedPOIs(String timeStamp, String limit){
		XMLRequest req = new XMLRequest(this, "POI", "getUpdatedPOIs");
		req.params.put("lastUpdatedTimestamp", timeStamp);
		req.params.put("limit", limit);
		req.Send();
	}
	
}

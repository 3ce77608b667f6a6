/*
 * Carries one location fix with position, motion, accuracy and cell fields. Every method wraps a
 * query in an XMLRequest built the same way: this object, the name "Log", the method name, then
 * string parameters. Numeric arguments such as ranges, radii and ages are passed as strings, so
 * callers format them before calling. storeLogs differs by attaching whole Log objects instead of
 * parameters. Every method is void, and none reads the fields.
 */
package com.lannora.baseobjects;

import com.lannora.businesslogic.base.XMLObject;
import com.lannora.businesslogic.base.XMLRequest;

import java.util.Collection;

public class Log extends XMLObject{
    	public long Id;               
        public long TrackLogId;               
        public long UserId;            
        public String UserName;          
        public String TimeStamp;           
        public double Lat;                 
        public double Lon;                 
        public double Alt;                
        public double DistancePreviousLog;  
        public double Direction;           
        public double Speed;              
        public double HorizontalAccuracy;  
        public double VerticalAccuracy;
        public long CellId;
    	
    	
    	/**
    	 * Adds every Log in the collection to the request's objects and sends once, so a batch
    	 * goes out as a single request. The receiving instance is only the first constructor
    	 * argument and is not among the objects unless the caller includes it.
    	 */
    	public void storeLogs(Collection<Log> aLog){
    		XMLRequest req = new XMLRequest(this, "Log", "storeLogs");
    		req.objects.addAll(aLog);
    		req.Send();
    	}
    	
    	public void getLastLoggedLocation() {
    		XMLRequest req = new XMLRequest(this, "Log", "getLastLoggedLocation");
    		req.Send();
    	}
    	
    	public void getLastLoggedLocationForUser(String auserId) {
    		XMLRequest req = new XMLRequest(this, "Log", "getLastLoggedLocationForUser");
    		req.params.put("userId", auserId);
    		req.Send();	
    	}
    	
    	/**
    	 * This variant takes a range in degrees, while the InCircle and InNearbyCells variants
    	 * take a radius in kilometres under "radiusInKilometer".
    	 */
    	public void getLastLogsUsersNearby(String arangeInDegrees, String amaxAgeInMinutes) {
    		XMLRequest req = new XMLRequest(this, "Log", "getLastLogsUsersNearby");
    		req.params.put("rangeInDegrees", arangeInDegrees);
    		req.params.put("maxAgeInMinutes", amaxAgeInMinutes);
    		req.Send();
    	}
    	
    	public void getLastLogsUsersNearbyInCircle(String aradiusInKilometer, String amaxAgeInMinutes) {
    		XMLRequest req = new XMLRequest(this, "Log", "getLastLogsUsersNearbyInCircle");
    		req.params.put("radiusInKilometer", aradiusInKilometer);
    		req.params.put("maxAgeInMinutes", amaxAgeInMinutes);
    		req.Send();
    	}
    	
    	public void getLastLogForUserIds(String auserIds, String amaxAgeInMinutes) {
    		XMLRequest req = new XMLRequest(this, "Log", "getLastLogForUserIds");
    		req.params.put("userIds", auserIds);
    		req.params.put("maxAgeInMinutes", amaxAgeInMinutes);
    		req.Send();
    	}
    	
    	public void getLastLogsUsersInNearbyCells(String aradiusInKilometer, String amaxAgeInMinutes) {
    		XMLRequest req = new XMLRequest(this, "Log", "getLastLogsUsersInNearbyCells");
    		req.params.put("radiusInKilometer", aradiusInKilometer);
    		req.params.put("maxAgeInMinutes", amaxAgeInMinutes);
    		req.Send();
    	}
    	
    	public void getAllLogsForTrack(String atrackLogId){
    		XMLRequest req = new XMLRequest(this, "Log", "getAllLogsForTrack");
    		req.params.put("trackLogId", atrackLogId);
    		req.Send();
    	}
    	
    	/**
    	 * Uses the same "trackLogId" key as getAllLogsForTrack and differs only in the method
    	 * name.
    	 */
    	public void resetLog( String atrackLogId){
    		XMLRequest req = new XMLRequest(this, "Log", "resetLog");
    		req.params.put("trackLogId", atrackLogId);		
    		req.Send();
    	}
    	
    }

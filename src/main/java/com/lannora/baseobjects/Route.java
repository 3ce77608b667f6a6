/*
 * Holds a route's options, totals, bounding box corners and language, and requests a route between
 * two points given as four coordinate strings.
 */
package com.lannora.baseobjects;

import com.lannora.businesslogic.base.XMLObject;
import com.lannora.businesslogic.base.XMLRequest;

public class Route extends XMLObject{

	public long Id;
	public long UserId;
	public long RoutePrefId;
	public boolean UseTMC;
	public double TotalDistance;
	public double TotalTime;
	public long RouteTypeId;
	public long UnitTypeId;
	public boolean NoMotorWays;
	public boolean NoTollWays;
	public double BoundingBoxLon1;
	public double BoundingBoxLat1;
	public double BoundingBoxLon2;
	public double BoundingBoxLat2;
	public String Language;
	
	
	/**
	 * Coordinates go out as strings under startLat, startLon, endLat and endLon; option fields
	 * such as NoTollWays are not added as parameters here.
	 */
	public void getRoute(String astartLat, String astartLon, String aendLat, String aendLon){
		
		XMLRequest req = new XMLRequest(this, "Route", "getRoute");
		req.params.put("startLat", astartLat);
		req.params.put("startLon", astartLon);
		req.params.put("endLat", aendLat);
		req.params.put("endLon", aendLon);
		req.Send();
	}
}

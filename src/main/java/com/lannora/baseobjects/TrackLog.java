/*
 * Holds one recorded track: start and end times and positions, total distance, and average speed,
 * altitude and accuracy, plus unit and log type ids. Its batch writes put whole TrackLog objects
 * into the request's object list. Its lookups and its delete are keyed by a track log id or a user
 * id passed as a string.
 */
package com.lannora.baseobjects;

import com.lannora.businesslogic.base.XMLObject;
import com.lannora.businesslogic.base.XMLRequest;

public class TrackLog extends XMLObject {
	
	public long Id;
	public long UserId;
	public String LogTag;
	public long LogTypeId;
	public long UnitTypeId;
	public String Description;
	public String StartDateTime;
	public String EndDateTime;
	public double TotalDistance;
	public double AvgSpeed;
	public double AvgAlt;
	public double LatStart;
	public double LonStart;
	public double LatEnd;
	public double LonEnd;
	public double AvgHorizontalAccuracy;
	public double AvgVerticalAccuracy;

	/**
	 * Every track in the collection joins the request's object list, so a batch goes out in one
	 * request. Send is still called when the collection is empty.
	 */
	public void createTrackLogs(java.util.Collection<TrackLog> trackLogs)
	{
		XMLRequest req = new XMLRequest(this, "TrackLog", "createTrackLogs");
		req.objects.addAll(trackLogs);
		req.Send();
		
	}
	
	/**
	 * Works like createTrackLogs and differs only in operation name.
	 */
	public void updateTrackLogs(java.util.Collection<TrackLog> trackLogs)
	{
		XMLRequest req = new XMLRequest(this, "TrackLog", "updateTrackLogs");
		req.objects.addAll(trackLogs);
		req.Send();
	}
	
	public void deleteTrackLog(String trackLogId)
	{
		XMLRequest req = new XMLRequest(this, "TrackLog", "deleteTrackLog");
		req.params.put("trackLogId", trackLogId);
		req.Send();
	}
	
	public void getTrackLog(String trackLogId)
	{
		XMLRequest req = new XMLRequest(this, "TrackLog", "getTrackLog");
		req.params.put("trackLogId", trackLogId);
		req.Send();
	}
	
	/**
	 * Uses the same trackLogId key as getTrackLog; only the operation name differs.
	 */
	public void getTrackLogGPX(String trackLogId)
	{
		XMLRequest req = new XMLRequest(this, "TrackLog", "getTrackLogGPX");
		req.params.put("trackLogId", trackLogId);
		req.Send();
	}
	
	/**
	 * Adds no user id, whereas getTrackLogsForUser below names the user explicitly.
	 */
	public void getTrackLogs()
	{
		XMLRequest req = new XMLRequest(this, "TrackLog", "getTrackLogs");
		req.Send();
	}
	
	public void getTrackLogsForUser(String userId)
	{
		XMLRequest req = new XMLRequest(this, "TrackLog", "getTrackLogsForUser");
		req.params.put("userId", userId);
		req.Send();
	}
	

}

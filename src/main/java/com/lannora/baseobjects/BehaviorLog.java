/*
 * One driving behaviour sample tied to a user and a track log, with four measured values as
 * doubles and a text timestamp, plus requests that store samples in bulk, fetch them per track or
 * per user, and reset them for a track.
 */
package com.lannora.baseobjects;

import com.lannora.businesslogic.base.XMLObject;
import com.lannora.businesslogic.base.XMLRequest;

import java.util.Collection;

public class BehaviorLog extends XMLObject
{
	public long Id;
	public long UserId;
	public long TrackLogId;
	public double Bumps;
	public double Accelerating;
	public double Breaking;
	public double Stearing;
	public String TimeStamp;
	
	public void storeBehaviorLogs(Collection<BehaviorLog> aBehaviorLog)
	{
		XMLRequest xmlRequest = new XMLRequest(this,"BehaviorLog","storeBehaviorLogs");		
		// Adds to the request's existing object list instead of replacing it, which differs from
		// ActionEventLog, where a new Vector takes its place.
		xmlRequest.objects.addAll(aBehaviorLog);		
		xmlRequest.Send();
	}
	
	public void getAllBehaviorLogsForTrack(String atrackLogId)
	{
		XMLRequest xmlRequest = new XMLRequest(this,"BehaviorLog","getAllBehaviorLogsForTrack");
		xmlRequest.params.put("trackLogId", atrackLogId);
		xmlRequest.Send();
	}
	
	public void getAllBehaviorLogsForUser(String auserId)
	{
		
		XMLRequest xmlRequest = new XMLRequest(this,"BehaviorLog","getAllBehaviorLogsForUser");
		xmlRequest.params.put("userId", auserId);
		xmlRequest.Send();
	}
	
	/**
	 * Keyed by track log id, the same parameter getAllBehaviorLogsForTrack sends.
	 */
	public void resetBehaviorLog(String atrackLogId)
	{
		
		XMLRequest xmlRequest = new XMLRequest(this,"BehaviorLog","resetBehaviorLog");
		xmlRequest.params.put("trackLogId", atrackLogId);
		xmlRequest.Send();
	}
	
}

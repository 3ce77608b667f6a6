/*
 * Carries one score record linking a user, a time slot identifier and a score value. It offers two
 * requests, getScore and getAllScoreStats, which differ only in operation name. Both pass the slot
 * id as a string under timeSlotIdentifierId.
 */
package com.lannora.baseobjects;

import com.lannora.businesslogic.base.XMLObject;
import com.lannora.businesslogic.base.XMLRequest;

public class ScoreStatistic extends XMLObject {
	
	public long Id;
	public long UserId;
	public long TimeSlotIdentifierId;
	public long Score;
	public String TimeStamp;
	
	public void getScore(String timeSlotIdentifierId)
	{
		XMLRequest req = new XMLRequest(this, "ScoreStatistic", "getScore");
		req.params.put("timeSlotIdentifierId", timeSlotIdentifierId);
		req.Send();
	}
	
	public void getAllScoreStats(String timeSlotIdentifierId)
	{
		XMLRequest req = new XMLRequest(this, "ScoreStatistic", "getAllScoreStats");
		req.params.put("timeSlotIdentifierId", timeSlotIdentifierId);
		req.Send();
	}

}

/*
 * Holds a user's total, trend and rankings for this week and last week. getScore sends a request
 * naming this class and getScore, with no parameters.
 */
package com.lannora.baseobjects;

import com.lannora.businesslogic.base.XMLObject;
import com.lannora.businesslogic.base.XMLRequest;

public class ScoreThisWeekAndLastWeek extends XMLObject {
	public long UserId;
	public String UserName;
	public long Total;
	public long Trend;
	public long RankingLastWeek;
	public long RankingThisWeek;
	
	public void getScore()
	{
		XMLRequest req = new XMLRequest(this, "ScoreThisWeekAndLastWeek", "getScore");
		req.Send();
	}
}

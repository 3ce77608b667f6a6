/*
 * Holds a user's total for today and yesterday, a trend and both daily rankings. getScore sends a
 * request naming this class and getScore, with no parameters.
 */
package com.lannora.baseobjects;

import com.lannora.businesslogic.base.XMLObject;
import com.lannora.businesslogic.base.XMLRequest;

public class ScoreTodayAndYesterday extends XMLObject {

	public long UserId;
	public String UserName;
	public long Total;
	public long TotalYesterday;
	public long Trend;
	public long RankingYesterday;
	public long RankingToday;
	
	public void getScore()
	{
		XMLRequest req = new XMLRequest(this, "ScoreTodayAndYesterday", "getScore");
		req.Send();
	}
}

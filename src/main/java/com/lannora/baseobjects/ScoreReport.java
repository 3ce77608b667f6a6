/*
 * Holds score totals for several periods, from today and yesterday up to this year and last year.
 * getReport sends one request that names ScoreReport and getReport and adds no parameters.
 */
package com.lannora.baseobjects;

import com.lannora.businesslogic.base.XMLObject;
import com.lannora.businesslogic.base.XMLRequest;

public class ScoreReport extends XMLObject {

	public double Total;
	public double Yesterday;
	public double Today;
	public double LastMonth;
	public double ThisMonth;
	public double LastWeek;
	public double ThisWeek;
	public double LastYear;
	public double ThisYear;
	
	public void getReport()
	{
		XMLRequest req = new XMLRequest(this, "ScoreReport", "getReport");
		req.Send();
	}
}

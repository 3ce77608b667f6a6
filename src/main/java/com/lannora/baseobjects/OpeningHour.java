/*
 * Describes one opening period of a company: a day of week, start and end times as strings, and a
 * validity range as Date values. It fetches all periods for a company id, or stores a batch of
 * them in one request.
 */
package com.lannora.baseobjects;

import com.lannora.businesslogic.base.XMLObject;
import com.lannora.businesslogic.base.XMLRequest;

import java.util.Collection;
import java.util.Date;

public class OpeningHour extends XMLObject{

	public long OpeningHourListId;
	public int DayOfWeek;
	public String StartTime;
	public String EndTime;
	public Date StartDate;
	public Date EndDate;
	public long CompanyId;
	
	public void getAllOpeningHoursForCompany(String acompanyId){
		XMLRequest req = new XMLRequest(this, "OpeningHour", "getAllOpeningHoursForCompany");
		req.params.put("companyId", acompanyId);		
		req.Send();
	}
	
	public void storeOpeningHours(Collection<OpeningHour> aOpeningHour){
		XMLRequest req = new XMLRequest(this, "OpeningHour", "storeOpeningHours");
		req.objects.addAll(aOpeningHour);
		req.Send();
	}
}

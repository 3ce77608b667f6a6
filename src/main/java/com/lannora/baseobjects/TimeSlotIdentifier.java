/*
 * Describes a time slot identifier with an id, a title and a description.
 * getAllTimeSlotIdentifiers sends a request with no parameters.
 */
package com.lannora.baseobjects;

import com.lannora.businesslogic.base.XMLObject;
import com.lannora.businesslogic.base.XMLRequest;

public class TimeSlotIdentifier extends XMLObject {
	
	public long Id;
	public String Title;
	public String Description;
	
	public void getAllTimeSlotIdentifiers()
	{
		XMLRequest req = new XMLRequest(this, "TimeSlotIdentifier", "getAllTimeSlotIdentifiers");
		req.Send();
	}

}

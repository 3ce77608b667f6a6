/*
 * Describes one logged action event and sends a batch of such logs, with a device type and
 * language id, in a single saveActionEventLog request.
 */
package com.lannora.baseobjects;

import com.lannora.businesslogic.base.XMLObject;
import com.lannora.businesslogic.base.XMLRequest;

import java.util.ArrayList;
import java.util.Date;
import java.util.Vector;

public class ActionEventLog extends XMLObject
{
	public long LanguageId;
	public long ActionEventId;
	public long UserId;
	public String UDID;
	public String DeviceType;
	public Date CreatedAt;
	
	public void saveActionEventLog(String aDeviceType, int aLanguageId,ArrayList<ActionEventLog> actionEventLogs)
	{
		XMLRequest xmlRequest = new XMLRequest(this,"ActionEventLog","saveActionEventLog");
		xmlRequest.params.put("deviceType", aDeviceType);		
		// The language id goes as its decimal text, so 3 becomes "3".
		xmlRequest.params.put("languageId", new Integer(aLanguageId).toString());
		// Copies the batch into a new Vector that replaces the request's object list, so later
		// additions to actionEventLogs do not reach this request; a null list throws
		// NullPointerException here.
		xmlRequest.objects = new Vector<XMLObject>(actionEventLogs);
		xmlRequest.Send();
	}
	
	
}

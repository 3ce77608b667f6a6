/*
 * Sends an alarm request whose only parameter is the given POI type id, passed as text.
 */
package com.lannora.baseobjects;

import com.lannora.businesslogic.base.XMLObject;
import com.lannora.businesslogic.base.XMLRequest;

public class Alarm extends XMLObject
{
	
	public void sendAlarm(String apoiTypeId)
	{
		XMLRequest xmlRequest = new XMLRequest(this,"Alarm","sendAlarm");
		xmlRequest.params.put("poiTypeId", apoiTypeId);
		xmlRequest.Send();
	}
}

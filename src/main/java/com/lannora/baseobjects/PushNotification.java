/*
 * Sends an alarm request with four string arguments, each under a key equal to its parameter name
 * without the leading "a", such as "currentLog" for acurrentLog.
 */
package com.lannora.baseobjects;

import com.lannora.businesslogic.base.XMLObject;
import com.lannora.businesslogic.base.XMLRequest;

public class PushNotification extends XMLObject {

	public void sendAlarmToIphone(String acurrentLat,
			                      String acurrentLog, 
			                      String arangeInDegrees,
			                      String amaxAgeInMinutes){
		XMLRequest req = new XMLRequest(this, "PushNotification",
		        "sendAlarmToIphone");
		req.params.put("currentLat", acurrentLat);
		req.params.put("currentLog", acurrentLog);
		req.params.put("rangeInDegrees", arangeInDegrees);
		req.params.put("maxAgeInMinutes", amaxAgeInMinutes);
		req.Send();
		
	}
}

/*
 * Describes one logged server call: who made it, start and end times, method and bundle names,
 * ticks, a count and an encrypted payload. getServerCallLogs requests a user's logs and passes the
 * user id as a string under userId.
 */
package com.lannora.baseobjects;

import com.lannora.businesslogic.base.XMLObject;
import com.lannora.businesslogic.base.XMLRequest;

public class ServerCallLog extends XMLObject {

	public long Id;
	public long UserId;
	public String StartedAt;
	public String EndedAt;
	public String Method;
	public String Bundel;
	public long Ticks;
	public int Count;
	public String EncryptedXml;
	
	public void getServerCallLogs(String userId)
	{
		XMLRequest req = new XMLRequest(this, "ServerCallLog", "getServerCallLogs");
		req.params.put("userId", userId);
		req.Send();
	}
}

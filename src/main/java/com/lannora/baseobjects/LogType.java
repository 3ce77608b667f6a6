/*
 * Holds a log type's id, title and description, and requests the full list through a parameterless
 * XMLRequest.
 */
package com.lannora.baseobjects;

import com.lannora.businesslogic.base.XMLObject;
import com.lannora.businesslogic.base.XMLRequest;

public class LogType extends XMLObject{

	public long Id;
	public String Title;
	public String Description;
	
	public void getAllLogTypes(){
		XMLRequest req = new XMLRequest(this, "LogType", "getAllLogTypes");
		req.Send();
	}
}

/*
 * Describes a target platform with an id, a title, a description and a link. getTargetPlatforms
 * sends a request with no parameters.
 */
package com.lannora.baseobjects;

import com.lannora.businesslogic.base.XMLObject;
import com.lannora.businesslogic.base.XMLRequest;

public class TargetPlatform extends XMLObject {
	
	public long Id;
	public String Title;
	public String Description;
	public String Link;
	
	public void getTargetPlatforms()
	{
		XMLRequest req = new XMLRequest(this, "TargetPlatform", "getTargetPlatforms");
		req.Send();
	}

}

/*
 * Key/value entry tagged with an object name; getAggregatedObjectTypes sends a parameterless
 * request with this instance attached.
 */
package com.lannora.baseobjects;

import com.lannora.businesslogic.base.XMLObject;
import com.lannora.businesslogic.base.XMLRequest;

public class AggregatedObjectType extends XMLObject
{

	public long Key;
	public String Value;
	public String ObjectName;
	
	
	public void getAggregatedObjectTypes()
	{
		XMLRequest xmlRequest = new XMLRequest(this,"AggregatedObjectType","getAggregatedObjectTypes");
		xmlRequest.Send();
	}
}

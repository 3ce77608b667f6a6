/*
 * Setting row with two requests, getSettingsForApplication and getDataRequestIntervalInSeconds.
 * Both send no parameters and attach this instance, so the only difference between them is the
 * method name they pass.
 */
package com.lannora.baseobjects;

import com.lannora.businesslogic.base.XMLObject;
import com.lannora.businesslogic.base.XMLRequest;

/**
 * Key/value setting row linked to an application through LannoraApplicationId.
 */
public class LannoraSetting extends XMLObject
{
	public long Id;
	public String Key;
	public String Value;
	public String Description;
	public long LannoraApplicationId;
	
	
	public void getSettingsForApplication()
	{
		XMLRequest xmlRequest = new XMLRequest(this,"LannoraSetting","getSettingsForApplication");
		xmlRequest.Send();
	}
	
	public void getDataRequestIntervalInSeconds()
	{
		XMLRequest xmlRequest = new XMLRequest(this,"LannoraSetting","getDataRequestIntervalInSeconds");
		xmlRequest.Send();
	}
	
	
}

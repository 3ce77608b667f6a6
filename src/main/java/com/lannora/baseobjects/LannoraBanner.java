/*
 * Banner record with a publication window held as two date strings and an active flag;
 * getiPhoneBanners sends a parameterless request with this instance attached.
 */
package com.lannora.baseobjects;

import com.lannora.businesslogic.base.XMLObject;
import com.lannora.businesslogic.base.XMLRequest;

public class LannoraBanner extends XMLObject
{
	public long Id;
	public long TargetPlatformId;
	public long SkinViewId;
	public long LannoraApplicationId;
	public String Title;
	public String Description;
	public String PublicationStartDate;
	public String PublicationStopDate;
	public boolean IsActive;
	public String ImageUrl;
	
	public void getiPhoneBanners()
	{
		XMLRequest xmlRequest = new XMLRequest(this,"LannoraBanner","getiPhoneBanners");
		xmlRequest.Send();
	}
}

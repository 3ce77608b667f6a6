/*
 * Describes one application listing, with store data such as version, size, rating, icon and
 * several image fields. getAlliPhoneApps sends a request with no parameters, passing this instance
 * as its object.
 */
package com.lannora.baseobjects;

import com.lannora.businesslogic.base.XMLObject;
import com.lannora.businesslogic.base.XMLRequest;

public class LannoraApplication extends XMLObject
{

	public long Id;
	public long UserId;
	public String ApplicationId;
	public long TargetPlatformId;
	public long SkinId;
	public String Title;
	public String Description;
	public String Version;
	public String ReleaseDate;
	public String AvailableAt;
	public String Size;
	public boolean IsAvailable;
	public String IconImage;
	public String AppImage1;
	public String AppImage2;
	public String AppImage3;
	public String AppImage4;
	/**
	 * Rating, Size and ReleaseDate are text, so any comparison or sort needs parsing first.
	 */
	public String Rating;
	public String AppImage;
	public boolean IsApproved;
	public String AppIdentifier;
	public String AppStoreLink;
	
	
	public void getAlliPhoneApps()
	{
		XMLRequest xmlRequest = new XMLRequest(this,"LannoraApplication","getAlliPhoneApps");
		xmlRequest.Send();
	}
}

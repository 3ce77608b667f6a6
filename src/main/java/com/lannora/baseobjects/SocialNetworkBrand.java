/*
 * Holds a social network brand's name, active flag, image object id, image URL and authentication
 * URL. getSocialNetworkBrands sends a request with no parameters. getURL passes a single network
 * id as a string under socialNetworkId.
 */
package com.lannora.baseobjects;

import com.lannora.businesslogic.base.XMLObject;
import com.lannora.businesslogic.base.XMLRequest;

public class SocialNetworkBrand extends XMLObject {

	public String Name;
	public boolean IsActive;
	/**
	 * An int here, while User declares LannoraImageObjectId as long.
	 */
	public int LannoraImageObjectId;
	public String ImageURL;
	public String AuthenticationURL;
	
	public void getSocialNetworkBrands()
	{
		XMLRequest req = new XMLRequest(this, "SocialNetworkBrand", "getSocialNetworkBrands");
		req.Send();
	}
	
	public void getURL(String socialNetworkId)
	{
		XMLRequest req = new XMLRequest(this, "SocialNetworkBrand", "getURL");
		req.params.put("socialNetworkId", socialNetworkId);
		req.Send();
	}
}

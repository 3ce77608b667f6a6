/*
 * Links a skin to a numbered view with an image, remarks and a banner URL.
 * getSkinViewsForApplication sends a request with no parameters.
 */
package com.lannora.baseobjects;

import com.lannora.businesslogic.base.XMLObject;
import com.lannora.businesslogic.base.XMLRequest;

public class SkinView extends XMLObject {

	public long Id;
	public long SkinId;
	public int ViewId;
	public String Image;
	public String Remarks;
	public String BannerImageURL;
	
	public void getSkinViewsForApplication()
	{
		XMLRequest req = new XMLRequest(this, "SkinView", "getSkinViewsForApplication");
		req.Send();
	}
}

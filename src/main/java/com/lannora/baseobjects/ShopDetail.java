/*
 * Holds a shop's address, contact details, coordinates and a Distance value. SearchShop sends one
 * request and passes the given postcode string under the key zipcode, not Postcode.
 */
package com.lannora.baseobjects;

import com.lannora.businesslogic.base.XMLObject;
import com.lannora.businesslogic.base.XMLRequest;

public class ShopDetail extends XMLObject {
	
	public long Id;
	public long ShopId;
	public String ShopName;
	public String Postcode;
	public String StreetName;
	public String StreetNumber;
	public String City;
	public String Email;
	public String Phone;
	public double Lat;
	public double Lng;
	public double Distance;
	
	public void SearchShop(String zipcode)
	{
		XMLRequest req = new XMLRequest(this, "ShopDetail", "SearchShop");
		req.params.put("zipcode", zipcode);
		req.Send();
	}

}

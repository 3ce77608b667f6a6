/*
 * Gas station record whose prices, services and opening hours are kept as plain text, plus one
 * request that fetches this information for a company id.
 */
package com.lannora.baseobjects;

import com.lannora.businesslogic.base.XMLObject;
import com.lannora.businesslogic.base.XMLRequest;

public class GasStation extends XMLObject
{
	/**
	 * Id, POIId and ParentId are numbers, while CompanyType is text rather than an id.
	 */
	public long Id;
	public long POIId;
	public long ParentId;
	public String CompanyType;
	public String UniqueId;
	public String Title;
	public String Description;
	public String OpeningHours;
	public String Url;
	public String Phone;
	public String Fax;
	public String Address;
	public String Zipcode;
	public String City;
	public String Remarks;
	public String ProductPrices;
	public String AvailableServices;
	public String Wifi;
	
	public void getInformationForCompany(String acompanyId)
	{
		XMLRequest xmlRequest = new XMLRequest(this,"GasStation","getInformationForCompany");
		xmlRequest.params.put("companyId", acompanyId);
		xmlRequest.Send();
	}
}

/*
 * Company record with titles and descriptions in three language variants, nested media, POI and
 * opening hour objects, and the requests that read, insert, update and delete companies. Insert
 * and update attach the given collection to the request's object list, while the reads and the
 * delete pass an id or a timestamp as string parameters. getCompany sends no parameters of its
 * own.
 */
package com.lannora.baseobjects;

import com.lannora.businesslogic.base.XMLObject;
import com.lannora.businesslogic.base.XMLRequest;

import java.util.Collection;
import java.util.Date;

public class Company extends XMLObject
{
	public long POIId;
	public long ParentId;
	/**
	 * CityId is text, while the other ids in this class are numbers.
	 */
	public String CityId; 
	public long CompanyTypeId;
	public String CityName;
	public String UniqueId;
	public String Title;
	public String TitleNL;
	public String TitleDE;
	public String Description;
	public String DescriptionNL;
	public String DescriptionDE;
	public String Email;
	public String Phone;
	public String Fax;
	public String Address;
	public String Zipcode;
	public String City;
	public String Remarks;
	public String Wifi;
	public long MediaListId;
	public long OpeningHourListId;
	public String WebsiteURL;
	public String ImageURL;
	public String CrawlURL;
	/**
	 * MediaListId and MediaList both exist, as do OpeningHourListId and OpeningHourList; this
	 * class sets neither pair itself.
	 */
	public MediaList MediaList;
	public POI POI;
	public int SortIndex;
	public Date DeleteAt;
	public OpeningHourList OpeningHourList;
  
	/**
	 * Sends the parent company id under the key companyId; deleteCompany uses the same key.
	 */
	public void getCompaniesForFranchise(String acompanyId)
	{
		XMLRequest xmlRequest = new XMLRequest(this,"Company","getCompaniesForFranchise");
		xmlRequest.params.put("companyId", acompanyId);
		xmlRequest.Send();
	}
	
	public void getCompany() 
	{
		XMLRequest xmlRequest = new XMLRequest(this,"Company","getCompany");
		xmlRequest.Send();
	}
	
	public void updateCompany(Collection<Company> aCompanies)
	{
		XMLRequest xmlRequest = new XMLRequest(this,"Company","updateCompany");
		// The companies are added to the request's object list, so one call can carry several;
		// insertCompany does the same.
		xmlRequest.objects.addAll(aCompanies);
		xmlRequest.Send();
	}
	
	public void getUpdatedCompanies(String aLastUpdatedTimestamp)
	{
		XMLRequest xmlRequest = new XMLRequest(this,"Company","getUpdatedCompanies");
		xmlRequest.params.put("lastUpdatedTimestamp",aLastUpdatedTimestamp);
		// The limit is the fixed text "50" on every call; getUpdatedCompaniesCount sends the same
		// timestamp with no limit, so with 120 updated companies a caller would need three calls
		// of 50 to cover them.
		xmlRequest.params.put("limit", "50");
		xmlRequest.Send();
	}
	
	public void getUpdatedCompaniesCount(String aLastUpdatedTimestamp)
	{
		XMLRequest xmlRequest = new XMLRequest(this,"Company","getUpdatedCompaniesCount");
		xmlRequest.params.put("lastUpdatedTimestamp",aLastUpdatedTimestamp);		
		xmlRequest.Send();
	}
	
	public void insertCompany(Collection<Company> aCompanies)
	{
		XMLRequest xmlRequest = new XMLRequest(this,"Company","insertCompany");
		xmlRequest.objects.addAll(aCompanies);
		xmlRequest.Send();
	}
	
	public void deleteCompany(String acompanyId)
	{
		XMLRequest xmlRequest = new XMLRequest(this,"Company","deleteCompany");
		xmlRequest.params.put("companyId", acompanyId);
		xmlRequest.Send();
	}
	
}

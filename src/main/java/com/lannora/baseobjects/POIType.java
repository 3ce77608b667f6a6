/*
 * Describes a POI type tied to a category id and requests types three ways: all of them, those of
 * one category, or the alarm types.
 */
package com.lannora.baseobjects;

import com.lannora.businesslogic.base.XMLObject;
import com.lannora.businesslogic.base.XMLRequest;

public class POIType extends XMLObject{

	public long Id;
	public long POICategoryId;
	public String Title;
	public String Description;
	
	public void getAllPOITypes(){
		XMLRequest req = new XMLRequest(this, "POIType", "getAllPOITypes");
		req.Send();
	}

	/**
	 * The category id is sent as a string under "poiCategoryId".
	 */
	public void getAllPOITypesForPOICategory(String apoiCategoryId){
		
		XMLRequest req = new XMLRequest(this, "POIType", "getAllPOITypesForPOICategory");
		req.params.put("poiCategoryId", apoiCategoryId);
		req.Send();
	}
	
	public void getAllAlarmPOITypes(){
		XMLRequest req = new XMLRequest(this, "POIType", "getAllAlarmPOITypes");
		req.Send();
	}

}

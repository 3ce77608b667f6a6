/*
 * Describes a POI category with a parent link, child count, icons by URL and by image id, a
 * selection flag and a sort index. It requests categories three ways: all of them, those under one
 * parent, or the user's defaults.
 */
package com.lannora.baseobjects;

import com.lannora.businesslogic.base.XMLObject;
import com.lannora.businesslogic.base.XMLRequest;

public class POICategory extends XMLObject{

	/**
	 * Set to 0 explicitly, which is also Java's default for a long.
	 */
	public long ParentPOICategoryId = 0;
	public long ChildCount;
	public String Title;
	public String Description;
	public boolean IsSelected;
	public String MenuIconImageURL;
	public String MarkerIconImageURL;
	public int LannoraImageIdMenuIcon;
	public int LannoraImageIdMarkerIcon;
	public int SortIndex;
	public void getAllPOICategories(){
		XMLRequest req = new XMLRequest(this, "POICategory", "getAllPOICategories");
		req.Send();
	}
	
	public void getPOICategories(String aparentPOICategoryId){
		XMLRequest req = new XMLRequest(this, "POICategory", "getPOICategories");
		req.params.put("parentPOICategoryId", aparentPOICategoryId);
		req.Send();
	}
	
	public void getDefaultPOICategoriesForUser(){
		XMLRequest req = new XMLRequest(this, "POICategory", "getDefaultPOICategoriesForUser");
		req.Send();
	}
}

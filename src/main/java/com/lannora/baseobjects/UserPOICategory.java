/*
 * Per-user point-of-interest category record whose four methods each build an XMLRequest named
 * "UserPOICategory" with this object attached and a method string of their own, then call Send.
 * Delete and set put the given id into params under "poiCategoryId". The add-or-update and
 * fetch-all calls put nothing into params.
 */
package com.lannora.baseobjects;

import com.lannora.businesslogic.base.XMLObject;
import com.lannora.businesslogic.base.XMLRequest;

public class UserPOICategory extends XMLObject {
	public long UserId;
	public long POICategoryId;
	public long ApplicationId;
	public boolean IsDeleted;
	
	public void deleteUserPOICategory(String poicategoryId){
		
		XMLRequest userpoicats=new XMLRequest(this,"UserPOICategory","deleteUserPOICategory");
		userpoicats.params.put("poiCategoryId", poicategoryId);
		userpoicats.Send();
		
	}
	
	public void addOrUpdateUserPOICategories(){
		
		XMLRequest userpoicats=new XMLRequest(this,"UserPOICategory","addOrUpdateUserPOICategories");
		userpoicats.Send();
		
	}
	public void getAllUserPOICategoriesForUser(String poicategoryId){
		
		XMLRequest userpoicats=new XMLRequest(this,"UserPOICategory","getAllUserPOICategoriesForUser");
		
		userpoicats.Send();
		
	}
	
	public void setUserPOICategory(String poicategoryId){
		
		XMLRequest userpoicats=new XMLRequest(this,"UserPOICategory","setUserPOICategory");
		userpoicats.params.put("poiCategoryId", poicategoryId);
		
		userpoicats.Send();
		
	}
}

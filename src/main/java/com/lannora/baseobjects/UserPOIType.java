/*
 * Per-user point-of-interest type record, where each method builds an XMLRequest named
 * "UserPOIType" with this object attached and calls Send. Set and delete pass the id in params
 * under "poiTypeId". Add-or-update places the given records in the request's objects list instead
 * of params.
 */
package com.lannora.baseobjects;

import com.lannora.businesslogic.base.XMLObject;
import com.lannora.businesslogic.base.XMLRequest;

import java.util.Collection;

public class UserPOIType extends XMLObject {
	public long UserId;
	public long POITypeId;
	public long Id;
	public boolean IsDeleted;
	
	public void getAllUserPOITypesForUser(){
		XMLRequest req=new XMLRequest(this,"UserPOIType","getAllUserPOITypesForUser");
		req.Send();
	}
	
	public void setUserPOIType(String poiTypeId){
		XMLRequest req=new XMLRequest(this,"UserPOIType","setUserPOIType");
		req.params.put("poiTypeId", poiTypeId);
		req.Send();
	}
	
	public void deleteUserPOIType(String poiTypeId){
		XMLRequest req=new XMLRequest(this,"UserPOIType","deleteUserPOIType");
		req.params.put("poiTypeId", poiTypeId);
		req.Send();
	}
	
	public void addOrUpdateUserPOITypes(Collection<UserPOIType> userPOITypes){
		XMLRequest req=new XMLRequest(this,"UserPOIType","addOrUpdateUserPOITypes");
		req.objects.addAll(userPOITypes);
		req.Send();
	}

}

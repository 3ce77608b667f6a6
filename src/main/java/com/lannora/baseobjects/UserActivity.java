/*
 * Client-side wrapper for user and ticker activity. Each of its four methods builds an XMLRequest
 * tied to this object under the "UserActivity" name, puts the given id into its params map under
 * "activityId", and calls Send. The methods differ only in the method string they pass.
 */
package com.lannora.baseobjects;

import com.lannora.businesslogic.base.XMLObject;
import com.lannora.businesslogic.base.XMLRequest;

public class UserActivity extends XMLObject {
	
	public void setUserActivity(String activityid){
		XMLRequest req=new XMLRequest(this,"UserActivity","setUserActivity");
		req.params.put("activityId", activityid);
		req.Send();
	}
	
	public void deleteUserActivity(String activityid){
		XMLRequest req=new XMLRequest(this,"UserActivity","deleteUserActivity");
		req.params.put("activityId", activityid);
		req.Send();
	}
	
	public void setTickerActivity(String activityid){
		XMLRequest req=new XMLRequest(this,"UserActivity","setTickerActivity");
		req.params.put("activityId", activityid);
		req.Send();
	}
	
	public void deleteTickerActivity(String activityid){
		XMLRequest req=new XMLRequest(this,"UserActivity","deleteTickerActivity");
		req.params.put("activityId", activityid);
		req.Send();
	}

}

/*
 * Per-user RSS feed record. Fetching builds an XMLRequest named "UserRSSFeed" with no extra data,
 * while add-or-update places the given records in the request's objects list before Send.
 */
package com.lannora.baseobjects;

import com.lannora.businesslogic.base.XMLObject;
import com.lannora.businesslogic.base.XMLRequest;

import java.util.Collection;

public class UserRSSFeed extends XMLObject {
	public long UserId;
	
	public long RSSFeedId;
	public String LastPubDate;
	public boolean IsDeleted;
	public long Id;

	public void getAllUserRSSFeedsForUser(){
		XMLRequest req=new XMLRequest(this,"UserRSSFeed","getAllUserRSSFeedsForUser");
		req.Send();
	}
	
	public void addOrUpdateUserRSSFeeds(Collection<UserRSSFeed> userRSSFeeds){
		XMLRequest req=new XMLRequest(this,"UserRSSFeed","addOrUpdateUserRSSFeeds");
		req.objects.addAll(userRSSFeeds);
		req.Send();
	}
}

/*
 * Describes an RSS feed owned by a user and filed under a category. It builds XMLRequests that
 * list feeds (all, public, created by the user, or by category), create one feed from four
 * strings, or send a batch to add or update.
 */
package com.lannora.baseobjects;

import com.lannora.businesslogic.base.XMLObject;
import com.lannora.businesslogic.base.XMLRequest;

import java.util.Collection;

public class RSSFeed extends XMLObject {

	public long Id;
	public long UserId;
	public long RSSCategoryId;
	public String Title;
	public String URL;
	public String Description;
	public boolean IsDeleted;

	public void getAllRSSFeeds() {
		XMLRequest req = new XMLRequest(this, "RSSFeed", "getAllRSSFeeds");

		req.Send();
	}

	public void getAllPublicRSSFeeds() {
		XMLRequest req = new XMLRequest(this, "RSSFeed", "getAllPublicRSSFeeds");

		req.Send();
	}

	public void getAllRSSFeedsCreatedByUser() {
		XMLRequest req = new XMLRequest(this, "RSSFeed",
		        "getAllRSSFeedsCreatedByUser");

		req.Send();
	}

	public void getAllRSSFeedsByCategoryId(String arssCategoryId) {

		XMLRequest req = new XMLRequest(this, "RSSFeed",
		        "getAllRSSFeedsByCategoryId");
		req.params.put("rssCategoryId", arssCategoryId);
		req.Send();
	}

	/**
	 * All four values go out as strings under lower-case keys, so the category id must already be
	 * formatted as text.
	 */
	public void setRSSFeed(String arssCategoryId, String atitle,
	        String adescription, String aurl) {

		XMLRequest req = new XMLRequest(this, "RSSFeed", "setRSSFeed");
		req.params.put("rssCategoryId", arssCategoryId);
		req.params.put("title", atitle);
		req.params.put("description", adescription);
		req.params.put("url", aurl);
		req.Send();
	}

	/**
	 * Adds every feed in the collection to one request; Send runs even when the collection is
	 * empty.
	 */
	public void addOrUpdateRSSFeedsForUser(Collection<RSSFeed> aRSSFeed) {

		XMLRequest req = new XMLRequest(this, "RSSFeed",
		        "addOrUpdateRSSFeedsForUser");
		req.objects.addAll(aRSSFeed);
		req.Send();
	}
}

/*
 * Holds a news article's ids, title, images and text, and builds two XMLRequests: the articles of
 * one publication, or the latest articles of a company.
 */
package com.lannora.baseobjects;

import com.lannora.businesslogic.base.XMLObject;
import com.lannora.businesslogic.base.XMLRequest;

public class NewsArticle extends XMLObject{

	public long Id;
	public long CompanyId;
	public long PublicationId;
	public String Title;
	public String Image;
	public String ThumbImage;
	public String Body;
	public String Header;
	
	
	public void getNewsArticlesByPublicationId(String apublicationId){

		XMLRequest req = new XMLRequest(this, "NewsArticle",
		        "getNewsArticlesByPublicationId");
		req.params.put("publicationId", apublicationId);
		
		req.Send();
	}
	
	/**
	 * The count is sent as a string under "numberOfArticles", so a caller passes for example "10"
	 * rather than an int.
	 */
	public void getLatestNewsArticles(String anumberOfArticles, String acompanyId){

		XMLRequest req = new XMLRequest(this, "NewsArticle",
		        "getLatestNewsArticles");
		req.params.put("numberOfArticles", anumberOfArticles);
		req.params.put("companyId", acompanyId);
		
		req.Send();
	}
}

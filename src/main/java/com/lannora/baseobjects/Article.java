/*
 * Article record whose fields, ids and counts included, are all strings, plus request methods that
 * each build an XMLRequest on the "Article" type and send it. The getters differ only in the
 * method name and the single filter they pass: an article id, a category, a section or a page.
 * getForm sends no parameters at all.
 */
package com.lannora.baseobjects;

import com.lannora.businesslogic.base.XMLObject;
import com.lannora.businesslogic.base.XMLRequest;

public class Article extends XMLObject
{

	public String POIId;
	public String ThirdPartyGuid;
	public String CityId;
	public String MunicipalityId;
	public String ArticleTypeId;
	public String POICategoryId;
	public String Title;
	public String Description;
	public String LeadText;
	public String MainText;
	/**
	 * The creation time is kept as text here, while Event keeps its times as Date values.
	 */
	public String strCreatedAt;
	public String ViewCount;
	public String MediaListId;
	public String LocationListId;
	public String CommentListId;
	public String CommentCount;
	public String ArticleListId;
		
	
	public void getArticle(String aArticleId)
	{
		XMLRequest xmlRequest = new XMLRequest(this,"Article","getArticle");
		xmlRequest.params.put("articleId", aArticleId);
		xmlRequest.Send();
	}
	
	
	public void getArticles(String aCategoryId)
	{
		XMLRequest xmlRequest = new XMLRequest(this,"Article","getArticles");
		xmlRequest.params.put("categoryId", aCategoryId);
		xmlRequest.Send();
	}
	
	public void getArticlesForSectionId(String aSectionId)
	{
		XMLRequest xmlRequest = new XMLRequest(this,"Article","getArticlesForSectionId");
		xmlRequest.params.put("sectionId",aSectionId);
		xmlRequest.Send();	
	}
	
	public void getArticlesForPageId(String aPageId)
	{
		XMLRequest xmlRequest = new XMLRequest(this,"Article","getArticlesForPageId");
		xmlRequest.params.put("pageId", aPageId);
		xmlRequest.Send();	
	}
	
	public void getForm()
	{
		XMLRequest xmlRequest = new XMLRequest(this,"Article","getForm");
		xmlRequest.Send();
	}
	
	
}

/*
 * Holds markup and related data for an application, and fetches it with a getHTML request that
 * names an object by name, id and type id.
 */
package com.lannora.baseobjects;

import com.lannora.businesslogic.base.XMLObject;
import com.lannora.businesslogic.base.XMLRequest;

import java.util.ArrayList;

public class GUI extends XMLObject
{
	public String LannoraApplicationId;
	public String HTML;
	/**
	 * These fields have package access, unlike the two public ones above, so only code in this
	 * package can read or set them.
	 */
	String CreatedBy;
	String CreatedAt;
	String UpdatedBy;
	String UpdatedAt;
	String ClassName;	
	String TargetPlatformId;	
	
	String ObjectId;
	String ObjectName;
	
	String ScriptURL;
	String Xslt;
	String XsltURL;
	String XssURL;
	ArrayList Marinas;
	
	public void getHTML(String aobjectName,String aobjectId,String aobjectTypeId)
	{
		XMLRequest xmlRequest = new XMLRequest(this,"GUI","getHTML");
		xmlRequest.params.put("objectName",aobjectName);
		xmlRequest.params.put("objectId",aobjectId);
		xmlRequest.params.put("objectTypeId",aobjectTypeId);
		xmlRequest.Send();
	}
}

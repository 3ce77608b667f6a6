/*
 * Describes a UI type with a title, a class name, action events and audit fields. getUITypes
 * fetches UI types with one request whose only parameter is the width string. The two static
 * methods send no requests. Instead they ask the TypeManager for the given context for the numeric
 * value under category UIType and the key View or ViewController.
 */
package com.lannora.baseobjects;

import android.content.Context;

import com.lannora.businesslogic.base.XMLObject;
import com.lannora.businesslogic.base.XMLRequest;
import com.lannora.businesslogic.managers.TypeManager;

import java.util.ArrayList;

public class UIType extends XMLObject {
	
	public String Title;
	public String ClassName;
	public ArrayList<?> ActionEvents;
	public String CreatedAt;
	public String UpdatedAt;
	public String CreatedBy;
	public String UpdatedBy;
	
	public void getUITypes(String width)
	{
		XMLRequest req = new XMLRequest(this, "UIType", "getUITypes");
		req.params.put("width", width);
		req.Send();
	}
	
	public static long getViewValue(Context context)
	{
		return TypeManager.getSharedObject(context).getTypeValue("UIType", "View");
	}

	public static long getViewControllerValue(Context context)
	{
		return TypeManager.getSharedObject(context).getTypeValue("UIType", "ViewController");
	}

}

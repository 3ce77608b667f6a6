/*
 * Static lookups that turn an action type name into its numeric value by asking the shared
 * TypeManager within the "ActionType" group. The getters differ only in the name they pass.
 * Nothing is cached here, so each call repeats the lookup and returns whatever the TypeManager for
 * the given Context holds.
 */
package com.lannora.baseobjects;

import android.content.Context;

import com.lannora.businesslogic.base.XMLObject;
import com.lannora.businesslogic.managers.TypeManager;

public class ActionType extends XMLObject 
{
	
	/**
	 * The Context is needed only to reach TypeManager.getSharedObject; every getter below follows
	 * the same pattern.
	 */
	public static long getOpenURLInAppBrowserValue(Context context)
	{
		return TypeManager.getSharedObject(context).getTypeValue("ActionType","OpenURLInAppBrowser");
	}
	
	public static long getDisplayBannerValue(Context context)
	{
		return TypeManager.getSharedObject(context).getTypeValue("ActionType","DisplayBanner");		
	}
	
	public static long getPlaySoundValue(Context context)
	{
		return TypeManager.getSharedObject(context).getTypeValue("ActionType","PlaySound");
	}
	
	public static long getNavigateToPOIValue(Context context)
	{
		return TypeManager.getSharedObject(context).getTypeValue("ActionType","NavigateToPOI");
	}
	
	public static long getOpenObjectsInAppBrowserValue(Context context)
	{
		return TypeManager.getSharedObject(context).getTypeValue("ActionType","OpenObjectsInAppBrowser");
	}
	
	public static long getOpenViewControllerValue(Context context)
	{
		return TypeManager.getSharedObject(context).getTypeValue("ActionType","OpenViewController");
	}
	
	public static long getOpenViewValue(Context context)
	{
		return TypeManager.getSharedObject(context).getTypeValue("ActionType","OpenView");
	}
	
	public static long getExecuteMethodValue(Context context)
	{
		return TypeManager.getSharedObject(context).getTypeValue("ActionType","ExecuteMethod");
	}
}

/*
 * Returns the numeric type value stored under category UIControl and key WebViewController, read
 * from the TypeManager obtained for the given context. Unlike its neighbours, the class has no
 * fields and sends no request.
 */
package com.lannora.baseobjects;

import android.content.Context;

import com.lannora.businesslogic.managers.TypeManager;

public class UIControl {
	
	public static long getWebViewControllerValue(Context context)
	{
		return TypeManager.getSharedObject(context).getTypeValue("UIControl", "WebViewController");
	}
	
}

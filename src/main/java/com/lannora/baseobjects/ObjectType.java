/*
 * Resolves the numeric type values of four object kinds by asking the shared TypeManager for the
 * given context, always under the category "ObjectType" with a fixed name. The class holds no
 * state, and each call goes through TypeManager.getSharedObject again.
 */
package com.lannora.baseobjects;

import android.content.Context;

import com.lannora.businesslogic.base.XMLObject;
import com.lannora.businesslogic.managers.TypeManager;

public class ObjectType extends XMLObject{
	
	public static long getPostItValue(Context context){
    	return TypeManager.getSharedObject(context).getTypeValue("ObjectType", "PostIt");
    }
    
	public static long getUserValue(Context context){
    	return TypeManager.getSharedObject(context).getTypeValue("ObjectType", "User");
    }
    
	public static long getActivityValue(Context context){
    	return TypeManager.getSharedObject(context).getTypeValue("ObjectType", "Activity");
    }
    
	public static long getWaterPassageValue(Context context){
    	return TypeManager.getSharedObject(context).getTypeValue("ObjectType", "WaterPassage");
    }

}

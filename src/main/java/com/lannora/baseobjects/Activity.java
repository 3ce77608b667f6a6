/*
 * Holds one activity's fields, including its icon and logo ids, a child count and a selection
 * flag, and asks for the activity list through a getActivities request that carries no parameters
 * and passes this instance as its object.
 */
package com.lannora.baseobjects;

import com.lannora.businesslogic.base.XMLObject;
import com.lannora.businesslogic.base.XMLRequest;

public class Activity extends XMLObject
{

	public long Id;
	public long LannoraImageIdMenuIcon;
	public long LannoraImageObjectIdActivityLogo;
	public String Title;
	public String Description;
	public boolean DisplayInTicker;
	public long ChildCount;
	public boolean IsSelected;
	
	
	public void getActivities()
	{
		XMLRequest xmlRequest = new XMLRequest(this,"Activity","getActivities");
		xmlRequest.Send();
	}
}

/*
 * Holds one action event as public fields: its action type and UI control, the object or URL it
 * targets, two trigger distances that start at zero, and a touch-up flag that starts false.
 */
package com.lannora.baseobjects;

import com.lannora.businesslogic.base.XMLObject;

public class ActionEvent extends XMLObject
{
	public long ActionTypeId;
	public long UITypeId;
	public long UIControlId;
	public long ObjectTypeId;
	public String ObjectTypeName;
	public long ObjectId;
	public String URL;
	public int TriggerDistanceOnInMeters = 0;
	public int TriggerDistanceOffinMeters = 0;
	public long ActionEventListId;
	public boolean OnInnerTouchUp = false;
}

/*
 * Describes a unit type with an id, a title and a description. getAllUnitTypes sends a request
 * with no parameters.
 */
package com.lannora.baseobjects;

import com.lannora.businesslogic.base.XMLObject;
import com.lannora.businesslogic.base.XMLRequest;

public class UnitType extends XMLObject {
	public long Id;
	public String Title;
	public String Description;
	
	public void getAllUnitTypes()
	{
		XMLRequest req = new XMLRequest(this, "UnitType", "getAllUnitTypes");
		req.Send();
	}

}

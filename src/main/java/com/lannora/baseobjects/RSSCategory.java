/*
 * Holds an RSS category's id, title, description and mandatory flag, and requests every category
 * with no parameters.
 */
package com.lannora.baseobjects;

import com.lannora.businesslogic.base.XMLObject;
import com.lannora.businesslogic.base.XMLRequest;

public class RSSCategory extends XMLObject {

	public long Id;
	public String Title;
	public String Description;
	public boolean IsMandatory;

	public void getAllRSSCategories() {

		XMLRequest req = new XMLRequest(this, "RSSCategory",
		        "getAllRSSCategories");
		req.Send();

	}
}

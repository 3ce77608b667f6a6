/*
 * Holds a language's id and title; getLanguages sends a parameterless XMLRequest with this object
 * as its first argument.
 */
package com.lannora.baseobjects;

import com.lannora.businesslogic.base.XMLObject;
import com.lannora.businesslogic.base.XMLRequest;

public class Language extends XMLObject{

	public long Id;
	public String Title;
	
	public void getLanguages(){
		XMLRequest req = new XMLRequest(this, "Language", "getLanguages");
		req.Send();
	}
}

/*
 * Describes a menu entry and requests menu options in two ways: without a parent id, or for the
 * children of a given parent id. Both overloads also send the default locale's language code and
 * print it to standard output.
 */
package com.lannora.baseobjects;

import com.lannora.businesslogic.base.XMLObject;
import com.lannora.businesslogic.base.XMLRequest;

import java.util.Locale;

public class MenuOption extends XMLObject{

	public long MenuId;
	public long ChildCount;
	public String Title;
	public String Description;
	public long ActionEventListId;
	public long LannoraImageIdMenuIcon;
	public ActionEventList ActionEventList; 
	
	public void getMenuOptions(){
		XMLRequest req = new XMLRequest(this, "MenuOption", "getMenuOptions");
	    // Locale.getLanguage gives the language code without a country part, for example "en" for
	    // English.
	    req.params.put("locale", Locale.getDefault().getLanguage());
	    System.out.println("locale: "+Locale.getDefault().getLanguage());
		req.Send();
	}
	
	public void getMenuOptions(String sparentMenuOptionId){
		XMLRequest req = new XMLRequest(this, "MenuOption", "getMenuOptions");
	    req.params.put("parentMenuOptionId", sparentMenuOptionId);
	    req.params.put("locale", Locale.getDefault().getLanguage());
	    System.out.println("locale: "+Locale.getDefault().getLanguage());
		req.Send();
	}

}

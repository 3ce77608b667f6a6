/*
 * Plain data holder with an id, a title and a description; it sends no requests.
 */
package com.lannora.baseobjects;

import com.lannora.businesslogic.base.XMLObject;

public class Skin extends XMLObject {
	
	public long Id;
	public String Title;
	public String Description;

}

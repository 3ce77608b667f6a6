/*
 * Carries only a publication id and has no request methods.
 */
package com.lannora.baseobjects;

import com.lannora.businesslogic.base.XMLObject;

public class Publication extends XMLObject{
	
	public long Id;
}

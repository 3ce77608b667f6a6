/*
 * Data holder extending XMLObject that carries a single POIID value.
 */
package com.lannora.baseobjects;

import com.lannora.businesslogic.base.XMLObject;

public class UserBookmark extends XMLObject {
	public long POIID;

}

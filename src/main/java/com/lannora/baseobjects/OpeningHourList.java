/*
 * Wraps a list of OpeningHour entries; the list starts null until assigned.
 */
package com.lannora.baseobjects;

import com.lannora.businesslogic.base.XMLObject;

import java.util.ArrayList;

public class OpeningHourList extends XMLObject{
	
	public ArrayList<OpeningHour> OpeningHours;
}

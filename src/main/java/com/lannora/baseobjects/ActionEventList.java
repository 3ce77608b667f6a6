package com.lannora.baseobjects;

import com.lannora.businesslogic.base.XMLObject;

import java.util.ArrayList;

public class ActionEventList extends XMLObject
{
	/**
	 * The shown code never creates this list, so it stays null until something assigns it.
	 */
	public ArrayList<ActionEvent> ActionEvents;
}

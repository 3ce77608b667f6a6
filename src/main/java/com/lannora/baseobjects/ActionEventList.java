package com.lannora.baseobjects;

import com.lannora.businesslogic.base.XMLObject;

import java.util.ArrayList;

public class ActionEventList extends XMLObject
{
	/**
	 * Nothing here creates this list, so it stays null until a reply or a caller fills it.
	 */
	public ArrayList<ActionEvent> ActionEvents;
}

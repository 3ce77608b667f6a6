/*
 * Empty XMLObject subtype with no fields or methods of its own.
 */
package com.lannora.baseobjects;

import com.lannora.businesslogic.base.XMLObject;

public class Adress extends XMLObject
{
}

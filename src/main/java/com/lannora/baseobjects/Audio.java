/*
 * Empty XMLObject subtype; FileMeta keeps a list of these.
 */
package com.lannora.baseobjects;

import com.lannora.businesslogic.base.XMLObject;

public class Audio extends XMLObject
{
}

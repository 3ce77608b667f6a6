/*
 * Declares an XMLObject subtype with no fields or methods of its own.
 */
package com.lannora.baseobjects;

import com.lannora.businesslogic.base.XMLObject;

public class PDF extends XMLObject{

}

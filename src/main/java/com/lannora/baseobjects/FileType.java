/*
 * Title and description of a file type; not an XMLObject subtype.
 */
package com.lannora.baseobjects;

public class FileType 
{
	public String Title;
	public String Description;
}

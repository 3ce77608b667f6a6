/*
 * Links a movie to its file metadata both by id and by object.
 */
package com.lannora.baseobjects;

import com.lannora.businesslogic.base.XMLObject;

public class Movie extends XMLObject{
	
	public long FileMetaId;
	public FileMeta FileMeta;

}

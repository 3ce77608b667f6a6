/*
 * Pairs a list of LannoraImageObject with a list of FileMeta; both fields start null.
 */
package com.lannora.baseobjects;

import com.lannora.businesslogic.base.XMLObject;

import java.util.ArrayList;

public class MediaList extends XMLObject{

	public ArrayList<LannoraImageObject> LannoraImageObjects;
	public ArrayList<FileMeta> FileMetas;
}

/*
 * Image record with its payload held in the Data string, plus requests that fetch one image by id,
 * fetch images after a given last id, or save a batch.
 */
package com.lannora.baseobjects;

import com.lannora.businesslogic.base.XMLObject;
import com.lannora.businesslogic.base.XMLRequest;

import java.util.Collection;
import java.util.Date;

public class LannoraImageObject extends XMLObject
{
	public long Id;
	public String Data;
	public int SortIndex;
	public long MediaListId;
	public Date LastUsage;
	public String Name;

	public void getImage(String aimageId)
	{
		XMLRequest xmlRequest = new XMLRequest(this,"LannoraImageObject","getImage");
		xmlRequest.params.put("imageId", aimageId);
		xmlRequest.Send();
	}
	
	public void getImages()
	{
		XMLRequest xmlRequest = new XMLRequest(this,"LannoraImageObject","getImages");
		// The parameterless overload sends lastImageId as "0"; getImages(String) sends the last id
		// a caller already holds instead.
		xmlRequest.params.put("lastImageId", "0");
		xmlRequest.Send();
	}
	
	public void getImages(String aLastImageId)
	{
		XMLRequest xmlRequest = new XMLRequest(this,"LannoraImageObject","getImages");
		xmlRequest.params.put("lastImageId", aLastImageId);
		xmlRequest.Send();
	}
	
	public void saveImages(Collection<LannoraImageObject> lannoraImageObjects)
	{
		XMLRequest xmlRequest = new XMLRequest(this,"LannoraImageObject","saveImages");
		// The whole batch travels as the request's object list rather than as string parameters.
		xmlRequest.objects.addAll(lannoraImageObjects);
		xmlRequest.Send();
	}

}

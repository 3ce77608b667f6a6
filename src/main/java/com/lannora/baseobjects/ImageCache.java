/*
 * Holds an image cache entry's id, title, file name and remark, and sends one parameterless
 * XMLRequest named getImagesToRemoveFromCache.
 */
package com.lannora.baseobjects;

import com.lannora.businesslogic.base.XMLObject;
import com.lannora.businesslogic.base.XMLRequest;

public class ImageCache extends XMLObject{
	
	public long Id; 
	public String Title;
	public String FileName;
	public String Remark;
	
	
	public void getImagesToRemoveFromCache(){

		XMLRequest req = new XMLRequest(this, "ImageCache",
		        "getImagesToRemoveFromCache");
		
		req.Send();
	}
}

/*
 * Holds a term's title and description. getWaterDefinitions sends its request under the
 * "getWatersportTerms" method string, not its own name.
 */
package com.lannora.baseobjects;

import com.lannora.businesslogic.base.XMLObject;
import com.lannora.businesslogic.base.XMLRequest;

public class WatersportDefinition extends XMLObject {
	public String Title;
	public String Description;

	public void getWaterDefinitions(){
		XMLRequest req=new XMLRequest(this,"WatersportDefinition","getWatersportTerms");
		req.Send();
	}
}

/*
 * Sends a collection that may mix any XMLObject subtypes as the objects of one storeLogBundle
 * request.
 */
package com.lannora.baseobjects;

import com.lannora.businesslogic.base.XMLObject;
import com.lannora.businesslogic.base.XMLRequest;

import java.util.Collection;

public class LogDataCom extends XMLObject{
	
	
	public void storeLogBundle (Collection<XMLObject> baseObjects){
		XMLRequest req = new XMLRequest(this, "LogDataCom", "storeLogBundle");
		req.objects.addAll(baseObjects);
		req.Send();
	}

}

/*
 * Holds a label with its translation and its application and language ids. It builds XMLRequests
 * for one label's translation, or for the whole list of a language id.
 */
package com.lannora.baseobjects;

import com.lannora.businesslogic.base.XMLObject;
import com.lannora.businesslogic.base.XMLRequest;

public class LabelTranslation extends XMLObject{

	public long Id;
	public String Label;
	public String Translation;
	public long LannoraApplicationId;
	public long LanguageId;
	
	public void getTranslation(String alabel, String aLanguageId){
		XMLRequest req = new XMLRequest(this, "LabelTranslation", "getTranslation");
		// Key casing differs between the two parameters: "label" is lower-case while "LanguageId"
		// keeps its capitals.
		req.params.put("label", alabel);
		req.params.put("LanguageId", aLanguageId);
		req.Send();
	}
	
	public void getTranslationList(String aLanguageId){
		XMLRequest req = new XMLRequest(this, "LabelTranslation", "getTranslationList");
		req.params.put("LanguageId", aLanguageId);
		req.Send();
	}
	
}

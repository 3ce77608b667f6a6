/*
 * Holds a message's text fields, all strings including PubDate, and requests the latest messages
 * through a parameterless XMLRequest.
 */
package com.lannora.baseobjects;

import com.lannora.businesslogic.base.XMLObject;
import com.lannora.businesslogic.base.XMLRequest;

public class Message extends XMLObject{

	public String Title;
	public String Link;
	public String Guid;
	public String Description;
	public String Author;
	public String Category;
	public String Comments;
	public String Enclosure;
	public String PubDate;
	public String Source;
	
	
	public void getLatestMessages(){
		XMLRequest req = new XMLRequest(this, "Message", "getLatestMessages");
		req.Send();
	}
}

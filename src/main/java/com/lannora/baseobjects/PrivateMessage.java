/*
 * Holds a message between two users with a read flag and a deletion flag for each side. It builds
 * XMLRequests to list messages, fetch changes after a message id, save or delete a batch, or
 * delete by friend id.
 */
package com.lannora.baseobjects;

import com.lannora.businesslogic.base.XMLObject;
import com.lannora.businesslogic.base.XMLRequest;

import java.util.Collection;

public class PrivateMessage extends  XMLObject {

	public long Id;
	public long SenderUserId;
    public long ReceipentUserId;
    public String Message;
    public boolean IsRead;
    public boolean DeletedBySender;
    public boolean DeletedByReceipent;
    
    
    public void getMessages(){
    	XMLRequest req = new XMLRequest(this, "PrivateMessage", "getMessages");
    	req.Send();
    }
    
    public void getChangedMessages(String alastMessageId) {
        XMLRequest req = new XMLRequest(this, "PrivateMessage", "getChangedMessages");
    	req.params.put("lastMessageId", alastMessageId);
    	req.Send();
    }

    public void saveMessages(Collection<PrivateMessage> aPrivateMessage){
    	
    	XMLRequest req = new XMLRequest(this, "PrivateMessage", "saveMessages");    	
    	req.objects.addAll(aPrivateMessage);
    	req.Send();
    }
    
    /**
     * Takes a collection of message objects, unlike deleteMessages below, which sends only a
     * friend id under "friendId"; the two names differ by one letter.
     */
    public void deleteMessage(Collection<PrivateMessage> aPrivateMessage){
    	
    	XMLRequest req = new XMLRequest(this, "PrivateMessage", "deleteMessage");
    	req.objects.addAll(aPrivateMessage);
    	req.Send();
    }
    
    public void deleteMessages(String aFriendId){
    	
    	XMLRequest req = new XMLRequest(this, "PrivateMessage", "deleteMessages");
    	req.params.put("friendId", aFriendId);
    	req.Send();
    }
}

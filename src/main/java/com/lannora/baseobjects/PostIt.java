/*
 * Holds a located note with its message and author User. It builds XMLRequests to fetch one note,
 * all notes, a given number of notes or those in nearby cells, to create one from a message and
 * coordinates, and to delete a batch.
 */
package com.lannora.baseobjects;

import com.lannora.businesslogic.base.XMLObject;
import com.lannora.businesslogic.base.XMLRequest;

import java.util.Collection;

public class PostIt extends  XMLObject {
    public long Id;
    public double Lat;
    public double Lon;
    public String Message;
    public User User;

    public void getPostIt(String postItId) {
        
    	XMLRequest req = new XMLRequest(this, "PostIt", "getPostIt");
    	req.params.put("postItId", postItId);
    	req.Send();

    }

    public void getPostIts() {
    	
    	XMLRequest req = new XMLRequest(this, "PostIt", "getPostIts");
    	req.Send();

    }
    
    public void getNumberOfPostIts(String acount){
    	
    	XMLRequest req = new XMLRequest(this, "PostIt", "getNumberOfPostIts");
    	req.params.put("count", acount);
    	req.Send();
    }
    
    /**
     * Sends the method name "savePostIt", not "createPostIt", so the two names differ when tracing
     * this request.
     */
    public void createPostIt(String aMessage, String aLat,  String aLon){
    	
    	XMLRequest req = new XMLRequest(this, "PostIt", "savePostIt");
    	req.params.put("message", aMessage);
    	req.params.put("lat", aLat);
    	req.params.put("lon", aLon);
    	req.Send();
    }
    
    /**
     * Deletes by sending whole PostIt objects rather than ids; Send runs even when the collection
     * is empty.
     */
    public void deletePostIt(Collection<PostIt> aPostIt) {
    	
    	XMLRequest req = new XMLRequest(this, "PostIt", "deletePostIt");
    	req.objects.addAll(aPostIt);
    	req.Send();
    }
    
    public void getPostItsInNearbyCells(String alon, String alat, String aradius) {
    	
    	XMLRequest req = new XMLRequest(this, "PostIt", "getPostItsInNearbyCells");
    	req.params.put("lon", alon);
    	req.params.put("lat", alat);
    	req.params.put("radius", aradius);
    	
    	req.Send();
    }
    
}

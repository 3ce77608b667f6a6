/*
 * Holds a user's ranking, name and total score, and fetches the score through a parameterless
 * XMLRequest.
 */
package com.lannora.baseobjects;

import com.lannora.businesslogic.base.XMLObject;
import com.lannora.businesslogic.base.XMLRequest;

public class ScoreOverall extends XMLObject{
    	public long UserId;	
    	public long Ranking;
    	public String UserName;
    	public long Total;
    	
    	
    	public void getScore(){
    		XMLRequest req = new XMLRequest(this, "ScoreOverall", "getScore");
    		req.Send();
    	}
    }

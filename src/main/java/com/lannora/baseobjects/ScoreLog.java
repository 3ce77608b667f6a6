/*
 * Holds one score entry for a user. It either sends a single score with its timestamp as two
 * strings, or sends a batch of ScoreLog objects in one request.
 */
package com.lannora.baseobjects;

import com.lannora.businesslogic.base.XMLObject;
import com.lannora.businesslogic.base.XMLRequest;

import java.util.Collection;

public class ScoreLog extends XMLObject{
    	public long Id;
    	public long UserId;
    	public String TimeStamp;
    	public long Score;
    	
    	public void addScore(String ascore, String atimeStamp){
    		XMLRequest req = new XMLRequest(this, "ScoreLog", "addScore");
    		req.params.put("score", ascore);
    		req.params.put("timeStamp", atimeStamp);
    		
    		req.Send();
    	}
    	
    	public void storeScoreLogs(Collection<ScoreLog> aScoreLog){
    		XMLRequest req = new XMLRequest(this, "ScoreLog", "storeScoreLogs");
    		req.objects.addAll(aScoreLog);
    		
    		req.Send();
    	}
    }

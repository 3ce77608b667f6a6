/*
 * Stores one user's link to a social network: the network and user ids, the network's unique id
 * and username, and the access token and secret. Its methods send requests aimed at
 * SocialNetworkUser for these tasks: saving or deleting the link, listing links and friends,
 * reading messages, posting and inviting. Each string argument goes under a key with the same
 * name.
 */
package com.lannora.baseobjects;

import com.lannora.businesslogic.base.XMLObject;
import com.lannora.businesslogic.base.XMLRequest;

public class SocialNetworkUser extends XMLObject {
	
	public long Id;
	public long SocialNetworkId;
	public long UserId;
	public String SocialNetworkUniqueId;
	public String SocialNetworkUsername;
	public String AccessToken;
	public String TokenSecret;
	
	public void saveSocialNetworkUser(String accessToken, String tokenSecret, String socialNetworkId)
	{
		XMLRequest req = new XMLRequest(this, "SocialNetworkUser", "saveSocialNetworkUser");
		req.params.put("accessToken", accessToken);
		req.params.put("tokenSecret", tokenSecret);
		req.params.put("socialNetworkId", socialNetworkId);
		req.Send();
	}
	
	public void getSocialNetworkUsers()
	{
		XMLRequest req = new XMLRequest(this, "SocialNetworkUser", "getSocialNetworkUsers");
		req.Send();
	}
	
	public void getSocialNetworkUserFriends(String socialNetworkId)
	{
		XMLRequest req = new XMLRequest(this, "SocialNetworkUser", "getSocialNetworkUserFriends");
		req.params.put("socialNetworkId", socialNetworkId);
		req.Send();
	}
	
	public void getMessages()
	{
		XMLRequest req = new XMLRequest(this, "SocialNetworkUser", "getMessages");
		req.Send();
	}
	
	/**
	 * Takes the network id first and the friend id second, the reverse of inviteSocialNetworkUser
	 * below.
	 */
	public void sendPrivateMessage(String socialNetworkId, String friendId)
	{
		XMLRequest req = new XMLRequest(this, "SocialNetworkUser", "sendPrivateMessage");
		req.params.put("socialNetworkId", socialNetworkId);
		req.params.put("friendId",friendId);
		req.Send();
	}

	/**
	 * A public message refers to an item by postItId rather than to a friend id.
	 */
	public void sendPublicMessage(String socialNetworkId, String postItId)
	{
		XMLRequest req = new XMLRequest(this, "SocialNetworkUser", "sendPublicMessage");
		req.params.put("socialNetworkId", socialNetworkId);
		req.params.put("postItId",postItId);
		req.Send();
	}
	
	public void deleteSocialNetworkUser(String socialNetworkId)
	{
		XMLRequest req = new XMLRequest(this, "SocialNetworkUser", "deleteSocialNetworkUser");
		req.params.put("socialNetworkId", socialNetworkId);
		req.Send();
	}
	
	/**
	 * Uses the same keys and argument order as SocialNetwork.inviteSocialNetworkUser; only the
	 * request target differs.
	 */
	public void inviteSocialNetworkUser(String friendId, String socialNetworkId)
	{
		XMLRequest req = new XMLRequest(this, "SocialNetworkUser", "inviteSocialNetworkUser");
		req.params.put("friendId",friendId);
		req.params.put("socialNetworkId", socialNetworkId);
		req.Send();
	}

}

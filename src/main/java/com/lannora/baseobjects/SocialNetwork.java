/*
 * Combines a user's link to a social network with the network's own name, active flag and URLs.
 * The link fields are the ids, unique id, username, access token and secret. Each method builds a
 * request naming SocialNetwork and one operation, and puts its string arguments under keys that
 * mirror the argument names.
 */
package com.lannora.baseobjects;

import com.lannora.businesslogic.base.XMLObject;
import com.lannora.businesslogic.base.XMLRequest;

public class SocialNetwork extends XMLObject {
	
	public long Id;
	public long SocialNetworkId;
	public long UserId;
	public String SocialNetworkUniqueId;
	public String SocialNetworkUsername;
	public String AccessToken;
	public String TokenSecret;

	/**
	 * From here on the fields repeat SocialNetworkBrand's Name, IsActive, AuthenticationURL and
	 * ImageURL. The fields above match those of SocialNetworkUser.
	 */
	public String Name;
	public boolean IsActive;
	public String AuthenticationURL;
	public String ImageURL;
	
	
	public void getSocialNetworks()
	{
		XMLRequest req = new XMLRequest(this, "SocialNetwork", "getSocialNetworks");
		req.Send();
	}
	
	public void getActiveSocialNetworks()
	{
		XMLRequest req = new XMLRequest(this, "SocialNetwork", "getActiveSocialNetworks");
		req.Send();
	}
	
	/**
	 * Token, secret and network id all go as strings. SocialNetworkUser.saveSocialNetworkUser uses
	 * the same three keys but names a different target.
	 */
	public void saveSocialNetwork(String accessToken, String tokenSecret, String socialNetworkId)
	{
		XMLRequest req = new XMLRequest(this, "SocialNetwork", "saveSocialNetwork");
		req.params.put("accessToken", accessToken);
		req.params.put("tokenSecret", tokenSecret);
		req.params.put("socialNetworkId", socialNetworkId);

		req.Send();
	}
	
	public void getSocialNetworkFriends(String socialNetworkId)
	{
		XMLRequest req = new XMLRequest(this, "SocialNetwork", "getSocialNetworkFriends");
		req.params.put("socialNetworkId", socialNetworkId);
		req.Send();
	}
	
	public void deleteSocialNetwork(String socialNetworkId)
	{
		XMLRequest req = new XMLRequest(this, "SocialNetwork", "deleteSocialNetwork");
		req.params.put("socialNetworkId", socialNetworkId);
		req.Send();
	}
	
	public void inviteSocialNetworkUser(String friendId, String socialNetworkId)
	{
		XMLRequest req = new XMLRequest(this, "SocialNetwork", "inviteSocialNetworkUser");
		req.params.put("friendId", friendId);
		req.params.put("socialNetworkId", socialNetworkId);
		req.Send();
	}

}

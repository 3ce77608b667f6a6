/*
 * Represents a user with account, privacy, friendship, location and social network fields. Each
 * operation is a request built from this object, the target User and an operation name. It adds
 * string parameters, or for the three batch calls a collection of users placed in the request's
 * object list. equals and hashCode both read only Id, so hash-based sets and maps key users by
 * that number. Every id, flag and coordinate argument is a string, so callers convert values
 * before calling.
 */
package com.lannora.baseobjects;

import com.lannora.businesslogic.base.XMLObject;
import com.lannora.businesslogic.base.XMLRequest;

public class User extends XMLObject {

	public long LannoraImageObjectId;
	public long Id;
	public String TimeStamp;
	public long RoleId;
	public long LanguageId;
	public long StateId;
	public String UserName;
	public String Password;
	public String Email;
	public String UniqueId;
	public String UDID;
	public String LastLoggedInAt;
	public boolean IsConfirmed;
	public boolean IsAccepted;
	public boolean IsFriend;
	public boolean FriendHasAccepted;
	public boolean InvitationSent;
	/**
	 * A new instance starts unblocked, publicly findable, with the background service and location
	 * sending on, a public profile, owned, and with no inviter (InvitedByUserId 0). Fields without
	 * an initialiser start at Java's zero, false or null.
	 */
	public boolean IsBlocked = false;
	public boolean PubliclyFindable = true;
	public boolean BackgroundService = true;
	public boolean SendLocation = true;
	public boolean PublicProfile = true;
	public long InvitedByUserId = 0;
	public boolean IsOwner = true;
	public double Lat;
	public double Lon;
	public double HorizontalAccuracy;
	public double VerticalAccuracy;
	public double Alt;
	public double Speed;
	public double Direction;
	public long SocialNetworkId;
	public String SocialNetworkUsername;

	/**
	 * Matches any User, including a subclass instance, whose Id equals this one, and ignores every
	 * other field. Null and non-User objects fail the instanceof test and give false. Two objects
	 * whose Id was never set both hold 0, so they count as equal.
	 */
	@Override
	public boolean equals(Object o) {
		if (o instanceof User) {
			User user = (User) o;
			if (user.Id == this.Id) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Folds the 64-bit Id into 32 bits by XOR-ing its high half into its low half, which keeps it
	 * consistent with equals. For Id 5 the high half is 0, so the result is 5. For Id 0x100000001
	 * both halves are 1, so the result is 0.
	 */
	@Override
	public int hashCode() {
		return (int) (Id ^ (Id >>> 32));
	}
	
	public void authenticate()
	{
		XMLRequest req = new XMLRequest(this, "User", "authenticate");
		req.Send();
	}
	
	public void getUser()
	{
		XMLRequest req = new XMLRequest(this, "User", "getUser");
		req.Send();
	}
	
	public void getFriends()
	{
		XMLRequest req = new XMLRequest(this, "User", "getFriends");
		req.Send();
	}
	
	public void getUserByToken()
	{
		XMLRequest req = new XMLRequest(this, "User", "getUserByToken");
		req.Send();
	}
	
	/**
	 * All ids travel in one string under userIds; this method does not split or check it.
	 */
	public void getUsersForIds(String userIds)
	{
		XMLRequest req = new XMLRequest(this, "User", "getUsersForIds");
		req.params.put("userIds", userIds);
		req.Send();
	}
	
	public void getUsersByRoleId(String roleId)
	{
		XMLRequest req = new XMLRequest(this, "User", "getUsersByRoleId");
		req.params.put("roleId", roleId);
		req.Send();
	}
	
	public void getUsersByName(String userName)
	{
		XMLRequest req = new XMLRequest(this, "User", "getUsersByName");
		req.params.put("userName", userName);
		req.Send();
	}
	
	/**
	 * Radius and coordinates travel as strings under radiusInKilometer, lon and lat. The argument
	 * order is radius, longitude, latitude, unlike the Lat-then-Lon order of the fields.
	 */
	public void getUsersInNearbyCells(String radiusInKilometer, String lon, String lat)
	{
		XMLRequest req = new XMLRequest(this, "User", "getUsersInNearbyCells");
		req.params.put("radiusInKilometer", radiusInKilometer);
		req.params.put("lon", lon);
		req.params.put("lat", lat);
		req.Send();
	}
	
	public void forgotPassword(String email)
	{
		XMLRequest req = new XMLRequest(this, "User", "forgotPassword");
		req.params.put("email", email);
		req.Send();
	}
	
	public void getUsersJointInPeriod(String timeSlot)
	{
		XMLRequest req = new XMLRequest(this, "User", "getUsersJointInPeriod");
		req.params.put("timeSlot", timeSlot);
		req.Send();
	}
	
	/**
	 * joinUser, updateUser and insertUser share one shape and differ only in operation name. Each
	 * adds every user in the given collection to the request's object list and sends them in a
	 * single request.
	 */
	public void joinUser(java.util.Collection<User> users)
	{
		XMLRequest req = new XMLRequest(this, "User", "joinUser");
		req.objects.addAll(users);
		req.Send();
	}
	
	public void updateUser(java.util.Collection<User> users)
	{
		XMLRequest req = new XMLRequest(this, "User", "updateUser");
		req.objects.addAll(users);
		req.Send();
	}
	
	public void insertUser(java.util.Collection<User> users)
	{
		XMLRequest req = new XMLRequest(this, "User", "insertUser");
		req.objects.addAll(users);
		req.Send();
	}
	
	public void deleteUser(String userId)
	{
		XMLRequest req = new XMLRequest(this, "User", "deleteUser");
		req.params.put("userId", userId);
		req.Send();
	}
	
	public void setDeviceId(String deviceId)
	{
		XMLRequest req = new XMLRequest(this, "User", "setDeviceId");
		req.params.put("deviceId", deviceId);
		req.Send();
	}
	
	public void getDeviceId()
	{
		XMLRequest req = new XMLRequest(this, "User", "getDeviceId");
		req.Send();
	}
	
	/**
	 * There are two ways to confirm. confirmUser keys on udid and confirmUserByUniqueId keys on
	 * uniqueId, matching the UDID and UniqueId fields.
	 */
	public void confirmUser(String udid)
	{
		XMLRequest req = new XMLRequest(this, "User", "confirmUser");
		req.params.put("udid", udid);
		req.Send();
	}
	
	public void confirmUserByUniqueId(String uniqueId)
	{
		XMLRequest req = new XMLRequest(this, "User", "confirmUserByUniqueId");
		req.params.put("uniqueId", uniqueId);
		req.Send();
	}
	
	/**
	 * inviteFriend through deleteFriend each send only friendId and differ only in operation name.
	 * saveFriend below sets several friendship flags in one request.
	 */
	public void inviteFriend(String friendId)
	{
		XMLRequest req = new XMLRequest(this, "User", "inviteFriend");
		req.params.put("friendId", friendId);
		req.Send();
	}
	
	public void withdrawInvitation(String friendId)
	{
		XMLRequest req = new XMLRequest(this, "User", "withdrawInvitation");
		req.params.put("friendId", friendId);
		req.Send();
	}
	
	public void blockFriend(String friendId)
	{
		XMLRequest req = new XMLRequest(this, "User", "blockFriend");
		req.params.put("friendId", friendId);
		req.Send();
	}
	
	public void unblockFriend(String friendId)
	{
		XMLRequest req = new XMLRequest(this, "User", "unblockFriend");
		req.params.put("friendId", friendId);
		req.Send();
	}
	
	public void deleteFriend(String friendId)
	{
		XMLRequest req = new XMLRequest(this, "User", "deleteFriend");
		req.params.put("friendId", friendId);
		req.Send();
	}
	
	/**
	 * The three flags are strings, not booleans, so callers pass their text form. Each goes under
	 * its own key beside friendId.
	 */
	public void saveFriend(String friendId, String isBlocked, String isAccepted, String invitationSent)
	{
		XMLRequest req = new XMLRequest(this, "User", "saveFriend");
		req.params.put("friendId", friendId);
		req.params.put("isBlocked", isBlocked);
		req.params.put("isAccepted", isAccepted);
		req.params.put("invitationSent", invitationSent);
		req.Send();
	}
	
	/**
	 * The photo content must already be a string under data; this method does no encoding of its
	 * own.
	 */
	public void savePhoto(String data)
	{
		XMLRequest req = new XMLRequest(this, "User", "savePhoto");
		req.params.put("data", data);
		req.Send();
	}

	public void inviteFriendByEmail(String emailAddress) 
	{
		XMLRequest req = new XMLRequest(this, "User", "inviteFriendByEmail");
		req.params.put("emailAddress", emailAddress);
		req.Send();
	}
}

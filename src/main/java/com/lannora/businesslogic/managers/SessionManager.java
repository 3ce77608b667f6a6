/*
 * Holds the current user and updates it from server replies. Creating the single instance
 * registers it with ServerManager, and a returned User/getUser request replaces user with its
 * first result. doLogin saves the credentials and calls getUser; doLogout resets user, clears the
 * saved credentials and calls getUser again.
 */
package com.lannora.businesslogic.managers;

import android.content.Context;

import com.lannora.baseobjects.User;
import com.lannora.businesslogic.base.ServerListener;
import com.lannora.businesslogic.base.ServerRequest;

import java.util.ArrayList;

public class SessionManager implements ServerListener {
	/**
	 * Role ids for User.RoleId; runActionEvent treats 0 as not logged in.
	 */
	public static final short ANONYMOUS = 0;
	public static final short USER = 1;
	public static final short DEVELOPER = 2;
	public static final short ADMINISTRATOR = 3;
	public static final short WEBSITE = 4;
	public static final short SALESPERSON = 5;
	public static final short ADVERTISER = 6;
	public static final short RETAILER = 7;

	private static SessionManager _instance;
	public User user = new User();

	private SessionManager() {
		ServerManager.getSharedObject().listeners.add(this);
	}

	public static SessionManager getSharedObject() {
		if (_instance == null) {
			_instance = new SessionManager();
		}
		return _instance;
	}

	@Override
	public void RequestReturned(ServerRequest r) {
		if (r.objectName=="User" && r.methodName == "getUser") {
			ArrayList<User> users = (ArrayList<User>)r.result;
			// An empty result keeps the current user.
			if (users.size()>0) {
				user = users.get(0); 
			}
		}
	}

	@Override
	public void RequestFailed(ServerRequest r) {
	}

	@Override
	public void RequestLoading() {
		
		
	}
	
	public void doLogout(Context c) {
		// Reset at once, before the server answers.
		user = new User();

		SettingsManager settings = SettingsManager.getSharedObject();
		settings.email = "";
		settings.password = "";
		settings.save(c);
		user.getUser();
	}

	
	public void doLogin(Context c, String email, String password) {
		if (SettingsManager.getSharedObject().email != email)
		{
		}
		SettingsManager settings = SettingsManager.getSharedObject();
		settings.email = email;
		settings.password = password;
		settings.save(c);
		User loginRequest = new User();
		loginRequest.getUser();		
	}
}

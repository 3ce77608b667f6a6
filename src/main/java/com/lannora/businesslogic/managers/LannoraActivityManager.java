/*
 * Provides a lazily created shared instance holding a public set of activities. It acts as a
 * server listener whose only reaction is to unregister itself from the server manager when a
 * request fails; returned and loading events are ignored.
 */
package com.lannora.businesslogic.managers;

import android.content.Context;

import com.lannora.baseobjects.Activity;
import com.lannora.businesslogic.base.ServerListener;
import com.lannora.businesslogic.base.ServerRequest;

import java.util.HashSet;

public class LannoraActivityManager implements ServerListener {

	private static LannoraActivityManager _instance;
	
	public final HashSet<Activity> activities = new HashSet<Activity>();
	
	public LannoraActivityManager(Context currentContext) {
	}
	
    public static LannoraActivityManager getSharedObject(Context currentContext) {
        if (_instance == null) {
            _instance = new LannoraActivityManager(currentContext);
        }
        return _instance;
    }
	
    @Override
	public void RequestFailed(ServerRequest r) {
		ServerManager.getSharedObject().listeners.remove(this);
	}

	@Override
	public void RequestLoading() {
		
	}

	@Override
	public void RequestReturned(ServerRequest r) {
		
	}

}

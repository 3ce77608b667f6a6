/*
 * Keeps one lazily created ServerManager whose listeners list managers add themselves to and
 * remove themselves from to follow server requests.
 */
package com.lannora.businesslogic.managers;

import com.lannora.businesslogic.base.ServerListener;

import java.util.Vector;

public class ServerManager {
	public static ServerManager _instance;
	
	public final Vector<ServerListener> listeners = new Vector<ServerListener>();	//Dit is een synchronised (thread veilige) lijst

	public static ServerManager getSharedObject()
	{
		if (_instance == null)
		{
			_instance = new ServerManager();
		}
		return _instance;
	}
}

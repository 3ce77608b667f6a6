/*
 * Fetches two lists from the server, the social network brands and the active social networks, and
 * notifies the registered SocialListeners once both have arrived. The constructor starts the fetch
 * through getSocialNetworks, which registers as a server listener, resets the reply counter and
 * sends both requests. Each reply replaces the contents of its list and raises the counter. At two
 * replies the listeners are notified, the counter is reset and the server listener is removed.
 */
package com.lannora.businesslogic.managers;

import android.app.Activity;
import android.content.Context;

import com.lannora.baseobjects.SocialNetwork;
import com.lannora.baseobjects.SocialNetworkBrand;
import com.lannora.businesslogic.base.ServerListener;
import com.lannora.businesslogic.base.ServerRequest;

import java.util.ArrayList;
import java.util.HashSet;

public class SocialNetworkManager implements ServerListener {

	/**
	 * Both lists are final and refilled in place, so listeners always receive the same list
	 * objects.
	 */
	public final ArrayList<SocialNetworkBrand> networkBrands = new ArrayList<SocialNetworkBrand>();
	public final ArrayList<SocialNetwork> activeNetworks = new ArrayList<SocialNetwork>();

	private static SocialNetworkManager _instance;
	/**
	 * Being a set, a listener added twice is notified only once.
	 */
	public final HashSet<SocialListener> listeners = new HashSet<SocialListener>();
	/**
	 * Replies received in the current round, from 0 to 2.
	 */
	byte requestState = 0;

	public interface SocialListener {
		void SocialReturned(ArrayList<SocialNetworkBrand> networkBrands,ArrayList<SocialNetwork> activeNetworks);
	}

	/**
	 * Ignores the context and starts fetching as soon as the object is built.
	 */
	public SocialNetworkManager(Context currentContext){
		getSocialNetworks();
	}
	public static SocialNetworkManager getSharedObject(Context currentContext) {
		if (_instance == null)
			_instance = new SocialNetworkManager(currentContext);
		return _instance;
	}

	public void getSocialNetworks(){
		ServerManager.getSharedObject().listeners.add(this);
		// Reset before sending, so a new round starts counting from zero.
		requestState = 0;
		SocialNetworkBrand networkRequest = new SocialNetworkBrand();
		networkRequest.getSocialNetworkBrands();
		SocialNetwork socialNetwork = new SocialNetwork();
		socialNetwork.getActiveSocialNetworks();
	}

	@Override
	public void RequestLoading() {

	}

	@Override
	public void RequestReturned(ServerRequest request) {
		if (request.objectName == "SocialNetworkBrand" && request.methodName == "getSocialNetworkBrands") {
			@SuppressWarnings("unchecked")
			ArrayList<SocialNetworkBrand> networkBrand = (ArrayList<SocialNetworkBrand>) request.result;
			networkBrands.clear();
			networkBrands.addAll(networkBrand);
			requestState++;
		}
		if (request.objectName == "SocialNetwork" && request.methodName == "getActiveSocialNetworks") {
			@SuppressWarnings("unchecked")
			ArrayList<SocialNetwork> activeNetworkBrand = (ArrayList<SocialNetwork>) request.result;
			activeNetworks.clear();
			activeNetworks.addAll(activeNetworkBrand);
			requestState++;
		}

		// For example, the brands reply raises the count to 1 and the active-networks reply raises
		// it to 2, which triggers notification whichever reply arrives first.
		if (requestState == 2){
			notifyListeners();
			requestState =0;
			ServerManager.getSharedObject().listeners.remove(this);
		}
	}

	@Override
	public void RequestFailed(ServerRequest request) {
		if (request.objectName == "SocialNetworkBrand" && request.methodName == "getSocialNetworkBrands") {

		}
		if (request.objectName == "SocialNetwork" && request.methodName == "getActiveSocialNetworks") {

		}
	}

	/**
	 * Activity listeners are called on their UI thread; any other listener is called on the
	 * current thread.
	 */
	public void notifyListeners(){
		for (final SocialListener listener : this.listeners) {
			if (listener instanceof Activity) {
				((Activity) listener).runOnUiThread(new Runnable() {
					public void run() {
						listener.SocialReturned(networkBrands, activeNetworks);
					}
				});
			} else {
				listener.SocialReturned(networkBrands, activeNetworks);
			}
		}
	}
}

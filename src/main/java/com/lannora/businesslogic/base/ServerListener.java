package com.lannora.businesslogic.base;

/**
 * Registered at the ServerManager, a listener hears of every request that returns or fails.
 */
public interface ServerListener {
	void RequestReturned(ServerRequest r);

	void RequestFailed(ServerRequest r);

	void RequestLoading();
}

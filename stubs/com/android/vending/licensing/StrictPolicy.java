/*
 * Stand-in for the store's licence verification library (LVL, package
 * com.android.vending.licensing), which is not published as a jar. Only the members the app calls.
 */
package com.android.vending.licensing;

/**
 * Allows access only right after a LICENSED response; nothing is cached, so every check asks the
 * server again.
 */
public class StrictPolicy implements Policy {

	private LicenseResponse _lastResponse = LicenseResponse.RETRY;

	public void processServerResponse(LicenseResponse response) {
		_lastResponse = response;
	}

	public boolean allowAccess() {
		return _lastResponse == LicenseResponse.LICENSED;
	}
}

/*
 * Stand-in for the store's licence verification library (LVL, package
 * com.android.vending.licensing), which is not published as a jar. Only the members the app calls.
 */
package com.android.vending.licensing;

/**
 * Decides from the licence server's responses whether the app may be used.
 */
public interface Policy {

	public enum LicenseResponse {
		LICENSED, NOT_LICENSED, RETRY
	}

	public void processServerResponse(LicenseResponse response);

	public boolean allowAccess();
}

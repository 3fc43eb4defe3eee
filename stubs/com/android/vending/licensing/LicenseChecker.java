/*
 * Stand-in for the store's licence verification library (LVL, package
 * com.android.vending.licensing), which is not published as a jar. Only the members the app calls.
 * It asks the LicenseServer stand-in, which always refuses; the public key is not used.
 */
package com.android.vending.licensing;

import android.content.Context;

/**
 * Asks the licence server about one package and hands the policy's verdict to the callback.
 */
public class LicenseChecker {

	private String _packageName;
	private Policy _policy;

	public LicenseChecker(Context context, String packageName, Policy policy, String encodedPublicKey) {
		_packageName = packageName;
		_policy = policy;
	}

	/**
	 * Answers at once on the caller's thread, unlike the library, which answers later from another
	 * thread.
	 */
	public void checkAccess(LicenseCheckerCallback callback) {
		Policy.LicenseResponse response = LicenseServer.checkLicense(_packageName);
		_policy.processServerResponse(response);
		if (_policy.allowAccess()) {
			callback.allow();
		}
		else {
			callback.dontAllow();
		}
	}

	/**
	 * Releases the connection to the licence server; the stand-in holds none.
	 */
	public void onDestroy() {
	}
}

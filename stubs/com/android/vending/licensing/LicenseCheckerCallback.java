/*
 * Stand-in for the store's licence verification library (LVL, package
 * com.android.vending.licensing), which is not published as a jar. Only the members the app calls.
 */
package com.android.vending.licensing;

/**
 * Receives the outcome of one LicenseChecker.checkAccess call.
 */
public interface LicenseCheckerCallback {

	public void allow();

	public void dontAllow();

	public void applicationError(ApplicationErrorCode errorCode);

	/**
	 * Errors in the calling application, not licence refusals.
	 */
	public enum ApplicationErrorCode {
		INVALID_PACKAGE_NAME,
		NON_MATCHING_UID,
		NOT_MARKET_MANAGED,
		CHECK_IN_PROGRESS,
		INVALID_PUBLIC_KEY,
		MISSING_PERMISSION
	}
}

/*
 * Stand-in for the store's licence server (reached in the original through the store app's
 * licensing service). It ALWAYS REFUSES: every package gets NOT_LICENSED, and nothing can make it
 * answer otherwise.
 */
package com.android.vending.licensing;

class LicenseServer {

	static Policy.LicenseResponse checkLicense(String packageName) {
		return Policy.LicenseResponse.NOT_LICENSED;
	}
}

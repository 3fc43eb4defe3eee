/*
 * Receives one result: licensed, whether an error occurred, and the error text.
 */
package com.android.vending.licensing;

public interface LicensingHelperListener {
	public void licenseCheckResult(boolean licensed, boolean erroroccured, String errMesg);

}

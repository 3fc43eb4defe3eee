/*
 * Runs a license check for a package and reports the outcome to a listener. The constructor builds
 * a checker with a strict policy and the public key from AppType. startCheck hands the inner
 * callback to that checker, and the callback turns each of its three outcomes into one
 * licenseCheckResult call. cleanup and cancel both release the checker.
 */
package com.android.vending.licensing;

import android.content.Context;

import milator.storage.AppType;

public class LicensingHelper {
	private LicenseCheckerCallback mLicenseCheckerCallback;
	private LicenseChecker mChecker;
	/**
	 * May be null; each callback method tests it and drops the result when it is null.
	 */
	private LicensingHelperListener _receiver;
	
	public LicensingHelper(Context context, String packageName, LicensingHelperListener receiver) {
        Policy policy = new StrictPolicy();
		// Created before the checker so that startCheck always has a callback to pass.
		mLicenseCheckerCallback = new MyLicenseCheckerCallback();
		String BASE64_PUBLIC_KEY = AppType.getBase64LicensingKey();
        mChecker = new LicenseChecker(context, packageName, policy, BASE64_PUBLIC_KEY);
        _receiver = receiver;        
    }
	
	
	private class MyLicenseCheckerCallback implements LicenseCheckerCallback {
		@Override
		public void allow() {
			if (_receiver != null) {
				// Licensed, no error, empty message.
				_receiver.licenseCheckResult(true, false, "");
			}
		}

		@Override
		public void dontAllow() {
			if (_receiver != null) {
				// Refused without an error; the second flag is what separates a refusal from a
				// check that failed.
				_receiver.licenseCheckResult(false, false, "");
			}
		}

		@Override
        public void applicationError(ApplicationErrorCode errorCode) {
            if (_receiver != null) {
                String errMesg  = errorStringFromCode (errorCode);
                // Not licensed and an error occurred; the message carries the reason.
                _receiver.licenseCheckResult(false, true, errMesg);
            }
        }
		
        
        /**
         * Maps each known code to a text that starts with the code's name and a colon, such as
         * "INVALID_PUBLIC_KEY:Supplied public key is invalid."; any other code gives "Unknown
         * error.".
         */
        String errorStringFromCode (ApplicationErrorCode errCode) {
        	String s;

        	switch (errCode) {
            case INVALID_PACKAGE_NAME:
                s = "INVALID_PACKAGE_NAME:Package is not installed.";
        		break;
            case NON_MATCHING_UID:
                s = "NON_MATCHING_UID:Requested for a package that is not the current app.";
        		break;
            case NOT_MARKET_MANAGED:
                s = "NOT_MARKET_MANAGED:Market does not know about the package.";
                break;
            case CHECK_IN_PROGRESS:
                s = "CHECK_IN_PROGRESS:A previous check request is already in progress.  Only one check is allowed at a time.";
                break;
            case INVALID_PUBLIC_KEY:
                s = "INVALID_PUBLIC_KEY:Supplied public key is invalid.";
                break;
            case MISSING_PERMISSION:
                s = "MISSING_PERMISSION:App must request com.android.vending.CHECK_LICENSE permission.";
                break;
            default:
                s = "Unknown error."; 
                break;
        	}
            return s;
        }
	}


	public void startCheck(){
		// Must come before cleanup or cancel, because those set mChecker to null.
		mChecker.checkAccess(mLicenseCheckerCallback);
	}
	
	
	public void cleanup() {
		try {
			// The null check makes repeated calls do nothing, and any exception from onDestroy is
			// ignored.
			if (mChecker != null) {
				mChecker.onDestroy();
				mChecker = null;
			}
		}

		catch (Exception ex) {

		}
	}
	
	/**
	 * Same effect as cleanup.
	 */
	public void cancel() {
		cleanup();
	}
}

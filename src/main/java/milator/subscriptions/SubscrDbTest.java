/*
 * Exercises the subscription store through its singleton, checking GPS-feature gating,
 * purchase-button visibility, string round-tripping, expired-not-renewed classification and expiry
 * notifications. Each check builds its own data, calls one store or SubscriptionImpl method,
 * compares the result with a fixed expectation and reports PASSED or FAILED through Dbg.println.
 * Nothing throws, so one failing check never stops the rest. Most checks start with clearSubs on
 * the shared singleton, which makes them independent of call order; testRepeatAdds does not clear
 * and instead measures growth relative to whatever the store already holds. testSubscrDb is the
 * only public entry point: it runs every group, then empties the store.
 */
package milator.subscriptions;

import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

import milator.storage.AppType;
import milator.storage.RestUrls;
import milator.util.Dbg;

public class SubscrDbTest
{
	/**
	 * Orders Strings by their natural compareTo order, used to sort the expected name lists before
	 * an element-by-element comparison. Being a raw Comparator, it throws ClassCastException if
	 * handed a non-String and NullPointerException if the first argument is null.
	 */
	private static Comparator _stringComparator = new Comparator()
	{
		public int compare(Object o1, Object o2)
		{
			String s1 = (String)o1;
			String s2 = (String)o2;
			
			return s1.compareTo(s2);
		}
	};
	
	/**
	 * Valid usmarine plus expired marine_trial: the test expects allowGpsFeature to return 0, so
	 * an expired trial alongside a running country subscription is not reported.
	 */
	static void
	test1_subscr()
	{
		SubscrDbImpl subscrdb = (SubscrDbImpl)SubscrDb.getInstance();
		subscrdb.clearSubs();
		
		long sts = System.currentTimeMillis();
		// 365*24*60*60 = 31,536,000 seconds, computed in int arithmetic (well under 2^31, so no
		// overflow) and then widened to double. The start stamp sts is in milliseconds while
		// expiry values here are in seconds.
		final double expiryValid = 365 * 24 * 60 * 60; // 1 year;
		// A zero-length expiry starting now; every test in this file treats such a subscription as
		// already expired by the time the check runs.
		final double expiryExpired = 0; // 0 year;

		subscrdb.addSubscriptionToDb("usmarine", sts, expiryValid);
		subscrdb.addSubscriptionToDb("marine_trial", sts, expiryExpired);
		
		short subscrCheckResult = subscrdb.allowGpsFeature();
		if (subscrCheckResult == 0)
		{
			Dbg.println("SubscrDbTest:test1_subscr PASSED");
		}
		else
		{
			Dbg.println("SubscrDbTest:test1_subscr FAILED");
		}
	}


	/**
	 * Same country added twice, once valid and once expired: the expected 0 means the valid entry
	 * covers the expired one, so a renewal hides the lapse.
	 */
	static void
	test2_subscr()
	{
		SubscrDbImpl subscrdb = (SubscrDbImpl)SubscrDb.getInstance();
		subscrdb.clearSubs();
		
		long sts = System.currentTimeMillis();
		final double expiryValid = 365 * 24 * 60 * 60; // 1 year;
		final double expiryExpired = 0; // 0 year;

		subscrdb.addSubscriptionToDb("usmarine", sts, expiryValid);
		subscrdb.addSubscriptionToDb("usmarine", sts, expiryExpired);
		
		short subscrCheckResult = subscrdb.allowGpsFeature();
		if (subscrCheckResult == 0)
		{
			Dbg.println("SubscrDbTest:test2_subscr PASSED");
		}
		else
		{
			Dbg.println("SubscrDbTest:test2_subscr FAILED");
		}
	}
	
	/**
	 * Valid usmarine but expired gbmarine: the expected 1 shows an expired country with no valid
	 * entry of its own is reported even when another country is valid.
	 */
	static void
	test3_subscr()
	{
		SubscrDbImpl subscrdb = (SubscrDbImpl)SubscrDb.getInstance();
		subscrdb.clearSubs();
		
		long sts = System.currentTimeMillis();
		final double expiryValid = 365 * 24 * 60 * 60; // 1 year;
		final double expiryExpired = 0; // 0 year;

		subscrdb.addSubscriptionToDb("usmarine", sts, expiryValid);
		subscrdb.addSubscriptionToDb("gbmarine", sts, expiryExpired);
		
		short subscrCheckResult = subscrdb.allowGpsFeature();
		if (subscrCheckResult == 1)
		{
			Dbg.println("SubscrDbTest:test3_subscr PASSED");
		}
		else
		{
			Dbg.println("SubscrDbTest:test3_subscr FAILED");
		}
	}

	/**
	 * Two valid countries and one expired: still 1, so a single unrenewed country is enough to
	 * produce that code whatever else is valid.
	 */
	static void
	test4_subscr()
	{
		SubscrDbImpl subscrdb = (SubscrDbImpl)SubscrDb.getInstance();
		subscrdb.clearSubs();
		
		long sts = System.currentTimeMillis();
		final double expiryValid = 365 * 24 * 60 * 60; // 1 year;
		final double expiryExpired = 0; // 0 year;

		subscrdb.addSubscriptionToDb("usmarine", sts, expiryValid);
		subscrdb.addSubscriptionToDb("gbmarine", sts, expiryValid);
		subscrdb.addSubscriptionToDb("bemarine", sts, expiryExpired);
		
		short subscrCheckResult = subscrdb.allowGpsFeature();
		if (subscrCheckResult == 1)
		{
			Dbg.println("SubscrDbTest:test4_subscr PASSED");
		}
		else
		{
			Dbg.println("SubscrDbTest:test4_subscr FAILED");
		}
	}
	
	/**
	 * Only an expired marine_trial: the test expects 2, a code distinct from the country-expiry
	 * code 1.
	 */
	static void
	test5_subscr()
	{
		SubscrDbImpl subscrdb = (SubscrDbImpl)SubscrDb.getInstance();
		subscrdb.clearSubs();
		
		long sts = System.currentTimeMillis();
		final double expiryExpired = 0; // 0 year;

		subscrdb.addSubscriptionToDb("marine_trial", sts, expiryExpired);
		
		short subscrCheckResult = subscrdb.allowGpsFeature();
		if (subscrCheckResult == 2)
		{
			Dbg.println("SubscrDbTest:test5_subscr PASSED");
		}
		else
		{
			Dbg.println("SubscrDbTest:test5_subscr FAILED");
		}
	}
	
	/**
	 * A lone expired usmarine gives 1, matching tests 3 and 4, so code 1 does not depend on some
	 * other subscription being valid.
	 */
	static void
	test6_subscr()
	{
		SubscrDbImpl subscrdb = (SubscrDbImpl)SubscrDb.getInstance();
		subscrdb.clearSubs();
		
		long sts = System.currentTimeMillis();
		final double expiryExpired = 0; // 0 year;

		subscrdb.addSubscriptionToDb("usmarine", sts, expiryExpired);
		
		short subscrCheckResult = subscrdb.allowGpsFeature();
		if (subscrCheckResult == 1)
		{
			Dbg.println("SubscrDbTest:test6_subscr PASSED");
		}
		else
		{
			Dbg.println("SubscrDbTest:test6_subscr FAILED");
		}
	}
	
	/**
	 * Taken together, the expected codes are 0 when nothing unrenewed has lapsed or only the trial
	 * lapsed beside a valid country, 1 when any country subscription lapsed without renewal, and 2
	 * when only the trial has lapsed.
	 */
	static void testAllowGpsFeature()
	{
		test1_subscr();
		test2_subscr();
		test3_subscr();
		test4_subscr();
		test5_subscr();
		test6_subscr();
	}

	/**
	 * With an empty store the lite package is expected to show a purchase button.
	 * showPurchaseButtonForThisPackage is static, yet every purchase-button test expects its
	 * answer to follow what was just added to the singleton.
	 */
	static void
	test1_purchasebutton()
	{
		SubscrDbImpl subscrdb = (SubscrDbImpl)SubscrDb.getInstance();
		subscrdb.clearSubs();

		String litepkg = AppType.getLitePackageName();
		if (SubscrDbImpl.showPurchaseButtonForThisPackage(litepkg))
		{
			Dbg.println("SubscrDbTest:test1_purchasebutton PASSED");
		}
		else
		{
			Dbg.println("SubscrDbTest:test1_purchasebutton FAILED");
		}
	}

	/**
	 * A valid trial alone still leaves the purchase button shown.
	 */
	static void
	test2_purchasebutton()
	{
		SubscrDbImpl subscrdb = (SubscrDbImpl)SubscrDb.getInstance();
		subscrdb.clearSubs();

		String litepkg = AppType.getLitePackageName();
		long sts = System.currentTimeMillis();
		final double expiryValid = 365 * 24 * 60 * 60; // 1 year;
		subscrdb.addSubscriptionToDb("marine_trial", sts, expiryValid);
		if (SubscrDbImpl.showPurchaseButtonForThisPackage(litepkg))
		{
			Dbg.println("SubscrDbTest:test2_purchasebutton PASSED");
		}
		else
		{
			Dbg.println("SubscrDbTest:test2_purchasebutton FAILED");
		}
	}
	
	/**
	 * A valid trial together with a valid country subscription is expected to hide the button.
	 */
	static void
	test3_purchasebutton()
	{
		SubscrDbImpl subscrdb = (SubscrDbImpl)SubscrDb.getInstance();
		subscrdb.clearSubs();

		String litepkg = AppType.getLitePackageName();
		boolean retval;
		
		long sts = System.currentTimeMillis();
		final double expiryValid = 365 * 24 * 60 * 60; // 1 year;
		subscrdb.addSubscriptionToDb("marine_trial", sts, expiryValid);
		subscrdb.addSubscriptionToDb("usmarine", sts, expiryValid);
		
		retval = SubscrDbImpl.showPurchaseButtonForThisPackage(litepkg);
		
		if (retval == false)
		{
			Dbg.println("SubscrDbTest:test3_purchasebutton PASSED");
		}
		else
		{
			Dbg.println("SubscrDbTest:test3_purchasebutton FAILED");
		}
	}
	
	/**
	 * Trial expiry makes no difference here: a valid usmarine alone is enough to hide the button.
	 */
	static void
	test4_purchasebutton()
	{
		SubscrDbImpl subscrdb = (SubscrDbImpl)SubscrDb.getInstance();
		subscrdb.clearSubs();

		String litepkg = AppType.getLitePackageName();
		boolean retval;
		
		long sts = System.currentTimeMillis();
		final double expiryValid = 365 * 24 * 60 * 60; // 1 year;
		final double expiryExpired = 0; // 0 year;
		subscrdb.addSubscriptionToDb("marine_trial", sts, expiryExpired);
		subscrdb.addSubscriptionToDb("usmarine", sts, expiryValid);
		
		retval = SubscrDbImpl.showPurchaseButtonForThisPackage(litepkg);
		
		if (retval == false)
		{
			Dbg.println("SubscrDbTest:test4_purchasebutton PASSED");
		}
		else
		{
			Dbg.println("SubscrDbTest:test4_purchasebutton FAILED");
		}
	}

	/**
	 * Adds an expired gbmarine to the test-4 setup and expects the button to come back, so any
	 * unrenewed expired country re-enables purchasing even while usmarine is valid.
	 */
	static void
	test5_purchasebutton()
	{
		SubscrDbImpl subscrdb = (SubscrDbImpl)SubscrDb.getInstance();
		subscrdb.clearSubs();

		String litepkg = AppType.getLitePackageName();
		
		long sts = System.currentTimeMillis();
		final double expiryValid = 365 * 24 * 60 * 60; // 1 year;
		final double expiryExpired = 0; // 0 year;
		subscrdb.addSubscriptionToDb("marine_trial", sts, expiryExpired);
		subscrdb.addSubscriptionToDb("usmarine", sts, expiryValid);
		subscrdb.addSubscriptionToDb("gbmarine", sts, expiryExpired);

		if (SubscrDbImpl.showPurchaseButtonForThisPackage(litepkg))
		{
			Dbg.println("SubscrDbTest:test5_purchasebutton PASSED");
		}
		else
		{
			Dbg.println("SubscrDbTest:test5_purchasebutton FAILED");
		}
	}
	
	/**
	 * A lone expired country subscription shows the button, like the empty store in test 1.
	 */
	static void
	test6_purchasebutton()
	{
		SubscrDbImpl subscrdb = (SubscrDbImpl)SubscrDb.getInstance();
		subscrdb.clearSubs();

		String litepkg = AppType.getLitePackageName();
		
		long sts = System.currentTimeMillis();
		final double expiryExpired = 0; // 0 year;
		subscrdb.addSubscriptionToDb("gbmarine", sts, expiryExpired);

		if (SubscrDbImpl.showPurchaseButtonForThisPackage(litepkg))
		{
			Dbg.println("SubscrDbTest:test6_purchasebutton PASSED");
		}
		else
		{
			Dbg.println("SubscrDbTest:test6_purchasebutton FAILED");
		}
	}
	static void
	test_purchasebutton()
	{
		test1_purchasebutton();
		test2_purchasebutton();
		test3_purchasebutton();
		test4_purchasebutton();
		test5_purchasebutton();
		test6_purchasebutton();
	}

	/**
	 * Builds subscriptions directly, serialises them with subscriptionArrayToString, parses the
	 * string back, and checks both the marine/expired counts of the parsed list and what
	 * findExpiredNotRenewedSubscrTypes returns for it. The store singleton is neither read nor
	 * changed.
	 */
	static void testParsingFunctions()
	{
		Vector vec = new Vector();
		String name;
		long sts;
		SubscriptionImpl subscr;
		
		final double disableExpiryOneYear = 365 * 24 * 60 * 60; // a years time.
		// Current time as fractional seconds, so each start stamp below is worked out in seconds
		// and then scaled back to milliseconds.
		final double currentTimeInSecs = System.currentTimeMillis() / 1000.;
		double disableexpiry;

		
		int numUnknown = 0;
		name = "allresorts_southamerica";
		disableexpiry = disableExpiryOneYear; 
		// Start placed half a year (15,768,000 s) before now, so the one-year span still has about
		// 182.5 days to run. The two entries counted in numUnknown are expected to fail
		// isMarineSubscription.
		sts = (long)((currentTimeInSecs - disableexpiry / 2) * 1000.);
		subscr = new SubscriptionImpl(name, sts, disableexpiry);
		vec.addElement(subscr);
		numUnknown++;
				
		name = "fiveresorts";
		disableexpiry = disableExpiryOneYear; 
		// Start placed two years (63,072,000 s) back, so the one-year span ended a year ago; this
		// entry is expired but still counted as unknown because of its name.
		sts = (long)((currentTimeInSecs - 2 * disableexpiry) * 1000.);
		subscr = new SubscriptionImpl(name, sts, disableexpiry);
		vec.addElement(subscr);
		numUnknown++;
		
		int numValid = 0;
		int numExpired = 0;
		
		RestUrls rurls = RestUrls.getInstance();
		Vector validV = new Vector();
		Vector expiredV = new Vector();
		// country codes 41 down to 0
		for (int i = 41; i >= 0; i--)
		{
			// Names come from RestUrls for codes 41 down to 0, 42 iterations in all.
			int countryCode = i;
			name = rurls.getServerSideSubscriptionName(countryCode);
			disableexpiry = disableExpiryOneYear; 
			// Every third code (0, 3, …, 39) is made valid, giving 14 valid and 28 expired names,
			// recorded in validV and expiredV as the expected results.
			if (i % 3 == 0)
			{
				sts = (long)((currentTimeInSecs - disableexpiry / 2) * 1000.);
				numValid++;
				validV.addElement(name);
			}
			else
			{
				sts = (long)((currentTimeInSecs - 2 * disableexpiry) * 1000.);
				numExpired++;
				expiredV.addElement(name);
			}
			subscr = new SubscriptionImpl(name, sts, disableexpiry);
			vec.addElement(subscr);
		}
		
		String str = SubscrDbImpl.subscriptionArrayToString(vec);
		
		// The round trip must give back an object equivalent to each written subscription, because
		// the checks below only see the parsed copies. A null result skips every check and prints
		// nothing.
		Vector parsedSubs = SubscrDbImpl.parseSubscriptionsFromString(str);
		
		if (parsedSubs != null)
		{
			int foundUnknown = 0;
			int foundValid = 0;
			int foundExpired = 0;
			for (int i = 0; i < parsedSubs.size(); i++)
			{
				subscr = (SubscriptionImpl)parsedSubs.elementAt(i);
				subscr = (SubscriptionImpl)subscr;
				if (subscr.isMarineSubscription())
				{
					if (subscr.hasExpired())
					{
						foundExpired++;
					}
					else
					{
						foundValid++;
					}
				}
				else
				{
					foundUnknown++;
				}
			}
			
			// Only success is reported for the count check; on a mismatch nothing is printed for
			// this step.
			if (foundUnknown == numUnknown && foundValid == numValid && foundExpired == numExpired)
			{
				Dbg.println("SubscrDbTest:Test Passed");
			}
			
			Vector expiredNotRenewedV = new Vector();
			Vector notExpiredSubscrtypesV = new Vector();
			// The expected lists contain only marine names, so the size checks pass only if the
			// two non-marine entries are kept out of both output vectors.
			SubscriptionImpl.findExpiredNotRenewedSubscrTypes(parsedSubs, expiredNotRenewedV, notExpiredSubscrtypesV);
			
			boolean testPassed = true;
			if (expiredNotRenewedV.size() == expiredV.size())
			{
				// Only the expected list is sorted, so the element-wise match passes only if
				// findExpiredNotRenewedSubscrTypes fills its outputs in ascending String order.
				Collections.sort(expiredV, _stringComparator);
				int sz = expiredNotRenewedV.size();
				for (int i = 0; i < sz; i++)
				{
					String str1 = (String)expiredNotRenewedV.elementAt(i);
					String str2 = (String)expiredV.elementAt(i);
					if (!str1.equals(str2))
					{
						testPassed = false;
						break;
					}
				}
			}
			else
			{
				testPassed = false;
			}
			
			if (notExpiredSubscrtypesV.size() == validV.size())
			{
				Collections.sort(validV, _stringComparator);
				int sz = notExpiredSubscrtypesV.size();
				for (int i = 0; i < sz; i++)
				{
					String str1 = (String)notExpiredSubscrtypesV.elementAt(i);
					String str2 = (String)validV.elementAt(i);
					if (!str1.equals(str2))
					{
						testPassed = false;
						break;
					}
				}
			}
			else
			{
				testPassed = false;
			}
			
			if (testPassed)
			{
				Dbg.println("SubscrDbTest:Test passed:findExpiredNotRenewedSubscrTypes");
			}
			else
			{
				Dbg.println("SubscrDbTest:Test failed:findExpiredNotRenewedSubscrTypes");
			}
		}
	}
	
	/**
	 * Runs five small cases through SubscriptionImpl.findExpiredNotRenewedSubscrTypes, reusing the
	 * three vectors after clearing them before each case. The expected return is 1 when nothing
	 * lapsed without renewal and 2 when at least one type did.
	 */
	private static void testFindExpiredNotRenewed()
	{
		Vector vec = new Vector();
		Vector expiredNotRenewedV = new Vector();
		Vector notExpiredSubscrtypesV = new Vector();
		
		final double disableExpiryOneYear = 365 * 24 * 60 * 60; // a years time.
		double disableexpiry;
		
		disableexpiry = disableExpiryOneYear; 
		final double currentTimeInSecs = System.currentTimeMillis() / 1000.;
		// With c as the current time in seconds, stsNotExpired is (c − 15,768,000)·1000 ms, half a
		// year into the span, and stsHasExpired is (c − 63,072,000)·1000 ms, a year past its end.
		long stsNotExpired = (long)((currentTimeInSecs - disableexpiry / 2) * 1000.);
		long stsHasExpired = (long)((currentTimeInSecs - 2 * disableexpiry) * 1000.);

		vec.removeAllElements();
		expiredNotRenewedV.removeAllElements();
		notExpiredSubscrtypesV.removeAllElements();
		vec.addElement(new SubscriptionImpl("usmarine", stsNotExpired, disableexpiry));
		// A single running subscription: return 1, no expired names, and its name listed once as
		// not expired.
		int retVal = SubscriptionImpl.findExpiredNotRenewedSubscrTypes(vec, expiredNotRenewedV, notExpiredSubscrtypesV);
		boolean testPassed = false;
		if (retVal == 1 &&
				expiredNotRenewedV.size() == 0 && notExpiredSubscrtypesV.size() == 1)
		{
			String str = (String)notExpiredSubscrtypesV.elementAt(0);
			if (str.equals("usmarine"))
			{
				testPassed = true;
			}
		}
		if (testPassed)
		{
			Dbg.println("SubscrDbTest:PASSED:One sub only not expired");
		}
		else
		{
			Dbg.println("SubscrDbTest:FAILED:One sub only not expired");
		}
		
		vec.removeAllElements();
		expiredNotRenewedV.removeAllElements();
		notExpiredSubscrtypesV.removeAllElements();
		vec.addElement(new SubscriptionImpl("usmarine", stsHasExpired, disableexpiry));
		// A single lapsed subscription: return 2 and its name in the expired list only.
		retVal = SubscriptionImpl.findExpiredNotRenewedSubscrTypes(vec, expiredNotRenewedV, notExpiredSubscrtypesV);
		testPassed = false;
		if (retVal == 2 &&
				expiredNotRenewedV.size() == 1 && notExpiredSubscrtypesV.size() == 0)
		{
			String str = (String)expiredNotRenewedV.elementAt(0);
			if (str.equals("usmarine"))
			{
				testPassed = true;
			}
		}
		if (testPassed)
		{
			Dbg.println("SubscrDbTest:PASSED:One sub only has expired");
		}
		else
		{
			Dbg.println("SubscrDbTest:FAILED:One sub only has expired");
		}

		vec.removeAllElements();
		expiredNotRenewedV.removeAllElements();
		notExpiredSubscrtypesV.removeAllElements();
		vec.addElement(new SubscriptionImpl("camarine", stsHasExpired, disableexpiry));
		vec.addElement(new SubscriptionImpl("camarine", stsNotExpired, disableexpiry));
		// Expired and running entries for the same name collapse to one not-expired entry with
		// return 1, so a renewal cancels the lapse.
		retVal = SubscriptionImpl.findExpiredNotRenewedSubscrTypes(vec, expiredNotRenewedV, notExpiredSubscrtypesV);
		testPassed = false;
		if (retVal == 1 &&
				expiredNotRenewedV.size() == 0 && notExpiredSubscrtypesV.size() == 1)
		{
			String str = (String)notExpiredSubscrtypesV.elementAt(0);
			if (str.equals("camarine"))
			{
				testPassed = true;
			}
		}
		if (testPassed)
		{
			Dbg.println("SubscrDbTest:Passed:Two subs for one country expired, other not expired.");
		}
		else
		{
			Dbg.println("SubscrDbTest:FAILED:Two subs for one country expired, other not expired.");
		}
		
		vec.removeAllElements();
		expiredNotRenewedV.removeAllElements();
		notExpiredSubscrtypesV.removeAllElements();
		vec.addElement(new SubscriptionImpl("camarine", stsHasExpired, disableexpiry));		
		vec.addElement(new SubscriptionImpl("usmarine", stsNotExpired, disableexpiry));
		// Different names stay separate: camarine is reported expired and usmarine not expired,
		// and the return is 2.
		retVal = SubscriptionImpl.findExpiredNotRenewedSubscrTypes(vec, expiredNotRenewedV, notExpiredSubscrtypesV);
		testPassed = false;
		if (retVal == 2 &&
				expiredNotRenewedV.size() == 1 && notExpiredSubscrtypesV.size() == 1)
		{
			String str = (String)expiredNotRenewedV.elementAt(0);
			if (str.equals("camarine"))
			{
				 str = (String)notExpiredSubscrtypesV.elementAt(0);
				if (str.equals("usmarine"))
				{
					testPassed = true;
				}
			}
		}
		if (testPassed)
		{
			Dbg.println("SubscrDbTest:PASSED:Two subs for separate countries. One country has expired.");
		}
		else
		{
			Dbg.println("SubscrDbTest:FAILED:Two subs for separate countries. One country has expired.");
		}
		
		vec.removeAllElements();
		expiredNotRenewedV.removeAllElements();
		notExpiredSubscrtypesV.removeAllElements();
		vec.addElement(new SubscriptionImpl("marinelite", stsHasExpired, disableexpiry));		
		vec.addElement(new SubscriptionImpl("camarine", stsNotExpired, disableexpiry));
		// marinelite is classified like a country type here: its lapse is reported (return 2) even
		// though a camarine subscription is running.
		retVal = SubscriptionImpl.findExpiredNotRenewedSubscrTypes(vec, expiredNotRenewedV, notExpiredSubscrtypesV);
		testPassed = false;
		if (retVal == 2 &&
				expiredNotRenewedV.size() == 1 && notExpiredSubscrtypesV.size() == 1)
		{
			String str = (String)expiredNotRenewedV.elementAt(0);
			if (str.equals("marinelite"))
			{
				 str = (String)notExpiredSubscrtypesV.elementAt(0);
				if (str.equals("camarine"))
				{
					testPassed = true;
				}
			}
		}
		
		if (testPassed)
		{
			Dbg.println("SubscrDbTest:PASSED:One valid and one expired marinelite..");
		}
		else
		{
			Dbg.println("SubscrDbTest:FAILED:One valid and one expired marinelite..");
		}
	}
	
	/**
	 * Does not clear the store, so the baseline is whatever the singleton currently holds. Four
	 * adds of two names, each repeated with identical start and expiry, are expected to grow the
	 * store by exactly 2. This only holds if identical repeats are not stored twice.
	 */
	static void testRepeatAdds()
	{
		SubscrDbImpl subscrdb = (SubscrDbImpl)SubscrDb.getInstance();
		Vector array = subscrdb.getSubscriptionsV();
		String str = SubscrDbImpl.subscriptionArrayToString(array);
		Dbg.println(str);
		
		int alreadyPresent = array.size();
		
		
		// One timestamp is shared by all four adds so the repeats are exact duplicates; a fresh
		// currentTimeMillis per call could make them differ.
		long sts = System.currentTimeMillis();
		final double expirySecs = 365 * 24 * 60 * 60; // 1 year;
		subscrdb.addSubscriptionToDb("usmarine", sts, expirySecs);
		subscrdb.addSubscriptionToDb("usmarine", sts, expirySecs);
		subscrdb.addSubscriptionToDb("camarine", sts, expirySecs);
		subscrdb.addSubscriptionToDb("camarine", sts, expirySecs);

		array = subscrdb.getSubscriptionsV();
		if (array.size() == alreadyPresent + 2)
		{
			Dbg.println("SubscrDbTest:SubscrDb Test passed");
			Dbg.println(SubscrDbImpl.subscriptionArrayToString(array));
		}
		else
		{
			Dbg.println("SubscrDbTest:SubscrDb Test failed");
		}
	}
	
	static void testParsing()
	{   
		testParsingFunctions();
		testFindExpiredNotRenewed();
		testRepeatAdds();
	}
	
	/**
	 * Two marine_trial entries lasting 1 day (86,400 s) and 2 days (172,800 s):
	 * getExpiredAndValidSubscrTypes is expected to return 1 and report one type. The subscription
	 * kept for it must be the one with the longer expiry.
	 */
	static void
	test1_sort()
	{
		SubscrDbImpl subscrdb = (SubscrDbImpl)SubscrDb.getInstance();
		subscrdb.clearSubs();
		
		long sts = System.currentTimeMillis();
		final double expiryValid1 = 1 * 24 * 60 * 60; // 1 day;
		final double expiryValid2 = 2 * 24 * 60 * 60; // 2 days;

		subscrdb.addSubscriptionToDb("marine_trial", sts, expiryValid2);
		subscrdb.addSubscriptionToDb("marine_trial", sts, expiryValid1);
		
		
		Vector expiredNotRenewedV = new Vector();
		Vector notExpiredSubscrtypesV = new Vector();
		Vector subscrsExpiredNotRenewedV = new Vector();
		Vector subscrsNotExpiredSubscrtypesV = new Vector();

		expiredNotRenewedV.removeAllElements();
		notExpiredSubscrtypesV.removeAllElements();
		subscrsExpiredNotRenewedV.removeAllElements();
		subscrsNotExpiredSubscrtypesV.removeAllElements();

		// The two name vectors and the two subscription vectors are filled in parallel, which is
		// why the check requires their sizes to match pairwise.
		int retval = subscrdb.getExpiredAndValidSubscrTypes(expiredNotRenewedV, notExpiredSubscrtypesV, subscrsExpiredNotRenewedV, subscrsNotExpiredSubscrtypesV);
		
		boolean passed = false;
		
		
		if (retval == 1)
		{
			int sz1 = notExpiredSubscrtypesV.size();
			int sz2 = subscrsNotExpiredSubscrtypesV.size();
			int sz3 = expiredNotRenewedV.size();
			int sz4 = subscrsExpiredNotRenewedV.size();
			
			if (sz1 == sz2 && sz3 == sz4 && sz1 == 1)
			{
				Subscription subscr = (Subscription)subscrsNotExpiredSubscrtypesV.elementAt(0);
				if (subscr.getDisableExpirySecs() == expiryValid2)
				{
					passed = true;
				}
			}
		}

		if (passed)
		{
			Dbg.println("SubscrDbTest:test1_sort PASSED");
		}
		else
		{
			Dbg.println("SubscrDbTest:test1_sort FAILED");
		}
	}

	/**
	 * An empty store is expected to need no notification (code 0).
	 */
	static void
	test2_notif()
	{
		SubscrDbImpl subscrdb = (SubscrDbImpl)SubscrDb.getInstance();
		subscrdb.clearSubs();
		
		Vector subscrsAboutToExpireV = new Vector();
		Vector subscrsThatHaveExpiredV = new Vector();

		subscrsAboutToExpireV.removeAllElements();
		subscrsThatHaveExpiredV.removeAllElements();


		int retval = subscrdb.notificationTypeRequired(subscrsAboutToExpireV, subscrsThatHaveExpiredV);
		
		boolean passed = false;
		
		if (retval == 0)
		{
			passed = true;
		}

		if (passed)
		{
			Dbg.println("SubscrDbTest:test2_notif PASSED");
		}
		else
		{
			Dbg.println("SubscrDbTest:test2_notif FAILED");
		}
	}
	
	/**
	 * A trial with 7 hours (25,200 s) left needs no notification yet.
	 */
	static void
	test3_notif()
	{
		SubscrDbImpl subscrdb = (SubscrDbImpl)SubscrDb.getInstance();
		subscrdb.clearSubs();
		
		long sts = System.currentTimeMillis();
		final double liteNotExpired = 7 * 60 * 60; // 7 hours;

		subscrdb.addSubscriptionToDb("marine_trial", sts, liteNotExpired);
		
		Vector subscrsAboutToExpireV = new Vector();
		Vector subscrsThatHaveExpiredV = new Vector();

		subscrsAboutToExpireV.removeAllElements();
		subscrsThatHaveExpiredV.removeAllElements();


		int retval = subscrdb.notificationTypeRequired(subscrsAboutToExpireV, subscrsThatHaveExpiredV);
		
		boolean passed = false;
		
		if (retval == 0)
		{
			passed = true;
		}

		if (passed)
		{
			Dbg.println("SubscrDbTest:test3_notif PASSED");
		}
		else
		{
			Dbg.println("SubscrDbTest:test3_notif FAILED");
		}
	}

	/**
	 * A trial with 5 hours (18,000 s) left gives code 1 and is listed as about to expire. Together
	 * with test 3 this places the trial warning window somewhere between 5 and 7 hours.
	 */
	static void
	test4_notif()
	{
		SubscrDbImpl subscrdb = (SubscrDbImpl)SubscrDb.getInstance();
		subscrdb.clearSubs();
		
		long sts = System.currentTimeMillis();
		final double liteAboutToExpire = 5 * 60 * 60; // 5 hours;

		subscrdb.addSubscriptionToDb("marine_trial", sts, liteAboutToExpire);
		
		Vector subscrsAboutToExpireV = new Vector();
		Vector subscrsThatHaveExpiredV = new Vector();

		subscrsAboutToExpireV.removeAllElements();
		subscrsThatHaveExpiredV.removeAllElements();


		int retval = subscrdb.notificationTypeRequired(subscrsAboutToExpireV, subscrsThatHaveExpiredV);
		
		boolean passed = false;
		
		if (retval == 1)
		{
			int sz = subscrsAboutToExpireV.size();
			if (sz == 1)
			{
				Subscription subscr = (Subscription)subscrsAboutToExpireV.elementAt(0);
				if (subscr.getDisableExpirySecs() == liteAboutToExpire)
				{
					passed = true;
				}
			}
		}

		if (passed)
		{
			Dbg.println("SubscrDbTest:test4_notif PASSED");
		}
		else
		{
			Dbg.println("SubscrDbTest:test4_notif FAILED");
		}
	}

	/**
	 * A trial with zero expiry gives code 2 and is listed among the expired.
	 */
	static void
	test5_notif()
	{
		SubscrDbImpl subscrdb = (SubscrDbImpl)SubscrDb.getInstance();
		subscrdb.clearSubs();
		
		long sts = System.currentTimeMillis();
		final double expired = 0; // 0 secs;

		subscrdb.addSubscriptionToDb("marine_trial", sts, expired);
		
		Vector subscrsAboutToExpireV = new Vector();
		Vector subscrsThatHaveExpiredV = new Vector();

		subscrsAboutToExpireV.removeAllElements();
		subscrsThatHaveExpiredV.removeAllElements();


		int retval = subscrdb.notificationTypeRequired(subscrsAboutToExpireV, subscrsThatHaveExpiredV);
		
		boolean passed = false;
		
		if (retval == 2)
		{
			if (subscrsThatHaveExpiredV.size() == 1)
			{
				Subscription subscr = (Subscription)subscrsThatHaveExpiredV.elementAt(0);
				if (subscr.getDisableExpirySecs() == expired)
				{
					passed = true;
				}
			}
		}

		if (passed)
		{
			Dbg.println("SubscrDbTest:test5_notif PASSED");
		}
		else
		{
			Dbg.println("SubscrDbTest:test5_notif FAILED");
		}
	}
	
	/**
	 * An about-to-expire trial is expected to give 0 once a valid year-long usmarine exists, so a
	 * running country subscription suppresses the trial warnings.
	 */
	static void
	test6_notif()
	{
		SubscrDbImpl subscrdb = (SubscrDbImpl)SubscrDb.getInstance();
		subscrdb.clearSubs();
		
		long sts = System.currentTimeMillis();
		final double liteAboutToExpire = 5 * 60 * 60; // 5 hours;
		final double expiryValid = 365 * 24 * 60 * 60; // 1 year;

		subscrdb.addSubscriptionToDb("marine_trial", sts, liteAboutToExpire);
		subscrdb.addSubscriptionToDb("usmarine", sts, expiryValid);
		
		Vector subscrsAboutToExpireV = new Vector();
		Vector subscrsThatHaveExpiredV = new Vector();

		subscrsAboutToExpireV.removeAllElements();
		subscrsThatHaveExpiredV.removeAllElements();


		int retval = subscrdb.notificationTypeRequired(subscrsAboutToExpireV, subscrsThatHaveExpiredV);
		
		boolean passed = false;
		
		if (retval == 0)
		{
			passed = true;
		}

		if (passed)
		{
			Dbg.println("SubscrDbTest:test6_notif PASSED");
		}
		else
		{
			Dbg.println("SubscrDbTest:test6_notif FAILED");
		}
	}

	/**
	 * The same suppression holds for an already expired trial: the result is 0.
	 */
	static void
	test7_notif()
	{
		SubscrDbImpl subscrdb = (SubscrDbImpl)SubscrDb.getInstance();
		subscrdb.clearSubs();
		
		long sts = System.currentTimeMillis();
		final double expiryValid = 365 * 24 * 60 * 60; // 1 year;

		subscrdb.addSubscriptionToDb("marine_trial", sts, 0);
		subscrdb.addSubscriptionToDb("usmarine", sts, expiryValid);
		
		Vector subscrsAboutToExpireV = new Vector();
		Vector subscrsThatHaveExpiredV = new Vector();

		subscrsAboutToExpireV.removeAllElements();
		subscrsThatHaveExpiredV.removeAllElements();


		int retval = subscrdb.notificationTypeRequired(subscrsAboutToExpireV, subscrsThatHaveExpiredV);
		
		boolean passed = false;
		
		if (retval == 0)
		{
			passed = true;
		}

		if (passed)
		{
			Dbg.println("SubscrDbTest:test7_notif PASSED");
		}
		else
		{
			Dbg.println("SubscrDbTest:test7_notif FAILED");
		}
	}

	/**
	 * Premium with 15 days less an hour (359·3600 = 1,292,400 s) left gives code 3 even beside an
	 * expired trial. Only the premium entry is expected in the about-to-expire list; the expired
	 * trial is not reported.
	 */
	static void
	test8_notif()
	{
		SubscrDbImpl subscrdb = (SubscrDbImpl)SubscrDb.getInstance();
		subscrdb.clearSubs();
		
		long sts = System.currentTimeMillis();
		final double premiumAboutToExpire = (15 * 24 - 1) * 60 * 60; // 15 days less an hour;

		subscrdb.addSubscriptionToDb("marine_trial", sts, 0);
		subscrdb.addSubscriptionToDb("usmarine", sts, premiumAboutToExpire);
		
		Vector subscrsAboutToExpireV = new Vector();
		Vector subscrsThatHaveExpiredV = new Vector();

		subscrsAboutToExpireV.removeAllElements();
		subscrsThatHaveExpiredV.removeAllElements();


		int retval = subscrdb.notificationTypeRequired(subscrsAboutToExpireV, subscrsThatHaveExpiredV);
		
		boolean passed = false;
		
		if (retval == 3 && subscrsAboutToExpireV.size() == 1)
		{
			Subscription subscr = (Subscription)subscrsAboutToExpireV.elementAt(0);
			if (subscr.getDisableExpirySecs() == premiumAboutToExpire)
			{
				passed = true;
			}
		}

		if (passed)
		{
			Dbg.println("SubscrDbTest:test8_notif PASSED");
		}
		else
		{
			Dbg.println("SubscrDbTest:test8_notif FAILED");
		}
	}

	/**
	 * Both trial and premium expired: code 4, with exactly one entry, the premium one, in the
	 * expired list. The trial is not reported separately.
	 */
	static void
	test9_notif()
	{
		SubscrDbImpl subscrdb = (SubscrDbImpl)SubscrDb.getInstance();
		subscrdb.clearSubs();
		
		long sts = System.currentTimeMillis();
		final double premiumExpired = 0; // 0 secs;

		subscrdb.addSubscriptionToDb("marine_trial", sts, 0);
		subscrdb.addSubscriptionToDb("usmarine", sts, premiumExpired);
		
		Vector subscrsAboutToExpireV = new Vector();
		Vector subscrsThatHaveExpiredV = new Vector();

		subscrsAboutToExpireV.removeAllElements();
		subscrsThatHaveExpiredV.removeAllElements();


		int retval = subscrdb.notificationTypeRequired(subscrsAboutToExpireV, subscrsThatHaveExpiredV);
		
		boolean passed = false;
		
		if (retval == 4 && subscrsThatHaveExpiredV.size() == 1)
		{
			Subscription subscr = (Subscription)subscrsThatHaveExpiredV.elementAt(0);
			if (subscr.getDisableExpirySecs() == premiumExpired)
			{
				passed = true;
			}
		}

		if (passed)
		{
			Dbg.println("SubscrDbTest:test9_notif PASSED");
		}
		else
		{
			Dbg.println("SubscrDbTest:test9_notif FAILED");
		}
	}

	/**
	 * Premium with 15 days and an hour (361·3600 = 1,299,600 s) left needs no notice. Against test
	 * 11 this puts the premium window between those two values.
	 */
	static void
	test10_notif()
	{
		SubscrDbImpl subscrdb = (SubscrDbImpl)SubscrDb.getInstance();
		subscrdb.clearSubs();
		
		long sts = System.currentTimeMillis();
		final double premiumNotExpired = (15 * 24 + 1) * 60 * 60; // 15 days and an hour

		subscrdb.addSubscriptionToDb("usmarine", sts, premiumNotExpired);
		
		Vector subscrsAboutToExpireV = new Vector();
		Vector subscrsThatHaveExpiredV = new Vector();

		subscrsAboutToExpireV.removeAllElements();
		subscrsThatHaveExpiredV.removeAllElements();


		int retval = subscrdb.notificationTypeRequired(subscrsAboutToExpireV, subscrsThatHaveExpiredV);
		
		boolean passed = false;
		
		if (retval == 0)
		{
			passed = true;
		}

		if (passed)
		{
			Dbg.println("SubscrDbTest:test10_notif PASSED");
		}
		else
		{
			Dbg.println("SubscrDbTest:test10_notif FAILED");
		}
	}

	/**
	 * Same premium window as test 8 without a trial, expecting the same code 3, so the trial entry
	 * does not affect that result.
	 */
	static void
	test11_notif()
	{
		SubscrDbImpl subscrdb = (SubscrDbImpl)SubscrDb.getInstance();
		subscrdb.clearSubs();
		
		long sts = System.currentTimeMillis();
		final double premiumAboutToExpire = (15 * 24 - 1) * 60 * 60; // 15 days less an hour;

		subscrdb.addSubscriptionToDb("usmarine", sts, premiumAboutToExpire);
		
		Vector subscrsAboutToExpireV = new Vector();
		Vector subscrsThatHaveExpiredV = new Vector();

		subscrsAboutToExpireV.removeAllElements();
		subscrsThatHaveExpiredV.removeAllElements();


		int retval = subscrdb.notificationTypeRequired(subscrsAboutToExpireV, subscrsThatHaveExpiredV);
		
		boolean passed = false;
		
		if (retval == 3 && subscrsAboutToExpireV.size() == 1)
		{
			Subscription subscr = (Subscription)subscrsAboutToExpireV.elementAt(0);
			if (subscr.getDisableExpirySecs() == premiumAboutToExpire)
			{
				passed = true;
			}
		}

		if (passed)
		{
			Dbg.println("SubscrDbTest:test11_notif PASSED");
		}
		else
		{
			Dbg.println("SubscrDbTest:test11_notif FAILED");
		}
	}

	/**
	 * A lone zero-expiry premium gives code 4 with that subscription in the expired list.
	 */
	static void
	test12_notif()
	{
		SubscrDbImpl subscrdb = (SubscrDbImpl)SubscrDb.getInstance();
		subscrdb.clearSubs();
		
		long sts = System.currentTimeMillis();
		final double premiumExpired = 0; // 0 secs

		subscrdb.addSubscriptionToDb("usmarine", sts, premiumExpired);
		
		Vector subscrsAboutToExpireV = new Vector();
		Vector subscrsThatHaveExpiredV = new Vector();

		subscrsAboutToExpireV.removeAllElements();
		subscrsThatHaveExpiredV.removeAllElements();


		int retval = subscrdb.notificationTypeRequired(subscrsAboutToExpireV, subscrsThatHaveExpiredV);
		
		boolean passed = false;
		
		if (retval == 4 && subscrsThatHaveExpiredV.size() == 1)
		{
			Subscription subscr = (Subscription)subscrsThatHaveExpiredV.elementAt(0);
			if (subscr.getDisableExpirySecs() == premiumExpired)
			{
				passed = true;
			}
		}

		if (passed)
		{
			Dbg.println("SubscrDbTest:test12_notif PASSED");
		}
		else
		{
			Dbg.println("SubscrDbTest:test12_notif FAILED");
		}
	}

	
	/**
	 * test1_sort runs first among these but, like each notification test, clears the store itself,
	 * so the order here carries no state between tests.
	 */
	private static void testNotificationApis()
	{
		test1_sort();
		
		test2_notif();
		test3_notif();
		test4_notif();
		test5_notif();
		test6_notif();
		test7_notif();
		test8_notif();
		test9_notif();
		test10_notif();
		test11_notif();
		test12_notif();
	}
	
	/**
	 * Runs the parsing group first because testRepeatAdds inside it relies on the store not being
	 * cleared beforehand; every later group clears before each check.
	 */
	public static void
	testSubscrDb()
	{
		testParsing();
		testAllowGpsFeature();
		test_purchasebutton();
		testNotificationApis();

		// Leaves the shared singleton empty so no test data remains in it after the run.
		SubscrDbImpl subscrdb = (SubscrDbImpl)SubscrDb.getInstance();
		subscrdb.clearSubs();		
	}
}

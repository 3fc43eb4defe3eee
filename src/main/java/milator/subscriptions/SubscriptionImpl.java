/*
 * Models a subscription as a type string, a start time in milliseconds and a disable-expiry
 * duration in seconds, from which the end time and expiry status are derived. Instances are built
 * directly or parsed from XML attributes. Vectors of them are kept sorted by type, then end time,
 * through the shared comparator. That order lets findExpiredNotRenewedSubscrTypes scan each type's
 * entries as one run and classify every marine type as expired or still valid.
 */
package milator.subscriptions;

import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

import org.w3c.dom.Element;

import milator.storage.RestUrls;

class SubscriptionImpl implements Subscription {

	/**
	 * Casts both arguments to SubscriptionImpl, so any sorted vector must hold only this class.
	 * Ties on type and end time compare equal.
	 */
	private static Comparator _subscriptionComparator = new Comparator() {

		@Override
		public int compare(Object o1, Object o2) {
			SubscriptionImpl p1 = (SubscriptionImpl)o1;
			SubscriptionImpl p2 = (SubscriptionImpl)o2;

			String s1 = p1.getSubscrType();
			String s2 = p2.getSubscrType();

			int retval;

			retval = s1.compareTo(s2);

			if(retval == 0) {
				//sub types are the same, compare the time.
				double e1 = p1.getEndTimeSecs();
				double e2 = p2.getEndTimeSecs();

				if (e1 < e2) {
					retval = -1;
				} else if(e1 > e2) {
					retval = +1;
				} else {
					retval = 0;
				}
			}

			return retval;
		}
	};
	
	/**
	 * Package-private, unlike the other fields, so code in this package can read it directly.
	 */
	String _subscrType;
	private long _startTime;
	private double _disableExpiryInSecs;

	public SubscriptionImpl(String subscrType, long startTimeMillis, double disableExpiryInSecs) {
		_subscrType = subscrType;
		_startTime = startTimeMillis;
		_disableExpiryInSecs = disableExpiryInSecs;
	}

	static boolean isMarineSubscription(String subscrType) {
		// A substring match, so "marine_trial" also counts as marine.
		return (subscrType.indexOf("marine") != -1);
	}

	public boolean isMarineSubscription() {
		return isMarineSubscription(_subscrType);
	}

	public boolean isMarineLiteSubscription() {
		return _subscrType.equals("marine_trial");
	}

	@Override
	public String getSubscrType() {
		return _subscrType;
	}

	public int getCountryCode() {
		RestUrls rurls = RestUrls.getInstance();
		// The country code comes from the RestUrls singleton, keyed by this subscription's type
		// string.
		int countryCode = rurls.getCountryCodeFromServerSideSubscriptionName(_subscrType);
		return countryCode;
	}

	@Override
	public double getDisableExpirySecs() {
		return _disableExpiryInSecs;
	}
	
	public void setDisableExpirySecs(double timeInSecs) {
		_disableExpiryInSecs = timeInSecs;
	}

	@Override
	public long getStartTimeMillis() {
		return _startTime;
	}
	
	@Override
	public double getEndTimeSecs() {
		// Example: a start of 1,000,000 ms with 3600 s expiry gives 1000 + 3600 = 4600 s.
		double subscrTimeSecs = ((double)_startTime)/1000.0d;
		double endTimeSecs = subscrTimeSecs + _disableExpiryInSecs;
		return endTimeSecs;
	}
	
	public void setStartTimeMillis(long startTimeAsMillis) {
		_startTime = startTimeAsMillis;
	}
	
	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append("<subscr ");
		buf.append(" name=\"" + _subscrType + "\" ");
		// Both numbers are truncated to whole seconds by the long casts. The "name" attribute
		// written here is the one the parser falls back to.
		buf.append(" disableexpiry=\"" + (long)_disableExpiryInSecs + "\" ");
		double subscrTimeSecs = ((double)_startTime)/1000.0d;
		buf.append(" sts=\"" + (long)subscrTimeSecs + "\" ");
		buf.append(" />");
		String retVal = buf.toString();
		return retVal;
	}

	public static Subscription subscriptionFromXmlElement(Element subscr) {
		SubscriptionImpl impl = null;
		try {
			String name = subscr.getAttribute("subscrtype");
			// DOM getAttribute returns an empty string for an absent attribute, which triggers the
			// fallback.
			if(name == null || name.equals("")) {
				//fall back to the "name" attribute
				name = subscr.getAttribute("name");
			}
			String disableexpiry = subscr.getAttribute("disableexpiry"); 
			String sts = subscr.getAttribute("sts"); 

			// Parsed as float, so the expiry keeps only float precision before widening to double.
			double disableExpiryInSecs = Float.parseFloat(disableexpiry);
			double subscriptionStartTimeInSecs = Double.parseDouble(sts);
			// Seconds become milliseconds, e.g. "1.5" gives 1500 ms.
			long subscriptionStartTimeInMillis = (long)(1000.0d*subscriptionStartTimeInSecs);

			impl = new SubscriptionImpl(name, subscriptionStartTimeInMillis, disableExpiryInSecs);
		} catch (Exception e) {			
		}
		return impl;
	}

	@Override
	public boolean hasExpired() {
		long currTimeMillis = System.currentTimeMillis();
		long startTimeMillis = getStartTimeMillis();
		double timeSinceStartInSecs = (currTimeMillis - startTimeMillis)/1000.0d;
		double disableDeltaSecs = getDisableExpirySecs();
		// Uses the absolute elapsed time, so a start more than the duration in the future also
		// counts as expired. With a 60 s duration and a start 90 s ahead, |-90| >= 60 is true.
		return (Math.abs(timeSinceStartInSecs) >= disableDeltaSecs);
	}
	
	static Comparator getSubscriptionComparator() {
		return _subscriptionComparator;
	}

	static boolean hasSubscription(
			Vector vec,
			String name, 
			long subscriptionStartTimeInMillis,
			double expiryTimeInSecs) 
	{
		for(int i = 0; i < vec.size(); i++) {
			Subscription subscr = (Subscription)(Subscription)vec.elementAt(i);
			long startTime = subscr.getStartTimeMillis();

			// A match needs the exact same start, expiry (compared with == on doubles) and type.
			if(startTime == subscriptionStartTimeInMillis) {
				double expTime = subscr.getDisableExpirySecs();
				if(expTime == expiryTimeInSecs) {
					String subscrType = subscr.getSubscrType();
					if(subscrType.equals(name)) {
						return true;
					}
				}
			}			
		}
		return false;
	}

	public static Subscription SubscriptionObject(
			String subscrType,
			long startTimeMillis,
			double disableExpiryInSecs) 
	{
		SubscriptionImpl subscr = 
			new SubscriptionImpl(subscrType, startTimeMillis, disableExpiryInSecs);
		return subscr;
	}

	static boolean addToSubscriptionArrayIfNecessary(
			Vector vec, 
			String name, 
			long subscriptionStartTimeInMillis,
			double expiryTimeInSecs) 
	{
		boolean alreadyExists =
			hasSubscription(vec, name, subscriptionStartTimeInMillis, expiryTimeInSecs);
		boolean added;
		if(alreadyExists) {
			added = false;
		} else {
			Subscription subscr = 
				SubscriptionImpl.SubscriptionObject(
						name, 
						subscriptionStartTimeInMillis, 
						expiryTimeInSecs);
			vec.addElement(subscr);
			// Re-sorting after every add keeps the vector grouped by type and ordered by end time,
			// which the scan below relies on.
			Collections.sort(vec, getSubscriptionComparator());
			added = true;
		}
		return added;
	}

	static int findExpiredNotRenewedSubscrTypes(
			Vector subsV, 
			Vector expiredNotRenewedV, 
			Vector notExpiredSubscrtypesV,
			Vector subscrsExpiredNotRenewedV,
			Vector subscrsNotExpiredSubscrtypesV) 
	{
		int result;
		if(subsV == null || subsV.size() == 0) {
			//nothing to do
			result = 0;
		} else {
			// Walks a type-sorted vector, tracking the status of the current type's run. Once any
			// entry of the run is not expired, the status stays VALID. A type is therefore
			// reported expired only if every entry in its run has expired.
			int UNKNOWN = -1;
			int EXPIRED = 0;
			int VALID = 1;
			int numValidMarineSubscrTypes = 0;

			int statusLastSubscr = UNKNOWN;
			String lastSubscr = null;
			SubscriptionImpl lastSubscrObject = null;

			for(int idx = 0; idx < subsV.size(); idx++) {
				SubscriptionImpl subscr = (SubscriptionImpl)subsV.elementAt(idx);
				String thisSubscr = subscr.getSubscrType(); 
				// A change of type closes the previous run. Only marine runs are counted and
				// reported, each with its last entry as the representative object.
				if(lastSubscr != null && lastSubscr.equals(thisSubscr) == false) {
					//we have a new subscrtype
					if(isMarineSubscription(lastSubscr)) {
						numValidMarineSubscrTypes++;
						if(statusLastSubscr == EXPIRED) {
							expiredNotRenewedV.addElement(lastSubscr);
							if(subscrsExpiredNotRenewedV != null) {
								subscrsExpiredNotRenewedV.addElement(lastSubscrObject);
							}
						} else {
							notExpiredSubscrtypesV.addElement(lastSubscr);
							if(subscrsNotExpiredSubscrtypesV != null) {
								subscrsNotExpiredSubscrtypesV.addElement(lastSubscrObject);
							}
						}
					}
					statusLastSubscr = UNKNOWN;
					// The status was just reset, so the new run's status always comes from its
					// first entry.
					if(statusLastSubscr != VALID) {
						//mark the new subscription type as VALID or EXPIRED
						if(subscr.hasExpired()) {
							statusLastSubscr = EXPIRED;
						} else {
							statusLastSubscr = VALID;
						}
					}
				} else {
					//first subscription, or same subscr type as the last one
					if(statusLastSubscr != VALID) {
						//we can mark this object as VALID or EXPIRED
						if(subscr.hasExpired()) {
							statusLastSubscr = EXPIRED;
						} else {
							statusLastSubscr = VALID;
						}
					}
				}
				lastSubscr = subscr.getSubscrType();
				lastSubscrObject = subscr;
			}
			// Closes the final run, which the loop never flushes.
			if(isMarineSubscription(lastSubscr)) {
				numValidMarineSubscrTypes++;
				if(statusLastSubscr == EXPIRED) {
					expiredNotRenewedV.addElement(lastSubscr);
					if(subscrsExpiredNotRenewedV != null) {
						subscrsExpiredNotRenewedV.addElement(lastSubscrObject);
					}
				} else {
					notExpiredSubscrtypesV.addElement(lastSubscr);
					if(subscrsNotExpiredSubscrtypesV != null) {
						subscrsNotExpiredSubscrtypesV.addElement(lastSubscrObject);
					}
				}
			}
			// Returns 0 when there are no marine types, 2 when the expired output vector is
			// non-empty, and 1 otherwise.
			result = 0;
			if(numValidMarineSubscrTypes > 0) {
				if(expiredNotRenewedV.size() > 0) {
					result = 2;
				} else {
					result = 1;
				}
			}
		}
		return result;
	}

	static int findExpiredNotRenewedSubscrTypes(
			Vector subsV, 
			Vector expiredNotRenewedV, 
			Vector notExpiredSubscrtypesV)
	{
		return findExpiredNotRenewedSubscrTypes(
				subsV, expiredNotRenewedV, notExpiredSubscrtypesV, null, null);
	}

}

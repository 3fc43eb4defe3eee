/*
 * Defines the public face of the subscription store as a lazily created singleton, together with
 * the status codes its queries use. The concrete query methods delegate to static code in
 * SubscrDbImpl, which fetches the singleton itself. Their results therefore always reflect the one
 * shared instance, no matter which object receives the call. Storage and refresh are abstract and
 * are implemented by SubscrDbImpl, the only type getInstance creates.
 */
package milator.subscriptions;

import android.content.Context;

import java.util.Vector;

public abstract class SubscrDb {

    /**
     * Subscription type treated as the lite subscription. Every lite-versus-premium decision in
     * SubscrDbImpl compares against this value with equals.
     */
    static final String MARINELITE_SUBSCRTYPE = "marine_trial";

    /**
     * Status codes compared against the result of
     * SubscriptionImpl.findExpiredNotRenewedSubscrTypes. Each caller handles any other value as an
     * error case.
     */
    static final int NO_SUBSCRIPTIONS_FOUND = 0;

    static final int ALL_SUBSCRIPTIONS_VALID = 1;

    static final int SOME_SUBSCRIPTIONS_EXPIRED = 2;
    /*
     * Can be returned by allowGpsFeature.
     */
    public static final int AllowGpsAccess = 0;
    /*
     * Can be returned by allowGpsFeature.
     */
    public static final int AllowGpsAfterPromptToUpgrade = 1;
    /*
     * Can be returned by allowGpsFeature.
     */
    public static final int DisallowGpsAccess = 2;
    /**
     * Don't notify about anything.
     */
    public static final int NO_NOTIFICATION_REQUIRED = 0;
    /**
     * Only lite subscription about to expire. Notify
     * and ask the user for acknowledgement or confirmation.
     */
    public static final int LITE_SUBSCRIPTION_ABOUT_TO_EXPIRE = 1;
    /**
     * The lite subscription has expired. Notify and ask
     * for acknowledgement (at least). 
     */
    public static final int LITE_SUBSCRIPTION_HAS_EXPIRED = 2;
    /**
     * A non-lite subscription is about to expire. Notify
     * and ask for any action from the user.
     */
    public static final int PREMIUM_SUBSCRIPTION_ABOUT_TO_EXPIRE = 3;
    /**
     * A non-lite subscription has expired. Notify and ask
     * for confirmation at least.
     */
    public static final int PREMIUM_SUBSCRIPTION_HAS_EXPIRED = 4;
    /*
     * Reference to singleton instance.
     */
    private static SubscrDb _singleton = null;
    /**
     * Static method to get an instance. 
     * @return An instance.
     */
    public static SubscrDb getInstance() {
        // The first call constructs SubscrDbImpl, which reads the saved db from file, so that read
        // happens on whichever thread calls first.
        if (_singleton == null) {
            _singleton = new SubscrDbImpl();
        }
        return _singleton;
    }
    /*
     * Returns AllowGpsAccess, AllowGpsAfterPromptToUpgrade or DisallowGpsAccess,
     * depending on the expired and valid subscriptions in the db.
     */
    public short allowGpsFeature() {
	       // allowGpsFeatureImpl holds the int GPS constants in a short. This compiles because
	       // they are compile-time constants that fit in a short.
	       return SubscrDbImpl.allowGpsFeatureImpl();
    }
    /**
     * Returns true or false, depending on whether a button (or whatever you are using) to offer
     * purchase should be dispalyed to the user.
     * @return
     */
    public boolean showPurchaseButton() {
        return SubscrDbImpl.showPurchaseButtonImpl();
    }
    /**
     * Returns true or false, depending on whether a button (or whatever you are using) to offer
     * permanent rating or review by a user, should be dispalyed to the user.
     * @return
     */
    public boolean showPermanentRatingButton() {
        // Delegates to showPermanentReviewButtonForThisPackage, which applies the same
        // lite-package rules as the purchase button.
        return SubscrDbImpl.showPermanentRatingButtonImpl();
    }
    
    /**
     * Fetches the purchased subscriptions from the server in the background
     * and overwrites the db with them. A refresh still running is cancelled.
     */
    public abstract void refreshSubs(Context callingActivity);
    
    /**
     * Start time is in milliseconds, but end time is in seconds as a double. The implementation
     * returns false and writes nothing when an equal subscription is already present.
     */
    public abstract boolean addSubscriptionToDb(String subscrType, long subscrStartTimeInMillis, double subscrEndTimeInSecs);

    /**
     * The implementation empties the list in place and writes the now-empty db to file.
     */
    public abstract void clearSubs();
    
    /**
     * If there are any subscriptions about to expire within a threshold, they
     * are added into subscrsAboutToExpireV. Or, if there are expired subscriptions
     * found's they will be added to subscrsThatHaveExpiredV. 
     * 
     * Returns what type of notification is required. If it returns
     * NO_NOTIFICATION_REQUIRED, subscrsAboutToExpireV and subscrsThatHaveExpiredV
     * will remain untouched.
     * @param subscrsAboutToExpireV If there are subscrs about to expire, they will
     * get added to this Vector.
     * @param subscrsThatHaveExpiredV If there are subscrs that have expired, they will
     * get added to this Vector.
     * @return What notification is required
     */
    public int notificationTypeRequired(Vector subscrsAboutToExpireV, Vector subscrsThatHaveExpiredV) {
        // Both Vectors are only appended to, never cleared, so callers should pass empty ones to
        // read the result cleanly.
        return SubscrDbImpl.notificationTypeRequiredImpl(subscrsAboutToExpireV, subscrsThatHaveExpiredV);
    }
    /*
     * (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    public abstract String toString();
}

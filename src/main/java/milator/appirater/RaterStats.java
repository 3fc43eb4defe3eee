/*
 * A single shared record of rating-related usage: dates, use and event counts, app version, rated
 * and declined flags, a feature bitmask and a count of reminders. getKeyValueArray flattens this
 * record into ordered key/value pairs with short keys. RefreshRatingParamsOverNetwork fetches
 * those pairs through getPreCreatedKeyValueArray and passes them to RestUrls to build its request
 * URL. getInstance creates the instance lazily. getPreCreatedKeyValueArray never creates it, and
 * yields null until getInstance has run once.
 */
package milator.appirater;

import java.util.Date;
import java.util.Vector;

import milator.util.Pair;

class RaterStats {
    
    private static RaterStats s_raterStats = null;
    
    /**
     * Short keys that name each value in the pairs from getKeyValueArray.
     */
    static final String APPIRATER_FIRST_USE_DATE = "fud";
    static final String APPIRATER_USE_COUNT = "ucm";
    static final String APPIRATER_SIG_EVENT_COUNT = "sec";
    static final String APPIRATER_CURRENT_VERSION = "acv";
    static final String APPIRATER_RATED_CURRENT_VERSION = "rcv";
    static final String APPIRATER_DECLINED_TO_RATE = "dtr";
    static final String APPIRATER_REMINDER_REQUEST_DATE = "rrd";
    static final String APPIRATER_PERIODIC_NOTIF_DATE = "pnd";
    static final String APPIRATER_UPGRADE_PROMPT_DATE = "upd";
    static final String APPIRATER_NUM_REMINDERS_GIVEN = "nrg";
    static final String APPIRATER_FEATURES_USED = "afu";
    
    Date mFirstUseDate;
    Date mReminderRequestDate;
    Date mLastPeriodicNotifDate;
    Date mLastUpgradePromptDate;
    int mUseCount;
    int mSignificantEventCount;
    int mCurrentVersion;
    boolean mRatedCurrentVersion;
    boolean mDeclinedToRate;
    int mFeaturesUsed;
    int mNumRemindersGiven;
    
    /**
     * Starts the per-version record over. This start counts as the first use, with the use count
     * at 1 and the first-use date set to now. It also clears the rating flags, the features, the
     * reminder count and the prompt dates.
     */
    void reinitForNewVersion(int version) {
        mCurrentVersion = version;  
        mFirstUseDate = new Date();
        mUseCount = 1;
        mSignificantEventCount = 0;
        mRatedCurrentVersion = false;
        mDeclinedToRate = false;
        mReminderRequestDate = null;
        mFeaturesUsed = FeatureFlag.NO_FEATURES;
        mNumRemindersGiven = 0;
        mLastPeriodicNotifDate = null;
        mLastUpgradePromptDate = null;
    }

    /**
     * Keys for the feature bits; getKeyValueArray adds a pair for a feature only when its bit is
     * set, and always with the value "1".
     */
    private static String AUTO_FOLLOW_KEY = "af";
    private static String RECORD_KEY = "re";
    private static String GPX_IMPORT_KEY = "gi";
    private static String SAVE_MANUAL_ROUTE_KEY = "sm";
    private static String VIEW_POIS_KEY = "vp";
    private static String MY_LOCATION_KEY = "ml";
    private static String ADD_NEW_WAYPOINT_KEY = "wp";

    
    /**
     * Passing -1 means a new object reports version -1 until reinitForNewVersion is called with a
     * real version.
     */
    RaterStats() {
        reinitForNewVersion(-1);
    }
    
    static RaterStats getInstance() {
        if (s_raterStats == null)
            s_raterStats = new RaterStats();
        return s_raterStats;
    }
    
    /**
     * Returns pairs in a fixed order: four dates, then counts, version and flags, then any feature
     * keys, and the reminder count last. A null date becomes an empty string; otherwise
     * Date.toString supplies the text.
     */
    public Vector getKeyValueArray() {
        Vector params = new Vector();
        String fud = "";
        if (mFirstUseDate != null)
            fud = mFirstUseDate.toString();
        params.addElement(new Pair(APPIRATER_FIRST_USE_DATE, fud));
        String rrd = "";
        if (mReminderRequestDate != null)
            rrd = mReminderRequestDate.toString();
        params.addElement(new Pair(APPIRATER_REMINDER_REQUEST_DATE, rrd));
        String lpnd = "";
        if (mLastPeriodicNotifDate != null)
            lpnd = mLastPeriodicNotifDate.toString();
        params.addElement(new Pair(APPIRATER_PERIODIC_NOTIF_DATE, lpnd));
        String lupd = "";
        if (mLastUpgradePromptDate != null)
            lupd = mLastUpgradePromptDate.toString();
        params.addElement(new Pair(APPIRATER_UPGRADE_PROMPT_DATE, lupd));
        params.addElement(new Pair(APPIRATER_USE_COUNT, "" + mUseCount));
        params.addElement(new Pair(APPIRATER_SIG_EVENT_COUNT, "" + mSignificantEventCount));
        params.addElement(new Pair(APPIRATER_CURRENT_VERSION, "" + mCurrentVersion));
        params.addElement(new Pair(APPIRATER_RATED_CURRENT_VERSION, 
                (mRatedCurrentVersion ? "1" : "0")));
        params.addElement(new Pair(APPIRATER_DECLINED_TO_RATE, 
                (mDeclinedToRate ? "1" : "0")));
        // Each test masks one bit. For example, mFeaturesUsed of 18 (RECORD 2 plus VIEW_POIS 16)
        // adds only re=1 and vp=1.
        if ((mFeaturesUsed & FeatureFlag.AUTO_FOLLOW) == FeatureFlag.AUTO_FOLLOW) {
            params.addElement(new Pair(RaterStats.AUTO_FOLLOW_KEY, "1"));
        }
        if ((mFeaturesUsed & FeatureFlag.RECORD) == FeatureFlag.RECORD) {
            params.addElement(new Pair(RaterStats.RECORD_KEY, "1"));
        }
        if ((mFeaturesUsed & FeatureFlag.GPX_IMPORT) == FeatureFlag.GPX_IMPORT) {
            params.addElement(new Pair(RaterStats.GPX_IMPORT_KEY, "1"));
        }
        if ((mFeaturesUsed & FeatureFlag.SAVE_MANUAL_ROUTE) == FeatureFlag.SAVE_MANUAL_ROUTE) {
            params.addElement(new Pair(RaterStats.SAVE_MANUAL_ROUTE_KEY, "1"));
        }
        if ((mFeaturesUsed & FeatureFlag.VIEW_POIS) == FeatureFlag.VIEW_POIS) {
            params.addElement(new Pair(RaterStats.VIEW_POIS_KEY, "1"));
        }
        if ((mFeaturesUsed & FeatureFlag.MY_LOCATION) == FeatureFlag.MY_LOCATION) {
            params.addElement(new Pair(RaterStats.MY_LOCATION_KEY, "1"));
        }
        if ((mFeaturesUsed & FeatureFlag.ADD_NEW_WAYPOINT) == FeatureFlag.ADD_NEW_WAYPOINT) {
            params.addElement(new Pair(RaterStats.ADD_NEW_WAYPOINT_KEY, "1"));
        }
        params.addElement(new Pair(APPIRATER_NUM_REMINDERS_GIVEN, "" + mNumRemindersGiven));
        return params;
    }
    
    /**
     * Does not create the instance, so callers must allow for null.
     */
    static Vector getPreCreatedKeyValueArray() {
        return ((s_raterStats == null) ? null : s_raterStats.getKeyValueArray());
    }
}

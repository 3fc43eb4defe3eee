/*
 * Keeps the subscription list in memory, mirrors it to an XML file under the app's base directory,
 * and answers questions about GPS access, expiry notices and buttons. The constructor loads the
 * file. overwriteSubscriptionDb, addSubscriptionToDb and clearSubs change _subscriptions and then
 * rewrite the whole file through saveSubscrDb. The static decision methods each fetch the
 * singleton and split its subscriptions into expired and still-valid groups through
 * SubscriptionImpl. They then map the status code and the lite-only checks to a result.
 * refreshSubs starts a network reload on its own thread, and that reload ends in
 * overwriteSubscriptionDb.
 */
package milator.subscriptions;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

import milator.storage.AppType;
import milator.storage.TrackStorePreferences;
import milator.util.Dbg;
import milator.util.FileUtil;

class SubscrDbImpl extends SubscrDb {
    /**
     * The live list shared by every reader. Parsing replaces it wholesale, while add and clear
     * edit it in place.
     */
    private Vector _subscriptions = null;

    /**
     * Joined to the base directory by getSubscriptionDbFileUrl; load and save both use this one
     * file.
     */
    private String SUBSCRIPTION_FILE_NAME = "rcsbus.db";

    SubscrDbImpl() {
        _subscriptions = new Vector();
        // A missing, unreadable or unparsable file leaves the empty Vector from the line above, so
        // the db starts empty rather than null.
        loadDbFromFile();
    }
    /*
     * Returns the sorted subscriptions in the xml, or null if it can't be parsed.
     */
    static Vector parseSubscriptionsFromString(String xml) {
        Vector subscrsV;
        try {
            subscrsV = new Vector();
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();
            // External entities are never resolved.
            builder.setEntityResolver(new EntityResolver() {
                // Returning an empty source rather than null keeps the parser from falling back to
                // loading the systemId itself.
                public InputSource resolveEntity(String publicId, String systemId) {
                    return new InputSource(new StringReader(""));
                }
            });
            // A null xml throws here and, like any parse error, makes the method return null
            // rather than an empty Vector.
            InputStream inputStream = new ByteArrayInputStream(xml.getBytes("UTF-8"));
            Document document = builder.parse(inputStream);
            Element rootElement = document.getDocumentElement();
            rootElement.normalize();
            // Matches subscr elements at any depth below the root, in document order; other
            // elements are ignored.
            NodeList subscrList = rootElement.getElementsByTagName("subscr");
            int num = subscrList.getLength();
            for (int counter = 0; counter < num; counter++) {
                Element subscr = (Element)subscrList.item(counter);
            	Subscription subscrObj = SubscriptionImpl.subscriptionFromXmlElement(subscr);
            	subscrsV.addElement(subscrObj);
            }
            Comparator comparator = SubscriptionImpl.getSubscriptionComparator();
            // Sorting with SubscriptionImpl's comparator means every list built from text, whether
            // loaded or fetched, is in that order.
            Collections.sort(subscrsV, comparator);
        }
        catch (Exception ex) {
            // One bad subscr element discards the whole parse, and callers then keep their current
            // list.
            subscrsV = null;
        }
        return subscrsV;
    }

    static String subscriptionArrayToString(Vector vec) {
        StringBuffer buf = new StringBuffer();
        buf.append("<subscriptions>");
        // A null Vector yields just the empty root element, which parses back to an empty list.
        if (vec != null) {
            for (int counter = 0; counter < vec.size(); counter++) {
                Subscription subscr = (Subscription)vec.elementAt(counter);
                // Each Subscription's own toString supplies the element text.
                // parseSubscriptionsFromString reads back only subscr elements.
                buf.append(subscr.toString());
                buf.append("\n");
            }
        }
        buf.append("</subscriptions>");
        return buf.toString();
    }    

    public String getSubscriptionDbFileUrl() {
        TrackStorePreferences prefs = TrackStorePreferences.getInstance();
        String topdir = prefs.getBaseDirUrl();
        // Example: a base dir of dir becomes dir/ before the file name is appended, while dir/ is
        // left unchanged, so exactly one slash separates them.
        if (!topdir.endsWith("/")) {
			topdir = topdir + "/";
        }
        String retval = topdir +SUBSCRIPTION_FILE_NAME;
        return retval;
    }

    public boolean saveToSubscrDb(String xml) {
        boolean result = false;
        try {
            // Parsed here only to validate the text. The raw xml, not a reformatted copy, is what
            // gets written.
            Vector parsedSubs = parseSubscriptionsFromString(xml);
            if (parsedSubs != null) {
                String fileUrl = getSubscriptionDbFileUrl();
                // The file is written before the in-memory list is swapped, so a write that throws
                // leaves the old list in place.
                FileUtil.writeStringToFile(fileUrl,xml);
                _subscriptions = parsedSubs;
            }
            result = true;
        }
        catch (Exception ex) {
        }
        return result;
    }
    /*
     * Replaces the subscriptions with those parsed from rawtext, if it
     * parses, and then saves the db.
     */
    boolean overwriteSubscriptionDb(String rawtext) {
        boolean result = false;;
        try {
            Vector parsedSubs = parseSubscriptionsFromString(rawtext);
            if (parsedSubs != null) {
                // If rawtext does not parse, the current list is kept and saved again, so the
                // return value reflects only the file write.
                _subscriptions = parsedSubs;
            }
            result = saveSubscrDb();
        }
        catch (Exception ex) {
        }
        return result;        
    }
    
    private void loadDbFromFile() {
        try {
            String fileUrl = getSubscriptionDbFileUrl();
            // Having no file yet is the first-run case, and it leaves the list empty.
            if (FileUtil.exists(fileUrl)) {
                String fileText = FileUtil.readStringFromFile(fileUrl);
                if (fileText != null) {
                    Vector parsedSubs = parseSubscriptionsFromString(fileText);
                    if (parsedSubs != null) {
                        _subscriptions = parsedSubs;
                    }
                }
            }
        }
        catch (Exception ign) {
            // The stack trace is rendered into a string so Dbg can log it. The exception is not
            // rethrown, so construction always completes.
            Writer writer = new StringWriter();
            PrintWriter printWriter = new PrintWriter(writer);
            ign.printStackTrace(printWriter);
            String s = writer.toString();             
            Dbg.println("mbgl:loadDbFromFile:exc:" + ign.toString());
            Dbg.println("mbgl:loadDbFromFile:stack:" +s);
        }
    }
    /*
     * Returns an array of all the subscriptions in the database.
     * It is not necessary that all or any of these are valid.
     */
    Vector getSubscriptionsV() {
        // Returns the live Vector, not a copy, so changes made by the caller alter the in-memory
        // db.
        return _subscriptions;
    }

    int getExpiredAndValidSubscrTypes(Vector expiredNotRenewedV,
    		                          Vector notExpiredSubscrtypesV) {
        Vector subsV = getSubscriptionsV();
        // Fills the two Vectors with subscription type strings, which onlyMarineliteInThisArray
        // later casts to String. Callers compare the returned status with the SubscrDb status
        // codes.
        return SubscriptionImpl.findExpiredNotRenewedSubscrTypes(subsV, expiredNotRenewedV, notExpiredSubscrtypesV);
    }

    int getExpiredAndValidSubscrTypes(Vector expiredNotRenewedV,
            Vector notExpiredSubscrtypesV, Vector subscrsExpiredNotRenewedV,
            Vector subscrsNotExpiredSubscrtypesV) {
        Vector subsV = getSubscriptionsV();
        // This variant also fills two Vectors with the Subscription objects themselves.
        // notificationTypeRequiredImpl needs those objects for their end times and types.
        return SubscriptionImpl.findExpiredNotRenewedSubscrTypes(subsV, expiredNotRenewedV, notExpiredSubscrtypesV,
                subscrsExpiredNotRenewedV, subscrsNotExpiredSubscrtypesV);
    }

    public boolean addSubscriptionToDb(String subscrType, long subscrStartTimeInMillis, 
    		                           double subscrEndTimeInSecs) {
        if (_subscriptions == null) {
            _subscriptions = new Vector();
        }
    	// SubscriptionImpl decides whether an equal subscription already exists and, if not, adds
    	// it to the list in place.
    	boolean actuallyAdded = SubscriptionImpl.addToSubscriptionArrayIfNecessary(_subscriptions, subscrType, subscrStartTimeInMillis, subscrEndTimeInSecs);	    	
    	boolean result;
        if (actuallyAdded) {
            // The save result is not checked, so true means only that the in-memory add happened.
            saveSubscrDb();
            result = true;
        }
        else {
            Dbg.println("mbgl:Adding subscription that already exists.");
            result = false;
        }
        return result;
    }

    private boolean saveSubscrDb() {
        boolean result = false;
        try {
            String subscrsText = SubscrDbImpl.subscriptionArrayToString(_subscriptions);
            String fileUrl = getSubscriptionDbFileUrl();
            FileUtil.writeStringToFile(fileUrl,subscrsText);
            result = true;
        }
        catch (Exception ex) {
            
        }
        return result;        
    }    
    /*
     * (non-Javadoc)
     * @see milator.subscriptions.SubscrDb#clearSubs()
     */
    public void clearSubs() {
        // Clears in place, so any Vector obtained earlier from getSubscriptionsV also becomes
        // empty. The file then holds only the empty root element.
        _subscriptions.removeAllElements();
        saveSubscrDb();
    }
    /*
     * Returns true if the only thing inside this arrayas is the marine lite
     * subscription ("marine_trial"). Else, false.
     */
    static boolean onlyMarineliteInThisArray(Vector array) {
    	// Elements must be Strings. An empty Vector gives false, so having nothing expired is
    	// never read as having only lite expired. Example: [marine_trial, marine_trial] gives
    	// true, while [marine_trial, any other type] gives false.
    	int num = array.size();
    	if (num > 0) {
    		for (int index = 0; index < num; index++) {
    			String subscrType = (String)array.elementAt(index);
    			if (subscrType.equals(MARINELITE_SUBSCRTYPE) == false) {
    				return false;
    			}
    		}
    		//All of them are marine lite subscrs
    		return true;
    	}
    	else {
    		return false;
    	}
    }
    /*
     * Same as onlyMarineliteInThisArray, for an array of Subscription objects.
     */
	static boolean onlyMarineliteInThisSubscrArray(Vector array) {
		// Applies the same rules to Subscription objects by comparing getSubscrType(), and an
		// empty Vector again gives false.
		int num = array.size();
		if (num > 0) {
			for (int index = 0; index < num; index++) {
				Subscription subscr = (Subscription)array.elementAt(index);
				if (subscr.getSubscrType().equals(MARINELITE_SUBSCRTYPE) == false) {
					return false;
				}
			}
			// All of them are marine lite subscrs
			return true;
		} else {
			return false;
		}
	}

    /**
     * Decides on GPS access from the expired and valid subscription types.
     * Access is not blocked here; only a status is returned.
     * No subscriptions or all valid: AllowGpsAccess.
     * Some valid and only lite expired: AllowGpsAccess.
     * Some valid and non-lite expired: AllowGpsAfterPromptToUpgrade.
     * All expired and only lite: DisallowGpsAccess.
     * All expired and non-lite among them: AllowGpsAfterPromptToUpgrade.
     * @return
     */
    public static short allowGpsFeatureImpl() {
    	short result = AllowGpsAccess;
        SubscrDbImpl subscrdb = (SubscrDbImpl)SubscrDb.getInstance(); 
        Vector expiredNotRenewedV = new Vector();
        Vector notExpiredSubscrtypesV = new Vector();   
        int retval = subscrdb.getExpiredAndValidSubscrTypes(expiredNotRenewedV, notExpiredSubscrtypesV);
        if (retval == NO_SUBSCRIPTIONS_FOUND) {
            /*
             * This could also be Trial users. Let them in.
             */
            result = AllowGpsAccess;
        }
        else if (retval == ALL_SUBSCRIPTIONS_VALID) {
            result = AllowGpsAccess;
        }
        else if (retval == SOME_SUBSCRIPTIONS_EXPIRED) {
        	boolean issomethingValid = false;
        	if (notExpiredSubscrtypesV.size() > 0) {
        		issomethingValid = true;
        	}
        	// Example: expired types [marine_trial] with one valid premium type is the mixed case
        	// with only lite expired, so the result is AllowGpsAccess. The same expired list with
        	// nothing valid gives DisallowGpsAccess.
        	boolean onlyMarineLiteExpired = onlyMarineliteInThisArray(expiredNotRenewedV);
        	if (issomethingValid) {
        		//Mixed case. Some valid and some expired. 
        		if (onlyMarineLiteExpired) {
        			result = AllowGpsAccess;
        		}
        		else {
        			result = AllowGpsAfterPromptToUpgrade;
        		}
        	}
        	else {
        		//Everything expired
        		if (onlyMarineLiteExpired) {
        			result = DisallowGpsAccess;
        		}
        		else {
        			result = AllowGpsAfterPromptToUpgrade;
        		}
        	}
        }
        else {
        	// Any other status falls back to the most restrictive of the three answers.
        	result = DisallowGpsAccess;
        	/*
        	 * Unexpected status.
        	 */
        }
    	return result;
    }
    /*
     * Adds the valid subscriptions ending within the threshold to
     * subscrsAboutToExpireV and returns which kind was found.
     */
    private static int processValidSubscriptions(Vector validV, Vector subscrsAboutToExpireV, 
    		                                     boolean skiplite) {
        // The current time in seconds, as a double, to match getEndTimeSecs.
        double currTimeSecs = (System.currentTimeMillis())/1000.0;
    	boolean foundpremium = false;
    	boolean foundlite = false;
    	int sz = validV.size();
    	for (int counter = 0; counter < sz; counter++) {
    	    Subscription subscr = (Subscription)validV.elementAt(counter);   
        	boolean islite = subscr.getSubscrType().equals(MARINELITE_SUBSCRTYPE);
        	// When skiplite is true, lite subscriptions are neither checked nor added.
        	if (!(skiplite && islite)) {
    			double endTimeSecs = subscr.getEndTimeSecs();
    			final double THRESHOLD_SECS = islite ? THRESHOLD_SECS_LITE_ABOUT_TO_EXPIRE :
    				                                   THRESHOLD_SECS_PREMIUM_ABOUT_TO_EXPIRE;
    			// Example: a lite subscription ending in 5 hours has 18000 s left, which is within
    			// 21600, so it is added. A premium one ending in 20 days has 1728000 s left, which
    			// is beyond 1296000, so it is not added. Any end time already passed also meets
    			// this test.
    			if ((endTimeSecs - currTimeSecs) <= THRESHOLD_SECS) {
    				subscrsAboutToExpireV.addElement(subscr);
    				if (foundpremium == false && islite == false) {
    					foundpremium = true;
    				}
    				if (foundlite == false && islite == true) {
    					foundlite = true;
    				}					
    			}	    		
        	}
    	}
    	// Premium outranks lite when both kinds were found.
    	if (foundpremium) {
    		return ABOUT_TO_EXPIRE_FOUND_PREMIUM;
    	}
    	else if (foundlite) {
    		return ABOUT_TO_EXPIRE_FOUND_LITE;
    	}
    	else {
    		return ABOUT_TO_EXPIRE_FOUND_NONE;
    	}
    }
    /*
     * Adds the expired subscriptions to subscrsThatHaveExpiredV and
     * returns which kind was found.
     */
    private static int processExpiredSubscriptions(Vector invalidV, Vector subscrsThatHaveExpiredV,
    		boolean skiplite) {
        double currTimeSecs = (System.currentTimeMillis())/1000.0;
    	boolean foundpremium = false;
    	boolean foundlite = false;
    	int sz = invalidV.size();
    	for (int counter = 0; counter < sz; counter++) {
    		Subscription subscr = (Subscription)invalidV.elementAt(counter);
        	boolean islite = subscr.getSubscrType().equals(MARINELITE_SUBSCRTYPE);
        	if (!(skiplite && islite)) {
    			// Every expired entry that is not skipped is added; no time threshold applies
    			// here.
    			subscrsThatHaveExpiredV.addElement(subscr);
    			if (foundpremium == false && islite == false) {
    				foundpremium = true;
    			}
    			if (foundlite == false && islite == true) {
    				foundlite = true;
    			}
    		}
    	}
    	if (foundpremium) {
    		return HAS_EXPIRED_FOUND_PREMIUM;
    	}
    	else if (foundlite) {
    		return HAS_EXPIRED_FOUND_LITE;
    	}
    	else {
    		return HAS_EXPIRED_FOUND_NONE;
    	}
    }
    /*
     * Not Valid:
     * Check if we have some expired premium subscriptions. If so, return
     *  PREMIUM_SUBSCRIPTION_HAS_EXPIRED 
     * else
     *  return LITE_SUBSCRIPTION_HAS_EXPIRED
     * Valid:
     *  If premium subscriptions are about to expire,
     *  	return PREMIUM_SUBSCRIPTION_ABOUT_TO_EXPIRE 
     * else
     *  If lite is about to expire,
     *  	return LITE_SUBSCRIPTION_ABOUT_TO_EXPIRE
     */
	public static int notificationTypeRequiredImpl(Vector subscrsAboutToExpireV, 
			                                         Vector subscrsThatHaveExpiredV) {
        SubscrDbImpl subscrdb = (SubscrDbImpl)SubscrDb.getInstance(); 
        Vector expiredNotRenewedV = new Vector();
        Vector notExpiredSubscrtypesV = new Vector();  
        Vector subscrsExpiredNotRenewedV = new Vector();
        Vector subscrsNotExpiredSubscrtypesV = new Vector();
        // Only the two Subscription-object Vectors are read below; decisions rest on their types
        // and end times.
        int retval = subscrdb.getExpiredAndValidSubscrTypes(expiredNotRenewedV, notExpiredSubscrtypesV, subscrsExpiredNotRenewedV, subscrsNotExpiredSubscrtypesV);
        int result;
        //Remember that 0-subscrs means this is a Trial user.
        if (retval == NO_SUBSCRIPTIONS_FOUND) {
        	result = NO_NOTIFICATION_REQUIRED;
        }
        else if (retval == ALL_SUBSCRIPTIONS_VALID) {
        	//All subscriptions are valid
        	boolean onlyMarineLiteValid = onlyMarineliteInThisSubscrArray(subscrsNotExpiredSubscrtypesV);
            /*
             * If not all are valid lite-subscriptions, skip the lite ones.
             */
            
            boolean skiplite = true;
            // Example: if every valid subscription is lite, lite stays in the check, and one
            // ending within 6 hours gives LITE_SUBSCRIPTION_ABOUT_TO_EXPIRE. If a premium one is
            // also valid, lite entries are skipped, and only a premium ending within 15 days gives
            // a notice.
            if (onlyMarineLiteValid) {
        		skiplite = false;
            }
            int aboutToExpire = processValidSubscriptions(subscrsNotExpiredSubscrtypesV, 
            		                                      subscrsAboutToExpireV,
                    								      skiplite);   
            if (aboutToExpire == ABOUT_TO_EXPIRE_FOUND_PREMIUM) {
                result = PREMIUM_SUBSCRIPTION_ABOUT_TO_EXPIRE;	
            }
            else if (aboutToExpire == ABOUT_TO_EXPIRE_FOUND_LITE) {
            	result = LITE_SUBSCRIPTION_ABOUT_TO_EXPIRE;
            }
            else {
                result = NO_NOTIFICATION_REQUIRED;
            }
        }
        else if (retval == SOME_SUBSCRIPTIONS_EXPIRED) {
        	boolean issomethingValid = false;
        	if (subscrsNotExpiredSubscrtypesV.size() > 0) {
        		issomethingValid = true;
        	}
        	if (issomethingValid) {
        		//Mixed case. Some valid and some expired.
        		boolean onlyMarineLiteExpired = onlyMarineliteInThisSubscrArray(subscrsExpiredNotRenewedV);
        		if (onlyMarineLiteExpired) {
        			/*
        			 * Only marine lite has expired. 
        			 * Check if there are any valid subscrs about to expire. If so,
        			 * notify about that. If not, don't notify.
        			 */
            		boolean skiplite = true;                		
                    // Lite entries are skipped, so a valid lite subscription near its end raises
                    // no notice in this mixed case.
                    int aboutToExpire = processValidSubscriptions(subscrsNotExpiredSubscrtypesV, 
                    		                                      subscrsAboutToExpireV,
                            								      skiplite);    
                    if (aboutToExpire == ABOUT_TO_EXPIRE_FOUND_PREMIUM) {
                        result = PREMIUM_SUBSCRIPTION_ABOUT_TO_EXPIRE;	
                    }
                    else if (aboutToExpire == ABOUT_TO_EXPIRE_FOUND_LITE) {
                    	result = LITE_SUBSCRIPTION_ABOUT_TO_EXPIRE;
                    }
                    else {
                        result = NO_NOTIFICATION_REQUIRED;
                    }        			
        		}
        		else {
        			/*
        			 * Non lite has expired. Check if there anything to notify.
        			 */
            		boolean skiplite = true;              		
            		// With lite skipped, only non-lite expired subscriptions are added to
            		// subscrsThatHaveExpiredV.
            		int hasExpired = processExpiredSubscriptions(subscrsExpiredNotRenewedV, subscrsThatHaveExpiredV, skiplite);             			            		
            		if (hasExpired == HAS_EXPIRED_FOUND_PREMIUM) {
            			result = PREMIUM_SUBSCRIPTION_HAS_EXPIRED;
            		}
            		else if (hasExpired == HAS_EXPIRED_FOUND_LITE) {
            			result = LITE_SUBSCRIPTION_HAS_EXPIRED;
            		}
            		else {
            			skiplite = true;
            		    int aboutToExpire = processValidSubscriptions(subscrsNotExpiredSubscrtypesV, 
            		    		                                      subscrsAboutToExpireV,
            		    		                                      skiplite);
                        if (aboutToExpire == ABOUT_TO_EXPIRE_FOUND_PREMIUM) {
                            result = PREMIUM_SUBSCRIPTION_ABOUT_TO_EXPIRE;	
                        }
                        else if (aboutToExpire == ABOUT_TO_EXPIRE_FOUND_LITE) {
                        	result = LITE_SUBSCRIPTION_ABOUT_TO_EXPIRE;
                        }
                        else {
                            result = NO_NOTIFICATION_REQUIRED;
                        }    
            		}
        		}
        	}
        	else {
            	//Everything has expired
            	boolean onlyMarineLiteExpired = onlyMarineliteInThisSubscrArray(subscrsExpiredNotRenewedV);
            	// Example: expired [lite, premium] skips the lite one and gives
            	// PREMIUM_SUBSCRIPTION_HAS_EXPIRED, with only the premium subscription added.
            	// Expired [lite] alone keeps it and gives LITE_SUBSCRIPTION_HAS_EXPIRED.
            	boolean skiplite = true;
            	if (onlyMarineLiteExpired) {
            		//Only marine lite expired, so don't skip it.
            		skiplite = false;
            	}            		
            	int hasExpired = processExpiredSubscriptions(subscrsExpiredNotRenewedV, subscrsThatHaveExpiredV, skiplite);
            	if (hasExpired == HAS_EXPIRED_FOUND_PREMIUM) {
            		result = PREMIUM_SUBSCRIPTION_HAS_EXPIRED;
            	}
            	else if (hasExpired == HAS_EXPIRED_FOUND_LITE) {
            		result = LITE_SUBSCRIPTION_HAS_EXPIRED;
            	}
            	else {
            		 result = NO_NOTIFICATION_REQUIRED;
            	}
        	}
        }
        else {
        	//This is an error condition. null Vectors?
        	result = NO_NOTIFICATION_REQUIRED;
        }
		return result;
	}

    /**
     * Only for lite packages. Shows the purchase button when there are no
     * subscriptions, only lite ones are valid, some non-lite have expired,
     * or all have expired.
     */
    static boolean showPurchaseButtonForThisPackage(String packageName) {
    	// Non-lite packages return false at once, before the db is consulted.
    	boolean islitePackage = AppType.isPackageLite(packageName);
    	if (islitePackage) {
			SubscrDbImpl subscrdb = (SubscrDbImpl) SubscrDb.getInstance();
			Vector expiredNotRenewedV = new Vector();
			Vector notExpiredSubscrtypesV = new Vector();
			int retval = subscrdb.getExpiredAndValidSubscrTypes(expiredNotRenewedV, notExpiredSubscrtypesV);
			// Remember that 0-subscrs means this is a Trial user.
			if (retval == NO_SUBSCRIPTIONS_FOUND) {
				// The Dbg lines only log; the return values alone decide the outcome.
				Dbg.println("mbgl:Show Purchase: NO Subscriptions found\n");
				return true;
			} else if (retval == ALL_SUBSCRIPTIONS_VALID) {
				// All subscriptions are valid. Only lite valid?
				boolean onlyMarineLiteValid = onlyMarineliteInThisArray(notExpiredSubscrtypesV);
				/*
				 * If only lite-subscriptions, prompt.
				 */
				if (onlyMarineLiteValid) {
					Dbg.println("mbgl:Show Purchase: Only Marinelite subscription is valid\n");
					return true;
				} else {
					/*
					 * There are other subscrs that are valid. Say no.
					 */
					Dbg.println("mbgl:Do Not Show Purchase: You have valid subscriptions.\n");
					return false;
				}
			} else if (retval == SOME_SUBSCRIPTIONS_EXPIRED) {
				boolean issomethingValid = false;
				if (notExpiredSubscrtypesV.size() > 0) {
					issomethingValid = true;
				}
				if (issomethingValid) {
					// Mixed case. Some valid and some expired.
					boolean onlyMarineLiteExpired = onlyMarineliteInThisArray(expiredNotRenewedV);
					if (onlyMarineLiteExpired) {
						Dbg.println("mbgl:Do Not Show Purchase: You have valid and invalid subscrs. But only marineline has expired.\n");
						return false;
					} else {
						// Some non lite has expired. Prompt.
						Dbg.println("mbgl:Show Purchase: You have some non lite expired subscrs.\n");
						return true;
					}
				} else {
					// Everything has expired Prompt for purchase
					{
						Dbg.println("mbgl:Show Purchase: All subscriptions are invalid.\n");
						return true;
					}
				}
			} else {
				// This is an error condition. null Vectors?
				return false;
			}
		} else {
			/*
			 * Not lite package. Do not show any purchase.
			 */
			return false;
		}
	}

    static boolean showPurchaseButtonImpl() {
        String packageName = AppType.getPackageName();
        // The decision logic takes the package name as a parameter, so it can be evaluated for any
        // package, not just the running one.
        return showPurchaseButtonForThisPackage(packageName);
    }
    /**
     * Only for lite packages. Shows the review button when there are no
     * subscriptions, only lite ones are valid, some non-lite have expired,
     * or all have expired.
     */
    static boolean showPermanentReviewButtonForThisPackage(String packageName) {
        // Uses the same decision table as showPurchaseButtonForThisPackage, and only the log text
        // differs; keeping the two buttons in step means editing both.
        boolean islitePackage = AppType.isPackageLite(packageName);
        if (islitePackage) {
            SubscrDbImpl subscrdb = (SubscrDbImpl)SubscrDb.getInstance(); 
            Vector expiredNotRenewedV = new Vector();
            Vector notExpiredSubscrtypesV = new Vector();   
            int retval = subscrdb.getExpiredAndValidSubscrTypes(expiredNotRenewedV, notExpiredSubscrtypesV);
            //Remember that 0-subscrs means this is a Trial user.
            if (retval == NO_SUBSCRIPTIONS_FOUND) {
                Dbg.println("mbgl:Show Permanent Review: NO Subscriptions found");
                return true;
            }
            else if (retval == ALL_SUBSCRIPTIONS_VALID) {
            	//All subscriptions are valid. Only lite valid?
            	boolean onlyMarineLiteValid = onlyMarineliteInThisArray(notExpiredSubscrtypesV);
                /*
                 * If only lite-subscriptions, prompt.
                 */
                if (onlyMarineLiteValid) {
                    Dbg.println("mbgl:Show Permanent Review: Only Marinelite subscription is valid");
            		return true;
                }
                else {
                    /*
                     * There are other subscrs that are valid. Say no.
                     */
                    Dbg.println("mbgl:Do Not Show Permanent Review: You have valid subscriptions.");
                    return false;
                }
            }
            else if (retval == SOME_SUBSCRIPTIONS_EXPIRED) { 
            	boolean issomethingValid = false;
            	if (notExpiredSubscrtypesV.size() > 0) {
            		issomethingValid = true;
            	}
            	if (issomethingValid) {
            		//Mixed case. Some valid and some expired.
            		boolean onlyMarineLiteExpired = onlyMarineliteInThisArray(expiredNotRenewedV);
            		if (onlyMarineLiteExpired) {
            			Dbg.println("mbgl:Do Not Show Permanent Review: You have valid and invalid subscrs. But only marineline has expired.");
                		return false;
            		}
            		else {
            			//Some non lite has expired. Prompt.
            			Dbg.println("mbgl:Show Permanent Review: You have some non lite expired subscrs.");
                		return true;
            		}
            	}
            	else {
            		//Everything has expired. Prompt.
            		{
            			Dbg.println("mbgl:Show Permanent Review: All subscriptions are invalid.");
                		return true;
            		}
            	}
            }
            else {
            	//This is an error condition. null Vectors?
            	return false;
            }
        }
        else {
            /*
             * Not lite package. Do not show the review button. 
             */
            return false;
        }
    }

    static boolean showPermanentRatingButtonImpl() {
        String packageName = AppType.getPackageName();
        return showPermanentReviewButtonForThisPackage(packageName);
    }
    /*
     * (non-Javadoc)
     * @see milator.subscriptions.SubscrDb#toString()
     */
    public String toString() {
        // Uses the same serialisation as saveSubscrDb, so the text matches what the file holds.
        String text = SubscrDbImpl.subscriptionArrayToString(_subscriptions);
        return text;
    }
    /*
     * (non-Javadoc)
     * @see milator.subscriptions.SubscrDb#refreshSubs(android.content.Context)
     */
    public void refreshSubs(Context context) {
        // At most one refresh is tracked. The one in flight is cancelled first, so its reply
        // neither overwrites the db nor calls back.
        if (_refreshSubs != null) {
            _refreshSubs.cancel();
            _refreshSubs = null;
        }
        // No listener is given, so nothing is notified when this refresh finishes or fails.
        _refreshSubs = new PopulateSubscrDbOverNetwork(context, null);
        // execute runs on this new thread, so the request setup stays off the caller's thread.
        Thread thr = new Thread(_refreshSubs);
        thr.start();        
    }    

    /**
     * The last refresh started by refreshSubs, kept so that the next call can cancel it.
     */
    PopulateSubscrDbOverNetwork _refreshSubs = null;    

    /**
     * Result ranks returned by processValidSubscriptions, which callers test premium first, then
     * lite.
     */
    private static final int ABOUT_TO_EXPIRE_FOUND_LITE = 1;

    private static final int ABOUT_TO_EXPIRE_FOUND_NONE = 0;

    private static final int ABOUT_TO_EXPIRE_FOUND_PREMIUM = 2;

    /**
     * Result ranks returned by processExpiredSubscriptions, tested in the same premium-then-lite
     * order.
     */
    private static final int HAS_EXPIRED_FOUND_LITE = 1;

    private static final int HAS_EXPIRED_FOUND_NONE = 0;

    private static final int HAS_EXPIRED_FOUND_PREMIUM = 2;    
    /*
     * 6 hours.
     */
    public static final double THRESHOLD_SECS_LITE_ABOUT_TO_EXPIRE = 6 * 60 * 60;
    /*
     * 15 days.
     */
    public static final double THRESHOLD_SECS_PREMIUM_ABOUT_TO_EXPIRE = 15 * 24 * 60 * 60;
}

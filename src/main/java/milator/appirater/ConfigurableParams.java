/*
 * Holds the tunable rating-prompt thresholds and dialog texts, and starts every instance from the
 * built-in defaults. toString writes them as one rpar XML element. With forceDumpAllFields false
 * it writes only values that differ from the defaults. parseFromString overlays whatever
 * attributes and child tags it finds onto the current values. A fresh object that parses a sparse
 * string therefore ends with the defaults plus the overrides in that string.
 */
package milator.appirater;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import milator.mbglintf.ViewUtil;
import milator.storage.TrackStorePreferences;
import milator.view.R;

class ConfigurableParams {
    
    /**
     * These defaults both seed a new object and decide what toString(false) may leave out, so
     * changing one changes which values a stored string must carry to keep its meaning.
     */
    static boolean DEFAULT_SHOW_PERM_RATE_BUTTON_VAL = true;
    static int DEFAULT_SIG_EVENTS_TILL_PROMPT = 3;
    static int DEFAULT_MINIMUM_NUM_DOWNLOADS = 1;
    static int DEFAULT_DAYS_TILL_PROMPT =1;
    static int DEFAULT_NUM_TIMES_MAP_APPEARS_BEFORE_PROMPT = 10;
    static int DEFAULT_DAYS_BEFORE_REMINDING = 3;
    static int DEFAULT_MAX_NUM_REMINDERS = 3;
    
    /**
     * Default English dialog texts; toString compares the current texts to these with equals, and
     * omits any text that matches.
     */
    static String APPIRATER_MESSAGE_TITLE = "Liked our app?";
    static String APPIRATER_MESSAGE = "Enjoying our app? Please help us"
        + " make it better by rating on the App Store.";
    static String APPIRATER_RATE_BUTTON = "Rate - Review";
    static String APPIRATER_RATE_LATER = "Cancel";
    
    /**
     * Attribute names on the root rpar element; toString writes them and parseFromString reads the
     * same names, so the two must stay in step.
     */
    static String SHOW_PERM_BUTTON_KEY = "show_perm";
    static String NUM_SIG_EVENTS_KEY = "num_sig";
    static String NUM_MINIMUM_MAPS_KEY = "min_maps";
    static String NUM_DAYS_KEY = "num_days";
    static String NUM_MAP_VIEWS_KEY = "map_views";
    static String DAYS_BEFORE_REMINDING_KEY = "days_remind";
    static String MAX_REMINDERS_KEY = "max_remind";
    /**
     * Child element names whose CDATA bodies carry the four dialog texts.
     */
    static String TITLE_KEY = "title";
    static String MESSAGE_KEY = "message";
    static String RATE_BUTTON_KEY = "ok";
    static String CANCEL_BUTTON_KEY = "cncl";

    /**
     * Current dialog texts; toString calls equals on each of them, so none may be null when
     * serializing.
     */
    String _alertTitle;
    String _alertMessage;
    String _rateButtonText;
    String _rateCancelButtonText;

    /**
     * Thresholds exposed through the RatingParamsDb accessors; parseFromString accepts any int
     * here, including zero or negative values.
     */
    int _sigEventsTillPrompt;
    boolean _okayToShowPermanentRateButton;
    int _minimumNumDownloads;
    int _daysTillPrompt;
    int _numTimesMapAppearsBeforePrompt;
    int _daysBeforeReminding;
    int _maxNumReminders;
    
    
    /**
     * Called only by the constructor, so every new object starts from exactly these constants.
     */
    private void resetToDefaults() {
        _okayToShowPermanentRateButton = DEFAULT_SHOW_PERM_RATE_BUTTON_VAL;
        _sigEventsTillPrompt = DEFAULT_SIG_EVENTS_TILL_PROMPT;
        _minimumNumDownloads = DEFAULT_MINIMUM_NUM_DOWNLOADS;
        _daysTillPrompt = DEFAULT_DAYS_TILL_PROMPT;
        _numTimesMapAppearsBeforePrompt = DEFAULT_NUM_TIMES_MAP_APPEARS_BEFORE_PROMPT;
        _daysBeforeReminding = DEFAULT_DAYS_BEFORE_REMINDING;
        _maxNumReminders = DEFAULT_MAX_NUM_REMINDERS;
        _alertTitle = APPIRATER_MESSAGE_TITLE;
        _alertMessage = APPIRATER_MESSAGE;
        _rateButtonText = APPIRATER_RATE_BUTTON;
        _rateCancelButtonText = APPIRATER_RATE_LATER;
    }
    
    ConfigurableParams() {
        resetToDefaults();
    }

    /**
     * Replaces the four English texts with the string resources for the context's locale. When
     * these differ from the constants, toString(false) writes them out. RatingParamsDb's
     * constructor calls this method, but the objects that RefreshRatingParamsOverNetwork builds
     * keep the English texts unless the fetched XML supplies them.
     */
    void setLocaleSpecificAlertDialogMessages(Context context) {
        _alertTitle = ViewUtil.getString(context, R.string.rate_dialog_title);
        _alertMessage = ViewUtil.getString(context, R.string.rate_dialog_message);
        _rateButtonText = ViewUtil.getString(context, R.string.rate_dialog_rate);
        _rateCancelButtonText = ViewUtil.getString(context, R.string.rate_dialog_cancel);
    }
    
    /**
     * Builds the XML by appending in a fixed order. For example, defaults except _daysTillPrompt 5
     * and title "Rate us" give <rpar  num_days="5" ><title><![CDATA[Rate us]]></title></rpar>,
     * where the doubled space comes from "<rpar " followed by " num_days". Passing true writes
     * every field.
     */
    String toString(boolean forceDumpAllFields) {

        StringBuffer buf = new StringBuffer();
        buf.append("<rpar ");
        // The boolean is written as 1 or 0; parseFromString treats any value above zero as true.
        if (forceDumpAllFields || 
            _okayToShowPermanentRateButton != DEFAULT_SHOW_PERM_RATE_BUTTON_VAL)
            buf.append(" " + SHOW_PERM_BUTTON_KEY + "=\"" 
                    + (_okayToShowPermanentRateButton ? "1" : "0")
                    + "\"");
        if (forceDumpAllFields ||
            _sigEventsTillPrompt != DEFAULT_SIG_EVENTS_TILL_PROMPT)
            buf.append(" " + NUM_SIG_EVENTS_KEY + "=\""
                    + _sigEventsTillPrompt + "\"");
        if (forceDumpAllFields ||
            _minimumNumDownloads != DEFAULT_MINIMUM_NUM_DOWNLOADS)
            buf.append(" " + NUM_MINIMUM_MAPS_KEY + "=\""
                    + _minimumNumDownloads + "\"");
        if (forceDumpAllFields ||
            _daysTillPrompt != DEFAULT_DAYS_TILL_PROMPT)
            buf.append(" " + NUM_DAYS_KEY + "=\""
                    + _daysTillPrompt + "\"");
        if (forceDumpAllFields ||
            _numTimesMapAppearsBeforePrompt != DEFAULT_NUM_TIMES_MAP_APPEARS_BEFORE_PROMPT)
            buf.append(" " + NUM_MAP_VIEWS_KEY + "=\""
                    + _numTimesMapAppearsBeforePrompt + "\"");
        if (forceDumpAllFields ||
            _daysBeforeReminding != DEFAULT_DAYS_BEFORE_REMINDING)
            buf.append(" " + DAYS_BEFORE_REMINDING_KEY + "=\""
                    + _daysBeforeReminding + "\"");
        if (forceDumpAllFields ||
            _maxNumReminders != DEFAULT_MAX_NUM_REMINDERS)
            buf.append(" " + MAX_REMINDERS_KEY + "=\""
                    + _maxNumReminders + "\"");
        buf.append(" >");
        
        // Texts go into CDATA sections, so characters such as < and & in them need no escaping.
        if (forceDumpAllFields ||
            !_alertTitle.equals(APPIRATER_MESSAGE_TITLE))
            buf.append("<" + TITLE_KEY + "><![CDATA[" + _alertTitle
                    + "]]></" + TITLE_KEY + ">");
        if (forceDumpAllFields ||
            !_alertMessage.equals(APPIRATER_MESSAGE))
            buf.append("<" + MESSAGE_KEY + "><![CDATA[" + _alertMessage
                    + "]]></" + MESSAGE_KEY + ">");
        if (forceDumpAllFields ||
            !_rateButtonText.equals(APPIRATER_RATE_BUTTON))
            buf.append("<" + RATE_BUTTON_KEY + "><![CDATA[" + _rateButtonText
                    + "]]></" + RATE_BUTTON_KEY + ">");
        if (forceDumpAllFields ||
            !_rateCancelButtonText.equals(APPIRATER_RATE_LATER))
            buf.append("<" + CANCEL_BUTTON_KEY + "><![CDATA[" + _rateCancelButtonText
                    + "]]></" + CANCEL_BUTTON_KEY + ">");
        buf.append("</rpar>");

        return buf.toString();
    }
    
    /**
     * Returns false for null input or for any exception while parsing. Because the integer
     * attributes are assigned before the text tags are read, a later failure can return false
     * after some fields have already changed. The root element's name is not checked.
     */
    boolean parseFromString(String xmlString) {
        if (xmlString == null)
            return false;
        try {
            DocumentBuilderFactory factory = 
                DocumentBuilderFactory.newInstance();
            // Refuse DTDs and entity expansion where the parser supports it.
            try {
                // Parsers that don't know this feature throw here; the exception is swallowed so
                // parsing still goes ahead.
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (Exception ign) {
            }
            factory.setExpandEntityReferences(false);

            DocumentBuilder builder = factory.newDocumentBuilder();
            // The parser takes a byte stream, so the string is first encoded as UTF-8.
            InputStream inputStream = new ByteArrayInputStream(xmlString.getBytes("UTF-8"));

            Document document = 
                builder.parse(inputStream);       
            
            Element rootElement = document.getDocumentElement();
            // Merges adjacent text nodes below the root, so each tag's text is read as one node.
            rootElement.normalize();
 
            Element elem = null;
            
            /* get attributes of the root element */
            elem = rootElement; 
            // DOM getAttribute returns an empty string for a missing attribute, which is why each
            // value below is also checked against "".
            String show_perm = 
                elem.getAttribute(SHOW_PERM_BUTTON_KEY);
            String num_sig =
                elem.getAttribute(NUM_SIG_EVENTS_KEY);
            String min_maps =
                elem.getAttribute(NUM_MINIMUM_MAPS_KEY);
            String num_days = 
                elem.getAttribute(NUM_DAYS_KEY);
            String map_views =
                elem.getAttribute(NUM_MAP_VIEWS_KEY);
            String days_remind = 
                elem.getAttribute(DAYS_BEFORE_REMINDING_KEY);
            String max_remind = 
                elem.getAttribute(MAX_REMINDERS_KEY);
            // Each attribute is handled on its own: a missing, empty or non-integer value leaves
            // the current field unchanged. For example, show_perm="0" or "-1" gives false, and "2"
            // gives true.
            if (show_perm != null && ! show_perm.equals("")) {
                try {
                    int val = Integer.parseInt(show_perm, 10);
                    _okayToShowPermanentRateButton = (val > 0);
                } catch (Exception ign) {
                }
            }            
            // For example, num_sig="abc" keeps the current 3, while num_sig="7" sets 7.
            if (num_sig != null && ! num_sig.equals("")) {
                try {
                    int val = Integer.parseInt(num_sig, 10);
                    _sigEventsTillPrompt = val;
                } catch (Exception ign) {
                }
            }
            if (min_maps != null && ! min_maps.equals("")) {
                try {
                    int val = Integer.parseInt(min_maps, 10);
                    _minimumNumDownloads = val;
                } catch (Exception ign) {
                }
            }
            if (num_days != null && ! num_days.equals("")) {
                try {
                    int val = Integer.parseInt(num_days, 10);
                    _daysTillPrompt = val;
                } catch (Exception ign) {
                }
            }
            if (map_views != null && ! map_views.equals("")) {
                try {
                    int val = Integer.parseInt(map_views, 10);
                    _numTimesMapAppearsBeforePrompt = val;
                } catch (Exception ign) {
                }
            }
            if (days_remind != null && ! days_remind.equals("")) {
                try {
                    int val = Integer.parseInt(days_remind, 10);
                    _daysBeforeReminding = val;
                } catch (Exception ign) {
                }
            }
            if (max_remind != null && ! max_remind.equals("")) {
                try {
                    int val = Integer.parseInt(max_remind, 10);
                    _maxNumReminders = val;
                } catch (Exception ign) {
                }
            }
                
            // A null result keeps the current text, so an absent tag leaves the default or
            // localized string in place.
            String strval = 
            TrackStorePreferences.getTextFieldOfATag(elem, TITLE_KEY);
            if (strval != null)
                _alertTitle = strval;
            strval = 
                TrackStorePreferences.getTextFieldOfATag(elem, MESSAGE_KEY);
            if (strval != null)
                _alertMessage = strval;
            strval = 
                TrackStorePreferences.getTextFieldOfATag(elem, RATE_BUTTON_KEY);
            if (strval != null)
                _rateButtonText = strval;
            strval = 
                TrackStorePreferences.getTextFieldOfATag(elem, CANCEL_BUTTON_KEY);
            if (strval != null)
                _rateCancelButtonText = strval;
        } catch (Exception exc) {
            // Malformed XML or any other failure in the block above ends here.
            return false;
        }
        
        return true;
    }

}

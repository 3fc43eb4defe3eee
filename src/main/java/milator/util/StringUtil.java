package milator.util;

/**
 * Implements some of the String operations - splitting, replacing, etc.
 * 
 * 
 */

public class StringUtil {

	public static final String DEGREE_SIGN = "\u00B0";

	/**
	 * A leading delimiter is dropped and a trailing one is implied, so "a,b" and ",a,b," both give
	 * [a, b]. Interior empty fields are kept, e.g. "a,,b" gives [a, "", b]. An empty string gives
	 * one empty element.
	 */
	public static String[] split(String strString, String strDelimiter) throws IllegalArgumentException {
		String[] strArray;
		int iOccurrences = 0;
		int iIndexOfInnerString = 0;
		int iIndexOfDelimiter = 0;
		int iCounter = 0;

		/**
		 * Check for null input strings.
		 */
		if (strString == null) {
			throw new IllegalArgumentException("Input string cannot be null.");
		}
		/**
		 * Check for null or empty delimeter strings.
		 */
		if (strDelimiter == null || strDelimiter.length() <= 0) {
			throw new IllegalArgumentException("Delimeter cannot be null or empty.");
		}

		/**
		 * strString must start and end with strDelimiter.
		 */
		if (strString.startsWith(strDelimiter)) {
			strString = strString.substring(strDelimiter.length());
		}

		if (!strString.endsWith(strDelimiter)) {
			strString += strDelimiter;
		}

		/**
		 * Count occurrences of the delimiter. We are guaranteed to have at least
		 * one occurrence.
		 */
		while ((iIndexOfDelimiter = strString.indexOf(strDelimiter, iIndexOfInnerString)) != -1) {
			iOccurrences += 1;
			iIndexOfInnerString = iIndexOfDelimiter + strDelimiter.length();
		}

		/**
		 * If the returned occurrences equals zero, then the delimiter was not
		 * found in the string. Return null.
		 */
		if (iOccurrences == 0) {
			// This cannot occur, because a delimiter is always appended first.
			return null;
		}

		/**
		 * Initialize the size of the array. The size is equal to occurrences.
		 */
		strArray = new String[iOccurrences];
		iIndexOfInnerString = 0;
		iIndexOfDelimiter = 0;

		/**
		 * Populate the array.
		 */
		while ((iIndexOfDelimiter = strString.indexOf(strDelimiter, iIndexOfInnerString)) != -1) {
			strArray[iCounter] = strString.substring(iIndexOfInnerString, iIndexOfDelimiter);
			iIndexOfInnerString = iIndexOfDelimiter + strDelimiter.length();
			iCounter += 1;
		}

		return strArray;
	}

    /**
     * Scans on from just after each inserted replacement, so a replacement containing the pattern
     * does not loop. Each match rebuilds the whole string. An empty pattern inserts the
     * replacement before every character and at the end.
     */
    public static String replaceAll(String source, String pattern, String replacement)
    {
        if (source == null)
            return "";
        StringBuffer sb = new StringBuffer();
		int idx = 0;
        String workingSource = source;
        String localPattern = pattern;
        String localReplacement = replacement;
        while(true)
        {
        	idx = workingSource.indexOf(localPattern, idx);
            if(idx == -1){
                break;
            }
            
            sb.append(workingSource.substring(0, idx));
            sb.append(localReplacement);
            sb.append(workingSource.substring(idx + localPattern.length()));
            workingSource = sb.toString();
            sb.delete(0, sb.length());
            idx += localReplacement.length();
            if (localPattern.length() == 0) {
                if (idx >= workingSource.length())
                    break;
                idx++;
            }
        }

        return workingSource;
    }
    
	/**
	 * A null argument gives false rather than an exception.
	 */
	public static boolean startsWithIgnoreCase(String aString,String prefix){
		
		if(aString==null || prefix==null)
			return false;
		
		String lowerString = aString.toLowerCase();
		String lowerPrefix = prefix.toLowerCase();
		
		return lowerString.startsWith(lowerPrefix);
	}

	

}

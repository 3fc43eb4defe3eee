/*
 * Shared integer codes for parse results; NOT_AN_ERROR is -1, and failure reasons start at 0.
 */
package milator.marineweather;

public interface MarineWeatherErrorCodes {
	public static final int NOT_AN_ERROR = -1;
	public static final int ERROR_REASON_GENERIC = 0;
	public static final int ERROR_PROMPT_INAPP = 1;
	public static final int ERROR_TRIAL_EXPIRED = 2;
}

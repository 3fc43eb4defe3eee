/*
 * Callback contract for map download progress, with error reason codes; NOT_AN_ERROR marks updates
 * that report no error.
 */
package milator.network;

public interface MapDownloaderRunner {
  public static int NOT_AN_ERROR = -1;
  public static int ERROR_REASON_GENERIC = 0;
  public static int ERROR_TRIAL_EXPIRED = 2;
  public static int ERROR_PROMPT_INAPP = 1;

  public void statusUpdate(String update);
  public void onCancelDone();
  public void errorUpdate(String errMsg, int reason);
  public void allFilesDownloaded(String mesg);
}

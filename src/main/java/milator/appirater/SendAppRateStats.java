/*
 * A Runnable that reports the given key/value pairs by opening the stats URL that RestUrls builds
 * from them. Only the response status is checked: a status other than 200 prints a line, and the
 * body is never read. execute swallows all errors, so the thread that runs this object never sees
 * a failure.
 */
package milator.appirater;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Vector;

import milator.storage.RestUrls;

class SendAppRateStats implements Runnable {
    
    private Vector _params;    
    
    SendAppRateStats(Vector params) {
        this._params = params;
    }
    
    private void connectToUrlAndIgnoreResponse(String httpUrl) 
            throws IOException {
        HttpURLConnection c = null;
        try {            
            URL url = new URL(httpUrl);
            // For non-HTTP URL schemes the cast fails, and the catch below turns that failure into
            // IllegalArgumentException.
            c = (HttpURLConnection)url.openConnection();
            c.setUseCaches(false);
            // Asking for the status code is what actually sends the request.
            if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
                System.out.println("FAILED_ANALYTICS");
            }
        } catch (ClassCastException e) {
            throw new IllegalArgumentException("Not an HTTP URL");
        } finally {
            // Disconnects in every case, including after an exception, to release the connection.
            if (c != null) {
                try {
                    c.disconnect();
                } catch (Exception ign) {
                }
            }
        }
    }
    
    private void execute() {
        try { 
            RestUrls rurls = RestUrls.getInstance();
            String httpUrl = rurls.getSendAppRateStatsUrl(_params);
            connectToUrlAndIgnoreResponse(httpUrl);
        } catch (Exception exc) {
            // We will not complain to the user at all.
        }
    }
    
    public void run() {
        execute();
    }
}

/*
 * Checks an activation key against an HTTP endpoint and reports the verdict to a listener. execute
 * or run builds the verify URL from MapDb and starts an asynchronous fetch with this object as its
 * receiver; setUrlText records the result in a shared DownloadStatus, and allUrlsFetched or
 * unforeSeenException then parse it in PostHttpGetProcessorBody. The response's first line is the
 * number of activations left, and any later lines are kept as further keys. An accepted key is
 * stored in MapDb, and no listener call is made once the check is cancelled.
 */
package milator.network;

import milator.storage.MapDb;

public class KeyVerifierWorker implements HttpUrlTextReceiver, milator.util.Cancellable, Runnable
{
    private MapDb _mapDb;;
    private String _userEnteredKey;
    private KeyVerifierListener _listener;
    private boolean _allowAccess;
    private DownloadStatus _downloadStatus;
    private boolean _cancelled;
    private AsynchronousHttpUrlGetter _ahug;

    public KeyVerifierWorker(MapDb mapDb, String key, KeyVerifierListener listener) {
        _mapDb = mapDb;
        _userEnteredKey = key;
        _listener = listener;
        _allowAccess = false;
        _downloadStatus = null;
        _cancelled = false;
        _ahug = null;
    }

    /**
     * Also cancels the fetch in progress; any exception from that is swallowed, so cancel does not
     * throw.
     */
    public void cancel() {
        try {
            _cancelled = true;
            if (_ahug != null) {
                _ahug.cancel();
            }
        } catch (Exception e) {
            ;
        }
    }

    public boolean getCancelled() {
        return _cancelled;
    }

    /**
     * One DownloadStatus is the userData for the single URL, so setUrlText gets it back as
     * userData and unforeSeenException reads the same object through the field.
     */
    private void verifyKey(String key) {
        String url = _mapDb.getKeyVerifyHttpUrl(key, milator.storage.AppType.getPackageName());
        _ahug = new AsynchronousHttpUrlGetter(this);
        _downloadStatus = new DownloadStatus();
        _ahug.addUrl(_downloadStatus, url);
        _ahug.execute();
    }

    public void execute()
    {
        verifyKey(_userEnteredKey);
    }

    public void run()
    {
        execute();
    }

    /**
     * Error text is appended rather than replaced, and the body is kept only when the status asks
     * for it through _keepText.
     */
    public void setUrlText(Object userData, String url, String text, boolean errFlag, String errMsg)
    {
       DownloadStatus ds = (DownloadStatus)userData;
       if (errFlag) {
           ds._succ = false;
           ds._errMsg += errMsg;
       } else {
           ds._succ = true;
           if (ds._keepText) {
               ds._text = text;
           }
       }
    }

    public void allUrlsFetched()
    {
       schedulePostHttpGetProcessor();
    }

    /**
     * Marks the shared status as failed and still runs the post-processing, so the listener hears
     * about the failure.
     */
    public void unforeSeenException(String err)
    {
       _downloadStatus._succ = false;
       _downloadStatus._errMsg += err;
       schedulePostHttpGetProcessor();
    }

   /**
    * Processes the result at once, on the thread that made the callback.
    */
   private void schedulePostHttpGetProcessor() {
      PostHttpGetProcessorBody(_downloadStatus);
   }

    /**
     * Accepts the key when the first response line parses to zero or more; e.g. "0" allows access,
     * while "-1", non-numeric text or an empty body leaves numLeft at -1 and reports the key as
     * invalid. The key is saved to MapDb even after a cancel; only the listener calls are
     * suppressed.
     */
    private void PostHttpGetProcessorBody(DownloadStatus ds) {
       if (ds._succ) {
           KeyInfo keyinfo = extractKeyInfoFromString(ds._text);

           if (keyinfo != null) {
              keyinfo.print();
              int numLeft = keyinfo.getNumLeft();
              if (numLeft >= 0) {
                  _allowAccess = true;
                  _mapDb.addKey(_userEnteredKey);
                  if (!getCancelled() && _listener != null) {
                      _listener.keyVerified(true, "Activation key successfully verified!!");
                  }
              } else {
                  if (!getCancelled() && _listener != null) {
                      _listener.keyVerified(false, "Key " + _userEnteredKey + " is invalid or is in use on a different device.");
                  }
              }
           } else {
              if (!getCancelled() && _listener != null) {
                _listener.keyVerified(false, "Error parsing key verify result.");
              }
           }
        } else {
            if (!getCancelled() && _listener != null) {
                 _listener.keyVerified(false, ds._errMsg);
            }
        }
    }

    /**
     * Reads line by line: the first line sets numLeft, which stays -1 if it is not an integer, and
     * each later line becomes a resort key. Read errors are swallowed and whatever was parsed so
     * far is returned.
     */
    private KeyInfo extractKeyInfoFromString(String str) {
        KeyInfo keyInfo = new KeyInfo();
        try {
          java.io.LineNumberReader lr = new java.io.LineNumberReader(new java.io.StringReader(str));
          boolean firstLine = false;
          String token;
          while (true) {
              token = lr.readLine();
              if (token == null) {
                  break;
              } else {
                  if (!firstLine) {
                       firstLine = true;
                       int numLeft = -1;
                       try {
                          numLeft = Integer.parseInt(token);
                       } catch (Exception ee) {
                           ;
                       }
                       keyInfo.setNumLeft(numLeft);
                  } else {
                      keyInfo.addResortKey(token);
                  }
              }
          }
        } catch (java.io.EOFException e) {
            ;
        } catch (Exception ex) {
            ;
        }
        return keyInfo;
     }

    /**
     * Parsed verify response; _numLeft stays -1 until a first line parses, and the key list is
     * created only when a second line exists.
     */
    class KeyInfo {
         int _numLeft = -1;
         java.util.Vector _downloadedMapsV = null;

         public void addResortKey(String str) {
             if (_downloadedMapsV == null) {
                 _downloadedMapsV = new java.util.Vector();
             }
             _downloadedMapsV.addElement((Object)str);
         }

         int getNumLeft() {
             return _numLeft;
         }
         void setNumLeft(int nl) {
             _numLeft = nl;
         }

         void print() {
             System.out.println("numLeft:" + _numLeft);
             if (_downloadedMapsV != null) {
                 java.util.Enumeration iter = _downloadedMapsV.elements();
                 while (iter.hasMoreElements()) {
                     String str = (String)iter.nextElement();
                     System.out.println(str);
                 }
             }
         }
    };

}

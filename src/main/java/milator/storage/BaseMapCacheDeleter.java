/*
 * Empties the base-map cache directory on whatever thread runs it and reports to an optional
 * listener. cancel only suppresses the report, since the deletion itself never checks for
 * cancellation.
 */
package milator.storage;

import milator.util.Cancellable;
import milator.util.FileUtil;

public class BaseMapCacheDeleter implements Runnable, Cancellable
{
    public interface BaseMapCacheDeleterListener
    {
        public void cachedDeleted(boolean error, String errMsg);
    }
    private BaseMapCacheDeleterListener _listener;
    private boolean _cancelled;
    private boolean _err;
    private String _errMsg;

    public BaseMapCacheDeleter(BaseMapCacheDeleterListener listener)
    {
        _listener = listener;

        _cancelled = false;
        _err = false;
        _errMsg = "";
    }
    
    public void cancel()
    {
        _cancelled = true;
    }
    
    private boolean getCancelled()
    {
        return _cancelled;
    }

    /**
     * Does nothing when the top directory does not exist, which still counts as success;
     * exceptions are appended to _errMsg.
     */
    private void deleteBaseMapCache()
    {
        try 
        {
            String topdir = BaseMap.getBaseMapCacheTopDirUrl();
            if (FileUtil.exists(topdir))
                FileUtil.deleteFolderContents(topdir);
        } 
        catch (Exception ex) 
        {
            _err = true;
            _errMsg += ex.toString();
        }
    }

    /**
     * Unlike RouteDbOperation, this allows a null listener: the callback is skipped when none is
     * set or when cancel was called.
     */
    private void execute()
    {
        try 
        {
            deleteBaseMapCache();
            if (_listener != null && !getCancelled())
                _listener.cachedDeleted(_err, _errMsg);
        }
        catch (Exception ex)
        {
            _err = true;
            _errMsg += ex.toString();
            if (_listener != null && !getCancelled())
                _listener.cachedDeleted(_err, _errMsg);
        }
    }
    
    public void run()
    {
        execute();
    }
}

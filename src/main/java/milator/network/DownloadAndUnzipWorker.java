package milator.network;

import java.io.IOException;

import milator.storage.TrackStorePreferences;
import milator.util.Cancellable;
import milator.util.FileUtil;

public abstract class DownloadAndUnzipWorker implements Cancellable, Runnable, MultipleFileDownloaderReceiver, FileUnzipperWatcher {
    public  DownloadAndUnzipWorker(String httpUrl, String unzipDirUrl, DownloadAndUnzipListener listener) {
        init();
        _httpUrl = httpUrl;
        _unzipDirUrl = unzipDirUrl;
        _listener = listener;
    }

    public  DownloadAndUnzipWorker(DownloadAndUnzipListener listener) {
        init();
        _listener = listener;
    }

    protected void setHttpAndUnzipUrls(String httpUrl, String unzipDirUrl) {
        _httpUrl = httpUrl;
        _unzipDirUrl = unzipDirUrl;
    }

    private void init() {
        _httpUrl = "";
        _unzipDirUrl = "";
        _listener = null;
        _err = false;
        _errMsg = "";
        _cancelled = false;
        _mfd = null;
        _fuz = null;
    }
    //////////////// Cancel support - BEgin//////////////////////////////
    @Override public void cancel() {
        try {
            _cancelled = true;
            if (_mfd != null) {
                _mfd.cancel();
                _mfd = null;
            }
        } catch (Exception ex) {
        }

        try {
            if (_fuz != null)  {
                _fuz.cancel();
                _fuz = null;
            }
        } catch (Exception ex) {
        }
    }

    public boolean getCancelled() {
        return _cancelled;
    }

    //////////////// Cancel support - END//////////////////////////////

    // the implementor of this method needs to make sure that the URL ends
    // with a "/" if it is different form the base dir URL used in the
    // TrackStorePreferences.
    protected String getTmpFileUrlForDownload() {
        TrackStorePreferences tmpPrefs = TrackStorePreferences.getInstance();
        String dirUrl = tmpPrefs.getBaseDirUrl();

        if (!dirUrl.endsWith("/"))
            dirUrl = dirUrl + "/";
        String retVal = dirUrl + "tmp.zip";
        return retVal;
    }
    private void startDownloads() {
        String dirUrl = _unzipDirUrl;
        boolean dirCreated = FileUtil.createDir(dirUrl);
        if (!dirCreated) {
            _err = true;
            _errMsg = "Could not create unzip dir:"+dirUrl;
            return;
        }

        // download to a temp local file first and then unzip it
        _mfd = new MultipleFileDownloader(this);
        String tmpFileUrl = getTmpFileUrlForDownload();
        _mfd.addUrlFilePair(_httpUrl, tmpFileUrl, null);
        _mfd.execute();
    }

    @Override public void downloadStarting(String fileUrl) {
        // we dont have a progress UI, do nothing
    }

    @Override public void downloadFinished(String fileUrl, boolean err, String errMsg) {
        // we start one download at a time, so receiving this call back
        // implies that the download finished here
        _err = err;
        _errMsg += errMsg;
    }
    @Override public void allFilesDownloaded() {
        // lets unzip current files immediately in the same thread
        String sourceFileUrl = getTmpFileUrlForDownload();
        String targetDirUrl = _unzipDirUrl;
        unzipFileInCurrentThread(sourceFileUrl, targetDirUrl);

        try {
            FileUtil.deleteIOneFile(sourceFileUrl);
        } catch (Exception ex) {
        }
    }

    private void unzipFileInCurrentThread(String sourceFileUrl, String targetDirUrl) {
        _fuz = new FileUnzipper(this);
        _fuz.addFileToUnzip(sourceFileUrl, targetDirUrl);
        _fuz.runForCurrentThread();
    }

    public void unzippingEntry(String entryName) {
        // do nothing
    }
    public void unzippingFinished(boolean errorOcurred, String errorStr) {
        _err = errorOcurred;
        _errMsg += errorStr;
    }

    // run in current thread Asynchronous call is made by the
    // executor running the task
    public void execute() {
        try {
            boolean succ = preDownload();
            if (succ == false) {
                throw new IOException("Error preapring for preDownload "+_unzipDirUrl);
            }
            startDownloads();
            if (getCancelled() == false && _listener != null) {
                _listener.downloadAndUnzipFinished(_httpUrl, _err, _errMsg);
            }
        } catch (Exception ex) {
            if (getCancelled() == false && _listener != null) {
                _err = true;
                _errMsg += ex.toString();
                _listener.downloadAndUnzipFinished(_httpUrl, _err, _errMsg);
            }
        }
    }

    public void run() {
        execute();
    }

    protected abstract boolean preDownload();

    private DownloadAndUnzipListener _listener;
    private String _httpUrl, _unzipDirUrl;
    private boolean _err;
    private boolean _cancelled;
    private String _errMsg;
    private MultipleFileDownloader _mfd;
    private FileUnzipper _fuz;

}

package milator.rnccatalog;

import milator.network.FileUnzipper;
import milator.network.FileUnzipperWatcher;
import milator.network.MultipleFileDownloader;
import milator.network.MultipleFileDownloaderReceiver;
import milator.storage.RestUrls;
import milator.util.Cancellable;
import milator.util.FileUtil;

/**
 * This class runs in order: create the catalog directory, download one zip into it, unzip it in
 * place, delete the zip, then tell the listener.
 */
public class RncCatalogDownloader implements Cancellable,
        Runnable,MultipleFileDownloaderReceiver,FileUnzipperWatcher
{
  //To download the catalog, the application asks this class to download the
  //catalog for a particular country code. The class consults the RncCatalog
  //object for the locations to store the catalog files.
  int _countryCode;
  private RncCatalogDownloaderListener _listener;
  private boolean _err;
  private String _errMsg;
  private boolean _cancelled;
  private MultipleFileDownloader _mfd;
  private FileUnzipper _fuz;

  public RncCatalogDownloader(int countryCode,
		  RncCatalogDownloaderListener listener)
  {
    _countryCode = countryCode;
    _listener = listener;
    _err = false;
    _errMsg = "";
    _cancelled = false;
    _mfd = null;
    _fuz = null;
  }

  /**
   * Implementation of Cancellable interface.
   */
   public void cancel()
   {
     //mark cancelled, then cancel the downloader and the unzipper.
	   try
	   {
		   // The flag is set first so that a callback still in flight suppresses the listener call
		   // even if cancelling the workers fails.
		   _cancelled = true;
		   if (_mfd != null)
		   {
			   _mfd.cancel();
			   _mfd = null;
		   }
	   }
	   catch (Exception ignored)
	   {
	   }
	   try
	   {
		   if (_fuz != null)
		   {
			   _fuz.cancel();
			   _fuz = null;
		   }
	   }
	   catch (Exception ignored)
	   {
	   }
   }

   public boolean getCancelled()
   {
	   return _cancelled;
   }

   /**
    * Every download uses the same fixed name, so two downloads for one country would overwrite
    * each other's zip.
    */
   private String getTmpFileUrlForDownload()
   {
     RncCatalog catInst = RncCatalog.getInstance();
     String dirUrl = catInst.getDirUrl(_countryCode);
     if (dirUrl.endsWith("/") == false)
     {
       dirUrl = dirUrl + "/";
     }

     //the catalog is downloaded to a temporary zip file in the catalog dir.
     String retVal = dirUrl + "tmp.zip";
       
     return retVal;
   }
   
   public void startDownloads()
   {
     RncCatalog catInst = RncCatalog.getInstance();
     String dirUrl = catInst.getDirUrl(_countryCode);
     boolean dirCreated = FileUtil.createDir(dirUrl);
     if (dirCreated == false)
     {
       //Ok, err case.
       _err = true;
       _errMsg = "Could not create catalog dir:" + dirUrl;
     }
     else
     {
       //Ok, setup the single URL download to download the catalog.
       RestUrls rurls = RestUrls.getInstance();
       String httpUrl = rurls.getRncCatalogHttpUrl(_countryCode);
       _mfd = new MultipleFileDownloader(this);
       String tmpFileUrl = getTmpFileUrlForDownload();
       _mfd.addUrlFilePair(httpUrl,tmpFileUrl, null);

       // This call blocks: allFilesDownloaded, and the unzip inside it, finish before execute
       // reports to the listener.
       _mfd.execute();
     }
   }

   //for the MultipleFileDownloaderReceiver.
   public void downloadStarting(String fileUrl)
   {
   }

   //for the MultipleFileDownloaderReceiver.
   public void downloadFinished(String fileUrl,boolean err, String errMsg)
   {
     // This assignment overwrites _err, so a later success can clear an earlier failure; only the
     // messages accumulate.
     _err = err;
     _errMsg += errMsg;
   }

   //for the MultipleFileDownloaderReceiver
   public void allFilesDownloaded()
   {
     //ok, all files are downloaded. All that is needed now is to unzip the files
     //and remove temp files.
     String sourceFileUrl = getTmpFileUrlForDownload();
     RncCatalog catInst = RncCatalog.getInstance();
     String targetDirUrl = catInst.getDirUrl(this._countryCode);
     // The unzip is attempted even if the download reported an error, and its result then replaces
     // _err.
     this.unzipFileInCurrentThread(sourceFileUrl,targetDirUrl);
     //delete the intermediate file not needed anymore.
     try
     {
    	 // The zip is removed whether or not unzipping succeeded; a failed delete is ignored.
    	 FileUtil.deleteIOneFile(sourceFileUrl);
     }
     catch (Exception ignored)
     {
     }
   }
   
   private void unzipFileInCurrentThread(String sourceFileUrl,String targetDirUrl)
   {
	   //there's only one file I am trying to unzip.
	   _fuz = new FileUnzipper(this);
	   _fuz.addFileToUnzip(sourceFileUrl,targetDirUrl);
	   _fuz.runForCurrentThread(); //ok, this blocks while unzip is in
       //progress.
   }

   //for the FileUnzipperWatcher interface
   public void unzippingEntry(String entryName)
   {
   }

   public void unzippingFinished(boolean errorOcurred,String errorStr)
   {
     _err = errorOcurred;
     _errMsg += errorStr;
   }
   
   public void execute()
   {
     try
     {
       startDownloads();
        //check cancelled.
       if (getCancelled() == false)
       {
         if (_listener != null)
         {
           _listener.rncCatalogDownloaded(_err,_errMsg);
         }
       }
     }
     catch (Exception ex)
     {
     //check cancelled.
       if (getCancelled() == false)
       {
         if (_listener != null)
         {
           _err = true;
           _errMsg += ex.toString();
           _listener.rncCatalogDownloaded(_err,_errMsg);
         }
       }
     }
   }

   public void run()
   {
     execute();
   }

}

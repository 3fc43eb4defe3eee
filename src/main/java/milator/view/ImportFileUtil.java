/*
 * Imports GPX or KML route files, either from a file picked on the device or from a file
 * downloaded from an http URL, by driving a chain of dialogs on the host activity. importGpxKml
 * shows a choice dialog. Picking a file opens a file picker rooted at external storage; choosing
 * the web opens a text input whose URL is checked and then downloaded to a temp path, which is
 * then imported. The download and the parsing each run on their own thread behind cancellable
 * progress dialog 0. They report back through downloadFinished and fileImported, which move to the
 * UI thread before showing results. Dialog ids 0, 1, 4, 5 and 9 are shared with the activity.
 */
package milator.view;

import android.content.DialogInterface;
import android.os.Environment;

import java.io.File;

import milator.appirater.FeatureFlag;
import milator.network.AsynchronousFileDownloader;
import milator.network.FileDownloader;
import milator.routeimport.FileImportListener;
import milator.routeimport.GpxParser;
import milator.routeimport.KmlParser;
import milator.routeimport.RouteDb;
import milator.storage.DeviceContext;
import milator.util.Cancellable;
import milator.util.FileUtil;
import milator.util.Pair;

public class ImportFileUtil implements FileImportListener, FileDownloader {
	private static final int IMPORT_FROM_FILE_MODE=0;
	private static final int IMPORT_FROM_WEB_MODE=1;
	private ActivityWithBuiltInDialogs _activity;
	/**
	 * Current download, kept so that OnActivityPause can cancel it; null when none has started or
	 * after a pause.
	 */
	private AsynchronousFileDownloader _asfd;
	/**
	 * Current parser, seen as a Cancellable so that both the progress dialog and OnActivityPause
	 * can cancel it.
	 */
	private Cancellable _cancellableFileImporter;

	private static String s_supportFileFmtMessage = "Only GPX and KML files are supported for import.";
	
	private static String [] IMPORT_CHOICES = 
		new String[] {"Import from File", "Import from Web" };

	public ImportFileUtil(ActivityWithBuiltInDialogs activity) {
		_activity = activity;
		_asfd = null;
		_cancellableFileImporter = null;
	}

	private void downloadUrlFromNetwork(String httpUrl, String fileUrl) {
		// The progress dialog gets the downloader as its cancellable target, and the thread starts
		// only after the dialog is shown.
		_asfd = new AsynchronousFileDownloader(this, httpUrl,
				fileUrl, null);
		_activity.prepareCancellableDialog("Downloading file",
				"Downloading file.....", _asfd);
		_activity.showDialog(0);
		Thread thr = new Thread(_asfd);
		thr.start();
	}

	/**
	 * Called from the download thread, so all dialog work is posted to the UI thread.
	 */
	public void downloadFinished(final String fileUrl,
			final boolean errFlag, final String errMsg) {
		_activity.runOnUiThread(new Runnable() {
			public void run() {
				PostDownloadFinished(fileUrl, errFlag, errMsg);
			}
		});
	}
	
	/**
	 * Used only after a successful import: closing the success dialog records a GPX-import event
	 * for the rating prompt.
	 */
	DialogInterface.OnClickListener _askForRating = 
		new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int whichButton) {
		      try {
		    	  _activity.dismissDialog(1);
		      }catch (Exception ex) {
		    	  ;
		      }
		      _activity.significantEventForRating(FeatureFlag.GPX_IMPORT);
		    }
		};

	
	private void PostDownloadFinished(final String fileUrl, 
			final boolean errFlag, final String errMsg) {
		try {
			// The progress dialog may already be gone, for example removed by OnActivityPause, so
			// a failure to dismiss it is ignored.
			_activity.dismissDialog(0);
		} catch (Exception e) {
			;
		}
		if (errFlag) {
			String title = "Download error";
			String mesg = "Download error:";
			// A null errMsg leaves the bare text "Download error:".
			if (errMsg != null) {
				mesg += errMsg;
			}
			_activity.prepareInfoDialog(title, mesg, null);
			_activity.showDialog(1);
		} else {
			// The downloaded temp file takes the same importFile path as a local file.
			importFile(fileUrl);
		}
	}

	public void fileImported(final boolean err, final String errMesg) {
		_activity.runOnUiThread(new Runnable() {
			public void run() {
				PostFileImport(err, errMesg);
			}
		});
	}

	private void PostFileImport(boolean err, String errMesg) {
		try {
			_activity.dismissDialog(0);
		}catch (Exception ex) {
			;
		}
		if (err) {
			String title = "Import failed";
			String message = "Import failed:";
			// A null or empty errMesg leaves the bare text "Import failed:".
			if (errMesg != null && !errMesg.equals("")) {
				message += errMesg;
			}
			_activity.prepareInfoDialog(title, message, null);
			_activity.showDialog(1);
		} else {
			// successful
			String title = "Import successful";
			String mesg = "File imported successfully.";
			_activity.prepareInfoDialog(title, mesg, _askForRating);
			_activity.showDialog(1);
		}
	}

	public void importFile(String fileUrl) {
		Runnable runnable = null;
		// The GPX test runs first and KML second; a path that passes neither shows the
		// unsupported-format dialog and starts no thread.
		if (GpxParser.isGpxFile(fileUrl)) {
			GpxParser gpxParser = new GpxParser(fileUrl, this);
			_cancellableFileImporter = gpxParser;
			runnable = gpxParser;
		}else if (KmlParser.isKmlFile(fileUrl)) {
			KmlParser kmlParser = new KmlParser(fileUrl, this);
			_cancellableFileImporter = kmlParser;
			runnable = kmlParser;
		}else {
			giveUnsupportedFileFormatError();
			return;
		}
		_activity.prepareCancellableDialog("Importing file",
				"Importing file.....", _cancellableFileImporter);
		_activity.showDialog(0);
		Thread thr = new Thread(runnable);
		thr.start();
	}

	/**
	 * Returns null when there is no SD card, which importFromDevice reports as unable to import.
	 */
	public static File getStartPathForFileImport() {
		File startLoc = null;		
		boolean hassdcard = DeviceContext.getSdCardExists();
		startLoc = hassdcard ?  Environment.getExternalStorageDirectory() : null;
		return startLoc;
	}


	/**
	 * On selection, file picker 9 is closed and the file's absolute path is imported; picker
	 * errors show info dialog 1.
	 */
	FileDialogBuilder.FileSelectedListener _fileSelected = new FileDialogBuilder.FileSelectedListener() {
		public void selectedFile(File file) {
			try {
				_activity.dismissDialog(9);
			}catch (Exception ex) {
				;
			}			
			String fileUrl = file.getAbsolutePath();
			importFile(fileUrl);
		}
		public void fileDialogError(String errorMessage) {
			String title = "Error";
			String msg = errorMessage;
			_activity.prepareInfoDialog(title, msg, null);
			_activity.showDialog(1);
		}
	};

	public void importFromDevice() {
		File startPath = getStartPathForFileImport();
		if (startPath == null){
			String title = "Info";
			String message = "Device must have media card/SDCard to import from file.";
			_activity.prepareInfoDialog(title, message, null);
			_activity.showDialog(1);
		}else {
			_activity.prepareFileDialog(startPath, _fileSelected);
			_activity.showDialog(9);
		}
	}

	/**
	 * Same title and message as giveUnsupportedFileFormatError, but returned as a Pair for callers
	 * that show their own dialog.
	 */
	public static Pair getUnsupportedFileFormatError() {
		String title = "Unsupported file format";
		String mesg = s_supportFileFmtMessage;
		Pair pair = new Pair(title, mesg);
		return pair;
	}
	
	private void giveUnsupportedFileFormatError() {
		String title = "Unsupported file format";
		String mesg = s_supportFileFmtMessage;
		_activity.prepareInfoDialog(title, mesg, null);
		_activity.showDialog(1);		
	}
	
	public void importFromNetwork(String httpUrl) {
		boolean isurlvalid = true;
		if (httpUrl != null && !httpUrl.equals("")) {
			if (!httpUrl.startsWith("http://")) {
				isurlvalid = false;
			}
		}else {
			isurlvalid = false;
		}
		if (!isurlvalid) {
			String title = "URL error";
			String message="URLs must begin with http://";
			_activity.prepareInfoDialog(title, message, null);
			_activity.showDialog(1);
		}else {
			try {
				_activity.dismissDialog(4);
			}catch (Exception ex) {
				;
			}
			String tmpFileUrl = "";
			try {
				boolean isSupportedFile=false;
				// The format is checked on the URL itself, so an unsupported file never starts a
				// download.
				isSupportedFile = KmlParser.isKmlFile(httpUrl) ||
					GpxParser.isGpxFile(httpUrl);
				if (!isSupportedFile) {
					giveUnsupportedFileFormatError();
					return;
				}
				boolean err = false;
				String fname="";
				try {
					fname = FileUtil.getFileNameFromUrl(httpUrl);
				}catch (Exception ex) {
					err = true;
				}					
				// The URL must yield a non-empty file name, since that name keys the temp path.
				if (err || fname == null || fname.equals("")) {
					giveUnsupportedFileFormatError();						
					return;
				}
				RouteDb routedb = RouteDb.getInstance();
				tmpFileUrl = 
					routedb.getTempUrlForNetworkImport(fname);
				// Any earlier temp file with the same name is deleted before the new download
				// writes to it.
				FileUtil.deleteIOneFile(tmpFileUrl);
			} catch (Exception ex) {
				;
			}
			downloadUrlFromNetwork(httpUrl, tmpFileUrl);
		}
	}

	ActivityWithBuiltInDialogs.ChoiceSelectedListener _choiceSelectedListener = 
		new ActivityWithBuiltInDialogs.ChoiceSelectedListener () {
		// The position indexes IMPORT_CHOICES, so 0 is "Import from File" and 1 is "Import from
		// Web", matching the mode constants.
		public void onSelected(int position) {
			importGpxKmlUsing(position);
		}
	};
		
	public void importFromWeb() {
		String title = "Import from web";
		String message = 
			"Please enter http url where the track/route file is located.";
			String defaultText = "";
		_activity.prepareTextInputDialog(title, message, defaultText,
				_httpUrlEnteredCallback, null);
		_activity.showDialog(4);					
	}
	
	private void importGpxKmlUsing(int howChoice) {
		try {
			_activity.dismissDialog(5);
		} catch (Exception ex) {
			;
		}
		// Positions other than the two modes do nothing beyond closing dialog 5.
		if (howChoice == IMPORT_FROM_FILE_MODE) {
			importFromDevice();
		} else if (howChoice == IMPORT_FROM_WEB_MODE) {
			importFromWeb();
		}		
	}

	public void importGpxKml() {
		_activity.prepareChoicesDialog(IMPORT_CHOICES,
				"Please select how you want to import file.",
				_choiceSelectedListener, null, 0);
		_activity.showDialog(5);	
	}
	
	ActivityWithBuiltInDialogs.TextInputListener _httpUrlEnteredCallback = new ActivityWithBuiltInDialogs.TextInputListener() {
		public void onTextEntered(String text) {
			importFromNetwork(text);
		}
	};

	/**
	 * Each step has its own try, so a failing cancel does not stop the others. References are
	 * cleared so a later pause does not cancel them again, and progress dialog 0 is removed from
	 * the managed dialogs.
	 */
	public void OnActivityPause() {
		try {
			if (_asfd != null) {
				_asfd.cancel();
				_asfd = null;
			}
		} catch (Exception e) {
			;
		}
		try {
			if (_cancellableFileImporter != null) {
				_cancellableFileImporter.cancel();
				_cancellableFileImporter = null;
			}
		} catch (Exception ex) {
			;
		}
		try {
			_activity.removeManagedDialog(0);
		} catch (Exception e) {
			;
		}
	}
	
	/**
	 * Applies the same format tests as importFile but builds no parser.
	 */
	public static boolean isImportableFile(String filename) {
		return GpxParser.isGpxFile(filename) || KmlParser.isKmlFile(filename);
	}
}

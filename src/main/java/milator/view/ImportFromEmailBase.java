/*
 * Copies a file delivered to an activity as a content URI into a temporary directory under the
 * app's base directory, then finishes that activity and opens HelloActivity in import mode on the
 * copy. OnCreateBody takes and clears the intent's data. importData then reads the display name
 * through getContentName, checks the format, streams the bytes to the path from
 * getTmpFileUrlToSaveAttachment and hands off. Failures inside importData end in a one-button
 * message dialog whose button finishes the calling activity.
 */
package milator.view;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Toast;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import milator.mbglintf.HelloActivity;
import milator.routeimport.GpxParser;
import milator.storage.TrackStorePreferences;
import milator.util.FileUtil;
import milator.util.Pair;

public class ImportFromEmailBase
{
  /**
   * All copies share this subdirectory, so an attachment with the same sanitized name overwrites
   * the earlier copy.
   */
  private static String TMP_ATTACHMENTS_DIR_NAME = "tmpattach" ;


  /**
   * Ensures the base URL ends in a slash, so a base of "/x" yields "/x/tmpattach/", creates that
   * directory, and appends the sanitized name plus an extension. If the directory can't be made,
   * the IOException becomes an error dialog in importData.
   */
  private static String getTmpFileUrlToSaveAttachment(String name)
    throws IOException
  {
    TrackStorePreferences prefs = TrackStorePreferences.getInstance() ;
    String retVal = prefs.getBaseDirUrl() ;
    if (!retVal.endsWith("/")) {
      retVal = retVal + "/" ;
    }

    retVal = retVal + TMP_ATTACHMENTS_DIR_NAME + "/" ;

    boolean succ = FileUtil.createDir(retVal) ;
    if (!succ) {
      throw new IOException("Error creating temp directory for copying attachments." + retVal) ;
    }

    String filename = null ;
    // GPX names get the parser's extension for compressed or plain GPX, and other names reuse the
    // extension read from the name.
    boolean isgpx = GpxParser.isGpxFile(name) ;
    if (isgpx) {
      boolean compressed = GpxParser.isCompressedGpxFile(name) ;
      String extension = GpxParser.getRecommendedExtension(compressed) ;
      String safename = FileUtil.makeFilesystemSafe(name) ;
      filename = safename + extension ;
    } else {
      String extension = FileUtil.getExtensionFromName(name) ;
      String safename = FileUtil.makeFilesystemSafe(name) ;
      filename = safename + extension ;
    }

    return retVal + filename ;
  }

  private static void launchActivityForImport(Activity callingActivity, String fileUrl)
  {
    Intent intent = new Intent(callingActivity, HelloActivity.class) ;
    intent.putExtra("mode", "im") ;
    intent.putExtra("if", fileUrl) ;
    callingActivity.startActivity(intent) ;
  }

  /**
   * Closing dialog 1 may throw if it is not showing; that is ignored so finish still runs.
   */
  static class FinishActivity implements DialogInterface.OnClickListener
  {
    private ActivityWithBuiltInDialogs _activity ;

    public FinishActivity(ActivityWithBuiltInDialogs activity)
    {
      _activity = activity ;
    }

    public void onClick(DialogInterface dialog,  int whichButton)
    {
      try {
        // message dialog
        _activity.dismissDialog(1) ;
      } catch(Exception e) {} 
      if (_activity != null) {
        _activity.finish() ;
      }
    }

  }

  /**
   * Dialog 1 gets a single Ok button wired to FinishActivity, so dismissing the message also
   * closes the activity.
   */
  private static void giveMessageAndFinishActivity(ActivityWithBuiltInDialogs callingActivity, String title, String message)
  {
    FinishActivity finishListener = new FinishActivity(callingActivity) ;
    callingActivity.prepareCustomInfoDialog(title, message, finishListener, "Ok") ;
    callingActivity.showDialog(1) ;
  }


  private static void importData(Uri data, ActivityWithBuiltInDialogs callingActivity)
  {
    InputStream is = null ;
    FileOutputStream fout = null ;
    try {
      String scheme = data.getScheme() ;
      // Other schemes return without a message, leaving the activity open.
      boolean iscontent = ("content".equals(scheme)) ;
      if (iscontent) {
        ContentResolver cr = callingActivity.getContentResolver() ;
        String name = getContentName(cr, data) ;
        if  (name == null) {
          String title = "Unable to access name" ;
          String message = "Unable to extract title of the email attachment. Please save the file to your SDCard/device storage and use Import from File."; 
          giveMessageAndFinishActivity(callingActivity, title, message) ;
          return ;
        }

        boolean canimport = ImportFileUtil.isImportableFile(name) ;
        if (!canimport) {
          Pair errmsg = ImportFileUtil.getUnsupportedFileFormatError() ;
          String title = (String)errmsg.first ;
          String message = (String)errmsg.second ;
          giveMessageAndFinishActivity(callingActivity, title, message) ;
          return ;
        }

        is = cr.openInputStream(data) ;
        if (is == null) {
          String title = "InputStream not accessible." ;
          String message = "InputStream from ContentResolver is not available." ;
          giveMessageAndFinishActivity(callingActivity, title, message) ;
          return ;
        }

        String fileurl = getTmpFileUrlToSaveAttachment(name) ;
        fout = new FileOutputStream(fileurl) ;
        // The file is emptied before writing so only this attachment's bytes remain; the loop
        // copies 256 bytes at a time until read returns -1.
        fout.getChannel().truncate(0) ;
        byte[] buff = new byte[256] ;
        while (true) {
          int len = is.read(buff)  ;
          if (-1 == len) break ;
          fout.write(buff, 0, len) ;
        }

        // transfer to the import activity.
        Toast.makeText(callingActivity, "File copied to." + fileurl, Toast.LENGTH_SHORT).show() ;
        // Finishing first does not stop the following start; the import screen still launches with
        // this activity as context.
        callingActivity.finish() ;
        launchActivityForImport(callingActivity, fileurl) ;

      }
    } catch(FileNotFoundException fnfe) {
      String title = "File Not Found" ;
      String message = "File Not Found Error." + fnfe.toString() ;
      giveMessageAndFinishActivity(callingActivity, title, message) ;
    } catch(Exception e) {
      String title = "Error" ;
      String message = "Error:" + e.toString() ;
      giveMessageAndFinishActivity(callingActivity, title, message) ;
    } finally {
      // Closes whatever was opened, also after an exception mid-copy; close errors are ignored.
      if (is != null) try { is.close()  ; } catch(Exception e) {}
      if (fout != null) try { fout.close() ; } catch(Exception e) {}
    }
  }

  /**
   * Removing the data from the intent before importing means a repeated call with the same intent
   * imports nothing. Anything escaping importData just finishes the activity.
   */
  public static void OnCreateBody(ActivityWithBuiltInDialogs callingActivity)
  {
    Intent intent = callingActivity.getIntent() ;
    Uri data = intent.getData() ;
    if (data != null) {
      String path = data.getEncodedPath() ;
      Toast.makeText(callingActivity, path, Toast.LENGTH_SHORT).show() ;
      callingActivity.getIntent().setData(null) ;
      try {
        importData(data, callingActivity) ;
      } catch(Exception e) {
        callingActivity.finish() ;
      }
    }
  }

  /**
   * Reads the display-name column of the first row. A null cursor, an empty result, a missing
   * column or any query error yields null, and an obtained cursor is always closed.
   */
  public static String getContentName(ContentResolver resolver, Uri uri)
  {
    Cursor cursor = null;
    try {
      cursor = resolver.query(uri, new String[] { MediaStore.MediaColumns.DISPLAY_NAME }, null, null, null);
      cursor.moveToFirst();
      int nameIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
      if (nameIndex >= 0) {
        String retVal = cursor.getString(nameIndex) ;
        return retVal ;
      }
    } catch(Exception e) {
    } finally {
      if (cursor != null) try { cursor.close() ; } catch(Exception e1) {}
    }
    return null;
  }

}

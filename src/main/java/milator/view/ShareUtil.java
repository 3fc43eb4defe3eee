package milator.view;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Helpers that start the system chooser, either to share text or to email files.
 */
class ShareUtil {
	private static final String faceBookPageUrl = "http://social.example/pages/Seaway-Navigator";

	/**
	 * Given a subject and text, create an intent for share that can be used for email, fb, bluetooth, messaging etc 
	 */
	private static Intent createShareIntent (String subject, String str) {
		final Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		// The app picked from the chooser is dropped from this task when the task is reset.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		
		// Add data to the intent, the receiving app will decide what to do with it.
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, str);
		return intent;
	}
	
	/**
	 * Given a subject and text, create a chooser for sharing that can be used for email, fb, bluetooth, messaging etc 
	 * and share.
	 */
	private static void launchChooseIntentForSharing(Activity callingActivity, String subject, String str) {
		// Any failure to start the chooser is swallowed, and sharing then does nothing, without
		// notice.
		try {
			callingActivity.startActivity(Intent.createChooser(createShareIntent(subject, str), "Share via:"));
		}
		catch (Exception exp) { // protective coding
		}
	}
	
	/**
	 * Share the application with others.
	 */
	public static void shareApp(Activity callingActivity) {
		final String subject = "Seaway Navigator";
		
		final String str = "I an using marine navigation app. Please like seawaynavigator.example on facebook at "+faceBookPageUrl;
		
		launchChooseIntentForSharing(callingActivity, subject, str);
	}
	
	/**
	 * Create and return an intent that can be used for email.
	 */
	private static Intent createEmailSendIntent(String toarray[], String subject, String message, Vector trackFileNameV) {
		Intent sendIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
		// A generic binary type is used because the attachments can be files of any kind.
		sendIntent.setType("application/octet-stream");
		// A null argument just leaves that extra off the intent.
		if (toarray != null) {
			sendIntent.putExtra(Intent.EXTRA_EMAIL, toarray);
		}
		if (subject != null) {
			sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		}
		if (message != null) {
			sendIntent.putExtra(Intent.EXTRA_TEXT, message);
		}
		// Each element must be a file path String and becomes a file URI. A null or empty Vector
		// sends no attachments.
		if (trackFileNameV != null && trackFileNameV.size() > 0) {
			ArrayList<Uri> myList  = new ArrayList<Uri>();
			for (Enumeration iter = trackFileNameV.elements(); iter.hasMoreElements(); ) {
				String filePath = (String)iter.nextElement();
				File file = new File(filePath);
				Uri uri = Uri.fromFile(file);
				myList.add(uri);
			}
			sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, myList);
		}
		return sendIntent;
	}
	
	/**
	 * Share a set of files using email 
	 * @param callingActivity
	 * @param toarray An array of email ids to broadcast the email to - can be null
	 * @param subject Subject of email - can be null
	 * @param message Message in the email - can be null
	 * @param trackFileNameV The files to share.
	 */
	public static void shareFilesViaEmail(Activity callingActivity, String toarray[], String subject, String message, Vector trackFileNameV) {
		try {
			callingActivity.startActivity(Intent.createChooser(
					createEmailSendIntent(toarray, subject, message, trackFileNameV), "Send Mail"));
		}
		catch (Exception exp) { // protective coding
		}
	}
}

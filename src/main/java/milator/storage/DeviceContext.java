/*
 * Prepares process-wide device state in static fields: a storage directory, a device identifier
 * and the display density. prepareDeviceContextNoUI first creates the top directory and then
 * resolves the device id, and that order matters because the stored fallback id lives in that
 * directory. prepareDeviceContext adds the density step for Activity callers. Each stage sets its
 * prepared flag only on success, so a failed stage is retried on the next call and a finished one
 * is skipped. The getters return null, empty or default values until preparation succeeds.
 */
package milator.storage;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import java.io.File;
import java.util.UUID;

import milator.util.Dbg;
import milator.util.FileUtil;

public class DeviceContext {
	private static final String FAKE_ID_PREFIX = "bistllc_";
	private static final String FAKE_ID_FILE = ".bistidf";
	private static final boolean TEST_FAKE_ID = false;
	private static final String TEST_FAKE_ID_VALUE = "0";
	
	private static String _trackDirectory = null;
	private static String _deviceId = null;
	
	//Context setup for Activity classes (UI) is tracked separately from
	//the more generic Context setup (no UI)
	private static boolean _contextPrepared = false;
	/**
	 * Set separately from _contextPrepared so that a failed density step does not force directory
	 * and id preparation to run again.
	 */
	private static boolean _contextPreparedNoUI = false;
	
	/**
	 * Stays at 1.0 until prepareScaleFactor succeeds.
	 */
	private static float _density = 1.0f;
	
	//The device id without the app type suffix
	private static String _legacyDeviceId = "";
	/**
	 * A directory name that the top directory path is rewritten to in order to form
	 * _legacyTopDirectory.
	 */
	private static String LEGACY_MILATOR_DIR = ".marinemaps_";
	private static String _legacyTopDirectory = null;
	private static String MILATOR_DIR = ".vmarinemaps_";
	

	/**
	 * Returns true at once if already prepared; otherwise runs the no-UI steps and then the
	 * density step, stopping at the first failure.
	 */
	public static boolean prepareDeviceContext(Activity context) {
		boolean ready = true;
		if(_contextPrepared == false) {
			boolean noUiReady = prepareDeviceContextNoUI(context);
			if(noUiReady == false) {
				ready = false;
			}
			else if(prepareScaleFactor(context) == false) {
				ready = false;
			}
			else {
				_contextPrepared = true;
				Dbg.println("mbgl:DeviceContext prepared successfully.");
			}
		}
		return ready;
	}
	
	public static boolean prepareDeviceContextNoUI(Context context) {
		boolean ready = true;
		if(_contextPreparedNoUI == false) {
			boolean retVal = prepareTopDirectory(context);
			if(retVal == false) {
				ready = false;
			}
			else if(prepareDeviceInfo(context) == false) {
				ready = false;
			}
			else {
				_contextPreparedNoUI = true;
				Dbg.println("mbgl:DeviceContextNoUI prepared successfully.");
			}
		}
		return ready;
	}

	/**
	 * Values outside (0, 100] are replaced with 1.6, so a reported density of 0 becomes 1.6; any
	 * exception leaves the previous density and returns false.
	 */
	private static boolean prepareScaleFactor(Activity activity)
	{
		boolean ok = false;
        try {
            DisplayMetrics metrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            _density  = metrics.density;
             
            //Sanity check
            if((_density <= 0) || (_density > 100)) {
            	_density = 1.6f;
            }
            ok = true;
        }
        catch(Exception e) {
        	;
        }
        return ok;
	}
	
	public static float getDensityScaleFactor() {
		return _density;
	}
	
	/**
	 * Null, blank and "0" count as invalid after trimming, so "  0 " is rejected.
	 */
	private static boolean isInvalidDeviceId(String deviceId) {
		boolean invalid = true;
		if(deviceId != null) {
			String trimmedId = deviceId.trim();
			if(!trimmedId.equals("") && 
					!trimmedId.equals("0")) {
				invalid = false;
			}
		}
		
		return invalid;
	}
	
	/**
	 * Tries each id source in turn until one is valid: the id stored in the top directory, the
	 * telephony device id, Secure.ANDROID_ID, System.ANDROID_ID, and finally a newly generated id
	 * written to that file. Returns false only if even the generated id is invalid.
	 */
	private static boolean prepareDeviceInfo(Context context) {
		_deviceId = getFakeDeviceId();
		if(isInvalidDeviceId(_deviceId)) {
			_deviceId = getAndroidIdUsingPhoneManager(context);
			if(isInvalidDeviceId(_deviceId)) {
				_deviceId = getAndroidIdUsingSecure(context);
				if(isInvalidDeviceId(_deviceId)) {
					_deviceId = getAndroidIdDeprecated(context);
					if(isInvalidDeviceId(_deviceId)) {
						_deviceId = createFakeDeviceId();
						if(isInvalidDeviceId(_deviceId)) {
							return false;
						}
					}
				}
			}
		}
		if(_deviceId == null) {
			_deviceId = "";
		}
		
		//Save the device id value before adding the app type suffix
		_legacyDeviceId = _deviceId;
		_deviceId += AppType.getDeviceIdSuffix();
		
		return true;
	}
	
	/**
	 * Returns an empty string, never null, when the service is missing, returns no id or throws;
	 * the Secure and System variants below follow the same rule.
	 */
	public static String getAndroidIdUsingPhoneManager(Context context)
	{
		String id = "";
		try {
			TelephonyManager tpm = 
				(TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			if(tpm != null) {
				id = tpm.getDeviceId();
			}
			if(id == null) {
				id = "";
			}
		}
		catch(Exception e) {
			id = "";
		}
		return id;
	}
	
	public static String getAndroidIdUsingSecure(Context context) {
		String androidId = "";
		try {
			androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			if(androidId == null) {
				androidId = "";
			}
		}
		catch(Exception e) {
			androidId = "";
		}
		return androidId;
	}
	
	public static String getAndroidIdDeprecated(Context context) {
		String androidId = "";
		try {
			androidId = Settings.System.getString(context.getContentResolver(), Settings.System.ANDROID_ID );
			if(androidId == null) {
				androidId = "";
			}
		}
		catch(Exception e) {
			androidId = "";
		}
		return androidId;
	}
		
	/**
	 * With external storage mounted, a root R becomes R/.vmarinemaps_/; without it, the app files
	 * directory is the root. If the external directory cannot be created, the files directory is
	 * tried once more, and the method fails only when no directory could be made.
	 */
	private static boolean prepareTopDirectory(Context context) {
		boolean sdExists = getSdCardExists();
		if (sdExists) {
			_trackDirectory = Environment.getExternalStorageDirectory().getAbsolutePath();
		}
		else {
			_trackDirectory = context.getFilesDir().getAbsolutePath();
		}
		if(! _trackDirectory.endsWith("/")) {
			_trackDirectory += "/";
		}
		_trackDirectory += (MILATOR_DIR + "/");
		
		boolean createDir = FileUtil.createDirectory(_trackDirectory);
		if(createDir == false) {
			_trackDirectory = null;
			if(sdExists) {
				//Could not create the directory on the sd card, fall back
				//to the app's local files directory
				_trackDirectory = context.getFilesDir().getAbsolutePath();
				if(! _trackDirectory.endsWith("/")) {
					_trackDirectory += "/";
				}
				_trackDirectory += (MILATOR_DIR + "/");
				createDir = FileUtil.createDirectory(_trackDirectory);
				if(createDir == false) {
					_trackDirectory = null;
				}
			}
		}

		boolean ok = true;
		if(_trackDirectory == null) {
			ok = false;
		}
		else {
			try {
				// Swapping the directory name gives R/.marinemaps_/ as the legacy path; the legacy
				// directory itself is not created.
				_legacyTopDirectory = _trackDirectory.replace(MILATOR_DIR, 
						LEGACY_MILATOR_DIR);
			}
			catch (Exception e) {
				;
			}
		}
		return ok;
	}
	
	public static boolean getSdCardExists() {
		File sdcardDir = Environment.getExternalStorageDirectory();
		// Counts external storage as present only when its state is exactly "mounted", which
		// excludes read-only media.
		return sdcardDir != null && Environment.getExternalStorageState().equals("mounted");
	}

	public static String getTopDirectory() {
		return _trackDirectory;
	}
	
	public static String getLegacyTopDirectory() {
		return _legacyTopDirectory;
	}

	
	public static String getLegacyDeviceId() {
		return _legacyDeviceId;
	}
	
	public static String getDeviceId() {
		return _deviceId;
	}
	
	/**
	 * Returns an empty string until the top directory is set, which is why the id steps run after
	 * prepareTopDirectory.
	 */
	private static final String getFakeIdFileUrl() {
		String url = "";
		if (_trackDirectory != null) {
			String retVal = _trackDirectory;
			if (retVal.endsWith("/") == false) {
				retVal += "/";
			}
			url = retVal + FAKE_ID_FILE;
		}
		return url;
	}
	
	/**
	 * An existing file that cannot be read is deleted and treated as no stored id, so a new id can
	 * replace it.
	 */
	public static final String getFakeDeviceId() {
		String fileUrl = getFakeIdFileUrl();
		boolean exists = FileUtil.exists(fileUrl);
		String retVal = "";
		if (exists) {
			retVal = FileUtil.readStringFromFile(fileUrl);
			if (retVal == null) {
				//delete the unreadable file
				retVal = "";
				try {
					FileUtil.deleteIOneFile(fileUrl);
				}
				catch (Exception e) {
					;
				}
			}
		}
		
		return retVal;
	}
	
	/**
	 * The new id is the fixed prefix followed by a random UUID and is saved so later launches read
	 * back the same value; if the write fails, the file is removed and an empty, invalid id is
	 * returned.
	 */
	private static final String createFakeDeviceId() {
		String id = "";
		if (_trackDirectory == null) {
			return id;
		}
		
		String fileUrl = getFakeIdFileUrl();
		try {
			id = FAKE_ID_PREFIX + UUID.randomUUID().toString();
			FileUtil.writeStringToFile(fileUrl, id);
		}
		catch (Exception e) {
			//delete the file, for better or for worse
			try {
				FileUtil.deleteIOneFile(fileUrl);
			}
			catch (Exception e1) {
				;
			}
			id = "";
		}
		return id;		
	}
}

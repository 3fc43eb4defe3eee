/*
 * Builds the app's home menu as a list of rows, each holding a short type code and a label, and
 * sends each tap to another screen or to a dialog by that code. On creation it also checks the
 * stored terms-of-service flag. While that flag is unset, it shows a three-button dialog whose
 * listeners either store acceptance and show About, close the activity, or open the terms page and
 * close. A track exporter is shared across the lifecycle: it is paused and dropped on pause or
 * state save, and rebuilt on resume, being kept only if it reports that it resumed.
 */
package milator.view;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import milator.storage.AppType;
import milator.storage.BaseMap;
import milator.storage.RestUrls;
import milator.storage.TrackStorePreferences;

public class HomeScreenActivity extends ActivityWithBuiltInDialogs implements
		AdapterView.OnItemClickListener {

	private static final boolean ALLOW_APP_SHARING=false;	
	private static final boolean SUPPORT_TIDES_AND_CURRENTS=true;
	private static final String COPYRIGHT_SIGN="\u00A9";	
	/**
	 * These codes tag the home rows and onItemClick compares against them, so each value must stay
	 * distinct (they run 0 to 12).
	 */
	private static final short MapnameScreenType=0;
	private static final short MapnameDownloadScreenType=1;
	private static final short TrackListPerResortType=2;
	private static final short OptionsType=3;
	private static final short ExportAllTracksType=4;
	private static final short SeasonSummaryActionType=5;
	private static final short CheckForUpdatesType=6;
	private static final short AboutActionType=7;
	private static final short ImportManagerType=8;
	private static final short TidesAndCurrentsType=9;	
	private static final short InAppActionType=10;	
	private static final short ShareActionType=11;	
	private static final short FavoriteStationActionType=12;
	/**
	 * Built once in onCreate by createHomeScreenOptions and never rebuilt, so the row set is fixed
	 * for the life of the activity.
	 */
	private VectorBasedListAdapter _homeScreenAdapter = null;
	/**
	 * Handed to every exporter this class creates; its click handler closes info dialog 1 and
	 * opens Options.
	 */
	CallBackToPushOptionsView _pushOptionsView=new CallBackToPushOptionsView();
	/**
	 * Exporter for the current export, or null when there is none; set by exportAllTracksAction
	 * and OnActivityResume, and cleared by OnActivityPause.
	 */
	CancellableTrackExporterUtil _cteutil = null;
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("Welcome to Gps Nautical Charts");
		ListView itemsView = new ListView(this);
		_homeScreenAdapter = createHomeScreenOptions();
		itemsView.setAdapter(_homeScreenAdapter);
		itemsView.setOnItemClickListener(this);
		setContentView(itemsView);
		// Runs on every creation, including recreation, but shows dialog 8 only while acceptance
		// is not yet stored.
		checkForTos();		
	}

	/**
	 * Adapter row: onItemClick reads the type code back to choose the action, and the name is the
	 * label given at construction.
	 */
	class HomeListFieldObject implements VectorBasedListAdapter.ListElement {
		short _type;
		String _name;
		public HomeListFieldObject(short type, String name) {
			_type = type;
			_name = name;
		}

		public short getType() {
			return _type;
		}

		public String getName() {
			return _name;
		}

	}

	/**
	 * A null item is ignored. Any type code not matched below does nothing, and ShareActionType
	 * is the only code that no row is built with.
	 */
	public void onItemClick(AdapterView parent, View v, int position, long id) {
		ListAdapter adapter = (ListAdapter) parent.getAdapter();
		Object tobj = adapter.getItem(position);
		if (tobj != null) {
			// The cast holds because createHomeScreenOptions adds nothing but HomeListFieldObject
			// rows.
			HomeListFieldObject hlfo = (HomeListFieldObject) tobj;
			short type = hlfo.getType();
			if (type == MapnameScreenType) {
				Intent intent = new Intent(this, MapnameScreen.class);
				startActivity(intent);
			}else if (type == MapnameDownloadScreenType) {
				Intent intent = new Intent(this, CountryListActivity.class);
				startActivity(intent);
			}else if (type == TrackListPerResortType) {
				Intent intent = new Intent(this, HelloActivity.class);
				// Opens the same HelloActivity as importManagerAction; the two differ only in the
				// mode extra, "tm" here and "im" there.
				intent.putExtra("mode", "tm");				
				startActivity(intent);
			}else if (type == ImportManagerType) {
				importManagerAction();
			}else if (type == TidesAndCurrentsType) {
				tidesAndCurrentsAction();
			}else if (type == FavoriteStationActionType) {
				TidesAndCurrentsActivity.favoriteStationsAction(HomeScreenActivity.this);
			}else if (type == OptionsType) {
				optionsAction();
			}else if (type == ExportAllTracksType) {
				exportAllTracksAction();
			}else if (type == SeasonSummaryActionType) {
				showSeasonSummaryAction();
			}else if(type == CheckForUpdatesType){
				checkForUpdates();
			}else if(type == ShareActionType){
				shareAction();
			}else if(type == InAppActionType){
				inAppAction(this);
			}else if(type == AboutActionType){
				aboutAction();
			}
		}
	}

	/**
	 * Static and takes the caller as its context, so other activities can open the purchase screen
	 * too.
	 */
	public static void inAppAction(Activity callingActivity) {
		Intent intent = new Intent(callingActivity, 
					com.example.dungeons.Dungeons.class);
		callingActivity.startActivity(intent);
	}

	private void optionsAction() {
		Intent intent = new Intent(this, OptionsActivity.class);
		startActivity(intent);
	}
	
	private void showSeasonSummaryAction() {
		Intent intent = new Intent(this, MapnamesForSeasonSummary.class);
		startActivity(intent);
	}
	
	private void exportAllTracksAction() {
		// A new exporter is built for every tap and replaces any earlier reference, so pause and
		// resume act only on the latest one.
		_cteutil = 
			new CancellableTrackExporterUtil(this, _pushOptionsView);
		_cteutil.exportAllTracksAction(false);
	}
	
	/**
	 * Calls the exporter's pause hook and then drops it, so the next pause finds null and does
	 * nothing, and only OnActivityResume can create a new one.
	 */
	private void OnActivityPause() {
		if (_cteutil != null) {
			_cteutil.OnActivityPause();
			_cteutil = null;
		}
	}

	/**
	 * Always builds a fresh exporter and asks it to resume; if OnActivityResume returns false, it
	 * is discarded and _cteutil stays null.
	 */
	private void OnActivityResume() {
		_cteutil = 
			new CancellableTrackExporterUtil(this, _pushOptionsView);
		boolean resumed = _cteutil.OnActivityResume();
		if (!resumed) {
			_cteutil = null;
		}
	}
	
	protected void onSaveInstanceState(Bundle outState) {
		// Pausing here as well as in onPause means the exporter gets its pause hook before state
		// is saved, whichever callback comes first; the second call is a no-op.
		OnActivityPause();
		super.onSaveInstanceState(outState);
	}

	protected void onPause() {
		OnActivityPause();
		super.onPause();
	}

	protected void onResume() {
		// The exporter is rebuilt before super.onResume runs.
		OnActivityResume();
		super.onResume();
	}

	private void testDialog() {
		String title = "Activation key";
		String message = 
			"Please enter your activation key.";
			String defaultText = "";
		prepareTextInputDialog(title, message, defaultText,
				null, null);
		showDialog(4);
	}

	@Override
	public void onConfigurationChanged(Configuration arg0) {
		super.onConfigurationChanged(arg0);
	}

	/**
	 * Example: app name "Charts" and version "2.0" give "Charts (v2.0)". A failed version lookup
	 * gives "Charts (v)".
	 */
	private String getAboutTitle() {
		StringBuffer buff = new StringBuffer();
		String version = getVersionName();
		String appName = getAppName();
		RestUrls ru = RestUrls.getInstance();
		buff.append(appName + " (v" + version + ")");
		return buff.toString();
	}

	private void aboutAction() {
		String title = getAboutTitle();
		String sourceHtml =
		"<table><tr><td><b>Help/Tips</a></td></tr><tr<td><ul> <li>Start by adding your favorite charts via <b>'Add Maps+'</b></li><br><li>For demo videos/help/FAQs visit <a href=\"http://www.seamaps.example\">Gps Nautical Charts (seamaps dot example) </a></li><br><li>Open the chart and press <b>menu button</b> to access all features</li> <br><li>For support email us at <b>support AT seamaps dot example</b>.</a></li><br> <li>Select <b>'Help/About Us'</b> to view this message any time.</li><br> </ul></td></tr></table>";
		View.OnClickListener delayedMsg = null;
		String finalHtmlForWebView = sourceHtml;		
		String title2 = getCopyRightMessage();
		prepareWebViewDialog(title, finalHtmlForWebView, title2, delayedMsg);
		showDialog(10);
	}

	/**
	 * Returns "" if the package lookup throws; otherwise it returns whatever versionName the
	 * package manager reports.
	 */
	public String getVersionName() {
		String s = "";
		try {
			PackageManager packageManager = getPackageManager();
			String packageName = getPackageName();
			PackageInfo packageInfo = packageManager.getPackageInfo(
					packageName, 0);
			s = packageInfo.versionName;
		} catch (Exception e) {
			;
		}
		return s;
	}

	public String getAppName() {
		return AppType.getAppName();
	}

	private String getAboutMessage() {
		StringBuffer buff = new StringBuffer();
		String version = getVersionName();
		String appName = getAppName();
		RestUrls ru = RestUrls.getInstance();
		buff.append(appName + " Version " + version + ":");
		String email = ru.getSupportEmail();
		String website = ru.getWebsite();
		buff.append("For technical support, please email " + email
				+ " or visit " + website + ".");
		return buff.toString();
	}

	private String getCopyRightMessage() {
		return "Copyright " + COPYRIGHT_SIGN + " 2009 Example Corp. All Rights Reserved." +
				" This product has been derived in part from material from 3rd Parties. " +
				"For detailed copyright notices and acknowledgements of 3rd parties, please " +
				"visit http://www.seamaps.example/main/tos";
	}

	/**
	 * If AppType forbids website updates, only info dialog 1 is shown. Otherwise the update-check
	 * URL, built from the current version, is opened with ACTION_VIEW.
	 */
	private void checkForUpdates() {
		boolean updateFomWebsite = AppType.okayToUpdateFromWebsite();
		if (!updateFomWebsite) {
			String title = "Update";
			String msg = "Please check AppWorld for updates.";
			prepareInfoDialog(title, msg, null);
			showDialog(1);
		} else {
			RestUrls ru = RestUrls.getInstance();
			String versionName = getVersionName();
			String url = ru.getUpdateCheckUrl(versionName);
			Intent intent = new Intent("android.intent.action.VIEW", Uri
					.parse(url));
			startActivity(intent);
		}
	}
	
	
	/**
	 * Dismisses dialog 8, stores acceptance so that checkForTos shows nothing on later launches,
	 * and then opens About. Any exception silently skips the remaining steps.
	 */
	DialogInterface.OnClickListener _acceptTos = 
		new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int whichButton) {
		    	try {
		    		dismissDialog(8);
		    		TrackStorePreferences prefs = TrackStorePreferences.getInstance();
		    		prefs.setTosAccepted(true);		    		
		    		prefs.savePreferences();
		    		aboutAction();
		    	}catch (Exception ex) {
		    		;
		    	}
		    }
		};

	/**
	 * finish runs outside the try, so the activity closes even if dismissing dialog 8 fails.
	 */
	DialogInterface.OnClickListener _rejectTos = 
			new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int whichButton) {
			      try {
			    	  dismissDialog(8);
			      }catch (Exception ex) {
			    	  ;
			      }
			      finish();
			    }
			};

	/**
	 * Opens the terms page and closes the activity without storing acceptance, so the terms dialog
	 * appears again on the next launch.
	 */
	DialogInterface.OnClickListener _viewTos = 
			new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int whichButton) {
			      try {
			    	  dismissDialog(8);
			      }catch (Exception ex) {
			    	  ;
			      }
			      {
			    	  RestUrls ru = RestUrls.getInstance();
				      String url = ru.getTosUrl();
				      Intent intent = new Intent("android.intent.action.VIEW", Uri
								.parse(url));
						startActivity(intent);
				      finish();
			      }
			    }
			};

	
	private void checkForTos() {
		TrackStorePreferences prefs = TrackStorePreferences.getInstance();
		boolean acc = prefs.getTosAccepted();
		if (!acc) {
			RestUrls ru = RestUrls.getInstance();
			String title = "Terms of Service";
			String tosUrl=ru.getTosUrl();
			String initMessage = 
				"You must accept terms of service to use this software. " +
				"You can read the terms either by clicking on the " +
				"following \"TOS\" button. The terms of service " +
				"can also be accessed at " + tosUrl + ".";

			// Buttons map in order: "Yes" to _acceptTos, "No" to _rejectTos and "TOS" to _viewTos.
			prepareThreeButtonDialog(title, initMessage, "Yes", "No", "TOS", 
					_acceptTos, _rejectTos, _viewTos);
			showDialog(8);
		}
	}
	
	/**
	 * Row order is the order of the additions below. Eight rows are always added, Check For
	 * Updates is added only when no market check is needed, and Purchase Chart Folios only when
	 * in-app billing is needed, for 8 to 10 rows.
	 */
	VectorBasedListAdapter createHomeScreenOptions() {
		VectorBasedListAdapter vbla = new VectorBasedListAdapter(this);
		if (true) {
			HomeListFieldObject hlfa = new HomeListFieldObject(MapnameScreenType,
					"Select Chart");
			vbla.addElement(hlfa);
		}
		if (true) {
			HomeListFieldObject hlfa = new HomeListFieldObject(MapnameDownloadScreenType,
					"Add Charts+");
			vbla.addElement(hlfa);
		}
		if (true) {
			HomeListFieldObject hlfa = new HomeListFieldObject(ImportManagerType,
					"Route Manager");
			vbla.addElement(hlfa);
		}
		// SUPPORT_TIDES_AND_CURRENTS gates both the Tides & Currents row and the Favorite Stations
		// row.
		if (SUPPORT_TIDES_AND_CURRENTS) {
			HomeListFieldObject hlfa = new HomeListFieldObject(TidesAndCurrentsType,
					"Tides & Currents");
			vbla.addElement(hlfa);
		}
		if (SUPPORT_TIDES_AND_CURRENTS) {
			HomeListFieldObject hlfa = new HomeListFieldObject(FavoriteStationActionType,
					"Favorite Stations");
			vbla.addElement(hlfa);
		}
		if (true) {
			HomeListFieldObject hlfa = new HomeListFieldObject(TrackListPerResortType,
					"View Tracks");
			vbla.addElement(hlfa);
		}
		if (true) {
			HomeListFieldObject hlfa = new HomeListFieldObject(OptionsType,
			"Options");
			vbla.addElement(hlfa);
		}
		boolean needsMarketCheck = AppType.getNeedsMarketCheck();
		if (!needsMarketCheck) {
			HomeListFieldObject hlfa = new HomeListFieldObject(CheckForUpdatesType,
			"Check For Updates");
			vbla.addElement(hlfa);		
		}
		boolean inappNeeded = AppType.getInAppBillingNeeded();
		if (inappNeeded) {
			HomeListFieldObject hlfa = new HomeListFieldObject(InAppActionType,
			"Purchase Chart Folios");
			vbla.addElement(hlfa);		
		}
		if (true) {
			HomeListFieldObject hlfa = new HomeListFieldObject(AboutActionType,
			"About");
			vbla.addElement(hlfa);			
		}
		return vbla;		
	}

	/**
	 * Exporter listener: finishing an export does nothing, and a button click closes dialog 1
	 * (ignoring any error) and then opens Options.
	 */
	class CallBackToPushOptionsView implements 
		CancellableTrackExporterUtil.CancellableTrackExporterUtilListener {
		public void exportOperationDone(int reasonExportWasDone) {
			;
		}

		public void onClick(DialogInterface dialog, int whichButton) {
			try {
				dismissDialog(1);
			} catch (Exception ex) {
				;
			}
			optionsAction();
		}		
	}

	private void importManagerAction() {
    	Intent intent = new Intent(this, HelloActivity.class);
		intent.putExtra("mode", "im");
    	startActivity(intent);
	}
	
	private void tidesAndCurrentsAction() {
		Intent intent = new Intent(this, WeatherCountryListActivity.class);
		startActivity(intent);
	}

	
	private void testBaseMap() {
		Intent intent = new Intent(this, HelloActivity.class);
		intent.putExtra("mode", "mm");
		int countryCode = 4;
		int type = 1;		
		String mapKey = BaseMap.getMapKey(countryCode, type);
		String viewName = BaseMap.getViewName(countryCode); 
		intent.putExtra("key", mapKey);
		intent.putExtra("name", viewName);
		startActivity(intent);		
	}
	
	private void shareAction() {
		ShareUtil.shareApp(this);
	}
	
    @Override
	protected void customizeActionBar() {
		// Hides the action bar's up indicator on this screen.
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret=false;
	    switch (item.getItemId()) {
	        case android.R.id.home:
	    		ret=actionBarButtonClick();
	    		break;
	    }
		return ret;
	}

	@Override
	protected boolean actionBarButtonClick() {
		return true;
	}

	
	private void testVectorMap() {
		Intent intent = new Intent(this, milator.mbglintf.HelloActivity.class);
		intent.putExtra("mode", "mm");
		startActivity(intent);
	}
}

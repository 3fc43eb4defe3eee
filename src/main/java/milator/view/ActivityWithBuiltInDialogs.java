/*
 * Provides an abstract support-library activity base that owns a fixed set of reusable dialogs,
 * sets up the action bar, optionally drives rating prompts through an Appirater, and installs a
 * process-wide uncaught-exception logger. Each dialog kind has an integer ID, a lazily built
 * cached instance and a prepare method that writes title, text, buttons and listeners onto that
 * same instance. Callers run the prepare method first and then showDialog(ID), and onCreateDialog
 * hands the framework the cached instance. removeManagedDialog drops both the cached field and the
 * framework's record, so the next prepare builds a fresh dialog. onPause and onSaveInstanceState
 * remove every built-in dialog, so none of them survives the activity leaving the foreground.
 */
package milator.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;

import milator.appirater.Appirater;
import milator.mbglintf.HelloActivity;
import milator.mbglintf.ViewUtil;
import milator.storage.AppType;
import milator.storage.DeviceContext;
import milator.storage.RestUrls;
import milator.util.Cancellable;

//SUBCLASSING: This item is used to show some common dialog. Also provides
//   some default (common for all activities) implementation of ActionBar (supportActionBar)
public abstract class ActivityWithBuiltInDialogs extends ActionBarActivity {

	  private static final int REALLY_LARGE_ID = 9999;
	  //THIS IS THE BUILT IN DIALOG SECTION
	  public static final int CANCEL_DIALOG = 0;
	  /**
	   * INFO_DIALOG through CUSTOM_VIEW_DIALOG_2, together with CANCEL_DIALOG, are the keys that
	   * onCreateDialog and removeManagedDialog switch on, and each one maps to exactly one cached
	   * dialog field.
	   */
	  public static final int INFO_DIALOG = 1;
	  public static final int ASK_DIALOG = 2;
	  public static final int NON_CANCELLABLE_DIALOG = 3;
	  public static final int TEXT_INPUT_DIALOG = 4;
	  public static final int PICK_CHOICES_DIALOG = 5;
	  public static final int POI_INFO_DIALOG = 6;
	  public static final int ACTIONS_LIST_DIALOG = 7;
	  public static final int THREE_BUTTON_DIALOG = 8;
	  public static final int FILE_DIALOG = 9;
	  public static final int WEBVIEW_DIALOG = 10;
	  public static final int CUSTOM_VIEW_DIALOG_1 = 11;
	  public static final int CUSTOM_VIEW_DIALOG_2 = 12;
	  /**
	   * Equals one past the highest built-in ID; onCreateDialog in this class returns null for
	   * this value and for every other ID it does not list.
	   */
	  public static final int NEXT_DIALOG_ID = 13;
	  
	  //log uncaught exceptions with their stack trace
	  private static Thread.UncaughtExceptionHandler _previousUncaughtExceptionHandler = null;
	  /**
	   * Installed as the JVM default handler from onCreate, so it sees uncaught exceptions from
	   * any thread in the process, not only from this activity.
	   */
	  private static Thread.UncaughtExceptionHandler _uncaughtExceptionHandler = new Thread.UncaughtExceptionHandler() {
		    @Override
		    public void uncaughtException(Thread thread, final Throwable ex) {
                // The throwable is logged twice, first with its toString text and then with the
                // full stack trace rendered as a string, both under the same tag.
                Log.e("Fatal Ski: ", ex.toString(), ex);
                String stackTrace = Log.getStackTraceString(ex);
                Log.e("Fatal Ski: ", stackTrace, ex);
                // Passing the exception on to the handler that was default before installation
                // keeps the platform's normal crash handling, which would otherwise be swallowed
                // here.
                if (_previousUncaughtExceptionHandler != null) {
                    _previousUncaughtExceptionHandler.uncaughtException(thread, ex);
                }
		    }
		  };
	  
	  /**
	   * Item ID that addHomeButtonToMenu gives the home menu entry; a subclass matching menu
	   * clicks must compare against this value.
	   */
	  protected static final int APP_HOME_BUTTON_ID = 9999;
	  static final String APP_HOME_BUTTON_STR = "Home";
	  /**
	   * Type codes accepted by getExpiryMessage and showLicenseExpiredDialog; any other value
	   * yields an empty message.
	   */
	  public static final short SOFTWARE_EXPIRED = 0;
	  public static final short MAP_EXPIRED = 1;
	  
	  public static final int WAY_POINT_GPS_MODE = 0;
	  public static final int WAY_POINT_MANUAL_MODE = 1;
	  public static final int WAY_POINT_ENTRY_MODE = 2; //put the way point at cross hairs

	  // For waypoints
	  public static String[] WAY_POINT_CHOICES = {
	    "Use current location", "Under Cursor/Cross Hairs", "Enter coordinates"
	  };
	  
	  /**
	   * Stays null unless getPromptForRating returned true in onCreate, and every rating method
	   * below checks for null and then does nothing or returns false.
	   */
	  private Appirater _apiRater = null;
	  
	  private AlertDialog _infoDialog = null;
	  /**
	   * Shared listener that the info dialog's negative button falls back to when no callback is
	   * supplied; it only dismisses INFO_DIALOG.
	   */
	  private DefaultCallBack _defaultCallBack = new DefaultCallBack();
	  private CancellableProgressDialog _cancellableProgressDialog = null;
	  private AlertDialog _askDialog = null;
	  
	  /**
	   * Fallback listener for both ask-dialog buttons, so a button with no callback simply closes
	   * the dialog.
	   */
	  private DialogInterface.OnClickListener _defaultAskCallBack = new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int whichButton) {
            // dismissDialog throws when the framework has no record of that dialog ID, for example
            // after removeManagedDialog, so the failure is caught and ignored.
            try {
                ActivityWithBuiltInDialogs.this.dismissDialog(ASK_DIALOG);
            } catch (Exception e) {
                
            }
          }
      };
    ProgressDialog _nonCancellableProgressDialog = null;
    
	private AlertDialog _textInputDialog = null;
	private View _ourView = null;
	
	 DialogInterface.OnClickListener _defaultPickOptionCallback = new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int whichButton) {
             try {
            	 ActivityWithBuiltInDialogs.this.dismissDialog(PICK_CHOICES_DIALOG);
             } catch (Exception e) {
                 
             }
         }
     };
     private AlertDialog _pickOptionDialog = null;
	private View _pickOptionView = null;
	private String[] lastChoices = null;
	
	private AlertDialog _poiInfoDialog = null;
	private View _poiInfoView = null;
	private PoiInfoEntryViewBuilder  _poiInfoViewBuilder = null;
	
	/**
	 * Coordinates captured by the POI prepare methods and read back when the left button is
	 * clicked; both overloads overwrite them, so the most recent prepare call decides what the
	 * click reports.
	 */
	private float _latitude = Float.NaN;
    private float _longitude = Float.NaN;
    private float _altitude = Float.NaN;
    
    private AlertDialog _actionsListDialog = null;
	private ListView _actionsListView = null;
	private String[] _lastActions = null;
	
	private AlertDialog _threeButtonDialog = null;
  	  private DialogInterface.OnClickListener _defaultThreeButtonCallback = new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int whichButton) {
              try {
            	  ActivityWithBuiltInDialogs.this.dismissDialog(THREE_BUTTON_DIALOG);
              } catch (Exception e) {
                  
              }
        }
	};

	// License Expiry
  	    DialogInterface.OnClickListener _okClicked = new DialogInterface.OnClickListener() {
          // Positive (update) button of the license dialog built in showLicenseExpiredDialog: it
          // closes the dialog and then starts the purchase flow.
          public void onClick(DialogInterface dialog, int whichButton) {
              try {
            	  ActivityWithBuiltInDialogs.this.dismissDialog(THREE_BUTTON_DIALOG);
              } catch (Exception e) {
                  
              }
              // Runs after the dismiss, so the purchase flow starts with the license dialog
              // already closed.
              MapExpiredHelper.launchActivityOrBrowserForPurchase(ActivityWithBuiltInDialogs.this);
            
        }
    };

    /**
     * Neutral (details) button of the license dialog: it closes the dialog and opens the renewal
     * URL from RestUrls.
     */
    DialogInterface.OnClickListener _detailsClicked = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton) {
            try {
          	  ActivityWithBuiltInDialogs.this.dismissDialog(THREE_BUTTON_DIALOG);
            } catch (Exception e) {
                
            }
            RestUrls ru = RestUrls.getInstance();
            String url =ru.getRenewUrl();
            // ACTION_VIEW on an http URI lets the system pick an app, normally a browser, to show
            // the renewal page.
            Intent intent = new Intent(Intent.ACTION_VIEW,  Uri.parse(url));
            startActivity(intent);
      }
  };

    private AlertDialog _fileDialog = null;
    	  private DialogInterface.OnClickListener _dismissFileDialog
	   = new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
              try {
                  ActivityWithBuiltInDialogs.this.dismissDialog(FILE_DIALOG);
              } catch (Exception e) {
                  
              }
        }
	  };
	  
	  /**
	   * Created on the first prepareFileDialog call and reinitialised on later calls; nulled by
	   * removeManagedDialog(FILE_DIALOG) together with the dialog.
	   */
	  FileDialogBuilder _fileDialogBuilder = null;
	  
	private AlertDialog _webViewDialog = null;
	 private View _containerWebView = null;
	 /**
	  * Holds the last HTML given to prepareWebViewDialog.
	  */
	 private String _sourceHtml = null;

	 /**
	  * Unlike the other dialogs these are never built lazily: prepareDialogWithCustomView creates
	  * them, and until then they are null.
	  */
	 private AlertDialog _customViewDialog_1 = null;
	 private AlertDialog _customViewDialog_2 = null;
	 
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A failed device context is reported straight away through the built-in info dialog; the
		// activity keeps running either way.
		boolean prepareDevice = DeviceContext.prepareDeviceContext(this);
	    if (!prepareDevice) {
	    	//tell user
	    	String title = "Device Context Error";
	    	String msg = "An error occured preparing DeviceContext. The app will not work correctly.";
	    	// Prepare must come before showDialog, because onCreateDialog returns the instance
	    	// this call configures.
	    	prepareInfoDialog(title, msg, null);
	        showDialog(INFO_DIALOG);
	    }
	    // Subclasses opt into rating prompts by overriding getPromptForRating; the default returns
	    // false, which leaves _apiRater null.
	    boolean prompt = getPromptForRating();
	    if(prompt) {
	    	_apiRater = new Appirater(this);
	    }
	    // The default bar setup runs first so that customizeActionBar in a subclass can override
	    // any of these options.
	    prepareDefaultActionBar();
	    customizeActionBar();
	    // This replaces the process-wide default handler once. The handler logs and then chains to
	    // the previous default handler.
	    Thread.UncaughtExceptionHandler currentHandler = Thread.getDefaultUncaughtExceptionHandler();
	    // The handler is static, so later activities see it already installed and skip this;
	    // without the check _previousUncaughtExceptionHandler would point at the handler itself
	    // and chain endlessly.
	    if (currentHandler != _uncaughtExceptionHandler) {
	    	_previousUncaughtExceptionHandler = currentHandler;
	    	Thread.setDefaultUncaughtExceptionHandler(_uncaughtExceptionHandler);
	    }
	}
	
	private void prepareDefaultActionBar() {
		ActionBar bar = this.getSupportActionBar();
		// Shows the home icon or logo with an up affordance next to the title.
		int flags = 
				  ActionBar.DISPLAY_HOME_AS_UP |
			      ActionBar.DISPLAY_SHOW_TITLE |
			      ActionBar.DISPLAY_SHOW_HOME |
			      ActionBar.DISPLAY_USE_LOGO;
		
		bar.setDisplayOptions(flags);
		// Clears the ViewConfiguration flag that records a hardware menu key through reflection,
		// so the action bar acts as if there is none; any reflective failure, such as the field
		// not existing, leaves the bar unchanged.
		try {
			  ViewConfiguration config = ViewConfiguration.get(this);
			  Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
			  if(menuKeyField != null) {
			    menuKeyField.setAccessible(true);
			    menuKeyField.setBoolean(config, false);
			  }
			} catch (Exception ex) {
			  // Ignore
			}
	}

	/**
	 * Subclass hook called at the end of action bar setup in onCreate; empty by default.
	 */
	protected void customizeActionBar() {
		//empty
	}
	
	/**
	 * Subclass hook read once in onCreate to decide whether an Appirater is created.
	 */
	protected boolean getPromptForRating() {
		//delegate to sub class
		return false;
	}
	
	//may be administer the back button on action bar
	protected abstract boolean actionBarButtonClick();
	
	/**
	 * Helper for actionBarButtonClick implementations: it closes this activity and returns true to
	 * mark the click as handled.
	 */
	protected boolean defaultBackButtonAction() {
		finish();
		return true;
	}
	
	/**
	 * Adds a "Home" item with APP_HOME_BUTTON_ID at order 0, using the homebutton drawable, shown
	 * in the action bar when there is room and in the overflow otherwise.
	 */
	protected static void addHomeButtonToMenu(Menu menu) {
		MenuItem mi = null;
		mi = menu.add(Menu.NONE, APP_HOME_BUTTON_ID, 0, APP_HOME_BUTTON_STR);
        mi.setIcon(R.drawable.homebutton);
        MenuItemCompat.setShowAsAction(mi,
                MenuItem.SHOW_AS_ACTION_IF_ROOM);
	}
	
	/**
	 * Starts HelloActivity with FLAG_ACTIVITY_CLEAR_TOP, so if an instance already sits in the
	 * task every activity above it is finished; returns false only when starting throws.
	 */
	protected static boolean goToHomeScreen(Activity callingActivity) {
        boolean success = false;
        try {
          Intent i =
              new Intent(callingActivity,
                  HelloActivity.class);
          i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
          callingActivity.startActivity(i);
          success = true;
        } catch (Exception ex) {
            
        }
        return success;
	}
	
	/**
	 * With a support action bar the title goes there, and otherwise the platform setTitle is used.
	 */
	public void setTitle(CharSequence title) {
		ActionBar bar = this.getSupportActionBar();
		if(bar != null) {
			bar.setTitle(title);
		}
		else {
			super.setTitle(title);
		}
	}
	
	  protected AlertDialog getInfoDialog() {
	    // The builder's "Cancel" negative button is only a starting value; prepareCustomInfoDialog
	    // replaces that button on the built dialog each time it runs.
	    if (_infoDialog == null) {
	        AlertDialog.Builder alert =
	                new AlertDialog.Builder(ActivityWithBuiltInDialogs.this);
	        alert.setCancelable(true);
	        alert.setNegativeButton("Cancel", _defaultCallBack);
	        _infoDialog = alert.create();
	    }
	    return _infoDialog;
	}
	  
	   /**
	    * Fills the cached info dialog in place; because the framework shows this same instance,
	    * the new text appears even if the dialog was shown before without being removed.
	    */
	   public void prepareCustomInfoDialog(String title, String mesg, 
	     DialogInterface.OnClickListener negCallBack, String buttonTitle) {
	    AlertDialog dialog = getInfoDialog();
	    dialog.setTitle(title);
	    dialog.setMessage(mesg);
	    // A null callback falls back to _defaultCallBack, so the single button always at least
	    // dismisses the dialog.
	    if (negCallBack != null) {
	        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, 
	                buttonTitle, negCallBack);
	    } else {
	        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, 
	                buttonTitle, _defaultCallBack);
	    }
	  }
	  	  
	    public void prepareInfoDialog(String title, String mesg, 
	            DialogInterface.OnClickListener negCallBack) {
	        // Same as prepareCustomInfoDialog with the localized "ok" string as the button label.
	        prepareCustomInfoDialog(title, mesg, negCallBack, ViewUtil.getString(this, R.string.ok));
	    }
	  
	  /**
	   * Built once and cached: an indeterminate progress dialog that the back key cannot dismiss,
	   * leaving its Cancel button as the only way out.
	   */
	  public CancellableProgressDialog getCancellableProgressDialog() {
	    if (_cancellableProgressDialog == null) {
	        _cancellableProgressDialog = new CancellableProgressDialog(this);
	        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
	                // The Cancellable is read when the click happens, not when the listener is
	                // created, so each prepareCancellableDialog call can supply a new task without
	                // rebuilding the dialog.
	                Cancellable cancellable = _cancellableProgressDialog.getCancellable();
	                if (cancellable != null) {
	                    cancellable.cancel();
	                }
	                try {
	                    ActivityWithBuiltInDialogs.this.dismissDialog(CANCEL_DIALOG);
	                } catch (Exception e) {
	                    
	                }
	              }
	        };
	        _cancellableProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, 
	                "Cancel", listener);
	        _cancellableProgressDialog.setIndeterminate(true);
	        _cancellableProgressDialog.setCancelable(false);
	    }
	    return _cancellableProgressDialog;
	}

	  /**
	   * Points the cancel button at the given task; passing null means Cancel only closes the
	   * dialog.
	   */
	  public void prepareCancellableDialog(String title, String mesg, Cancellable cancellable) {
	    CancellableProgressDialog cpd = getCancellableProgressDialog();
	    cpd.setTitle(title);
	    cpd.setMessage(mesg);
	    cpd.setCancellable(cancellable);
	}

	/**
	 * Each case returns the same cached instance that the matching prepare method filled in,
	 * creating it first if needed; the custom-view cases return null when nothing was prepared for
	 * them.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch(id) {
		case CANCEL_DIALOG:
			dialog = getCancellableProgressDialog();
			break;
		case INFO_DIALOG:
			dialog = getInfoDialog();
			break;
		case ASK_DIALOG:
			dialog = getAskDialog();
			break;
		case NON_CANCELLABLE_DIALOG:
			dialog = getNonCancellableProgressDialog();
			break;
		case TEXT_INPUT_DIALOG:
			dialog = getTextInputDialog();
			break;
		case PICK_CHOICES_DIALOG:
			dialog = getPickChoicesDialog();
			break;
		case POI_INFO_DIALOG:
			dialog = getPoiInfoDialog();
			break;
		case ACTIONS_LIST_DIALOG:
			dialog = getActionsListDialog();
			break;
		case THREE_BUTTON_DIALOG:
			dialog = getThreeButtonDialog();
			break;
		case FILE_DIALOG:
			dialog = getFileDialog();
			break;
		case WEBVIEW_DIALOG:
			dialog = getWebViewDialog();
			break;
		case CUSTOM_VIEW_DIALOG_1:
			dialog = getCustomViewDialog(CUSTOM_VIEW_DIALOG_1);
			break;
		case CUSTOM_VIEW_DIALOG_2:
			dialog = getCustomViewDialog(CUSTOM_VIEW_DIALOG_2);
			break;
		default:
			dialog = null;
			break;	
		}
		return dialog;
	}
	
	 /**
	  * Nulling the cached field and then calling removeDialog makes the next prepare and
	  * showDialog build a new instance, not the one the framework has forgotten.
	  */
	 public void removeManagedDialog(int id) {
	    	switch(id) {
			case CANCEL_DIALOG:
				_cancellableProgressDialog = null;
				break;
			case INFO_DIALOG:
				_infoDialog = null;
				break;
			case ASK_DIALOG:
				_askDialog = null;
				break;
			case NON_CANCELLABLE_DIALOG:
				_nonCancellableProgressDialog = null;
				break;
			case TEXT_INPUT_DIALOG:
				_textInputDialog = null;
				break;
			case PICK_CHOICES_DIALOG:
				_pickOptionDialog = null;
				break;
			case POI_INFO_DIALOG:
				_poiInfoDialog = null;
				break;
			case ACTIONS_LIST_DIALOG:
				_actionsListDialog = null;
				// The list view and the remembered action array go too, so the next
				// prepareActionsListDialog sees a different array and attaches a fresh adapter to
				// the new ListView.
				_actionsListView = null;
				_lastActions = null;
				break;
			case THREE_BUTTON_DIALOG:
				_threeButtonDialog = null;
				break;
			case FILE_DIALOG:
	    	 // The builder owns the file dialog's content view, so it is dropped with the dialog
	    	 // and rebuilt on the next prepareFileDialog call.
	    	 _fileDialogBuilder = null;
	    	 _fileDialog = null;
				break;
			case WEBVIEW_DIALOG:
				_webViewDialog = null;
				break;
			case CUSTOM_VIEW_DIALOG_1:
				_customViewDialog_1 = null;
				break;
			case CUSTOM_VIEW_DIALOG_2:
				_customViewDialog_2 = null;
				break;
			default:
				break;
				
			}
	    	 super.removeDialog(id);
	     }
	 
	 /**
	  * Each removal is wrapped on its own, so a failure for one ID does not stop the IDs after it
	  * from being removed.
	  */
	 public void removeAllManagedDialogs() {
		 try {
			  removeManagedDialog(INFO_DIALOG);
	         } catch (Exception e) {
	             
	         }
	         try {
	             removeManagedDialog(CANCEL_DIALOG);
	         } catch (Exception e) {
	             
	         }         
	         try {
	             removeManagedDialog(ASK_DIALOG);
	         } catch (Exception e) {
	             
	         }
	         try {
	             removeManagedDialog(NON_CANCELLABLE_DIALOG);
	         } catch (Exception e) {
	             
	         }
	         try {
	              removeManagedDialog(TEXT_INPUT_DIALOG);
	         } catch (Exception e) {
	             
	         }         
	         try {
	            removeManagedDialog(PICK_CHOICES_DIALOG);
	         } catch (Exception e) {
	             
	         }
	         try {
		            removeManagedDialog(POI_INFO_DIALOG);
		            } catch (Exception e) {
		             
		            }
		     try {
		            removeManagedDialog(ACTIONS_LIST_DIALOG);
		     } catch (Exception e) {
		             
		     }
		     try {
		            removeManagedDialog(THREE_BUTTON_DIALOG);
		     } catch (Exception e) {
		            
	         } 
		     try {
			            removeManagedDialog(FILE_DIALOG);
			     } catch (Exception e) {
				            
			      } 
		     try {
		            removeManagedDialog(WEBVIEW_DIALOG);
		     } catch (Exception e) {
			            
		      } 
		     try {
		            removeManagedDialog(CUSTOM_VIEW_DIALOG_1);
		     } catch (Exception e) {
		            
	         } 
		     try {
		            removeManagedDialog(CUSTOM_VIEW_DIALOG_2);
		     } catch (Exception e) {
		            
	         } 
	 }
	  	  
	    /**
	     * Both default buttons only dismiss; prepareCustomAskDialog replaces their labels and
	     * listeners on the built dialog.
	     */
	    private AlertDialog getAskDialog() {
	    	if (_askDialog == null) {
	    	    AlertDialog.Builder alert =
	    	            new AlertDialog.Builder(ActivityWithBuiltInDialogs.this);
	    	    alert.setCancelable(true);
	    	    alert.setPositiveButton("Yes", _defaultAskCallBack);
	    	    alert.setNegativeButton("No", _defaultAskCallBack);
	    	    _askDialog = alert.create();
	    	}
	    	return _askDialog;
	    }
	
	  /**
	   * A null callback for either button falls back to _defaultAskCallBack, so an unhandled
	   * button still closes the dialog; a supplied callback has to dismiss the dialog itself if
	   * that is wanted.
	   */
	  public void prepareCustomAskDialog(String title, String mesg, String yesButtonTitle, 
			    String noButtonTitle, DialogInterface.OnClickListener yesCallBack, 
			    DialogInterface.OnClickListener noCallBack) {
			AlertDialog dialog = getAskDialog();
			dialog.setTitle(title);
			dialog.setMessage(mesg);
			if (noCallBack != null) {
			    dialog.setButton(DialogInterface.BUTTON_NEGATIVE, 
			            noButtonTitle, noCallBack);
			} else {
			    dialog.setButton(DialogInterface.BUTTON_NEGATIVE, 
			            noButtonTitle, _defaultAskCallBack);
			}
			if (yesCallBack != null) {
			    dialog.setButton(DialogInterface.BUTTON_POSITIVE, 
			            yesButtonTitle, yesCallBack);
			} else {
			    dialog.setButton(DialogInterface.BUTTON_POSITIVE, 
			            yesButtonTitle, _defaultAskCallBack);
			}
			  
			}
	  
	    /**
	     * Same as prepareCustomAskDialog with the fixed labels "Yes" and "No".
	     */
	    public void prepareAskDialog(String title, String mesg, 
	            DialogInterface.OnClickListener yesCallBack, 
	            DialogInterface.OnClickListener noCallBack) {
	        prepareCustomAskDialog(title, mesg, "Yes", "No", yesCallBack, noCallBack);
	    }
	  
	    /**
	     * Indeterminate progress dialog with no buttons that the back key cannot dismiss, so the
	     * code that showed it has to close it.
	     */
	    ProgressDialog getNonCancellableProgressDialog() {
	    if (_nonCancellableProgressDialog == null) {
	        _nonCancellableProgressDialog = new ProgressDialog(this);
	        _nonCancellableProgressDialog.setIndeterminate(true);
	        _nonCancellableProgressDialog.setCancelable(false);
	    }
	    return _nonCancellableProgressDialog;
	}

	public void prepareNonCancellableProgressDialog(String title, String mesg) {
	    ProgressDialog pd = getNonCancellableProgressDialog();
	    pd.setTitle(title);
	    pd.setMessage(mesg);
	}
	
	  /**
	   * The title and message set on the builder are only starting values that each prepare call
	   * replaces; the buttons live in the inflated key_input_screen layout, not on the dialog.
	   */
	  private AlertDialog getTextInputDialog() {
	        if (_textInputDialog == null) {
	            AlertDialog.Builder alert =
	                    new AlertDialog.Builder(ActivityWithBuiltInDialogs.this);
	            alert.setTitle("blah");
	            alert.setMessage("foo");
	            alert.setCancelable(false);
	            LayoutInflater inflater = getLayoutInflater();
	            
	            // _ourView is kept so the prepare method can reach the input field and buttons of
	            // this layout.
	            _ourView =
	                    inflater.inflate(R.layout.key_input_screen, null);
	            alert.setView(_ourView);
	            _textInputDialog = alert.create();
	        }
	        return _textInputDialog;
	    }
	 
	  /**
	   * Rewires the cached text-input dialog on every call, replacing the click listener of all
	   * three layout buttons, so listeners from an earlier call never linger.
	   */
	  public void prepareCustomTextInputDialog(int numButtons, String button1Title,
				String button2Title, String button3Title, String title,
			String mesg, String initialText, final TextInputListener okCallBack, 
	            final TextInputListener cancelCallBack, final TextInputListener thirdButtonCallBack) {
	        AlertDialog dlg = getTextInputDialog();
	        dlg.setTitle(title);
		    dlg.setMessage(mesg);
	        final EditText input =
	                (EditText) _ourView.findViewById(R.id.inputKey);
	        Button okButton =
	                (Button) _ourView.findViewById(R.id.button1);
	        
	        okButton.setText(button1Title);
	        
	        Button cancelButton =
	                (Button) _ourView.findViewById(R.id.button2);
	        cancelButton.setText(button2Title);
	        
	        Button thirdButton =
	                (Button) _ourView.findViewById(R.id.button3);
	        // Only a count above 2 shows the third button; with 2 it is GONE and its label and
	        // listener cannot be reached.
	        if (numButtons > 2) {
	        	if (thirdButton.getVisibility() != View.VISIBLE) {
	            	thirdButton.setVisibility(View.VISIBLE);
	            }
	        	thirdButton.setText(button3Title);
	        } else {
	        	if (thirdButton.getVisibility() != View.GONE) {
	            	thirdButton.setVisibility(View.GONE);
	            }
	        }

	        // A null initialText leaves whatever the field held from an earlier use of this cached
	        // dialog.
	        if (initialText != null) {
	            input.setText(initialText);
	        }
	        if (okCallBack != null) {
	            okButton.setOnClickListener(new View.OnClickListener() {
	                public void onClick(View v) {
	                  String value = input.getText().toString();
	                  value = value.trim();
	                  // The value is trimmed, so "  abc " arrives as "abc"; the dialog stays open,
	                  // and the listener has to dismiss TEXT_INPUT_DIALOG itself.
	                  okCallBack.onTextEntered(value);
	                }
	              });
	        } else {
	            okButton.setOnClickListener(new View.OnClickListener() {
	                public void onClick(View v) {
	                  try {
	                      // Without a callback the button only closes the dialog.
	                      ActivityWithBuiltInDialogs.this.dismissDialog(TEXT_INPUT_DIALOG);
	                  } catch (Exception e) {
	                      
	                  }
	                }
	              });
	        }
	        // The cancel callback also receives the trimmed text, so it can tell what the user had
	        // typed.
	        if (cancelCallBack != null) {
	            cancelButton.setOnClickListener(new View.OnClickListener() {
	                public void onClick(View v) {
	                  String value = input.getText().toString();
	                  value = value.trim();
	                  cancelCallBack.onTextEntered(value);
	                }
	              });
	        } else {
	            cancelButton.setOnClickListener(new View.OnClickListener() {
	                public void onClick(View v) {
	                  try {
	                      ActivityWithBuiltInDialogs.this.dismissDialog(TEXT_INPUT_DIALOG);
	                  } catch (Exception e) {
	                      
	                  }
	                }
	              });
	        }
	        if (thirdButtonCallBack != null) {
	            thirdButton.setOnClickListener(new View.OnClickListener() {
	                public void onClick(View v) {
	                  String value = input.getText().toString();
	                  value = value.trim();
	                  thirdButtonCallBack.onTextEntered(value);
	                }
	              });
	        } else {
	        	thirdButton.setOnClickListener(new View.OnClickListener() {
	                public void onClick(View v) {
	                  try {
	                      ActivityWithBuiltInDialogs.this.dismissDialog(TEXT_INPUT_DIALOG);
	                  } catch (Exception e) {
	                      
	                  }
	                }
	              });
	        }
	        
	  }
	  
	  public void prepareTextInputDialog(String title, String mesg, String initialText,
				final TextInputListener okCallBack, final TextInputListener cancelCallBack) {
		  
		 // Passes numButtons 2, so the "delete" label is set on a hidden third button and that
		 // button is never shown.
		 prepareCustomTextInputDialog(2, 
				 	ViewUtil.getString(this, R.string.ok),
					ViewUtil.getString(this, R.string.cancel),
					ViewUtil.getString(this, R.string.delete), 
					title, mesg, initialText, okCallBack, cancelCallBack, null);
  }
	  
	  /**
	   * The list and its two buttons come from the pick_choices layout and are found through
	   * _pickOptionView in prepareChoicesDialog.
	   */
	  private AlertDialog getPickChoicesDialog() {
		  
	        if (_pickOptionDialog == null) {
	            AlertDialog.Builder alert =
	                    new AlertDialog.Builder(ActivityWithBuiltInDialogs.this);
	            alert.setTitle("blah");
	            alert.setCancelable(false);
	            LayoutInflater inflater = getLayoutInflater();
	            
	            _pickOptionView =
	                    inflater.inflate(R.layout.pick_choices, null);
	            alert.setView(_pickOptionView);
	            _pickOptionDialog = alert.create();
	        }
	        return _pickOptionDialog;
	}
	  
	  //checkedChoiceIndex -1 means nothing should be picked
	  public void prepareChoicesDialog(String[] choices, 
			  String title, final ChoiceSelectedListener okCallBack, 
	          final ChoiceSelectedListener cancelCallBack, int checkedChoiceIndex) {	  
		  
		  // A checkedChoiceIndex of -1 leaves every row unchecked; otherwise that row starts
		  // checked.
		  AlertDialog dialog = getPickChoicesDialog();
		  dialog.setTitle(title);
		  Button okButton =
	                (Button) _pickOptionView.findViewById(R.id.button1);
	        Button cancelButton =
	                (Button) _pickOptionView.findViewById(R.id.button2);
		final ListView listView =
	                (ListView) _pickOptionView.findViewById(R.id.list);
		 // Single-choice mode gives the list at most one checked row, which the OK handler reads
		 // back.
		 listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
	     listView.setItemsCanFocus(false);
	     // The array is compared by reference, so a new array instance, even with the same
	     // strings, always gets a fresh adapter, and the checked index is applied only then.
	     if (choices != lastChoices) {
	          ListAdapter adapter = new ArrayAdapter<String>(this,
	                android.R.layout.simple_list_item_single_choice, choices);
	           listView.setAdapter(adapter);
	            if (checkedChoiceIndex != -1) {
	                listView.setItemChecked(checkedChoiceIndex, true);
	            }
	      }
	     if (okCallBack != null) {
	            okButton.setOnClickListener(new View.OnClickListener() {
	                public void onClick(View v) {
	                	// getCheckedItemPosition returns ListView.INVALID_POSITION (-1) when no
	                	// row is checked, so okCallBack must handle -1; the dialog is not
	                	// dismissed here.
	                	int selid = listView.getCheckedItemPosition();
	                	okCallBack.onSelected(selid);
	                }
	              });
	        } else {
	            okButton.setOnClickListener(new View.OnClickListener() {
	                public void onClick(View v) {
	                    try {
	                        ActivityWithBuiltInDialogs.this.dismissDialog(PICK_CHOICES_DIALOG);
	                    } catch (Exception e) {
	                        
	                    }
	                }
	              });
	        }
	        if (cancelCallBack != null) {
	            cancelButton.setOnClickListener(new View.OnClickListener() {
	                public void onClick(View v) {
	                    int selid = listView.getSelectedItemPosition();
		                	cancelCallBack.onSelected(selid);
	                }
	              });
	        } else {
	            cancelButton.setOnClickListener(new View.OnClickListener() {
	                public void onClick(View v) {
	                    try {
	                        ActivityWithBuiltInDialogs.this.dismissDialog(PICK_CHOICES_DIALOG);
	                    } catch (Exception e) {
	                        
	                    }
	                }
	              });
	        }
	  }
	  
	  /**
	   * The content view comes from PoiInfoEntryViewBuilder, which is kept so the prepare methods
	   * can switch its mode and read typed coordinates.
	   */
	  AlertDialog getPoiInfoDialog() {
	        if (_poiInfoDialog == null) {
	            AlertDialog.Builder alert =
	                    new AlertDialog.Builder(ActivityWithBuiltInDialogs.this);
	            alert.setTitle("Poi Info");
	            alert.setCancelable(false);
	            
	            _poiInfoViewBuilder = new PoiInfoEntryViewBuilder(ActivityWithBuiltInDialogs.this);
	            _poiInfoView =
	              _poiInfoViewBuilder.getView();
	                         
	            alert.setView(_poiInfoView);
	            _poiInfoDialog = alert.create();
	        }
	        return _poiInfoDialog;
	    }
	  
	  public void preparePoiInfoDialog(String helpMessage, String name, float latitude,
				float longitude, float altitude, String leftButtonString, 
				String rightButtonString, final PoiInfoDialogOkListener leftButtonListener) {
		  // The float overload stores the given coordinates, and the left button later reports
		  // exactly these values.
		  _latitude = latitude;
		  _longitude = longitude;
		  _altitude = altitude;
		  // Called for its side effect: it makes sure _poiInfoViewBuilder and _poiInfoView exist
		  // before they are used below.
		  getPoiInfoDialog();
		  _poiInfoViewBuilder.setUpAutoFilledMode(helpMessage, name, latitude, longitude,
				altitude);
		  final EditText nameField =
	                (EditText) _poiInfoView.findViewById(R.id.name);
		  final Button leftButton =
	                (Button) _poiInfoView.findViewById(R.id.save);
		  leftButton.setText(leftButtonString);
		  
		  Button rightButton =
	                (Button) _poiInfoView.findViewById(R.id.cancel);
		  rightButton.setText(rightButtonString);
		  rightButton.setOnClickListener(new View.OnClickListener() {
			  public void onClick(View v) {
                  try {
                      ActivityWithBuiltInDialogs.this.dismissDialog(POI_INFO_DIALOG);
                  } catch (Exception e) {
                      
                  }
				 
				}
	              });
		  if (leftButtonListener != null) {
	            	leftButton.setOnClickListener(new View.OnClickListener() {
		                public void onClick(View v) {
		                  String name = nameField.getText().toString();
		                  // Reads the shared fields at click time together with the name currently
		                  // typed; the dialog stays open unless the listener closes it.
		                  leftButtonListener.leftButtonClicked(_latitude, _longitude, _altitude, name);
		                }
		              });
		        } else {
		            leftButton.setOnClickListener(new View.OnClickListener() {
		                public void onClick(View v) {
		                  try {
		                      ActivityWithBuiltInDialogs.this.dismissDialog(POI_INFO_DIALOG);
		                  } catch (Exception e) {
		                      
		                  }
		                }
		              });
		        }
		  }    

	public void preparePoiInfoDialog(String helpMessage, String name,
			String latitude, String longitude, String altitude,
			String leftButtonString, String rightButtonString,
			final PoiInfoDialogOkListener leftButtonListener, boolean autoFilledLatlons) {
		// This overload takes the coordinates as strings and resets the shared floats to NaN, so
		// in auto-filled mode the click reports whatever the fields hold at that moment.
		_latitude = Float.NaN;
        _longitude = Float.NaN;
        _altitude = Float.NaN;
		getPoiInfoDialog();
		// The flag picks between showing the given coordinates and letting the user type them in.
		if (autoFilledLatlons) {
			  _poiInfoViewBuilder.setUpAutoFilledMode(helpMessage, name, latitude, longitude,
						altitude);
		}
		else {
			_poiInfoViewBuilder.setUpManualEnteredMode(helpMessage);
		}
		  final EditText nameField =
	                (EditText) _poiInfoView.findViewById(R.id.name);
		  final Button leftButton =
	                (Button) _poiInfoView.findViewById(R.id.save);
		  leftButton.setText(leftButtonString);
		  
		  Button rightButton =
	                (Button) _poiInfoView.findViewById(R.id.cancel);
		  rightButton.setText(rightButtonString);
		  rightButton.setOnClickListener(new View.OnClickListener() {
			  public void onClick(View v) {
                  try {
                      ActivityWithBuiltInDialogs.this.dismissDialog(POI_INFO_DIALOG);
                  } catch (Exception e) {
                      
                  }
				 
				}
	              });
		  if (leftButtonListener != null) {
			  if (autoFilledLatlons) {
				  leftButton.setOnClickListener(new View.OnClickListener() {
		                public void onClick(View v) {
		                  String name = nameField.getText().toString();
		                  // Reports the shared _latitude, _longitude and _altitude as they stand
		                  // when the click happens.
		                  leftButtonListener.leftButtonClicked(_latitude, _longitude, _altitude, name);
		                }
		              });
			  }
			  else {
				  leftButton.setOnClickListener(new View.OnClickListener() {
		                public void onClick(View v) {
		                  //only report the point once the entered lat/long could be read
		                  boolean succ = _poiInfoViewBuilder.readInputLatLong();
		                  if (succ) {
		                	  String name = nameField.getText().toString();
		                	  float lat = _poiInfoViewBuilder.getLatitude();
		              		  float lon = _poiInfoViewBuilder.getLongitude();
		                	  // Manually entered points carry no altitude, so NaN is passed for
		                	  // it.
		                	  leftButtonListener.leftButtonClicked(lat, lon, 
		                			 Float.NaN, name);
		                  }
		               }
		              });
			  }
		            
		            
		        } else {
		            leftButton.setOnClickListener(new View.OnClickListener() {
		                public void onClick(View v) {
		                  try {
		                      ActivityWithBuiltInDialogs.this.dismissDialog(POI_INFO_DIALOG);
		                  } catch (Exception e) {
		                      
		                  }
		                }
		              });
		        }		
	}

	/**
	 * The content is a plain ListView created in code; prepareActionsListDialog gives it its
	 * adapter and item listener.
	 */
	private AlertDialog getActionsListDialog() {
	        if (_actionsListDialog == null) {
	            AlertDialog.Builder alert =
	                    new AlertDialog.Builder(ActivityWithBuiltInDialogs.this);
	            alert.setTitle("");
	            alert.setCancelable(true);
	            
	            _actionsListView = new ListView(this);
	            alert.setView(_actionsListView);
	            _actionsListDialog = alert.create();
	           
	        }
	        return _actionsListDialog;
	  }

	/**
	 * The dialog has no buttons and can be cancelled, so picking a row or pressing back are the
	 * only ways to close it; the item listener must dismiss the dialog itself if needed.
	 */
	public void prepareActionsListDialog(String[] actions,
			String title, AdapterView.OnItemClickListener listener) {
		
		AlertDialog dialog = getActionsListDialog();
	    dialog.setTitle(title);
	    // Reference comparison: passing the same array again keeps the old adapter and the old
	    // item listener, even if a different listener is given.
	    if (actions != _lastActions) {
	    	_lastActions = actions;
	    	ListAdapter adapter = new ArrayAdapter<String>(this,
                		android.R.layout.simple_list_item_1, actions);
	    	_actionsListView.setAdapter(adapter);
        	_actionsListView.setOnItemClickListener(listener);
	      }
	 }
	
	/**
	 * The back key cannot dismiss it, so one of its three buttons has to be pressed; each default
	 * only dismisses THREE_BUTTON_DIALOG.
	 */
	private AlertDialog getThreeButtonDialog() {
		if (_threeButtonDialog == null) {
    	    AlertDialog.Builder alert =
    	            new AlertDialog.Builder(ActivityWithBuiltInDialogs.this);
    	    alert.setCancelable(false);
    	    alert.setPositiveButton("Yes", _defaultThreeButtonCallback);
    	    alert.setNegativeButton("No", _defaultThreeButtonCallback);
    	    alert.setNeutralButton("Cancel", _defaultThreeButtonCallback);
    	    _threeButtonDialog = alert.create();
    	}
    	return _threeButtonDialog;
	}

	/**
	 * Each null callback falls back to _defaultThreeButtonCallback for that button, while the
	 * labels are always replaced.
	 */
	void prepareThreeButtonDialog(String title, String mesg,
			String yesButtonMesg, String negativeButtonMesg,
			String neutralButtonMesg,
			DialogInterface.OnClickListener yesCallBack, 
            DialogInterface.OnClickListener noCallBack,
            DialogInterface.OnClickListener neutralCallback) {
		
		AlertDialog dialog = getThreeButtonDialog();
		dialog.setTitle(title);
	    dialog.setMessage(mesg);
	    if (noCallBack != null) {
	        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, 
	                negativeButtonMesg, noCallBack);
	    } else {
	        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, 
	        		negativeButtonMesg, _defaultThreeButtonCallback);
	    }
	    if (yesCallBack != null) {
	        dialog.setButton(DialogInterface.BUTTON_POSITIVE, 
	                yesButtonMesg, yesCallBack);
	    } else {
	        dialog.setButton(DialogInterface.BUTTON_POSITIVE, 
	                yesButtonMesg, _defaultThreeButtonCallback);
	    }
	    if (neutralCallback != null) {
	    	 dialog.setButton(DialogInterface.BUTTON_NEUTRAL, 
		                neutralButtonMesg, neutralCallback);
	    }
	    else {
	    	dialog.setButton(DialogInterface.BUTTON_NEUTRAL, 
	                neutralButtonMesg, _defaultThreeButtonCallback);
	    }
	    
	}

	  @Override
		protected void onPause() {
			// The rating helper is told about the pause before the dialogs are removed.
			if(_apiRater != null) {
				_apiRater.OnActivityPause();
			}
			// Dropping all dialogs here means a dialog that was showing is not restored when the
			// activity resumes; callers must prepare and show it again.
			removeAllManagedDialogs();
		  super.onPause();
		}
		
	  @Override
	  protected void onSaveInstanceState(Bundle outState) {
		  // Does the same work as onPause because on some platform versions this callback can run
		  // before onPause, so dialogs are removed before the framework saves its managed-dialog
		  // state.
		  if(_apiRater != null) {
				_apiRater.OnActivityPause();
			}
		  removeAllManagedDialogs();
		  super.onSaveInstanceState(outState);
	  }
	
	  public static String getExpiryMessage(short type) {
	       // Stays empty for any type other than the two expiry codes.
	       String s = "";
	       if (type == SOFTWARE_EXPIRED) {
	           RestUrls ru = RestUrls.getInstance();
	           s = "Your season pass has expired.  We have to disable certain features to meet our licensing obligations. For details/renewal, please click Details or visit " + ru.getRenewUrl() ;
	       } else if (type == MAP_EXPIRED) {
	           RestUrls ru = RestUrls.getInstance();
	           s = "Your chart has expired. If you have purchased map/chart upgrade, simply re-download the chart. We have to disable certain features to meet our licensing obligations. For details/renewal, please click Details or visit " + ru.getRenewUrl();
	       }
	       return s;
	   }
	  
	  public void showLicenseExpiredDialog(short type) {
		  String title = "";
		  // Every type except MAP_EXPIRED gets the license title, while the message for an unknown
		  // type is empty.
		  if (type == MAP_EXPIRED) {
		      title = "Old / Expired Chart";
		  } else {
		      title = "License Expired";
		  }
		  String message = getExpiryMessage(type);
		  AppType.getInAppBillingNeeded();
		  String firstButtonTitle = ViewUtil.getString(this, R.string.update);
		  // Button mapping: positive "update" runs _okClicked, negative "cancel" uses the plain
		  // dismiss default, and neutral "details" runs _detailsClicked.
		  prepareThreeButtonDialog(title, message, firstButtonTitle, 
				  ViewUtil.getString(this, R.string.cancel),
				  ViewUtil.getString(this, R.string.details),
				  _okClicked, null, _detailsClicked);
		  showDialog(THREE_BUTTON_DIALOG);
	  }

	  /**
	   * Only a neutral "Cancel" button is added here; the file list view is attached later by
	   * prepareFileDialog.
	   */
	  private AlertDialog getFileDialog() {
	 		if (_fileDialog == null) {
	 		    AlertDialog.Builder alert =
	 		            new AlertDialog.Builder(ActivityWithBuiltInDialogs.this);
	 		    alert.setTitle("Select File");
	 		    alert.setCancelable(true);
	 		    _fileDialog = alert.create();
	 		    _fileDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "Cancel", 
		                _dismissFileDialog);
	 		}
	 		return _fileDialog;
	 	}

	/**
	 * The first call after creation or removal builds the view and sets it on the dialog; later
	 * calls only point the existing builder at the new start path and callback.
	 */
	void prepareFileDialog(File startPath,
			final FileDialogBuilder.FileSelectedListener callback) {
		AlertDialog dialog = getFileDialog();
		if (_fileDialogBuilder == null) {
			_fileDialogBuilder = new FileDialogBuilder(ActivityWithBuiltInDialogs.this, 
						startPath, callback);
			View fileDialogView = _fileDialogBuilder.getView();
			dialog.setView(fileDialogView);
		}
		else {
			_fileDialogBuilder.reinit(startPath, callback);
		}
	}
	
	/**
	 * The about_info layout supplies the WebView, the OK button and a text line, which are all
	 * found through _containerWebView.
	 */
	private AlertDialog getWebViewDialog() {
  		if (_webViewDialog == null) {
  		    AlertDialog.Builder alert =
  		            new AlertDialog.Builder(ActivityWithBuiltInDialogs.this);
  		    alert.setTitle("blah");
  		    alert.setCancelable(true);
  		    LayoutInflater inflater = getLayoutInflater();
  		    _containerWebView =
  		                    inflater.inflate(R.layout.about_info, null);
  		    alert.setView(_containerWebView);
  		    
  		    _webViewDialog = alert.create();
  		    
  		}
  		return _webViewDialog;
  	}

	/**
	 * The OK button belongs to the layout, so it closes the dialog only when no callback is given;
	 * a supplied callback has to dismiss WEBVIEW_DIALOG itself.
	 */
	public void prepareWebViewDialog(String title, String sourceHtml, String textLine,
			final View.OnClickListener okCallBack) {
		AlertDialog dlg = getWebViewDialog();
		dlg.setTitle(title);
	    Button okButton =
	                (Button) _containerWebView.findViewById(R.id.okButton);
	    boolean loadSourceHtml = true;
	    if (loadSourceHtml) {
		    WebView mainWebView =
	                (WebView) _containerWebView.findViewById(R.id.about_info_text);
		    _sourceHtml = sourceHtml;
	        // loadData receives the HTML directly as the page content, declared as text/html
	        // encoded in UTF-8.
	        mainWebView.loadData(_sourceHtml, "text/html", "utf-8");
	    }
	    if (okCallBack != null) {
	        okButton.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
	            	okCallBack.onClick(v);
	            }
	          });
	    } else {
	        okButton.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
	              try {
	                  ActivityWithBuiltInDialogs.this.dismissDialog(WEBVIEW_DIALOG);
	              } catch (Exception e) {
	                  
	              }
	            }
	          });
	    }
	    // The text line under the web view is replaced on every call.
	    TextView textView =
                (TextView) _containerWebView.findViewById(R.id.textline);
        textView.setText(textLine);
	    
	}

	/**
	 * Returns null when rating prompts were not enabled in onCreate.
	 */
	public Appirater getAppirater() {
		return _apiRater;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
	}

	/**
	 * Same as the two-argument form with prompting allowed.
	 */
	public boolean significantEventForRating(int featureUsed) {
		return significantEventForRating(featureUsed, true);
	}
	
	/**
	 * Passes the event to Appirater and returns its answer; without an Appirater it returns false.
	 */
	public boolean significantEventForRating(int featureUsed, boolean canPromptForRating) {
		boolean significantEventReceived = false;
		if(_apiRater != null) {
			significantEventReceived = _apiRater.userDidSignificantEvent(canPromptForRating, featureUsed);
		}
		return significantEventReceived;
	}
	
	public void userClickedOnPermanentRatemeButton() {
		if(_apiRater != null) {
			_apiRater.userClickedOnPermanentRatemeButton();
		}
	}
	
	  /**
	   * Returns false when no Appirater exists, and otherwise returns Appirater's answer.
	   */
	  public boolean makePermanentRatingButtonVisible() {
        boolean rateButtonVisible = false;
        if (_apiRater != null) {
          rateButtonVisible = _apiRater.makePermanentRatingButtonVisible();
        }
        return rateButtonVisible;
      }
	
	
	//types -- CUSTOM_VIEW_DIALOG_1, CUSTOM_VIEW_DIALOG_2
	private AlertDialog getCustomViewDialog(int type){	
		// Returns whichever dialog prepareDialogWithCustomView last built for this ID, or null if
		// none was built or it was removed since.
		AlertDialog dialog = null;
		switch(type) {
		case CUSTOM_VIEW_DIALOG_1:
			dialog = _customViewDialog_1;
			break;
		case CUSTOM_VIEW_DIALOG_2:
			dialog = _customViewDialog_2;
			break;
		}
		return dialog;
	}
	
	/**
	 * Builds a new dialog on every call instead of reusing one; since showDialog keeps the
	 * instance it got from onCreateDialog, a new view takes effect only after the ID has been
	 * removed, and after removal this must run again before showing.
	 */
	private void prepareDialogWithCustomView(String title, View customView, boolean cancellable, int type){
		AlertDialog.Builder alert =
	            new AlertDialog.Builder(ActivityWithBuiltInDialogs.this);
	    alert.setTitle(title);
	    alert.setCancelable(cancellable);        
	    
	    alert.setView(customView);
	
	    // Any type other than the two custom-view IDs creates nothing.
	    if(type == CUSTOM_VIEW_DIALOG_1){
	    	_customViewDialog_1 = alert.create();
	    }else if(type == CUSTOM_VIEW_DIALOG_2){
	    	_customViewDialog_2 = alert.create();
	    }
	}
	
	/**
	 * Both public wrappers make the dialog cancellable by the back key; it has no buttons of its
	 * own, so any closing controls must live in the custom view.
	 */
	public void prepareDialogWithCustomView_1(String title, View customView){
		prepareDialogWithCustomView(title, customView, true,  CUSTOM_VIEW_DIALOG_1);
	}
	
	public void prepareDialogWithCustomView_2(String title, View customView){
		prepareDialogWithCustomView(title, customView, true,  CUSTOM_VIEW_DIALOG_2);
	}
	
	//INTERFACE SECTION
	  public static interface ChoiceSelectedListener{
		  /**
		   * Receives a list position, which can be -1 when nothing is checked.
		   */
		  public abstract void onSelected(int selectedItemId);
	  }   

	  public static interface TextInputListener{
	      /**
	       * Receives the input text after trimming.
	       */
	      public abstract void onTextEntered(String value);
	  }
	
	  public static interface PoiInfoDialogOkListener {
		    /**
		     * Altitude is NaN when the point was typed in by hand, and the coordinates can be NaN
		     * when they come from the string overload in auto-filled mode.
		     */
		    void leftButtonClicked(float latitude, float longitude, float altitude, 
		    		String name);
		  }
	  
		/**
		 * Used by default for the info dialog's button: it only dismisses INFO_DIALOG and ignores
		 * any failure to do so.
		 */
		public class DefaultCallBack implements DialogInterface.OnClickListener {
		    public void onClick(DialogInterface dialog, int whichButton) {
		        try {
		            ActivityWithBuiltInDialogs.this.dismissDialog(INFO_DIALOG);
		        } catch (Exception e) {
		            
		        }
		      }
		}
}

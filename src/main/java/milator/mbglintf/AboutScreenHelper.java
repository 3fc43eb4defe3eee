package milator.mbglintf;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import milator.storage.AppType;
import milator.storage.RestUrls;
import milator.view.ActivityWithBuiltInDialogs;

class AboutScreenHelper{
    private ActivityWithBuiltInDialogs _activity=null;

    private static final String COPYRIGHT_SIGN="©";

    AboutScreenHelper(ActivityWithBuiltInDialogs activity){
        _activity=activity;
    }
    
    /**
     * Builds the dialog title. For an app named "Maps" at version "2.1" it returns "Maps (v2.1)",
     * and with an unreadable version it yields "Maps (v)".
     */
    private String getAboutTitle(){
        StringBuffer buff=new StringBuffer();
        String version=getVersionName();
        String appName=getAppName();
        RestUrls.getInstance();
        buff.append(appName + " (v"+version+")");
        return buff.toString();
    }
    
    void aboutAction() {
        String title=getAboutTitle();
        String sourceHtml = 
                "<table><tr><td><b>Help/Tips</a></td></tr>"+
                "<tr<td><ul>" +
                " <li>Start by adding your favorite charts via <b>'Add Maps+'</b></li><br>" +
                "<li>For demo videos/help/FAQs visit <a href=\"http://www.mapsite.example\">Map Site (mapsite dot example) </a></li><br>" +
                "<li>Open the chart and press <b>menu button</b> to access all features</li> <br>" +
                "<li>For support email us at <b>support AT mapsite dot example</b>.</a></li><br>" +
                " <li>Select <b>'Help/About Us'</b> to view this message any time.</li><br>" +
                " </ul></td></tr></table>";
          // Content is set on the activity first, then the dialog is requested by its numeric id.
          _activity.prepareWebViewDialog(
                              title, 
                              sourceHtml, 
                              getCopyRightMessage(),
                              null);
          _activity.showDialog(10);
    } 
    
    /**
     * Reads the versionName of this app's own package, where flag 0 asks for no extra package
     * details. Any exception, including an unknown package name, leaves the empty string as the
     * result.
     */
    private String getVersionName()
    {
        String versionName = "";
        try
        {
        	PackageManager manager = _activity.getPackageManager();
        	String pkgName = _activity.getPackageName();
        
        	PackageInfo info = manager.getPackageInfo(pkgName, 0);
        	versionName = info.versionName;
        }
        catch(Exception e)
		{
		}
		return versionName;
    }
    
    private String getAppName()
    {
        return AppType.getAppName();
    }
    
    /**
     * Joins the app name, the version, and the support email and website from the RestUrls
     * singleton into one plain-text support line.
     */
    private String getAboutMessage(){
        StringBuffer buff=new StringBuffer();
        
        String version=getVersionName();
        String appName=getAppName();
        
        RestUrls ru = RestUrls.getInstance();
        
        buff.append(appName + " Version " + version+":");
        String email=ru.getSupportEmail();
        String website=ru.getWebsite();
        buff.append("For technical support, please email " + email + " or"
                + " visit " + website + ".");
        
        return buff.toString();				
    }
    
    private String getCopyRightMessage()
    {
        String str = "Copyright " + COPYRIGHT_SIGN + " 2009 Example Co. All Rights Reserved."
        + " This product has been derived in part from material from 3rd Parties."
        + " For detailed copyright notices and acknowledgements of 3rd parties,"
        + " please visit http://www.mapsite.example/main/tos";
        return str;
    }
}

/*
 * Asks a yes/no question through the host activity's shared ask dialog (id 2); on yes, it opens
 * the stored URL with an ACTION_VIEW intent.
 */
package milator.view;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

class AskAndLaunchBrowser {
    private ActivityWithBuiltInDialogs _activity;
    private String _title;
    private String _message;
    private String _url;

    public AskAndLaunchBrowser( ActivityWithBuiltInDialogs activity, String title, String message, String url) {
        _activity = activity;
        _title = title;
        _message = message;
        _url = url;
    }

    public void execute() {
        // The dialog is prepared before showDialog so it shows this title and message. The null
        // no-callback means "no" only closes it.
        _activity.prepareAskDialog(_title, _message, _yesClickedCallback, null);
        _activity.showDialog(2);
    }

    private DialogInterface.OnClickListener _yesClickedCallback =
        new DialogInterface.OnClickListener() {
            public void onClick( DialogInterface dialog, int whichButton) {
                // A failure to dismiss is ignored so the launch still runs. A launch failure, such
                // as no app able to handle the URL, is swallowed without a message.
                try {
                    _activity.dismissDialog(2);
                }
                catch (Exception ex) {

                }
                try {
                    Intent myIntent = new Intent( Intent.ACTION_VIEW, Uri.parse(_url));
                    _activity.startActivity(myIntent);
                }
                catch (Exception ex) {
                }
            }
    };
}

/*
 * Starts PeriodicNotifService for any broadcast it receives, tagged with bootup mode. That run
 * shows no notification and only schedules the next alarm when it is destroyed.
 */
package milator.periodicnotifs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AutoStart  extends BroadcastReceiver{
    @Override
    public void onReceive(Context context, Intent intent) {
       Intent pushIntent = new Intent(context, PeriodicNotifService.class);
       pushIntent.putExtra(PeriodicNotifService.MODE,  PeriodicNotifService.BOOTUP_MODE);
       context.startService(pushIntent);
    }
}

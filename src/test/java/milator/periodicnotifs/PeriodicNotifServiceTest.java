/*
 * Follows PeriodicNotifService from a boot broadcast through a chain of runs. Each run is started
 * by the intent saved in the alarm the previous run set. run() builds and starts the service for
 * one intent, checks that it stopped itself, checks the next alarm is a few hours away, and
 * returns that alarm's intent. Notifications are counted after each run: none at boot or while
 * unpaid, one when a year-long subscription nears its end, none on the run after that. The posted
 * notification's intent then opens HelloActivity, which shows the same offer.
 */
package milator.periodicnotifs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import java.util.List;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import backend.BackendRule;
import milator.AppDriver;
import milator.mbglintf.HelloActivity;
import milator.subscriptions.SubscrDb;

/** Background: boot starts the periodic service; it posts what the subscriptions ask for and re-arms its alarm. */
@RunWith(RobolectricTestRunner.class)
public class PeriodicNotifServiceTest {

	@Rule
	public BackendRule backend = new BackendRule();

	private final Application _app = RuntimeEnvironment.getApplication();
	private final NotificationManager _notifs = (NotificationManager) _app.getSystemService(Context.NOTIFICATION_SERVICE);

	@After
	public void unpaidAgain() {
		SubscrDb.getInstance().clearSubs();
	}

	@Test
	public void bootStartsItAndEachRunPostsWhatTheSubscriptionsAskForAndRearms() throws Exception {
		_app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// Lets the broadcast be delivered so that the receiver's service start is recorded.
		AppDriver.idle();
		Intent boot = shadowOf(_app).getNextStartedService();
		assertEquals(PeriodicNotifService.class.getName(), boot.getComponent().getClassName());
		// The boot start carries mode "bootup", and run hands that intent to the service
		// unchanged.
		assertEquals("bootup", boot.getStringExtra("mode"));

		Intent alarm = run(boot); // at boot: nothing shown, the alarm set
		assertEquals(0, _notifs.getActiveNotifications().length);
		alarm = run(alarm); // unpaid: nothing to say
		assertEquals(0, _notifs.getActiveNotifications().length);

		// a year's chart subscription, bought 360 days ago
		SubscrDb.getInstance().addSubscriptionToDb("marine_us", System.currentTimeMillis() - 360L * 86400000L, 365 * 86400);
		// With 360 of 365 days used, this run posts the renewal offer.
		alarm = run(alarm);
		List<Notification> posted = shadowOf(_notifs).getAllNotifications();
		assertEquals(1, posted.size());
		assertEquals("Updates for next year.", shadowOf(posted.get(0)).getContentTitle());
		// The total stays at 1, so the earlier offer is not posted again.
		run(alarm); // the next run within 30 days stays quiet
		assertEquals(1, shadowOf(_notifs).getAllNotifications().size());

		// tapping it opens the map, which offers the updates
		Intent tap = shadowOf(posted.get(0).contentIntent).getSavedIntent();
		// The notification's saved intent is passed to buildActivity, as a tap would deliver it.
		Activity map = Robolectric.buildActivity(HelloActivity.class, tap).setup().get();
		AppDriver.idle();
		// The map's latest dialog must carry the same title text as the notification.
		assertTrue(AppDriver.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Updates for next year."));
		map.finish();
	}

	/** Runs the service for this start as Android would, and gives the start its alarm asks for next. */
	private Intent run(Intent start) {
		// startCommand(0, 1) passes flags 0 and start id 1 for this single start.
		PeriodicNotifService service = Robolectric.buildService(PeriodicNotifService.class, start).create().startCommand(0, 1).get();
		assertTrue(shadowOf(service).isStoppedBySelf());
		// This run's service is destroyed by hand before the next one is built.
		service.onDestroy();
		AlarmManager am = (AlarmManager) _app.getSystemService(Context.ALARM_SERVICE);
		ShadowAlarmManager.ScheduledAlarm next = shadowOf(am).getNextScheduledAlarm();
		// Integer division truncates: an alarm 2.5 hours ahead gives 2. So the range 2 to 3
		// accepts anything from 2 hours up to just under 4.
		long inHours = (next.getTriggerAtMs() - System.currentTimeMillis()) / 3600000L;
		assertTrue("" + inHours, inHours >= 2 && inHours <= 3);
		// The intent inside the alarm's PendingIntent is the start for the next run.
		return shadowOf(next.operation).getSavedIntent();
	}
}

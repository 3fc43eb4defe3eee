/*
 * Creates a MapDownloadService under Robolectric and registers a MapDownloaderRunner that records
 * the error and completion messages. It then runs a LicensingHelper check, passing the service as
 * the first and last argument. The assertions show the refusal reaches errorUpdate,
 * allFilesDownloaded never runs, the job status becomes finished-with-error and the service stops
 * itself. Nothing waits after startCheck, so all of this must happen before it returns.
 */
package milator.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.android.vending.licensing.LicensingHelper;

import milator.storage.AppType;
import milator.util.JobStatus;

/**
 * The licence refusal reaching a map download batch. AppType turns the market check off in this
 * build, so the test starts the check as downloadMap does when it is on.
 */
@RunWith(RobolectricTestRunner.class)
public class MapDownloadServiceLicenceTest {

	private String _error = null;
	private String _done = null;

	@Test
	public void refusedLicenceEndsTheBatchWithItsErrorAndStops() {
		MapDownloadService service = Robolectric.buildService(MapDownloadService.class).create().get();
		service.registerReceiver(new MapDownloaderRunner() {
			public void statusUpdate(String update) {
			}
			public void onCancelDone() {
			}
			public void errorUpdate(String errMsg, int reason) {
				_error = errMsg;
			}
			public void allFilesDownloaded(String mesg) {
				_done = mesg;
			}
		});

		new LicensingHelper(service, AppType.getPackageNameForLicensing(), service).startCheck();

		// The error text doubles as the failure message, so a different refusal is shown in the
		// report.
		assertTrue(_error, _error.contains("app is not purchased from market"));
		assertNull(_done);
		// getJobStatus is static, so the status is read from the class, not from this service
		// instance.
		assertEquals(JobStatus.JOB_FINISHED_WITH_ERROR, MapDownloadService.getJobStatus().getStatus());
		assertTrue(shadowOf(service).isStoppedBySelf());
	}
}

/*
 * Tests LicenseController's free-week accounting. queryTimeLeft reports the remaining time and the
 * week's end through a callback. A startMonitoring/stopMonitoring pair charges the span between
 * the two calls. A time just over FREEMIUM_INTERVAL in the past, written under DbHandler key 140,
 * makes the next query report the full PERIOD again.
 */
package dk.torrodex.android.babymonitor.controllers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

import dk.torrodex.android.babymonitor.services.DbHandler;

import static org.junit.Assert.*;

/** The monitoring time left in the free week. */
@RunWith(RobolectricTestRunner.class)
public class LicenseControllerTest {
    private long left;
    private Date expires;

    /**
     * The fields are read straight after each call, so the test relies on the callback running
     * before queryTimeLeft returns.
     */
    private void query(LicenseController license) {
        license.queryTimeLeft((millisLeft, until) -> { left = millisLeft; expires = until; });
    }

    @Test
    public void timeLeftIsChargedWithinTheWeekAndResetAfterIt() throws Exception {
        LicenseController license = new LicenseController(RuntimeEnvironment.getApplication());
        query(license);
        assertEquals(LicenseController.PERIOD, left);
        Date week = expires;
        // The week ends about FREEMIUM_INTERVAL from now, and the one-minute slack covers the time
        // between the controller's clock read and this one.
        assertTrue(week.getTime() > System.currentTimeMillis() + LicenseController.FREEMIUM_INTERVAL - 60000);

        license.startMonitoring();
        // The sleep makes the monitored span non-zero, so the charge shows in the next query.
        Thread.sleep(20);
        license.stopMonitoring();
        query(license);
        assertTrue(left < LicenseController.PERIOD);
        // Charging time leaves the week's end where it was.
        assertEquals(week, expires);

        // The stored time is one interval plus 1 ms old, just past the week's end.
        new DbHandler(RuntimeEnvironment.getApplication()).addData(140, System.currentTimeMillis() - LicenseController.FREEMIUM_INTERVAL - 1);
        query(license);
        assertEquals(LicenseController.PERIOD, left);
    }
}

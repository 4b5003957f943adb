/*
 * Robolectric tests that build the Splash launcher activity and read the activity it starts from
 * its shadow. The first test stores nothing and expects the introduction. The other two store the
 * introduction-shown flag through DbHandler before building Splash, and expect the setup screen.
 * The state has to be seeded first, because Splash has already redirected and is finishing by the
 * time setup() returns.
 */
package dk.torrodex.android.babymonitor.activities;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import dk.torrodex.android.babymonitor.services.DbHandler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The launcher routes a first-time user to the introduction, later ones to the setup. */
@RunWith(RobolectricTestRunner.class)
public class SplashTest {

    @Test
    public void firstStartOpensTheIntroduction() {
        // setup() runs the lifecycle through resume, so the redirect and finish() have already
        // happened when get() returns.
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();

        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(IntroductionActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void afterTheIntroductionTheSetupOpensWithTheAutomaticStartForwarded() {
        // The flag must be written before the activity is built, since Splash reads it while being
        // set up.
        new DbHandler(RuntimeEnvironment.getApplication()).addData(DbHandler.AUDIOMONITOR_INTRODUCTION_SHOWN, true);
        Intent launch = new Intent().putExtra(AudioMonitorSetupActivity.BUNDLE_AUTOMATIC_START, true);
        Splash splash = Robolectric.buildActivity(Splash.class, launch).setup().get();

        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(AudioMonitorSetupActivity.class.getName(), next.getComponent().getClassName());
        // The launch intent's automatic-start extra is copied onto the setup intent with its true
        // value intact.
        assertTrue(next.getBooleanExtra(AudioMonitorSetupActivity.BUNDLE_AUTOMATIC_START, false));
        assertTrue(splash.isFinishing());
    }

    @Test
    public void withoutExtrasTheSetupGetsNoAutomaticStart() {
        new DbHandler(RuntimeEnvironment.getApplication()).addData(DbHandler.AUDIOMONITOR_INTRODUCTION_SHOWN, true);
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();

        // With no launch extras, the setup intent carries no automatic-start extra at all, not
        // even a false one.
        assertFalse(shadowOf(splash).getNextStartedActivity().hasExtra(AudioMonitorSetupActivity.BUNDLE_AUTOMATIC_START));
    }
}

/*
 * Tests the three-page introduction that a first-time user reaches from Splash. Pages are found by
 * the page id in their fragment arguments, while the pager reports a zero-based position. The
 * first test walks forward and back, then opens and closes the terms dialog. It then expects
 * finishing to store the introduction flag and open the monitor setup. The second test checks back
 * navigation, including the double back needed to close on the first page, and that leaving this
 * way stores nothing.
 */
package dk.torrodex.android.babymonitor.activities;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import dk.torrodex.android.babymonitor.R;
import dk.torrodex.android.babymonitor.services.DbHandler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The introduction a first-time user reaches through Splash. */
@RunWith(RobolectricTestRunner.class)
public class IntroductionActivityTest {

    /**
     * The fragment tag under which the terms dialog is expected to be added and then removed
     * again.
     */
    private static final String TERMS_TAG = "TAG_DIALOG_CONFIRM_FRAGMENT";

    private IntroductionActivity start() {
        // Starting from Splash makes the test use whatever intent Splash really sends for a
        // first-time user instead of a hand-built one.
        Intent intro = shadowOf(Robolectric.buildActivity(Splash.class).setup().get()).getNextStartedActivity();
        return Robolectric.buildActivity(IntroductionActivity.class, intro).setup().get();
    }

    /** A view on the page with the given page id (1..3). */
    private static View view(IntroductionActivity activity, int pageId, int viewId) {
        // Idling lets pending fragment transactions run, so newly attached pager pages are present
        // before they are searched.
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            // Fragments without a requestid argument fall back to -1 and are skipped; page ids run
            // 1 to 3, so the page with id 1 sits at pager position 0.
            if (f.getArguments() != null && f.getArguments().getInt("requestid", -1) == pageId) {
                return f.getView().findViewById(viewId);
            }
        }
        // Reached when no attached fragment carries the page id, for example when the pager has
        // not created that page yet.
        throw new AssertionError("no page " + pageId);
    }

    private static int page(IntroductionActivity activity) {
        return ((ViewPager) activity.findViewById(R.id.view_pager)).getCurrentItem();
    }

    @Test
    public void readingTheTermsAndFinishingStoresTheFlagAndOpensSetup() {
        // Going forward and back first shows that Back on page 2 returns to position 0 before the
        // full walk to the last page.
        IntroductionActivity activity = start();

        view(activity, 1, R.id.introductionFragmentNext).performClick();
        view(activity, 2, R.id.introductionFragmentBack).performClick();
        assertEquals(0, page(activity));
        view(activity, 1, R.id.introductionFragmentNext).performClick();
        view(activity, 2, R.id.introductionFragmentNext).performClick();
        assertEquals(2, page(activity));

        view(activity, 3, R.id.readmoreButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment terms = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(TERMS_TAG);
        WebView web = terms.getView().findViewById(R.id.dialog_webview);
        // The terms are expected to load from a bundled asset page instead of a remote address.
        assertEquals("file:///android_asset/termsandconditions.html", shadowOf(web).getLastLoadedUrl());
        terms.getView().findViewById(R.id.ok_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The OK button must remove the dialog fragment, not just hide it, so it is no longer
        // found by its tag.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(TERMS_TAG));

        view(activity, 3, R.id.finishButton).performClick();
        // The flag is read through a fresh DbHandler, so it must have been persisted, not just
        // held by the activity.
        assertTrue(new DbHandler(activity).getData(DbHandler.AUDIOMONITOR_INTRODUCTION_SHOWN, false));
        assertEquals(AudioMonitorSetupActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backWalksThePagesAndTwiceOnTheFirstCloses() {
        IntroductionActivity activity = start();
        // The first page hides both Back and Finish, which leaves Next as its only control.
        assertEquals(View.GONE, view(activity, 1, R.id.introductionFragmentBack).getVisibility());
        assertEquals(View.GONE, view(activity, 1, R.id.finishButton).getVisibility());
        view(activity, 1, R.id.introductionFragmentNext).performClick();
        view(activity, 2, R.id.introductionFragmentNext).performClick();

        activity.onBackPressed();
        assertEquals(1, page(activity));
        activity.onBackPressed();
        assertEquals(0, page(activity));
        // The first back on page 1 only warns with a toast and keeps the activity open; only the
        // second back finishes it.
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.close_app), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        // Leaving through back starts no setup screen and leaves the introduction flag false, so
        // the introduction is shown again next time.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(new DbHandler(activity).getData(DbHandler.AUDIOMONITOR_INTRODUCTION_SHOWN, false));
    }
}

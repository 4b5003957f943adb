package dk.torrodex.android.babymonitor.activities;

import android.content.Intent;
import android.os.Looper;

import com.google.android.material.navigation.NavigationView;

import java.time.Duration;

import dk.torrodex.android.babymonitor.R;

import static org.robolectric.Shadows.shadowOf;

/** Picks an item in a screen's navigation drawer as a user does and waits the drawer's delay. */
final class DrawerTesting {
    private DrawerTesting() {
    }

    static Intent pick(BaseActivity screen, int itemId) {
        // Lets pending setup work run first, so the drawer menu is ready before the pick.
        shadowOf(Looper.getMainLooper()).idle();
        ((NavigationView) screen.findViewById(R.id.navigation)).getMenu().performIdentifierAction(itemId, 0);
        // Must be at least the drawer's delay; a shorter wait returns null because no screen has
        // started yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        return shadowOf(screen).getNextStartedActivity();
    }
}

/*
 * Tests the legacy main grid, whose four tiles open the monitor setup, a facts page, an images
 * link and the sleep log. Tiles are clicked by grid position, and the started intent is read back
 * from the activity. The monitor tile goes through the EULA until it has been accepted once. The
 * EULA opened from the options menu only closes and records nothing. The images tile builds its
 * link from a stored unique key and creates that key when it is needed.
 */
package dk.torrodex.android.babymonitor.activities;

import android.content.Intent;
import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

import dk.torrodex.android.babymonitor.R;
import dk.torrodex.android.babymonitor.services.DbHandler;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The legacy main grid, its options menu and the EULA. */
@RunWith(RobolectricTestRunner.class)
public class MainTest {

    /**
     * JUnit builds a new test instance for each test method, so every test gets its own freshly
     * set up Main.
     */
    private final Main main = Robolectric.buildActivity(Main.class).setup().get();
    private final DbHandler db = new DbHandler(main);

    private Intent tile(int position) {
        GridView grid = main.findViewById(R.id.mainGrid);
        // Position and id are both the tile index, matching an adapter whose item id equals the
        // position.
        grid.performItemClick(grid.getChildAt(position), position, position);
        return shadowOf(main).getNextStartedActivity();
    }

    private AudioMonitorEula acceptEula(Intent eula) {
        AudioMonitorEula shown = Robolectric.buildActivity(AudioMonitorEula.class, eula).setup().get();
        shown.findViewById(R.id.audiomonitoreula_button_okay).performClick();
        assertTrue(shown.isFinishing());
        return shown;
    }

    @Test
    public void tilesOpenTheirScreensAndTheMonitorSetupGoesThroughTheEulaUntilAccepted() {
        // On first use tile 0 opens the EULA; accepting it stores the read marker and continues to
        // the setup screen.
        AudioMonitorEula eula = acceptEula(tile(0));
        assertEquals(main.getString(R.string.app_eula_key2), db.getData(DbHandler.AUDIOMONITOR_EULA_READ));
        assertEquals(AudioMonitorSetup.class.getName(), shadowOf(eula).getNextStartedActivity().getComponent().getClassName());
        // Once the marker is stored, the same tile goes straight to the setup screen.
        assertEquals(AudioMonitorSetup.class.getName(), tile(0).getComponent().getClassName());

        Intent facts = tile(1);
        assertEquals(Webview.class.getName(), facts.getComponent().getClassName());
        assertEquals(main.getString(R.string.url_fact), facts.getStringExtra(Webview.COMMAND_URL));
        String images = tile(2).getDataString(); // the tile creates the key on first use
        assertEquals("http://localhost:8765/images?uniquekey=" + db.getData(DbHandler.AUDIOMONITOR_UNIQUEKEY), images);
        assertEquals(BabySleepLogActivity.class.getName(), tile(3).getComponent().getClassName());
    }

    @Test
    public void theMenuOpensTheEulaWhichThenOnlyCloses() {
        assertTrue(shadowOf(main).clickMenuItem(1));
        // Accepting the EULA reached from the menu starts no further screen and does not record it
        // as read.
        assertNull(shadowOf(acceptEula(shadowOf(main).getNextStartedActivity())).getNextStartedActivity());
        assertEquals("", db.getData(DbHandler.AUDIOMONITOR_EULA_READ));
    }

    @Test
    public void freshKeysDoNotAllStartWithTheSameDigits() {
        Set<String> leading = new HashSet<>();
        for (int i = 0; i < 3; i++) {
            // Clearing the key each round makes tile 2 generate a new one, so three generated keys
            // are compared.
            db.addData(DbHandler.AUDIOMONITOR_UNIQUEKEY, ""); // as on a fresh install
            tile(2);
            leading.add(db.getData(DbHandler.AUDIOMONITOR_UNIQUEKEY).substring(0, 4));
        }
        // With three keys, all sharing the same first four characters would suggest they are not
        // generated independently.
        assertTrue(leading.size() > 1);
    }
}

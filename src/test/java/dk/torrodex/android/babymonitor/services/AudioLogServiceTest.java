/*
 * Tests AudioLogService on top of the content provider. It inserts sessions and events, updates an
 * end time, and reads everything back through the callback-based list methods. It covers the list
 * orders (the later session first, events ascending by time within one session) and deletion,
 * where removing a session also removes its events but removing an event leaves its session.
 */
package dk.torrodex.android.babymonitor.services;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import dk.torrodex.android.babymonitor.models.AudioEvent;
import dk.torrodex.android.babymonitor.models.AudioSession;

import static org.junit.Assert.assertEquals;

/** Ordering and deletion of the session log through LogContentProvider. */
@RunWith(RobolectricTestRunner.class)
public class AudioLogServiceTest {

    private final AudioLogService log = new AudioLogService(RuntimeEnvironment.getApplication());

    /**
     * The list is returned as soon as the call ends, so the assertions see the data only if the
     * callback delivers synchronously.
     */
    private List<AudioSession> sessions() {
        List<AudioSession> result = new ArrayList<>();
        log.getAudioSessionList(result::addAll);
        return result;
    }

    private List<AudioEvent> events(AudioSession session) {
        List<AudioEvent> result = new ArrayList<>();
        log.getAudioEventList(result::addAll, session.getId());
        return result;
    }

    @Test
    public void sessionsComeNewestFirstAndEventsInTimeOrderWithTheirSession() {
        AudioSession older = log.insertAudioSession(1000L, 2000L, "older");
        AudioSession newer = log.insertAudioSession(5000L, 5000L, "newer");
        // The events are inserted out of time order (5800 before 5200), so an ascending read-back
        // cannot come from insertion order.
        log.insertAudioEvent(newer.getId(), 5800L, "");
        log.insertAudioEvent(newer.getId(), 5200L, "");
        log.insertAudioEvent(older.getId(), 1500L, "");
        // The update returns the number of rows it changed: one, for the single session with that
        // id.
        assertEquals(1, log.updateAudioSessionEndtime(RuntimeEnvironment.getApplication(), 9000L, newer.getId()));

        List<AudioSession> sessions = sessions();
        // The newer session comes first, and its end time moves from 5000 to 9000 while its start
        // stays at 5000.
        assertEquals("newer", sessions.get(0).getComment());
        assertEquals(5000L, sessions.get(0).getStartTime());
        assertEquals(9000L, sessions.get(0).getEndTime());
        assertEquals("older", sessions.get(1).getComment());

        List<AudioEvent> events = events(newer);
        // Only this session's two events come back, and the older session's event at 1500 is
        // filtered out.
        assertEquals(2, events.size());
        assertEquals(5200L, events.get(0).getEventTime());
        assertEquals(5800L, events.get(1).getEventTime());
        assertEquals(newer.getId(), events.get(0).getAudioSessionId());
        assertEquals(newer.getId(), events.get(1).getAudioSessionId());
    }

    @Test
    public void deletingASessionTakesItsEventsAndNothingElse() {
        AudioSession kept = log.insertAudioSession(1000L, 2000L, "");
        AudioSession gone = log.insertAudioSession(3000L, 4000L, "");
        log.insertAudioEvent(kept.getId(), 1500L, "");
        log.insertAudioEvent(gone.getId(), 3500L, "");

        // One session row is deleted, and its event at 3500 goes with it, while the kept session's
        // event remains.
        assertEquals(1, log.deleteAudioSession(gone.getId()));
        assertEquals(1, sessions().size());
        assertEquals(kept.getId(), sessions().get(0).getId());
        assertEquals(0, events(gone).size());

        AudioEvent event = events(kept).get(0);
        assertEquals(1, log.deleteAudioEvent(event));
        // Deleting the same event a second time finds nothing and returns 0 rather than failing.
        assertEquals(0, log.deleteAudioEvent(event));
        assertEquals(0, events(kept).size());
        // Removing the last event leaves its session in place.
        assertEquals(1, sessions().size());
    }
}

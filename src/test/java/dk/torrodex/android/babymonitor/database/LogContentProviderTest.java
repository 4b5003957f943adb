/*
 * Tests LogContentProvider's URI matching through the application ContentResolver. Sessions are
 * inserted through the session table URI, and one is read back through the id URI that insert
 * returned. A set of unmatched or wrong-kind URIs must each throw IllegalArgumentException. A
 * final count over the table shows that none of the refused writes or deletes touched the rows.
 */
package dk.torrodex.android.babymonitor.database;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/** The URIs LogContentProvider serves. */
@RunWith(RobolectricTestRunner.class)
public class LogContentProviderTest {

    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    /**
     * insert returns the id URI of the new row, whose last path segment is the row id that
     * ContentUris.parseId reads below.
     */
    private Uri insertSession(long start) {
        ContentValues values = new ContentValues();
        values.put(ContentProviderContractAudioSession.STARTTIME, start);
        return resolver.insert(ContentProviderContractAudioSession.CONTENT_URI, values);
    }

    /**
     * Passes only on IllegalArgumentException: the AssertionError from fail() is not caught, and
     * any other exception escapes, so either one fails the test.
     */
    private static void assertRefused(Runnable call) {
        try {
            call.run();
            fail("unknown URI accepted");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void anIdUriReadsOneRowAndUnknownUrisAreRefused() {
        insertSession(1000L);
        Uri second = insertSession(2000L);

        // The session projection has the id in column 0 and the start time in column 1.
        try (Cursor cursor = resolver.query(second, ContentProviderContractAudioSession.PROJECTION, null, null, null)) {
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            assertEquals(ContentUris.parseId(second), cursor.getLong(0));
            assertEquals(2000L, cursor.getLong(1));
        }

        // This is a path under the provider's authority that it does not match.
        final Uri unknown = Uri.parse("content://" + Authority.AUTHORITY + "/babysleeplog");
        // This is an event URI whose id segment is not numeric, so it must not match the id
        // pattern.
        final Uri textId = Uri.withAppendedPath(ContentProviderContractAudioEvent.CONTENT_URI, "last");
        final ContentValues values = new ContentValues();
        assertRefused(() -> resolver.query(unknown, null, null, null, null));
        assertRefused(() -> resolver.query(textId, null, null, null, null));
        assertRefused(() -> resolver.insert(unknown, values));
        // Rows are added, changed and deleted through the table URIs only
        assertRefused(() -> resolver.insert(second, values));
        assertRefused(() -> resolver.update(second, values, null, null));
        assertRefused(() -> resolver.delete(second, null, null));
        assertRefused(() -> resolver.delete(unknown, null, null));
        // Both inserted sessions are still there, so no refused call changed the table.
        try (Cursor cursor = resolver.query(ContentProviderContractAudioSession.CONTENT_URI, null, null, null, null)) {
            assertEquals(2, cursor.getCount());
        }
    }
}

/*
 * Exposes the two log tables through a content provider. A static UriMatcher maps each table's
 * collection path, and that path followed by a numeric id, to an integer code. Each operation
 * switches on that code to pick the table, gets a database from the LogDatabase helper built in
 * onCreate, and then notifies the content resolver so that cursors returned by query can refresh.
 * Query accepts both URI forms. Insert, update and delete accept only collection URIs and throw
 * IllegalArgumentException for anything else.
 */
package dk.torrodex.android.babymonitor.database;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

public class LogContentProvider extends ContentProvider {
	
	/**
	 * In these match codes, the tens digit picks the table and a trailing 1 marks a URI that ends
	 * in a row id.
	 */
	private static final int AUDIOEVENT = 10;
	private static final int AUDIOEVENT_ID = 11;
	private static final int AUDIOSESSION = 20;
	private static final int AUDIOSESSION_ID = 21;
	
	private LogDatabase mLogDatabase;
    private static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    /**
     * This copies the string in Authority.AUTHORITY, and the matcher registers this copy, so the
     * two must stay equal for the contracts' CONTENT_URI values to match.
     */
    public final static String AUTHORITY = "mobi.babyalarm.android.FokusOnContentProvider";
    
    static {
        sURIMatcher.addURI(AUTHORITY, ContentProviderContractAudioEvent.PATH, AUDIOEVENT);
        // "#" matches only a numeric segment, so audioevent/5 gives AUDIOEVENT_ID while
        // audioevent/abc matches nothing and falls to the default case.
        sURIMatcher.addURI(AUTHORITY, ContentProviderContractAudioEvent.PATH + "/#", AUDIOEVENT_ID);
        sURIMatcher.addURI(AUTHORITY, ContentProviderContractAudioSession.PATH, AUDIOSESSION);
        sURIMatcher.addURI(AUTHORITY, ContentProviderContractAudioSession.PATH + "/#", AUDIOSESSION_ID);
    }

	@Override
	public boolean onCreate() {
		// This only constructs the helper. The database file is opened or created on the first
		// getReadableDatabase or getWritableDatabase call.
		mLogDatabase = new LogDatabase(getContext());
		return false;
	}

	@Override
	public String getType(Uri uri) {
		sURIMatcher.match(uri);
		throw new IllegalArgumentException("Unknown URI "+ uri);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		
		int uriType = sURIMatcher.match(uri);
		
		switch (uriType){
			case AUDIOEVENT:
				queryBuilder.setTables(ContentProviderContractAudioEvent.TABLE_NAME);
				break;
			case AUDIOEVENT_ID:
				// The matcher has already limited the last segment to digits. For audioevent/7 the
				// builder's where clause is "_id=7", which SQLiteQueryBuilder ANDs with any
				// selection the caller passes.
				queryBuilder.appendWhere(ContentProviderContractAudioEvent._ID + "=" + uri.getLastPathSegment());
				queryBuilder.setTables(ContentProviderContractAudioEvent.TABLE_NAME);
				break;
			case AUDIOSESSION:
				queryBuilder.setTables(ContentProviderContractAudioSession.TABLE_NAME);
				break;
			case AUDIOSESSION_ID:
				queryBuilder.appendWhere(ContentProviderContractAudioSession._ID + "=" + uri.getLastPathSegment());
				queryBuilder.setTables(ContentProviderContractAudioSession.TABLE_NAME);
				break;
			default:
				throw new IllegalArgumentException("Unknown URI (Did you remember the switch case break? " + uri);
		}
		
		SQLiteDatabase db = mLogDatabase.getReadableDatabase();
		// Group-by and having are null; the caller supplies the projection, selection and sort
		// order unchanged.
		Cursor cursor = queryBuilder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
		
		// Registers the cursor for change notifications on this URI so that notifyChange from
		// insert, update or delete can refresh observers.
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		SQLiteDatabase sqLiteDatabase = mLogDatabase.getWritableDatabase();

		int uriType = sURIMatcher.match(uri);
		
		long id = 0;
		switch (uriType){
			case AUDIOEVENT:
				// insertOrThrow throws SQLException on failure instead of returning -1, so past
				// this switch the id is a real row id.
				id = sqLiteDatabase.insertOrThrow(ContentProviderContractAudioEvent.TABLE_NAME, null, values);
				break;
			case AUDIOSESSION:
				id = sqLiteDatabase.insertOrThrow(ContentProviderContractAudioSession.TABLE_NAME, null, values);
				break;
			default:
				throw new IllegalArgumentException("Unknown URI (Did you remember the switch case break? " + uri);
		}
		
		// For example, a new audio event in row 12 yields the collection URI with "/12" appended.
		Uri returnUri = ContentUris.withAppendedId(uri, id);
		
		// Observers are notified of the new row's URI rather than the collection URI that was
		// passed in.
		getContext().getContentResolver().notifyChange(returnUri, null);
		return returnUri;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		SQLiteDatabase sqLiteDatabase = mLogDatabase.getWritableDatabase();
		
		int uriType = sURIMatcher.match(uri);
		
		int rowsUpdated = 0;
		switch (uriType){
			case AUDIOEVENT:
				// A null selection updates every row of the table, and the returned count reflects
				// that.
				rowsUpdated = sqLiteDatabase.update(ContentProviderContractAudioEvent.TABLE_NAME, values, selection, selectionArgs);
				break;
			case AUDIOSESSION:
				rowsUpdated = sqLiteDatabase.update(ContentProviderContractAudioSession.TABLE_NAME, values, selection, selectionArgs);
				break;
			default:
				throw new IllegalArgumentException("Unknown URI (Did you remember the switch case break? " + uri);
		}
		
		// Observers are notified with the URI exactly as passed, which is always a collection URI
		// here.
		getContext().getContentResolver().notifyChange(uri, null);
		return rowsUpdated;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase sqLiteDatabase = mLogDatabase.getWritableDatabase();
		
		int uriType = sURIMatcher.match(uri);
		
		int rowsDeleted = 0;
		switch (uriType){
			case AUDIOEVENT:
				// With a null selection, SQLiteDatabase.delete removes all rows and still returns
				// the number deleted.
				rowsDeleted = sqLiteDatabase.delete(ContentProviderContractAudioEvent.TABLE_NAME, selection, selectionArgs);
				break;
			case AUDIOSESSION:
				rowsDeleted = sqLiteDatabase.delete(ContentProviderContractAudioSession.TABLE_NAME, selection, selectionArgs);
				break;
			default:
				throw new IllegalArgumentException("Unknown URI (Did you remember the switch case break? " + uri);
		}
		
		getContext().getContentResolver().notifyChange(uri, null);
		return rowsDeleted;
	}

}

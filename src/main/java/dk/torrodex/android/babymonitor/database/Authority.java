package dk.torrodex.android.babymonitor.database;

/**
 * This class defines an authority. It is used for doing database stuff.
 *
 */
public class Authority {
	/**
	 * Every content URI in the contract classes is built from this authority, so it has to match
	 * the authority the provider registers its URIs under.
	 */
	public final static String AUTHORITY = "mobi.babyalarm.android.FokusOnContentProvider";
}

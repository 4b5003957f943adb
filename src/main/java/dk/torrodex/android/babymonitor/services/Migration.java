/*
 * Contract with one boolean check, implemented by MigrationImpl.
 */
package dk.torrodex.android.babymonitor.services;

public interface Migration{

    boolean migrateFromSmsPermission();
}

/*
 * Implements Migration with a check that always returns true.
 */
package dk.torrodex.android.babymonitor.services;

public class MigrationImpl implements Migration {


    @Override
    public boolean migrateFromSmsPermission() {
        return true;
    }
}

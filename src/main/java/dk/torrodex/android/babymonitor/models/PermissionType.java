package dk.torrodex.android.babymonitor.models;

/**
 * Outcome of a runtime permission check: all permissions are granted, some must be requested, or
 * some must be requested after showing the user a rationale.
 */
public enum PermissionType {
    /**
     * Nothing needs to be asked; the caller can go on.
     */
    GRANTED,
    REQUEST_PERMISSION,
    REQUEST_PERMISSION_RATIONALE
}

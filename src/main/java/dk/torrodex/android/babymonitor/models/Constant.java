/*
 * Declares an empty class with no fields or methods.
 */
package dk.torrodex.android.babymonitor.models;

public class Constant {
}

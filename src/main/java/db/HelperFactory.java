/*
 * Declares one method that builds an OpenHelper from a DatabaseSession.
 */
package db;

public interface HelperFactory {
    OpenHelper createOpenHelper(DatabaseSession config);
}

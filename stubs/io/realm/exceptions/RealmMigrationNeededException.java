// Stand-in for Realm's io.realm.exceptions.RealmMigrationNeededException.
package io.realm.exceptions;

/**
 * No getPath() here, unlike real Realm.
 */
public class RealmMigrationNeededException extends RuntimeException {
    public RealmMigrationNeededException(String canonicalRealmPath, String message) {
        super(message + " (" + canonicalRealmPath + ")");
    }
}

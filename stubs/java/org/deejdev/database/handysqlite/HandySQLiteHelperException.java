// Stand-in for HandySQLite's exception: no registry serves the library; only the members this app calls.
package org.deejdev.database.handysqlite;

public class HandySQLiteHelperException extends RuntimeException {
    public HandySQLiteHelperException(String message, Throwable cause) {
        super(message, cause);
    }
}

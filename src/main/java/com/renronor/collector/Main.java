/*
 * Gives collector code a new connection to the local database through the native jdbc:db2:*local
 * URL; callers must close it.
 */
package com.renronor.collector;

import java.sql.Connection;
import java.sql.DriverManager;

/** Collector entry points to the local IBM i database. */
public final class Main {
    private Main() {}

    /** Opens the job's own connection to the local database through the native driver. */
    public static Connection local() throws Exception {
        return DriverManager.getConnection("jdbc:db2:*local");
    }
}

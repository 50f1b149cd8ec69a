/*
 * Unlike IBM's native IBM i JDBC driver, which works against the system's Db2 for i database, this
 * stub opens a local H2 file database and rewrites each statement's SQL.
 */
package com.ibm.db2.jdbc.app;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Logger;

import stubs.db2.Catalog;
import stubs.db2.Db2Sql;

/**
 * Stand-in for the IBM i native JDBC driver: "jdbc:db2:*local" opens the H2 database (MODE=DB2)
 * at the system property pmi.db2.path, else the environment variable PMI_DB2_PATH, else ibmi-db
 * under the working directory (a directory there holds the database as ibmi-db). Several
 * processes share it through H2's AUTO_SERVER. Each connection has the stand-in IBM i catalog
 * (stubs.db2.Catalog) and runs its SQL through stubs.db2.Db2Sql; TRANSACTION_NONE, DB2 for i
 * "no commit", runs every statement in its own commit.
 */
public final class DB2Driver implements Driver {
    /** The profile the stand-in's jobs run under; it owns what they create. */
    static final String USER = "QSECOFR";

    static {
        try {
            DriverManager.registerDriver(new DB2Driver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /** The database file location without the .mv.db suffix. */
    public static Path location() {
        String configured = System.getProperty("pmi.db2.path", System.getenv("PMI_DB2_PATH"));
        Path path = Path.of(configured == null || configured.isBlank() ? "ibmi-db" : configured).toAbsolutePath().normalize();
        if (Files.isDirectory(path)) path = path.resolve("ibmi-db");
        String text = path.toString();
        return Path.of(text.endsWith(".mv.db") ? text.substring(0, text.length() - 6) : text);
    }

    @Override
    public boolean acceptsURL(String url) {
        // Only *local, in any case with optional ;properties, is accepted, while the real native
        // driver also takes a system name after jdbc:db2:.
        return url != null && url.toLowerCase(Locale.ROOT).matches("jdbc:db2:\\*local(;.*)?");
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) return null;
        // The caller's info, including any user and password, is ignored and every connection logs
        // in as QSECOFR, whereas the real driver uses the user and password it is given.
        Properties login = new Properties();
        login.setProperty("user", USER);
        login.setProperty("password", "");
        Connection raw = new org.h2.Driver().connect("jdbc:h2:file:" + location() + ";MODE=DB2;AUTO_SERVER=TRUE;AUTO_RECONNECT=TRUE", login);
        try {
            Catalog.ensure(raw);
        } catch (SQLException | RuntimeException e) {
            raw.close();
            throw e;
        }
        Connection[] self = new Connection[1];
        self[0] = (Connection) Proxy.newProxyInstance(DB2Driver.class.getClassLoader(), new Class<?>[]{Connection.class}, (p, m, a) -> {
            switch (m.getName()) {
                case "createStatement": return statement(call(m, raw, a), Statement.class, self[0]);
                case "prepareStatement": a[0] = Db2Sql.translate((String) a[0]); return statement(call(m, raw, a), PreparedStatement.class, self[0]);
                case "prepareCall": a[0] = Db2Sql.translate((String) a[0]); return statement(call(m, raw, a), CallableStatement.class, self[0]);
                case "nativeSQL": return Db2Sql.translate((String) a[0]);
                case "setTransactionIsolation":
                    if ((Integer) a[0] == Connection.TRANSACTION_NONE) {
                        raw.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
                        raw.setAutoCommit(true);
                        return null;
                    }
                    return call(m, raw, a);
                default: return call(m, raw, a);
            }
        });
        return self[0];
    }

    /** A statement whose SQL text, where it takes any, is translated before H2 sees it. */
    private static Object statement(Object raw, Class<?> type, Connection owner) {
        return Proxy.newProxyInstance(DB2Driver.class.getClassLoader(), new Class<?>[]{type}, (p, m, a) -> {
            if (m.getName().equals("getConnection")) return owner;
            if (a != null && a.length > 0 && a[0] instanceof String && (m.getName().startsWith("execute") || m.getName().equals("addBatch")))
                a[0] = Db2Sql.translate((String) a[0]);
            return call(m, raw, a);
        });
    }

    private static Object call(Method method, Object target, Object[] args) throws Throwable {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    @Override public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) { return new DriverPropertyInfo[0]; }
    @Override public int getMajorVersion() { return 1; }
    @Override public int getMinorVersion() { return 0; }
    @Override public boolean jdbcCompliant() { return false; }
    @Override public Logger getParentLogger() throws SQLFeatureNotSupportedException { throw new SQLFeatureNotSupportedException(); }
}

/*
 * ensure() builds the tables, views and routine aliases that these catalog names resolve to.
 * activeJobInfo and objectStatistics then query the STANDIN tables over the caller's connection,
 * and qcmdexc writes the save-file rows that SAVE_FILE_OBJECTS reads back.
 */
package stubs.db2;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the IBM i catalog the project reads through SQL: QSYS2.ACTIVE_JOB_INFO,
 * OBJECT_STATISTICS, USER_INFO, SYSTEM_VALUE_INFO, NETWORK_ATTRIBUTE_INFO, AUTOSTART_JOB_INFO,
 * SAVE_FILE_OBJECTS, SYSIBMADM.ENV_SYS_INFO and CALL QSYS2.QCMDEXC for CRTSAVF and CPYFRMSTMF.
 * Its data sits in plain tables a user changes with SQL: QSYS2.STANDIN_ACTIVE_JOB (active jobs),
 * QSYS2.STANDIN_OBJECT (*PGM and *MODULE objects; *FILE objects are the real tables of a schema)
 * and QSYS2.STANDIN_SAVF / STANDIN_SAVF_OBJECT (save files and what was copied into them).
 *
 * A real SAVF format cannot be read here: the stand-in's save file media is a plain text listing,
 * one header-less CSV row per saved object: LIBRARY_NAME,OBJECT_NAME,OBJECT_TYPE,OBJECT_OWNER,OBJECT_ATTRIBUTE.
 * QTEMP is job-scoped: its save files belong to the H2 session (SESSION_ID()) that created them.
 */
public final class Catalog {
    private Catalog() {}

    /** Declared parameters of the table functions, in order, for DB2's named arguments. */
    public static final Map<String, List<String>> PARAMETERS = Map.of(
            "QSYS2.ACTIVE_JOB_INFO", List.of("SUBSYSTEM_LIST_FILTER", "JOB_NAME_FILTER", "DETAILED_INFO"),
            "QSYS2.OBJECT_STATISTICS", List.of("OBJECT_SCHEMA", "OBJTYPELIST"));

    /** Each catalog object with the statements that create and seed it; run only when it is missing. */
    private static final Map<String, String[]> OBJECTS = new LinkedHashMap<>();
    static {
        OBJECTS.put("QSYS2.STANDIN_ACTIVE_JOB", new String[]{"CREATE TABLE IF NOT EXISTS QSYS2.STANDIN_ACTIVE_JOB("
                + "JOB_NAME VARCHAR(28) NOT NULL PRIMARY KEY, JOB_NAME_SHORT VARCHAR(10) GENERATED ALWAYS AS "
                + "(REGEXP_REPLACE(JOB_NAME, '^.*/', '')), SUBSYSTEM VARCHAR(10), SUBSYSTEM_LIBRARY_NAME VARCHAR(10), "
                + "JOB_STATUS VARCHAR(4) NOT NULL DEFAULT 'ACTV')"});
        OBJECTS.put("QSYS2.STANDIN_OBJECT", new String[]{"CREATE TABLE IF NOT EXISTS QSYS2.STANDIN_OBJECT("
                + "OBJLIB VARCHAR(10) NOT NULL, OBJNAME VARCHAR(10) NOT NULL, OBJTYPE VARCHAR(8) NOT NULL, "
                + "OBJOWNER VARCHAR(10), PRIMARY KEY(OBJLIB, OBJNAME, OBJTYPE))"});
        OBJECTS.put("QSYS2.STANDIN_SAVF", new String[]{"CREATE TABLE IF NOT EXISTS QSYS2.STANDIN_SAVF("
                + "JOB INTEGER NOT NULL, SAVE_FILE_LIBRARY VARCHAR(10) NOT NULL, SAVE_FILE VARCHAR(10) NOT NULL, "
                + "PRIMARY KEY(JOB, SAVE_FILE_LIBRARY, SAVE_FILE))"});
        OBJECTS.put("QSYS2.STANDIN_SAVF_OBJECT", new String[]{"CREATE TABLE IF NOT EXISTS QSYS2.STANDIN_SAVF_OBJECT("
                + "JOB INTEGER NOT NULL, SAVE_FILE_LIBRARY VARCHAR(10) NOT NULL, SAVE_FILE VARCHAR(10) NOT NULL, "
                + "LIBRARY_NAME VARCHAR(10), OBJECT_NAME VARCHAR(10), OBJECT_TYPE VARCHAR(8), OBJECT_OWNER VARCHAR(10), "
                + "OBJECT_ATTRIBUTE VARCHAR(10))"});
        // Non-QTEMP save files are stored with JOB 0 and seen by every job.
        OBJECTS.put("QSYS2.SAVE_FILE_OBJECTS", new String[]{"CREATE VIEW IF NOT EXISTS QSYS2.SAVE_FILE_OBJECTS AS "
                + "SELECT SAVE_FILE_LIBRARY, SAVE_FILE, LIBRARY_NAME, OBJECT_NAME, OBJECT_TYPE, OBJECT_OWNER, "
                + "OBJECT_ATTRIBUTE FROM QSYS2.STANDIN_SAVF_OBJECT WHERE JOB IN (0, SESSION_ID())"});
        // Only AUTHORIZATION_NAME exists here, and it is seeded with a single profile when the
        // table is empty. The IBM i view has a row for every user profile and many more columns.
        OBJECTS.put("QSYS2.USER_INFO", new String[]{"CREATE TABLE IF NOT EXISTS QSYS2.USER_INFO("
                + "AUTHORIZATION_NAME VARCHAR(10) NOT NULL PRIMARY KEY)",
                "INSERT INTO QSYS2.USER_INFO SELECT 'QSECOFR' WHERE NOT EXISTS (SELECT 1 FROM QSYS2.USER_INFO)"});
        // Only QSRLNBR is seeded, and with a fixed value rather than the machine's serial number.
        // Any other system value finds no row, while the IBM i view lists all of them.
        OBJECTS.put("QSYS2.SYSTEM_VALUE_INFO", new String[]{"CREATE TABLE IF NOT EXISTS QSYS2.SYSTEM_VALUE_INFO("
                + "SYSTEM_VALUE_NAME VARCHAR(10) NOT NULL PRIMARY KEY, CURRENT_CHARACTER_VALUE VARCHAR(1280))",
                "INSERT INTO QSYS2.SYSTEM_VALUE_INFO SELECT 'QSRLNBR', '10ABCDE' WHERE NOT EXISTS (SELECT 1 FROM QSYS2.SYSTEM_VALUE_INFO)"});
        // A single column holding a fixed name, where the IBM i view carries every network
        // attribute. SYSIBMADM.ENV_SYS_INFO below is cut down the same way.
        OBJECTS.put("QSYS2.NETWORK_ATTRIBUTE_INFO", new String[]{"CREATE TABLE IF NOT EXISTS QSYS2.NETWORK_ATTRIBUTE_INFO("
                + "SYSTEM_NAME VARCHAR(8))",
                "INSERT INTO QSYS2.NETWORK_ATTRIBUTE_INFO SELECT 'STANDIN1' WHERE NOT EXISTS (SELECT 1 FROM QSYS2.NETWORK_ATTRIBUTE_INFO)"});
        OBJECTS.put("SYSIBMADM.ENV_SYS_INFO", new String[]{"CREATE TABLE IF NOT EXISTS SYSIBMADM.ENV_SYS_INFO("
                + "HOST_NAME VARCHAR(255))",
                "INSERT INTO SYSIBMADM.ENV_SYS_INFO SELECT 'STANDIN1' WHERE NOT EXISTS (SELECT 1 FROM SYSIBMADM.ENV_SYS_INFO)"});
        // Starts empty and lists only rows a user inserts. The IBM i view lists the autostart job
        // entries of the subsystem descriptions on the system.
        OBJECTS.put("QSYS2.AUTOSTART_JOB_INFO", new String[]{"CREATE TABLE IF NOT EXISTS QSYS2.AUTOSTART_JOB_INFO("
                + "SUBSYSTEM_DESCRIPTION_LIBRARY VARCHAR(10) NOT NULL, SUBSYSTEM_DESCRIPTION VARCHAR(10) NOT NULL, "
                + "AUTOSTART_JOB_NAME VARCHAR(10) NOT NULL, JOB_DESCRIPTION_LIBRARY VARCHAR(10), JOB_DESCRIPTION VARCHAR(10))"});
        OBJECTS.put("QSYS2.ACTIVE_JOB_INFO", new String[]{
                "CREATE ALIAS IF NOT EXISTS QSYS2.ACTIVE_JOB_INFO FOR 'stubs.db2.Catalog.activeJobInfo'"});
        OBJECTS.put("QSYS2.OBJECT_STATISTICS", new String[]{
                "CREATE ALIAS IF NOT EXISTS QSYS2.OBJECT_STATISTICS FOR 'stubs.db2.Catalog.objectStatistics'"});
        OBJECTS.put("QSYS2.QCMDEXC", new String[]{"CREATE ALIAS IF NOT EXISTS QSYS2.QCMDEXC FOR 'stubs.db2.Catalog.qcmdexc'"});
    }

    /** Creates whatever part of the catalog is missing, then drops QTEMP left by an ended job with this session's number. */
    public static void ensure(Connection c) throws SQLException {
        Set<String> present = new HashSet<>();
        try (Statement s = c.createStatement(); ResultSet r = s.executeQuery(
                "SELECT TABLE_SCHEMA || '.' || TABLE_NAME FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA IN ('QSYS2','SYSIBMADM') "
                + "UNION SELECT ROUTINE_SCHEMA || '.' || ROUTINE_NAME FROM INFORMATION_SCHEMA.ROUTINES WHERE ROUTINE_SCHEMA='QSYS2'")) {
            while (r.next()) present.add(r.getString(1));
        }
        try (Statement s = c.createStatement()) {
            if (!present.containsAll(OBJECTS.keySet())) {
                s.execute("CREATE SCHEMA IF NOT EXISTS QSYS2");
                s.execute("CREATE SCHEMA IF NOT EXISTS SYSIBMADM");
                for (Map.Entry<String, String[]> e : OBJECTS.entrySet())
                    if (!present.contains(e.getKey())) for (String sql : e.getValue()) s.execute(sql);
            }
            s.execute("DELETE FROM QSYS2.STANDIN_SAVF_OBJECT WHERE JOB = SESSION_ID()");
            s.execute("DELETE FROM QSYS2.STANDIN_SAVF WHERE JOB = SESSION_ID()");
        }
    }

    private static String name(String value) { return value == null ? null : value.trim().toUpperCase(Locale.ROOT); }

    /** QSYS2.ACTIVE_JOB_INFO: the active jobs in the listed subsystems whose short name matches the filter (a trailing '*' is generic). */
    public static ResultSet activeJobInfo(Connection c, String subsystems, String jobName, String detailedInfo) throws SQLException {
        String list = subsystems == null || name(subsystems).equals("*ALL") ? null : "," + name(subsystems).replace(" ", "") + ",";
        String job = jobName == null || name(jobName).equals("*ALL") ? "*" : name(jobName);
        String like = job.replace("!", "!!").replace("%", "!%").replace("_", "!_");
        like = like.endsWith("*") ? like.substring(0, like.length() - 1) + "%" : like;
        PreparedStatement p = c.prepareStatement("SELECT JOB_NAME, JOB_NAME_SHORT, SUBSYSTEM, SUBSYSTEM_LIBRARY_NAME, JOB_STATUS "
                + "FROM QSYS2.STANDIN_ACTIVE_JOB WHERE (CAST(? AS VARCHAR) IS NULL OR LOCATE(',' || SUBSYSTEM || ',', ?) > 0) "
                + "AND JOB_NAME_SHORT LIKE ? ESCAPE '!' ORDER BY JOB_NAME");
        p.setString(1, list); p.setString(2, list); p.setString(3, like);
        return p.executeQuery();
    }

    /** QSYS2.OBJECT_STATISTICS: the *FILE objects (tables and views) of a schema and its stand-in *PGM and *MODULE objects, of the listed types. */
    public static ResultSet objectStatistics(Connection c, String library, String types) throws SQLException {
        String lib = name(library);
        if (lib != null && !c.getMetaData().getURL().startsWith("jdbc:columnlist")) {
            try (PreparedStatement p = c.prepareStatement("SELECT 1 FROM INFORMATION_SCHEMA.SCHEMATA WHERE SCHEMA_NAME = ?")) {
                p.setString(1, lib);
                try (ResultSet r = p.executeQuery()) { if (!r.next()) throw new SQLException("CPF9810 Library " + lib + " not found.", "38501"); }
            }
        }
        String list = " " + (types == null ? "*ALL" : name(types).replace(',', ' ')) + " ";
        PreparedStatement p = c.prepareStatement("SELECT CAST(OBJNAME AS VARCHAR(128)) OBJNAME, CAST(OBJTYPE AS VARCHAR(8)) OBJTYPE, "
                + "CAST(OBJOWNER AS VARCHAR(10)) OBJOWNER FROM ("
                + "SELECT T.TABLE_NAME OBJNAME, '*FILE' OBJTYPE, S.SCHEMA_OWNER OBJOWNER FROM INFORMATION_SCHEMA.TABLES T "
                + "JOIN INFORMATION_SCHEMA.SCHEMATA S ON S.SCHEMA_NAME = T.TABLE_SCHEMA WHERE T.TABLE_SCHEMA = ? "
                + "UNION ALL SELECT OBJNAME, OBJTYPE, OBJOWNER FROM QSYS2.STANDIN_OBJECT WHERE OBJLIB = ?) X "
                + "WHERE LOCATE(' *ALL ', ?) > 0 OR LOCATE(' ' || OBJTYPE || ' ', ?) > 0 ORDER BY OBJTYPE, OBJNAME");
        p.setString(1, lib); p.setString(2, lib); p.setString(3, list); p.setString(4, list);
        return p.executeQuery();
    }

    private static final Pattern PARAMETER = Pattern.compile("([A-Z]+)\\(\\s*('(?:[^']|'')*'|[^)]*?)\\s*\\)", Pattern.CASE_INSENSITIVE);

    /** CALL QSYS2.QCMDEXC: runs CRTSAVF and CPYFRMSTMF into a save file; any other command fails as CPD0030 would. */
    public static void qcmdexc(Connection c, String command) throws Exception {
        String text = command == null ? "" : command.trim();
        String verb = name(text.split("\\s+", 2)[0]);
        Map<String, String> p = new LinkedHashMap<>();
        Matcher m = PARAMETER.matcher(text.substring(verb.length()));
        while (m.find()) {
            String value = m.group(2);
            p.put(name(m.group(1)), value.startsWith("'") ? value.substring(1, value.length() - 1).replace("''", "'") : name(value));
        }
        if (verb.equals("CRTSAVF")) {
            String[] file = p.getOrDefault("FILE", "").split("/");
            // An unqualified FILE always goes to QGPL here, where CRTSAVF on IBM i uses the job's
            // current library (*CURLIB). No other CRTSAVF parameter is read.
            String lib = file.length == 2 ? file[0] : "QGPL", savf = file[file.length - 1];
            if (!savf.matches("[A-Z#$@][A-Z0-9_#$@]{0,9}") || !lib.matches("[A-Z#$@][A-Z0-9_#$@]{0,9}"))
                throw new SQLException("CPD0078 Value for FILE not valid.", "38501");
            if (saveFile(c, lib, savf) != null) throw new SQLException("CPF5813 File " + savf + " in library " + lib + " already exists.", "38501");
            update(c, "INSERT INTO QSYS2.STANDIN_SAVF VALUES(" + job(lib) + ", ?, ?)", lib, savf);
        } else if (verb.equals("CPYFRMSTMF")) {
            String from = p.getOrDefault("FROMSTMF", ""), to = p.getOrDefault("TOMBR", "");
            Matcher target = Pattern.compile("/QSYS\\.LIB/([A-Z0-9_#$@]{1,10})\\.LIB/([A-Z0-9_#$@]{1,10})\\.FILE").matcher(to.toUpperCase(Locale.ROOT));
            Path source = Path.of(from);
            if (!target.matches() || saveFile(c, target.group(1), target.group(2)) == null)
                throw new SQLException("CPFA0A9 Object not found. Object is " + to + ".", "38501");
            // A relative FROMSTMF is refused here, whereas IBM i resolves a relative path name
            // against the job's current directory.
            if (!source.isAbsolute() || !Files.isRegularFile(source))
                throw new SQLException("CPFA0A9 Object not found. Object is " + from + ".", "38501");
            String lib = target.group(1), savf = target.group(2);
            List<String> lines = Files.readAllLines(source, StandardCharsets.UTF_8);
            for (String line : lines)
                if (!line.isBlank() && line.split(",", -1).length != 5)
                    throw new SQLException("CPF3782 File " + savf + " in " + lib + " not a save file.", "38501");
            if (!"*ADD".equals(p.get("MBROPT")))
                update(c, "DELETE FROM QSYS2.STANDIN_SAVF_OBJECT WHERE JOB = " + job(lib) + " AND SAVE_FILE_LIBRARY = ? AND SAVE_FILE = ?", lib, savf);
            for (String line : lines) {
                if (line.isBlank()) continue;
                String[] f = line.split(",", -1);
                update(c, "INSERT INTO QSYS2.STANDIN_SAVF_OBJECT VALUES(" + job(lib) + ", ?, ?, ?, ?, ?, ?, ?)",
                        lib, savf, f[0].trim(), f[1].trim(), f[2].trim(), f[3].trim(), f[4].trim());
            }
        } else {
            throw new SQLException("CPD0030 Command " + verb + " in library *LIBL not found.", "38501");
        }
    }

    /** The save file's library if it exists for this job (QTEMP) or for all jobs, else null. */
    private static String saveFile(Connection c, String lib, String savf) throws SQLException {
        try (PreparedStatement p = c.prepareStatement("SELECT SAVE_FILE_LIBRARY FROM QSYS2.STANDIN_SAVF WHERE JOB = "
                + job(lib) + " AND SAVE_FILE_LIBRARY = ? AND SAVE_FILE = ?")) {
            p.setString(1, lib); p.setString(2, savf);
            try (ResultSet r = p.executeQuery()) { return r.next() ? r.getString(1) : null; }
        }
    }

    private static String job(String lib) { return "QTEMP".equals(lib) ? "SESSION_ID()" : "0"; }

    private static void update(Connection c, String sql, String... values) throws SQLException {
        try (PreparedStatement p = c.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) p.setString(i + 1, values[i]);
            p.executeUpdate();
        }
    }
}

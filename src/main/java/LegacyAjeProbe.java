/*
 * Queries QSYS2.AUTOSTART_JOB_INFO over the native local connection for autostart job entries of
 * the PMIAGENT subsystem description in library PMIAGENT, and prints one pipe-separated line. No
 * row prints ABSENT, one row prints its name and job description, and a second row throws instead
 * of printing.
 */
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

/** Reports the legacy agent's autostart job entry in the PMIAGENT subsystem, read over the local database. */
public final class LegacyAjeProbe {
    private LegacyAjeProbe() {}

    /** Prints PMI_AJE|ABSENT, or PMI_AJE|job name|job description of the one entry found. */
    public static void main(String[] args) throws Exception {
        if (args.length != 0) throw new IllegalArgumentException("NO_ARGUMENTS_ACCEPTED");
        try (Connection c = DriverManager.getConnection("jdbc:db2:*local");
             Statement s = c.createStatement();
             ResultSet r = s.executeQuery("SELECT AUTOSTART_JOB_NAME, JOB_DESCRIPTION FROM QSYS2.AUTOSTART_JOB_INFO "
                 + "WHERE SUBSYSTEM_DESCRIPTION_LIBRARY='PMIAGENT' AND SUBSYSTEM_DESCRIPTION='PMIAGENT'")) {
            if (!r.next()) { System.out.println("PMI_AJE|ABSENT"); return; }
            // The line is built before the second next(), so a result with two rows prints
            // nothing; a null in either column makes trim throw NullPointerException.
            String line = "PMI_AJE|" + r.getString(1).trim() + "|" + r.getString(2).trim();
            // More than one entry is not the single legacy entry this probe reports.
            if (r.next()) throw new IllegalStateException("MULTIPLE_AUTOSTART_ENTRIES");
            System.out.println(line);
        }
    }
}

/*
 * Counts active jobs with the given name, PMIUPD or PMISQL, in the PMIAGENT subsystem by querying
 * QSYS2.ACTIVE_JOB_INFO over a local JDBC connection, and prints the result as key=value lines. It
 * exits with 3 for a bad target and 2 for any query failure; success returns normally.
 */
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/** Minimal QSYS2 facts for PMIUPD and PMISQL in PMIAGENT. */
public final class PMIUPDNativeJobGate {
    public static void main(String[] args) {
        String target = args.length == 1 ? args[0] : "";
        if (!"PMIUPD".equals(target) && !"PMISQL".equals(target)) {
            System.out.println("NATIVE_JOB_GATE=INVALID_TARGET");
            System.exit(3);
        }
        // Counts active jobs named after the target in the PMIAGENT subsystem.
        String sql = "SELECT JOB_NAME FROM TABLE(QSYS2.ACTIVE_JOB_INFO("
            + "SUBSYSTEM_LIST_FILTER => 'PMIAGENT', JOB_NAME_FILTER => ?, "
            + "DETAILED_INFO => 'NONE')) A "
            + "WHERE A.SUBSYSTEM = 'PMIAGENT' "
            + "AND A.SUBSYSTEM_LIBRARY_NAME = 'PMIAGENT' "
            + "AND A.JOB_NAME_SHORT = ?";
        try (Connection c = DriverManager.getConnection("jdbc:db2:*local");
                PreparedStatement ps = c.prepareStatement(sql)) {
            // The same target is bound twice, once as the table function's name filter and once
            // for the exact short-name match.
            ps.setString(1, target);
            ps.setString(2, target);
            int n = 0;
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String job = rs.getString(1);
                    // Each row must have the form six digits/name/target, for example
                    // "123456/ABC/PMIUPD"; a mismatch, or a 101st row, makes the run fail with
                    // exit code 2 and no count is printed.
                    if (job == null || !job.matches("[0-9]{6}/[A-Z0-9_$#@]{1,10}/" + target))
                        throw new SQLException("unexpected_job_identity");
                    n++;
                    if (n > 100) throw new SQLException("implausible_job_count");
                }
            }
            System.out.println("NATIVE_JOB_GATE=QUERY_OK");
            System.out.println("NATIVE_JOB_TARGET=" + target);
            System.out.println("NATIVE_JOB_COUNT=" + n);
        } catch (Exception e) {
            System.out.println("NATIVE_JOB_GATE=QUERY_FAILED");
            // Only the exception class is printed, never the database message.
            System.out.println("NATIVE_JOB_REASON=" + e.getClass().getSimpleName());
            System.exit(2);
        }
    }
}

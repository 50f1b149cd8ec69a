/*
 * Audits a save-file image against a reference CSV of 61 code objects, either offline or inside a
 * native IBM i job. The media must match a pinned size and SHA-256, and the CSV is parsed into a
 * sorted map of ObjectKey to ObjectDetail that inventory holds to fixed counts, names, owners,
 * attributes and library scope. In verify mode, nativeAudit copies the image into a temporary save
 * file, reads back the objects it lists through SQL, and match requires the two maps to be equal.
 * A failed check throws IllegalStateException with a code that main prints before exiting with
 * status 2.
 */
package com.renronor.v73;

import java.io.BufferedReader;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/** Verifier for the exact 13,630,848-byte SAVF media and its 61-object inventory. */
public final class NativeMediaAudit {
    private static final String MEDIA_SHA256 =
            "5eb1a880c244d367c5979e3717f4fb5f3f317643f9a799b8eb70a68bc8c956a9";
    private static final long MEDIA_BYTES = 13_630_848L;
    private static final String LIBRARY = "PMIPF26";
    private static final String SAVF = "PMI73BK";
    /**
     * Every CSV row must name these library, save file and save-file library; ibmiInventory
     * supplies the last two itself so its rows can compare equal.
     */
    private static final String SAVE_LIB = "PMB32D9B6B";

    private NativeMediaAudit() {}

    static final class ObjectKey implements Comparable<ObjectKey> {
        final String name, type;
        ObjectKey(String name, String type) { this.name = normal(name); this.type = normal(type); }
        @Override public int hashCode() { return Objects.hash(name, type); }
        @Override public boolean equals(Object o) { return o instanceof ObjectKey k && name.equals(k.name) && type.equals(k.type); }
        @Override public int compareTo(ObjectKey o) { int c = name.compareTo(o.name); return c == 0 ? type.compareTo(o.type) : c; }
        @Override public String toString() { return type + "/" + name; }
    }

    /**
     * Holds the properties compared between CSV and save file; equals and hashCode cover all five
     * fields, so any single differing field fails match.
     */
    static final class ObjectDetail {
        final String owner, attribute, library, saveLibrary, saveFile;
        ObjectDetail(String owner, String attribute, String library, String saveLibrary, String saveFile) {
            this.owner = normal(owner); this.attribute = normal(attribute); this.library = normal(library);
            this.saveLibrary = normal(saveLibrary); this.saveFile = normal(saveFile);
        }
        @Override public boolean equals(Object o) {
            return o instanceof ObjectDetail d && owner.equals(d.owner) && attribute.equals(d.attribute)
                    && library.equals(d.library) && saveLibrary.equals(d.saveLibrary) && saveFile.equals(d.saveFile);
        }
        @Override public int hashCode() { return Objects.hash(owner, attribute, library, saveLibrary, saveFile); }
    }

    /**
     * Turns null into an empty string, then trims and upper-cases with the root locale, so " pgm1
     * " and "PGM1" are equal on any default locale.
     */
    static String normal(String raw) { return raw == null ? "" : raw.trim().toUpperCase(Locale.ROOT); }
    static void require(boolean ok, String code) { if (!ok) throw new IllegalStateException(code); }

    static String sha256(Path file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream in = Files.newInputStream(file)) {
            byte[] buffer = new byte[65_536]; int read;
            while ((read = in.read(buffer)) >= 0) if (read > 0) digest.update(buffer, 0, read);
        }
        StringBuilder out = new StringBuilder(64);
        // Masking to 0..255 gives exactly two lowercase hex digits per byte, so the 32-byte digest
        // becomes 64 characters, matching the pinned constants.
        for (byte value : digest.digest()) out.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        return out.toString();
    }

    static void mediaBytes(Path media) throws Exception {
        // NOFOLLOW_LINKS plus the explicit symlink test rejects a link even when it points at a
        // regular file.
        require(Files.isRegularFile(media, LinkOption.NOFOLLOW_LINKS)
                && !Files.isSymbolicLink(media), "MEDIA_MISSING_OR_SYMLINK");
        require(Files.size(media) == MEDIA_BYTES, "MEDIA_SIZE_DIFFERS");
        require(MEDIA_SHA256.equals(sha256(media)), "MEDIA_SHA256_DIFFERS");
    }

    static Map<ObjectKey, ObjectDetail> csv(Path path) throws Exception {
        require(Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS) && Files.size(path) < 1048576, "REFERENCE_INVALID");
        Map<ObjectKey, ObjectDetail> out = new TreeMap<>();
        try (BufferedReader in = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
            // The header must match exactly, column order included, because the fields below are
            // read by position.
            require(("SAVE_FILE_LIBRARY,SAVE_FILE,LIBRARY_NAME,OBJECT_NAME,OBJECT_TYPE,"
                    + "OBJECT_OWNER,OBJECT_ATTRIBUTE,SAVE_TIMESTAMP").equals(in.readLine()), "REFERENCE_COLUMNS_DIFFER");
            String line;
            while ((line = in.readLine()) != null) {
                // Limit -1 keeps trailing empty fields, so a row ending in a comma still counts
                // eight; SAVE_TIMESTAMP (f[7]) is counted but not stored.
                String[] f = line.split(",", -1); require(f.length == 8, "REFERENCE_ROW_INVALID");
                // put returns the earlier value when a name and type pair repeats, which fails the
                // row as a duplicate.
                require(out.put(new ObjectKey(f[3], f[4]), new ObjectDetail(f[5], f[6], f[2], f[0], f[1])) == null,
                        "REFERENCE_DUPLICATE");
            }
        }
        // Parsing also validates, so csv never returns a map that inventory would reject.
        inventory(out);
        return out;
    }

    static void inventory(Map<ObjectKey, ObjectDetail> objects) {
        require(objects.size() == 61, "INVENTORY_COUNT_NOT_61");
        int programs = 0, modules = 0, agent = 0;
        for (Map.Entry<ObjectKey, ObjectDetail> e : objects.entrySet()) {
            ObjectKey key = e.getKey(); ObjectDetail detail = e.getValue();
            // A name is one letter followed by up to nine letters or digits, one to ten characters
            // in all.
            require(key.name.matches("[A-Z][A-Z0-9]{0,9}"), "INVALID_OBJECT_NAME");
            require("*PGM".equals(key.type) || "*MODULE".equals(key.type), "NONCODE_OBJECT");
            require(LIBRARY.equals(detail.library) && SAVE_LIB.equals(detail.saveLibrary)
                    && SAVF.equals(detail.saveFile), "SAVED_SCOPE_DIFFERS");
            require("PMIQRY".equals(detail.owner) || "PMIAGENT".equals(detail.owner), "OWNER_UNEXPECTED");
            require("RPGLE".equals(detail.attribute) || "CLLE".equals(detail.attribute), "ATTRIBUTE_UNEXPECTED");
            // Modules must be RPGLE and owned by PMIQRY, so all 11 PMIAGENT-owned objects have to
            // be programs; 54 programs plus 7 modules make the 61 required above.
            if ("*MODULE".equals(key.type)) { modules++; require("RPGLE".equals(detail.attribute)
                    && "PMIQRY".equals(detail.owner), "MODULE_PROPERTIES_DIFFERS"); }
            else programs++;
            if ("PMIAGENT".equals(detail.owner)) agent++;
        }
        require(programs == 54 && modules == 7 && agent == 11, "CODE_OR_OWNER_COUNTS_DIFFER");
    }

    /**
     * Both maps pass inventory first, and then equality compares every key and detail.
     */
    static void match(Map<ObjectKey, ObjectDetail> csv, Map<ObjectKey, ObjectDetail> saved) {
        inventory(csv); inventory(saved);
        require(csv.equals(saved), "SAVF_OBJECT_NAME_OWNER_OR_ATTRIBUTE_DIFFERS");
    }

    static void command(Connection connection, String command) throws Exception {
        try (CallableStatement statement = connection.prepareCall("CALL QSYS2.QCMDEXC(?)")) {
            statement.setString(1, command); statement.execute();
        }
    }

    /**
     * Lists the objects in QTEMP/PMI73BK; the save library and file are filled with the CSV's
     * expected values, so the rows compare equal on those fields.
     */
    static Map<ObjectKey, ObjectDetail> ibmiInventory(Connection connection) throws Exception {
        String sql = "SELECT LIBRARY_NAME,OBJECT_NAME,OBJECT_TYPE,OBJECT_OWNER,OBJECT_ATTRIBUTE "
                + "FROM QSYS2.SAVE_FILE_OBJECTS WHERE SAVE_FILE_LIBRARY='QTEMP' AND SAVE_FILE='PMI73BK'";
        Map<ObjectKey, ObjectDetail> out = new TreeMap<>();
        try (Statement statement = connection.createStatement(); ResultSet result = statement.executeQuery(sql)) {
            while (result.next()) require(out.put(new ObjectKey(result.getString(2), result.getString(3)),
                    new ObjectDetail(result.getString(4), result.getString(5), result.getString(1), SAVE_LIB, SAVF)) == null,
                    "SAVF_DUPLICATE_OBJECT");
        }
        return out;
    }

    static void nativeAudit(Path media, Path csv) throws Exception {
        mediaBytes(media); Map<ObjectKey, ObjectDetail> expected = csv(csv);
        String mediaPath = media.toAbsolutePath().normalize().toString();
        // The path goes inside a single-quoted CL literal, so it must be absolute and contain no
        // quote that would end the literal.
        require(mediaPath.startsWith("/") && !mediaPath.contains("'"), "UNSAFE_MEDIA_PATH");
        Class.forName("com.ibm.db2.jdbc.app.DB2Driver");
        try (Connection connection = DriverManager.getConnection("jdbc:db2:*local")) {
            // The save file lives in QTEMP, the job's own temporary library on the *local
            // connection, with public authority excluded.
            command(connection, "CRTSAVF FILE(QTEMP/" + SAVF + ") AUT(*EXCLUDE)");
            // CVTDTA(*NONE) copies bytes without conversion, so the save file holds the same image
            // that was hashed.
            command(connection, "CPYFRMSTMF FROMSTMF('" + mediaPath + "') "
                    + "TOMBR('/QSYS.LIB/QTEMP.LIB/" + SAVF + ".FILE') MBROPT(*REPLACE) "
                    + "CVTDTA(*NONE) ENDLINFMT(*FIXED) TABEXPN(*NO)");
            match(expected, ibmiInventory(connection));
        }
    }

    public static void main(String[] args) {
        try {
            // A usage error throws like any other check, so it also ends in the BLOCKED line and
            // exit status 2.
            require(args.length == 3 && Arrays.asList("--offline", "--ibmi-verify").contains(args[0]),
                    "USAGE: --offline|--ibmi-verify <savf-path> <61-object-csv-path>");
            Path media = Paths.get(args[1]), csv = Paths.get(args[2]);
            if ("--offline".equals(args[0])) {
                // Offline mode checks only the media and the CSV, so it reports the native
                // inventory as not yet checked.
                mediaBytes(media); inventory(csv(csv));
                System.out.println("PMI_MEDIA_BYTES=PASS"); System.out.println("PMI_REFERENCE_OBJECTS=61");
                System.out.println("PMI_NATIVE_INVENTORY=NOT_YET_CHECKED_WITH_IBM_I");
            } else {
                nativeAudit(media, csv); System.out.println("PMI_MEDIA_BYTES=PASS");
                System.out.println("PMI_NATIVE_SAVF_INVENTORY=PASS_54_PGM_7_MODULE_EXACT_OWNERS");
                System.out.println("PMI_PERSISTENT_IBM_I_OBJECTS_CHANGED=NO");
            }
            System.out.println("PMI_CODE_INSTALL=NOT_PERFORMED");
            System.out.println("PMI_CUSTOMER_RELEASE=NOT_APPROVED");
        } catch (Exception e) {
            // The printed message is the require code, for example INVENTORY_COUNT_NOT_61.
            System.err.println("PMI_NATIVE_MEDIA_AUDIT=BLOCKED: " + e.getMessage()); System.exit(2);
        }
    }
}

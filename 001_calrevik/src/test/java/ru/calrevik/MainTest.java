/*
 * Runs Main.main end to end against an H2 in-memory database that the test fills with a stub
 * schema script and row inserts. It points Main at that database by rewriting db.properties,
 * captures what Main prints, and checks the zip files written into a temporary folder. Two more
 * tests check the exact IllegalArgumentException messages for bad arguments, and check that Oracle
 * and jTDS URLs reach a real driver. db.properties and the named in-memory database persist
 * between tests, so each test rewrites db.properties before calling Main.
 */
package ru.calrevik;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.h2.tools.RunScript;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// Runs in target/ (surefire's working directory), where Main reads db.properties.
public class MainTest {

    /**
     * DB_CLOSE_DELAY=-1 keeps the named in-memory database alive after the seeding connection
     * closes, so Main's own connection still sees the rows.
     */
    private static final String H2_URL = "jdbc:h2:mem:export;DB_CLOSE_DELAY=-1";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Overwrites db.properties in the working directory on every call, with user sa and an empty
     * password, so the last caller decides which source Main uses.
     */
    private static void useSource(String srcUrl) throws Exception {
        try (FileWriter out = new FileWriter("db.properties")) {
            out.write("srcUrl=" + srcUrl + "\nsrcUser=sa\nsrcPassword=\n");
        }
    }

    /**
     * JDBC parameters are 1-based, hence i + 1; a null element binds SQL NULL, which is how the
     * package without file content is stored.
     */
    private static void insert(Connection conn, String sql, Object... params) throws SQLException {
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                stmt.setObject(i + 1, params[i]);
            }
            stmt.executeUpdate();
        }
    }

    /**
     * System.out is restored in finally, so a throwing Main does not leave later output captured.
     */
    private static String run(String... args) throws Exception {
        PrintStream stdout = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            Main.main(args);
        } finally {
            System.setOut(stdout);
        }
        return printed.toString();
    }

    private static byte[] read(File dir, String name) throws Exception {
        return Files.readAllBytes(new File(dir, name).toPath());
    }

    @Test
    public void exportsFilesOfRunsStartedFromDateFromToEndOfDateTo() throws Exception {
        // The script path is relative to target/, two levels below the stubs directory.
        RunScript.execute(H2_URL, "sa", "", "../../stubs/export-db.sql", null, false);
        try (Connection conn = DriverManager.getConnection(H2_URL, "sa", "")) {
            // The first two times are the first and last second of March, inside
            // 01.03.2026–31.03.2026 only if dateTo reaches the end of its day; the third falls on
            // the next day.
            String[] started = {"2026-03-01 00:00:00", "2026-03-31 23:59:59", "2026-04-01 00:00:00"};
            for (int id = 1; id <= 3; id++) {
                insert(conn, "insert into EXPORT_HISTORY values (?, ?, ?)", id, Timestamp.valueOf(started[id - 1]), id == 2 ? "boris" : "anna");
            }
            // Each row is {history id, package name, file bytes}; the package row and the
            // EXPORT_FILE row share the same id. "empty" has no content, and "existing" clashes
            // with a file already on disk.
            Object[][] packages = {{1, "first", new byte[] {1, 2, 3}}, {2, "last", new byte[] {4, 5}},
                    {3, "next_day", new byte[] {6}}, {1, "empty", null}, {2, "existing", new byte[] {7}}};
            for (int id = 0; id < packages.length; id++) {
                insert(conn, "insert into EXPORT_HISTORY_PACKAGE values (?, ?, ?)", id, packages[id][0], packages[id][1]);
                insert(conn, "insert into EXPORT_FILE values (?, ?)", id, packages[id][2]);
            }
        }
        useSource(H2_URL);
        File dir = tmp.newFolder();
        // The pre-existing file must keep its bytes {9, 9}, not the database's {7}.
        Files.write(new File(dir, "existing.zip").toPath(), new byte[] {9, 9});

        String printed = run(dir.getPath(), "01.03.2026", "31.03.2026");
        assertArrayEquals(new byte[] {1, 2, 3}, read(dir, "first.zip"));
        assertArrayEquals(new byte[] {4, 5}, read(dir, "last.zip"));
        assertArrayEquals(new byte[] {9, 9}, read(dir, "existing.zip"));
        // Three entries are first, last and existing: next_day is outside the range and empty
        // produced no file.
        assertEquals(3, dir.list().length);
        assertTrue(printed, printed.contains("FINISH! Copied file count: 2"));
    }

    /**
     * Only IllegalArgumentException is caught, and its message must match exactly; any other
     * exception fails the test.
     */
    private static void assertRejected(String message, String... args) throws Exception {
        try {
            Main.main(args);
            fail("no error for " + String.join(" ", args));
        } catch (IllegalArgumentException e) {
            assertEquals(message, e.getMessage());
        }
    }

    @Test
    public void rejectsBadArguments() throws Exception {
        String dir = tmp.getRoot().getPath();
        String file = tmp.newFile("plain").getPath();
        // With only two arguments, the missing dateTo is reported.
        assertRejected("Couldn't find required param dateTo (valid format: dd.MM.yyyy)", dir, "01.03.2026");
        assertRejected("Incorrect format of dateFrom '2026-03-01' (valid format: dd.MM.yyyy)", dir, "2026-03-01", "31.03.2026");
        // The target path exists but is a regular file.
        assertRejected("'" + file + "' isn't directory", file, "01.03.2026", "31.03.2026");
    }

    // Nothing listens on localhost: the chosen driver fails to connect, instead of no driver being found.
    private static void assertDriverReached(String srcUrl, String dir) throws Exception {
        useSource(srcUrl);
        try {
            Main.main(new String[] {dir, "01.03.2026", "31.03.2026"});
            fail("connected to " + srcUrl);
        } catch (SQLException e) {
            // DriverManager reports "No suitable driver" when no registered driver accepts the
            // URL; any other SQLException means a driver took the URL.
            assertFalse(e.getMessage(), e.getMessage().startsWith("No suitable driver"));
        }
    }

    @Test
    public void choosesOracleOrSqlServerDriverBySrcUrl() throws Exception {
        String dir = tmp.getRoot().getPath();
        assertDriverReached("jdbc:oracle:thin:@localhost:1521/XE", dir);
        assertDriverReached("jdbc:jtds:sqlserver://localhost:1433/export", dir);
    }
}

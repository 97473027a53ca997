/*
 * Copies stored export file contents out of a database into a local directory as .zip files, for
 * export runs started within an inclusive day range. main checks the directory and date arguments,
 * loads connection settings from db.properties in the working directory, and opens a connection
 * through getSrcConn. It then runs one joined query and streams each row's binary content into its
 * own file. Progress and skipped rows are reported on standard output.
 */
package ru.calrevik;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.time.DateUtils;

@SuppressWarnings({"Convert2TryWithResources"})
public class Main {

    // The pattern is shared by both date arguments. SimpleDateFormat is lenient by default, so an
    // out-of-range day such as 32 rolls over into the next month instead of failing.
    private final static SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");

    public static void main(String[] args) throws IOException, SQLException, ClassNotFoundException {

        // Only more than three arguments is rejected here; one or two arguments fall through to
        // the specific dateFrom or dateTo messages below.
        if(args == null || args.length == 0 || args.length > 3) {
            throw new IllegalArgumentException("Wrong input args!\r\nValid args: [0] - directory full path for loading export files (required)" +
                    ", [1] - dateFrom dd.MM.yyyy (required), [2] - dateTo dd.MM.yyyy (required)");
        }

        String dirPath = args[0];
        File dir = new File(dirPath);
        // All three directory checks run before any database work, so a bad target fails without
        // opening a connection.
        if(!dir.exists()) {
            throw new IllegalArgumentException("Directory '" + dirPath + "' doesn't exists");
        } else if(!dir.isDirectory()) {
            throw new IllegalArgumentException("'" + dirPath + "' isn't directory");
        } else if(!dir.canWrite()) {
            throw new IllegalArgumentException("No permission to write in '" + dirPath + "'");
        }

        Date dateFrom = null;
        if(args.length > 1) {
            String dateFromText = args[1];
            try {
                dateFrom = dateFormat.parse(dateFromText);
            } catch (ParseException e) {
                throw new IllegalArgumentException("Incorrect format of dateFrom '" + dateFromText + "' (valid format: dd.MM.yyyy)");
            }
        } else {
            throw new IllegalArgumentException("Couldn't find required param dateFrom (valid format: dd.MM.yyyy)");
        }

        Date dateTo = null;
        if(args.length > 2) {
            String dateToText = args[2];
            try {
                dateTo = dateFormat.parse(dateToText);
            } catch (ParseException e) {
                throw new IllegalArgumentException("Incorrect format of dateTo '" + dateToText + "' (valid format: dd.MM.yyyy)");
            }
        } else {
            throw new IllegalArgumentException("Couldn't find required param dateTo (valid format: dd.MM.yyyy)");
        }

        Properties properties = new Properties();

        // The relative path resolves against the process working directory, and srcUrl, srcUser
        // and srcPassword are read from it later.
        File file = new File("db.properties");

        if (file.exists()) {
            try (InputStream propsIn = new FileInputStream(file)) {
                properties.load(propsIn);
            }
        } else {
            throw new RuntimeException("Coudn't find file db.properties");
        }

        try (Connection srcConn = getSrcConn(properties)){

            // The connection is only read from, so it is marked read-only with read-committed
            // isolation.
            srcConn.setReadOnly(true);
            srcConn.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);

            PreparedStatement pstmtSelect = srcConn.prepareStatement("select ep.ID rid, ep.FILE_NAME filename, ef.FILE_CONTENT content from \"EXPORT_FILE\" ef " +
                    "join \"EXPORT_HISTORY_PACKAGE\" ep on ef.EXPORT_PACKET_ID=ep.ID join \"EXPORT_HISTORY\" eh on ep.EXPORT_HISTORY_ID=eh.ID and eh.STARTED >= ? and eh.STARTED < ? order by eh.ID");
            // A fetch size of one asks the driver for one row per round trip, so only one large
            // content value is pending at a time.
            pstmtSelect.setFetchSize(1);
            pstmtSelect.setTimestamp(1, new Timestamp(dateFrom.getTime()));
            // Adding one day to dateTo and using a strict less-than makes the whole dateTo day
            // inclusive: the range ends at midnight starting the day after dateTo.
            pstmtSelect.setTimestamp(2, new Timestamp(DateUtils.addDays(dateTo, 1).getTime()));

            ResultSet resultSet = pstmtSelect.executeQuery();
            int copiedCount = 0;
            while (resultSet.next()) {
                int packageId = resultSet.getInt("rid");
                String filename = resultSet.getString("filename");

                // This try-with-resources also closes the content stream on both continue paths
                // below.
                try (InputStream contentStream = resultSet.getBinaryStream("content")) {
                    if (contentStream == null) {
                        System.out.println("Empty file for " + packageId);
                        continue;
                    }
                    File outFile = new File(dir.getPath() + File.separator + filename + ".zip");
                    // An existing file is never overwritten, so rerunning over the same directory
                    // skips files already written; skipped rows are not counted.
                    if (outFile.exists()) {
                        System.out.println("Directory already contains file " + outFile.getName());
                        continue;
                    } else if(!outFile.createNewFile()) {
                        System.out.println();
                    }
                    try (OutputStream out = new BufferedOutputStream(new FileOutputStream(outFile))) {
                        try (InputStream in = new BufferedInputStream(contentStream)) {
                            IOUtils.copyLarge(in, out);
                        }
                    }
                }
                // The count covers only files actually written; a progress line appears after
                // every tenth, showing the last package id.
                copiedCount++;
                if (copiedCount % 10 == 0) {
                    System.out.println("Count: " + copiedCount + "; Last_id: " + packageId);
                }
            }
            System.out.println("FINISH! Copied file count: " + copiedCount);

            // The result set and statement are closed here after the loop; the enclosing try
            // closes the connection.
            resultSet.close();
            pstmtSelect.close();

        }
    }

    // Picks the JDBC driver from srcUrl: a URL containing ":oracle:" loads the Oracle driver, and
    // any other URL loads the jTDS driver. It then connects with srcUser and srcPassword.
    private static Connection getSrcConn(Properties properties) throws ClassNotFoundException, SQLException {

        boolean srcIsOracle = properties.getProperty("srcUrl").contains(":oracle:");

        Class.forName(srcIsOracle ? "oracle.jdbc.OracleDriver" : "net.sourceforge.jtds.jdbc.Driver");

        return DriverManager.getConnection(properties.getProperty("srcUrl"), properties.getProperty("srcUser"), properties.getProperty("srcPassword"));

    }

}

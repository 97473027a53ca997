/*
 * Copies stored export files out of a database into a local directory for a given period. It
 * checks the arguments and the output directory, loads connection settings from db.properties in
 * the working directory, and opens a read-only connection through getSrcConn. A single query
 * selects each export file whose history record started within the period, optionally filtered by
 * login. Each row is streamed to "<filename>.zip" in the directory, and progress is printed as
 * files are copied.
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
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;

public class Main {

	/**
	 * Parses only the day part, so both parsed dates fall at midnight in the default time zone.
	 */
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");

	public static void main(String[] args) throws IOException, SQLException, ClassNotFoundException {

		// Counts of 1 or 2 pass this check but then fail below with the missing-date messages.
		if (args == null || args.length == 0 || args.length > 4) {
			throw new IllegalArgumentException("Wrong input args!\r\n" +
					"Valid args: [0] - directory full path for loading export files (required), [1] - dateFrom dd.MM.yyyy (required), [2] - dateTo dd.MM.yyyy (required), [3] - username (optional)");
		}

		String dirPath = args[0];
		File dir = new File(dirPath);

		if (!dir.exists()) throw new IllegalArgumentException("Directory '" + dirPath + "' doesn't exists");
		if (!dir.isDirectory()) throw new IllegalArgumentException("'" + dirPath + "' isn't directory");
		if (!dir.canWrite()) throw new IllegalArgumentException("No permission to write in '" + dirPath + "'");

		final Date dateFrom;
		if (args.length > 1) {
			String dateFromStr = args[1];
			try {
				dateFrom = dateFormat.parse(dateFromStr);
			} catch (ParseException e) {
				throw new IllegalArgumentException("Incorrect format of dateFrom '" + dateFromStr + "' (valid format: dd.MM.yyyy)");
			}
		} else {
			throw new IllegalArgumentException("Couldn't find required param dateFrom (valid format: dd.MM.yyyy)");
		}

		final Date dateTo;
		if (args.length > 2) {
			String dateToStr = args[2];
			try {
				dateTo = dateFormat.parse(dateToStr);
			} catch (ParseException e) {
				throw new IllegalArgumentException("Incorrect format of dateTo '" + dateToStr + "' (valid format: dd.MM.yyyy)");
			}
		} else {
			throw new IllegalArgumentException("Couldn't find required param dateTo (valid format: dd.MM.yyyy)");
		}

		String username = null;
		if (args.length > 3) {
			// A blank or whitespace-only username becomes null, so the query without a login
			// filter is chosen.
			username = StringUtils.trimToNull(args[3]);
		}

		Properties properties = new Properties();
		// Resolved against the working directory; getSrcConn reads the srcUrl, srcUser and
		// srcPassword keys from it.
		File dbPropsFile = new File("db.properties");
		if (!dbPropsFile.exists()) {
			throw new RuntimeException("Coudn't find file db.properties");
		}
		try (InputStream propsIn = new FileInputStream(dbPropsFile)) {
			properties.load(propsIn);
		}

		// Try-with-resources closes the connection on any exit, including an exception thrown
		// while copying files.
		try (Connection srcConn = getSrcConn(properties)) {

			srcConn.setReadOnly(true);
			srcConn.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
			PreparedStatement pstmtSelect;
			// upper bound is exclusive, so the whole dateTo day is included
			if (username != null) {
				pstmtSelect = srcConn.prepareStatement(
						"select ep.ID rid, ep.FILE_NAME filename, ef.FILE_CONTENT content" +
								" from \"EXPORT_FILE\" ef join \"EXPORT_HISTORY_PACKAGE\" ep on ef.EXPORT_PACKET_ID=ep.ID" +
								" join \"EXPORT_HISTORY\" eh on ep.EXPORT_HISTORY_ID=eh.ID and eh.STARTED >= ? and eh.STARTED < ? and eh.LOGIN=?" +
								" order by eh.ID");
				pstmtSelect.setTimestamp(1, new Timestamp(dateFrom.getTime()));
				// For example, dateFrom=D1 and dateTo=D2 select STARTED from D1 00:00 up to, but
				// not including, 00:00 of the day after D2.
				pstmtSelect.setTimestamp(2, new Timestamp(DateUtils.addDays(dateTo, 1).getTime()));
				pstmtSelect.setString(3, username);
			} else {
				pstmtSelect = srcConn.prepareStatement(
						"select ep.ID rid, ep.FILE_NAME filename, ef.FILE_CONTENT content" +
								" from \"EXPORT_FILE\" ef join \"EXPORT_HISTORY_PACKAGE\" ep on ef.EXPORT_PACKET_ID=ep.ID" +
								" join \"EXPORT_HISTORY\" eh on ep.EXPORT_HISTORY_ID=eh.ID and eh.STARTED >= ? and eh.STARTED < ?" +
								" order by eh.ID");
				pstmtSelect.setTimestamp(1, new Timestamp(dateFrom.getTime()));
				pstmtSelect.setTimestamp(2, new Timestamp(DateUtils.addDays(dateTo, 1).getTime()));
			}
			// Hints the driver to fetch one row per round trip, so only one large content value is
			// pulled at a time.
			pstmtSelect.setFetchSize(1);
			ResultSet resultSet = pstmtSelect.executeQuery();

			int copiedCount = 0;
			while (resultSet.next()) {
				int packageId = resultSet.getInt("rid");
				String filename = resultSet.getString("filename");
				// Per JDBC, the stream is null when FILE_CONTENT is SQL NULL; such rows are
				// reported and not counted.
				try (InputStream in = resultSet.getBinaryStream("content")) {
					if (in == null) {
						System.out.println("Empty file for " + packageId);
						continue;
					}
					// For example, filename "pkg7" is written as dir/pkg7.zip, with the extension
					// always appended.
					File outFile = new File(dir.getPath() + File.separator + filename + ".zip");
					// Existing files are never overwritten or counted, so a rerun into the same
					// directory skips files already copied.
					if (outFile.exists()) {
						System.out.println("Directory already contains file " + outFile.getName());
						continue;
					}
					if (!outFile.createNewFile()) System.out.println();
					try (OutputStream out = new BufferedOutputStream(new FileOutputStream(outFile))) {
						try (InputStream bufIn = new BufferedInputStream(in)) {
							// Copies in chunks, so the whole content is never held in memory.
							IOUtils.copyLarge(bufIn, out);
						}
					}
				}
				copiedCount++;

				// Prints progress after every tenth copied file, along with the package id of the
				// last row.
				if (copiedCount % 10 == 0) {
					System.out.println("Count: " + copiedCount + "; Last_id: " + packageId);
				}
			}

			System.out.println("FINISH! Copied file count: " + copiedCount);
			resultSet.close();
			pstmtSelect.close();
		}
	}

	private static Connection getSrcConn(Properties properties) throws ClassNotFoundException, SQLException {
		// A URL containing ":oracle:" loads the Oracle driver; any other URL loads the SQL Server
		// driver.
		boolean srcIsOracle = properties.getProperty("srcUrl").contains(":oracle:");
		Class.forName(srcIsOracle ? "oracle.jdbc.OracleDriver" : "com.microsoft.sqlserver.jdbc.SQLServerDriver");
		return DriverManager.getConnection(properties.getProperty("srcUrl"), properties.getProperty("srcUser"), properties.getProperty("srcPassword"));
	}
}

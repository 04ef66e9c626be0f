/*
 * Loads the database url, user and password from db.properties on the classpath once, when the
 * class loads. It opens JDBC connections with them and closes a connection together with its
 * statement and result set.
 */
package util;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Opens connections to the database named in db.properties and closes them.
 */
public class DBUtils {

	private static Logger logger = Logger.getLogger(DBUtils.class);
	private static Properties props = new Properties();

	static {
		InputStream in = DBUtils.class.getResourceAsStream("/db.properties");
		try {
			props.load(in);
			in.close();
		} catch (IOException e) {
			// An unreadable file fails class initialization, so every later use of DBUtils fails
			// too.
			throw new ExceptionInInitializerError(e);
		}
	}

	public static Connection getConnection() {
		try {
			return DriverManager.getConnection(props.getProperty("url"),
					props.getProperty("user"), props.getProperty("password"));
		} catch (SQLException e) {
			logger.error(e.getMessage());
			// Callers get an unchecked exception, so they need no throws clause for SQLException.
			throw new RuntimeException(e);
		}
	}

	public static void closeAll(Connection conn, PreparedStatement ps, ResultSet rs) {
		try {
			if (rs != null)
				rs.close();
			if (ps != null)
				ps.close();
			if (conn != null)
				conn.close();
		} catch (SQLException e) {
			logger.error(e.getMessage());
		}
	}
}

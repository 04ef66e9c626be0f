/*
 * Runs Server in-process on a free port and drives it over sockets as a device would, then checks
 * its replies and the database rows directly. Before each test, station t01 is removed from
 * check_list_station and Total_List, its skate_t01 table is dropped, and the station is added
 * again with add_station. Messages are either records joined by ';' after a header and ended by
 * '#', or 'update' lines.
 */
package gprs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import util.DBUtils;

/**
 * Sends what a device sends to a running Server, against the database that db.properties names
 * with schema.sql loaded.
 */
public class ServerTest {

	static final String HEADER = "GPRS-T01-0101";
	static final String NAME = "Station T01";
	static int port;

	@BeforeClass
	public static void startServer() throws Exception {
		// Binding port 0 lets the system pick a free port; it is closed again so Server can bind
		// the same number.
		ServerSocket free = new ServerSocket(0);
		port = free.getLocalPort();
		free.close();
		Thread server = new Thread() {
			public void run() {
				try {
					Server.main(new String[] { String.valueOf(port) });
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		// Server.main loops on accept forever, so a daemon thread lets the JVM exit when the tests
		// finish.
		server.setDaemon(true);
		server.start();
	}

	@Before
	public void addStation() throws Exception {
		sql("delete from check_list_station where code='t01'");
		sql("delete from Total_List where code='t01'");
		sql("drop table if exists skate_t01");
		sql("call add_station('t01', 'Unit Test " + NAME + "')");
	}

	@Test
	public void uploadStoresEachNewRecordOnce() throws Exception {
		String first = record("2026-12-01 08:00:00", "1") + ";" + record("2026-12-01 08:01:00", "2");
		assertEquals("SUCCESS", send(HEADER + first + "#"));
		assertEquals(2, count("select count(*) from skate_t01"));

		// The first two records are sent again with a third; the count rising only to 3 shows
		// repeats are not stored twice.
		assertEquals("SUCCESS", send(HEADER + first + ";" + record("2026-12-01 08:02:00", "3") + "#"));
		assertEquals(3, count("select count(*) from skate_t01"));
		assertEquals(1, count("select count(*) from skate_t01 where ID='3' and time='2026-12-01 08:02:00'"
				+ " and data1='a' and data6='f'"));
	}

	@Test
	public void uploadInFramesStoresEveryFrame() throws Exception {
		Socket socket = connect();
		// Both frames go on one socket: the header ending 0102 is answered CONTINUE and the one
		// ending 0202 SUCCESS.
		assertEquals("CONTINUE", reply(socket, "GPRS-T01-0102" + record("2026-12-01 08:00:00", "1") + "#"));
		assertEquals("SUCCESS", reply(socket, "GPRS-T01-0202" + record("2026-12-01 08:01:00", "2") + "#"));
		socket.close();
		assertEquals(2, count("select count(*) from skate_t01"));
	}

	@Test
	public void uploadClosedBeforeAnyFrameLeavesNoConnectionOpen() throws Exception {
		// Connecting and closing without sending anything must still release any database
		// connection the server took.
		connect().close();
		assertEquals(0, leftOpen());
	}

	@Test
	public void uploadWithShortRecordStoresNothing() throws Exception {
		// The second record has five '*' fields instead of nine, and the valid first record is not
		// stored either.
		String message = record("2026-12-01 08:00:00", "1") + ";" + NAME + "*2026-12-01 08:01:00*2*a*b";
		assertEquals("DEFEAT", send(HEADER + message + "#"));
		assertEquals(0, count("select count(*) from skate_t01"));
	}

	@Test
	public void uploadFromUnknownStationIsRefused() throws Exception {
		assertEquals("DEFEAT", send(HEADER + "Nowhere T99*2026-12-01 08:00:00*1*a*b*c*d*e*f#"));
		assertEquals(0, count("select count(*) from skate_t01"));
	}

	@Test
	public void updateReplacesTheStationTotal() throws Exception {
		// Rounded down to whole seconds so a stored time without milliseconds still passes:
		// 12:00:00.700 becomes 12:00:00.000.
		long before = System.currentTimeMillis() / 1000 * 1000;
		assertEquals("SUCCESS", send("update " + NAME + ";xxx*12#34"));
		assertEquals("SUCCESS", send("update " + NAME + ";xxx*56#78"));
		long after = System.currentTimeMillis();
		assertEquals(1, count("select count(*) from Total_List where code='t01'"));

		Connection conn = DBUtils.getConnection();
		ResultSet rs = conn.createStatement().executeQuery("select * from Total_List where code='t01'");
		rs.next();
		// Column 2 keeps the text after the '*', and column 3 the part after '#'.
		assertEquals("56#78", rs.getString(2));
		assertEquals("78", rs.getString(3));
		Timestamp time = rs.getTimestamp(4);
		assertTrue(time + " not within the updates", time.getTime() >= before && time.getTime() <= after);
		conn.close();

		assertEquals("DEFEAT", send("update Nowhere T99;xxx*12#34"));
		assertEquals(0, leftOpen());
	}

	static String record(String time, String id) {
		return NAME + "*" + time + "*" + id + "*a*b*c*d*e*f";
	}

	/** Sends one message as a device does and returns the reply; the server closes 10 s later. */
	static String send(String message) throws Exception {
		Socket socket = connect();
		String reply = reply(socket, message);
		socket.close();
		return reply;
	}

	static Socket connect() throws Exception {
		Socket socket = null;
		// Tries 51 times, 100 ms apart (about 5 s), because the server thread may not be listening
		// yet; the last failure is thrown.
		for (int i = 0; socket == null; i++) {
			try {
				socket = new Socket("localhost", port);
			} catch (ConnectException e) {
				if (i == 50)
					throw e;
				Thread.sleep(100);
			}
		}
		// A missing reply then fails the test after 20 s instead of blocking it.
		socket.setSoTimeout(20000);
		return socket;
	}

	static String reply(Socket socket, String message) throws Exception {
		socket.getOutputStream().write(message.getBytes());
		InputStream in = socket.getInputStream();
		byte[] buffer = new byte[64];
		// One read of up to 64 bytes is taken as the whole reply.
		int len = in.read(buffer);
		return new String(buffer, 0, len);
	}

	/** Database connections still open a second later, less the one that counts them. */
	static int leftOpen() throws Exception {
		Thread.sleep(1000);
		return count("select count(*) from information_schema.processlist where user='gprs'") - 1;
	}

	static void sql(String sql) throws Exception {
		Connection conn = DBUtils.getConnection();
		conn.createStatement().execute(sql);
		conn.close();
	}

	static int count(String sql) throws Exception {
		Connection conn = DBUtils.getConnection();
		Statement st = conn.createStatement();
		ResultSet rs = st.executeQuery(sql);
		rs.next();
		int count = rs.getInt(1);
		conn.close();
		return count;
	}
}

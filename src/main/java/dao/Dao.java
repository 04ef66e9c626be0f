/*
 * Stores device text in a database over connections from DBUtils. insertSkate maps the station
 * name to a code, inserts each new record into that station's table and commits them as one
 * transaction. UpdateList maps the station the same way and writes one Total_List row stamped with
 * the current time. Both close their resources in finally.
 */
package dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

import util.ConvertUtils;
import util.DBUtils;

public class Dao implements IDao {

	Logger logger = Logger.getLogger(Dao.class);

	public Dao() {
	}

	@Override
	public boolean insertSkate(ArrayList<String> texts) {
		PreparedStatement ps = null;
		ResultSet rs = null;

		// The station name is the first line's text before its first '*'.
		String station = texts.get(0).substring(0, texts.get(0).indexOf("*"));
		System.out.println("wocao:" + station);
		Connection conn = DBUtils.getConnection();
		String sql_station = "select code from check_list_station where name like?";
		try {
			ps = conn.prepareStatement(sql_station);
			// Auto-commit is off, so every insert below is kept by the final commit or undone by
			// the rollback.
			conn.setAutoCommit(false);

			// The leading % matches any stored name ending in the received name; the first row's
			// code wins.
			ps.setString(1, "%" + station);

			rs = ps.executeQuery();
			if (rs.next()) {
				station = rs.getString(1);
				logger.debug(station);
			} else {
				return false;
			}
			ps.close();

			// The table name comes from the looked-up code; its eight placeholders take each
			// record's fields after the first.
			StringBuilder sql_insert = new StringBuilder(
					"insert into skate_").append(station).append(
					" values(?,?,?,?,?,?,?,?)");
			logger.debug(sql_insert);

			for (int i = 0; i < texts.size(); i++) {
				StringTokenizer st_data = new StringTokenizer(texts.get(i), ";");
				while (st_data.hasMoreTokens()) {
					String data = st_data.nextToken();
					// records are '*'-separated; the first field is skipped
					StringTokenizer element = new StringTokenizer(data, "*");
					// A second tokenizer is needed because the first one is used up by the
					// duplicate check.
					StringTokenizer element2 = new StringTokenizer(data, "*");
					int count = 1;
					String time = "";
					String id = "";
					boolean isDuplicate=false;
					// Positions count only non-empty tokens, since StringTokenizer drops empty
					// ones: for "A*0830*17*…" the time is 0830 and the ID is 17.
					while (element.hasMoreTokens()) {
						if (count == 1)
							element.nextToken();
						if (count == 2)
							time = element.nextToken();
						if (count == 3) {
							id = element.nextToken();
							String sql=new StringBuilder("select time from skate_").append(station).
									append(" where ID=? and time=?").toString();
							ps=conn.prepareStatement(sql);
							
							ps.setString(1, id);
							ps.setString(2, time);
							rs=ps.executeQuery();
							if(rs.next()){
								isDuplicate=true;
							}
							break;
						}
						count++;
					}

					if (!isDuplicate) {
						count = 1;
						ps.close();
						ps = conn.prepareStatement(sql_insert.toString());

						while (element2.hasMoreTokens()) {
							if (count == 1)
								element2.nextToken();

							String dat = element2.nextToken();
							if (dat.equals(""))
								dat = " ";
							System.out.println(count + ":" + dat);
							ps.setString(count, dat);
							count++;
						}
					}

					ps.execute();

					ps.close();
				}
			}
			// One commit covers every record of every line, so an SQL error rolls back the whole
			// batch.
			conn.commit();
			return true;
		} catch (SQLException e1) {
			e1.printStackTrace();

			try {
				conn.rollback();
			} catch (SQLException e) {
				logger.error(e.getMessage());
				return false;
			}
		} finally {
			DBUtils.closeAll(conn, ps, rs);
		}
		return false;
	}

	/**
	 * Column two takes the text after the first '*' of the second ';' token, and column three
	 * takes everything after the first '#' of the first line.
	 */
	@Override
	public boolean UpdateList(ArrayList<String> text) {
		Connection conn = DBUtils.getConnection();
		PreparedStatement ps = null;
		ResultSet rs = null;

		String ins_sql = "REPLACE into Total_List values(?,?,?,?)";
		String sel_sql = "select code from check_list_station where name like?";
		int count = 0;
		try {
			StringTokenizer st = new StringTokenizer(text.get(0), ";");
			ps = conn.prepareStatement(sel_sql);
			ps.setString(1, "%" + st.nextToken());
			rs = ps.executeQuery();
			if (rs.next()) {

				String code = rs.getString(1);
				ps.close();
				ps = conn.prepareStatement(ins_sql);
				ps.setString(1, code);
				String un_in = st.nextToken();
				ps.setString(2, un_in.substring(un_in.indexOf("*") + 1));
				ps.setString(3,
						text.get(0).substring(text.get(0).indexOf("#") + 1));
				ps.setString(4, ConvertUtils.Date2String(new Date(System
						.currentTimeMillis())));

				// A REPLACE that overwrites an existing row can report two affected rows, hence
				// the check for at least one below.
				count = ps.executeUpdate();
				System.out.println(count);
			} else {
				return false;
			}
		} catch (SQLException e) {
			// After an SQL error, count stays 0 and the method returns false.
			e.printStackTrace();
		} finally {
			DBUtils.closeAll(conn, ps, rs);
		}
		if (count >= 1)
			return true;
		else
			return false;
	}
}

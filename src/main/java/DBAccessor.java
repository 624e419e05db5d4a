/*
 * Wraps one lazily opened JDBC connection, built from a driver class, URL, user and password, and
 * turns query results into lists of maps from column label to value. Connections open with
 * auto-commit off, so writes stay pending until commit() or are undone by rollback(). close()
 * drops the connection, and the next connect() opens a new one. A static shared instance is
 * replaced by createInstance, read by getInstance and copied without its connection by
 * newInstance, while caught failures go to outputException instead of being thrown.
 */
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

public class DBAccessor implements Cloneable {
	/**
	 * Values for errorLog, read by outputException; TO_NO, or any value outside these four, makes
	 * failures silent.
	 */
	public static final int TO_NO = 0;
	public static final int TO_CONSOLE = 1;
	public static final int TO_LOG = 2;
	public static final int TO_DIALOG = 3;

	/**
	 * Passed to executeQuery: ALL keeps every row, while ONE stops after the first row is read.
	 */
	public static enum MODE{
		ALL,
		ONE,
	}

	protected int errorLog = TO_CONSOLE;

	protected Connection con = null;

	protected String connectionString = null;
	protected String driverName = null;
	protected String pass = null;
	/**
	 * Set only by createInstance, so until then getInstance returns null and newInstance fails.
	 */
	private static DBAccessor self = null;

	protected String user = null;

	public DBAccessor(String driver, String connectionString, String user, String pass) {
		this(driver, connectionString, user, pass, TO_CONSOLE);
	}

	/**
	 * If loading the driver class fails, the error is only reported and the object is still built,
	 * with no connection opened yet.
	 */
	public DBAccessor(String driver, String connectionString, String user, String pass, int errorLog) {
		this.errorLog = errorLog;
		driverName = driver;
		this.connectionString = connectionString;
		this.user = user;
		this.pass = pass;

		try {
			Class.forName(driverName);
		} catch (Exception e) {
			outputException(e);
		}
	}

	@Override
	public Object clone(){
		// The copy gets the same settings but not the connection, because the constructor leaves
		// con null, so it opens its own on first use.
		return new DBAccessor(driverName, connectionString, user, pass, errorLog);
	}

	public void close() {
		if (!isClosed()) {
			try {
				con.close();
			} catch (Exception e) {
				outputException(e);
			}
			con = null;
		}
	}

	public Statement createStatement() throws SQLException {
		if (connect())
			return con.createStatement();
		else
			return null;
	}

	public PreparedStatement prepareStatement(String sql) throws SQLException {
		if (connect())
			return con.prepareStatement(sql);
		else
			return null;
	}

	public CallableStatement prepareCall(String sql) throws SQLException {
		if (connect())
			return con.prepareCall(sql);
		else
			return null;
	}

	public void close(Statement st) {
		if(st != null) {
			try {
				st.close();
			} catch (Exception e) {
				outputException(e);
			}
		}
	}

	public void close(ResultSet rs) {
		if(rs != null) {
			try {
				rs.close();
			} catch (Exception e) {
				outputException(e);
			}
		}
	}

	/**
	 * The result set is closed before the statement that produced it, and each close reports its
	 * own failure, so the second close still runs when the first fails.
	 */
	public void close(Statement st, ResultSet rs) {
		close(rs);
		close(st);
	}

	/**
	 * コミット
	 * @return コミットに<b>成功</b>->true、<b>失敗</b>->false
	 */
	public boolean commit() {
		if(isClosed())
			return false;
		else
			try {
				con.commit();
				return true;
			} catch (Exception e) {
				outputException(e);
				return false;
			}
	}

	/**
	 * Opens a connection only when none is usable, so repeated calls reuse one; if getConnection
	 * throws, con keeps its old value.
	 */
	public boolean connect() throws SQLException {
		if (isClosed()) {
			con = DriverManager.getConnection(connectionString, user, pass);
			con.setAutoCommit(false);
		}
		return true;
	}

	public static DBAccessor createInstance(String driver, String connectionString, String user, String pass) {
		return createInstance(driver, connectionString, user, pass, TO_CONSOLE);
	}

	public static DBAccessor createInstance(String driver, String connectionString, String user, String pass, int errorLog){
		// The old shared connection is closed before the reference is replaced, so it is not left
		// open and unreachable.
		if(self != null && !self.isClosed())
			self.close();

		self = new DBAccessor(driver, connectionString, user, pass, errorLog);

		return getInstance();
	}

	public static DBAccessor getInstance(){
		return self;
	}

	public static DBAccessor newInstance(){
		return (DBAccessor)DBAccessor.getInstance().clone();
	}

	public boolean isClosed() {
		boolean result = false;
		try {
			// A failing check counts as closed, so commit and rollback return false rather than
			// use that connection.
			if (con == null || con.isClosed())
				result = true;
		} catch (Exception e) {
			outputException(e);
			result = true;
		}
		return result;
	}

	public boolean rollback() {
		if (isClosed())
			return false;
		try {
			con.rollback();
			return true;
		} catch (Exception e) {
			outputException(e);
			return false;
		}
	}

	private void outputException(Exception e) {
		switch (errorLog) {
		case TO_CONSOLE:
			System.out.println(e);
			break;
		case TO_LOG:
			Logger.getLogger(DBAccessor.class.getName()).log(Level.WARNING, e.toString(), e);
			break;
		case TO_DIALOG:
			JOptionPane.showMessageDialog(null, e);
			break;
		default:
			// 何もしない
		}
	}

	public void setErrorLog(int errmode){
		this.errorLog = errmode;
	}

	public Connection getConnection() throws SQLException {
		if(connect())
			return con;
		else
			return null;
	}

	public void setParameters(PreparedStatement pstt, ArrayList<Object> params) throws Exception {
		this.setParameters(pstt, params.toArray());
	}

	/**
	 * Binds by position, so index i goes to parameter i + 1: for example {5L, "a"} gives
	 * setLong(1, 5) and setString(2, "a"). Any value that is not a Long, Double, Integer or
	 * java.sql.Date, null included, goes through the String cast to setString.
	 */
	public void setParameters(PreparedStatement pstt, Object[] params) throws Exception {
		for (int i = 0; i < params.length; ++i) {
			if (params[i] instanceof Long) {
				pstt.setLong(i + 1, (Long) params[i]);
			} else if (params[i] instanceof Double) {
				pstt.setDouble(i + 1, (Double) params[i]);
			} else if (params[i] instanceof Integer) {
				pstt.setInt(i + 1, (Integer) params[i]);
			} else if (params[i] instanceof Date) {
				pstt.setDate(i + 1, (Date) params[i]);
			} else {
				pstt.setString(i + 1, (String) params[i]);
			}
		}
	}

	public ArrayList<HashMap> executeQuery(String sql, MODE result_mode) throws Exception{
		if(connect()){
			return executeQuery(con.prepareStatement(sql), new ArrayList<Object>(), result_mode);
		}else{
			return null;
		}
	}

	/**
	 * The finally block closes the given statement and its result set even when binding or the
	 * query throws, so the caller must not reuse pstt; the connection stays open. Rows map column
	 * label to value, so two columns with the same label keep only the later value.
	 */
	public ArrayList<HashMap> executeQuery(PreparedStatement pstt, ArrayList<Object> params, MODE result_mode) throws Exception {
		ArrayList<HashMap> rows = null;
		ResultSet rs = null;
		ResultSetMetaData rsmd;
		HashMap row = null;

		try {
			if(params == null) params = new ArrayList<Object>();

			String column_name = null;
			int i = 0, column_count = 0;

			setParameters(pstt, params);

			rs = pstt.executeQuery();
			rsmd = rs.getMetaData();
			column_count = rsmd.getColumnCount();

			rows = new ArrayList<HashMap>();
			while(rs.next()){
				row = new HashMap();
				for(i = 0; i < column_count; ++i){
					column_name = rsmd.getColumnLabel(i + 1);
					row.put(column_name, rs.getObject(column_name));
				}

				rows.add(row);

				if(result_mode == MODE.ONE)
					break;
			}

			return rows;
		} finally {
			close(pstt, rs);
		}

	}

}

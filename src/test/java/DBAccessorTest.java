/*
 * JUnit 3 tests that drive DBAccessor against SQLite and check its behaviour: it connects lazily,
 * commits and rolls back by hand across two accessors, shares one instance, returns query rows as
 * maps keyed by column label, binds parameters, and sends construction errors to nowhere, the
 * console or the logger. Each test builds its own accessor. testErrorOutput replaces System.out
 * and adds a logger handler, then restores both in finally.
 */
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import junit.framework.TestCase;

public class DBAccessorTest extends TestCase {

	private static final String DRIVER = "org.sqlite.JDBC";

	private static final String MEMORY = "jdbc:sqlite::memory:";

	public void testConnectionAndTransaction() throws Exception {
		// A file database is used because each SQLite in-memory connection has its own database,
		// so the reader could not see the writer's rows.
		File file = File.createTempFile("dbaccessor", ".db3");
		file.deleteOnExit();
		DBAccessor writer = DBAccessor.createInstance(DRIVER, "jdbc:sqlite:" + file.getPath(), "", "");
		// 接続は最初の呼び出しまで開かれない
		assertTrue(writer.isClosed());
		writer.prepareStatement("create table t (id integer)").executeUpdate();
		assertFalse(writer.isClosed());
		assertFalse(writer.getConnection().getAutoCommit());
		assertTrue(writer.commit());

		DBAccessor reader = DBAccessor.newInstance();
		writer.prepareStatement("insert into t values (1)").executeUpdate();
		// The insert is still uncommitted because auto-commit is off, so the reader sees no rows.
		assertEquals(0, reader.executeQuery("select * from t", DBAccessor.MODE.ALL).size());
		// SQLite は読み手のトランザクションが終わるまで書き手のコミットを待たせる
		assertTrue(reader.rollback());
		assertTrue(writer.commit());
		assertEquals(1, reader.executeQuery("select * from t", DBAccessor.MODE.ALL).size());
		assertTrue(reader.rollback());

		writer.prepareStatement("insert into t values (2)").executeUpdate();
		assertTrue(writer.rollback());
		writer.close();
		assertTrue(writer.isClosed());
		// After close, commit and rollback are expected to return false instead of throwing.
		assertFalse(writer.commit());
		assertFalse(writer.rollback());
		// close の後は次の呼び出しで接続し直す
		assertEquals(1, writer.executeQuery("select * from t", DBAccessor.MODE.ALL).size());
		writer.close();
		reader.close();
	}

	public void testSharedInstance() throws Exception {
		DBAccessor first = DBAccessor.createInstance(DRIVER, MEMORY, "", "");
		// The test expects a later createInstance to close the earlier instance and make
		// getInstance return the new one.
		first.connect();
		DBAccessor second = DBAccessor.createInstance(DRIVER, MEMORY, "", "");
		assertTrue(first.isClosed());
		assertSame(second, DBAccessor.getInstance());
	}

	public void testExecuteQuery() throws Exception {
		DBAccessor db = new DBAccessor(DRIVER, MEMORY, "", "");
		db.prepareStatement("create table t (id integer, name text)").executeUpdate();
		db.prepareStatement("insert into t values (1, 'a'), (2, 'b')").executeUpdate();

		// Row keys come from column labels, so the alias "label" is a key and "name" is not.
		ArrayList<HashMap> rows = db.executeQuery("select id, name as label from t", DBAccessor.MODE.ALL);
		assertEquals(2, rows.size());
		assertEquals("b", rows.get(1).get("label"));
		assertFalse(rows.get(1).containsKey("name"));
		// ONE returns a single row even though two rows match.
		assertEquals(1, db.executeQuery("select * from t", DBAccessor.MODE.ONE).size());
		assertEquals(0, db.executeQuery("select * from t where id = 9", DBAccessor.MODE.ALL).size());

		// 各型の値が順番どおりに結び付けられることを確認
		PreparedStatement pstt = db.prepareStatement("select ? as l, ? as d, ? as i, ? as dt, ? as s, ? as n");
		// Values bind to the placeholders in list order. 10000000000 is above the int range, so a
		// long binding is exercised, and the last value is null.
		ArrayList<Object> params = new ArrayList<Object>(Arrays.asList(
				10000000000L, 1.5, 7, new Date(86400000L), "s", null));
		HashMap row = db.executeQuery(pstt, params, DBAccessor.MODE.ALL).get(0);
		assertEquals(10000000000L, ((Number) row.get("l")).longValue());
		assertEquals(1.5, row.get("d"));
		assertEquals(7, ((Number) row.get("i")).intValue());
		// 86400000 ms is one day after the epoch, and it is expected to come back as that same
		// number.
		assertEquals(86400000L, ((Number) row.get("dt")).longValue());
		assertEquals("s", row.get("s"));
		assertNull(row.get("n"));
		// The overload that takes a statement is expected to close it after running the query.
		assertTrue(pstt.isClosed());
		db.close();
	}

	public void testErrorOutput() {
		final ArrayList<LogRecord> records = new ArrayList<LogRecord>();
		Handler handler = new Handler() {
			public void publish(LogRecord r) { records.add(r); }
			public void flush() {}
			public void close() {}
		};
		Logger logger = Logger.getLogger(DBAccessor.class.getName());
		logger.addHandler(handler);
		PrintStream out = System.out;
		ByteArrayOutputStream console = new ByteArrayOutputStream();
		// Auto-flush makes console.size() reflect printed text right away.
		System.setOut(new PrintStream(console, true));
		try {
			// 存在しないドライバで ClassNotFoundException を出させる
			new DBAccessor("no.such.Driver", MEMORY, "", "", DBAccessor.TO_NO);
			assertEquals(0, console.size());
			assertEquals(0, records.size());

			new DBAccessor("no.such.Driver", MEMORY, "", "", DBAccessor.TO_CONSOLE);
			assertTrue(console.toString().contains("ClassNotFoundException"));
			assertEquals(0, records.size());

			console.reset();
			new DBAccessor("no.such.Driver", MEMORY, "", "", DBAccessor.TO_LOG);
			assertEquals(0, console.size());
			assertEquals(1, records.size());
			assertTrue(records.get(0).getThrown() instanceof ClassNotFoundException);
		} finally {
			// Restoring in finally keeps stdout and the logger intact for later tests even when an
			// assertion fails.
			System.setOut(out);
			logger.removeHandler(handler);
		}
	}
}

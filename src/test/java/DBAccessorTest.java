import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import junit.framework.TestCase;

public class DBAccessorTest extends TestCase {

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
		System.setOut(new PrintStream(console, true));
		try {
			// 存在しないドライバで ClassNotFoundException を出させる
			new DBAccessor("no.such.Driver", "jdbc:sqlite::memory:", "", "", DBAccessor.TO_NO);
			assertEquals(0, console.size());
			assertEquals(0, records.size());

			new DBAccessor("no.such.Driver", "jdbc:sqlite::memory:", "", "", DBAccessor.TO_CONSOLE);
			assertTrue(console.toString().contains("ClassNotFoundException"));
			assertEquals(0, records.size());

			console.reset();
			new DBAccessor("no.such.Driver", "jdbc:sqlite::memory:", "", "", DBAccessor.TO_LOG);
			assertEquals(0, console.size());
			assertEquals(1, records.size());
			assertTrue(records.get(0).getThrown() instanceof ClassNotFoundException);
		} finally {
			System.setOut(out);
			logger.removeHandler(handler);
		}
	}
}

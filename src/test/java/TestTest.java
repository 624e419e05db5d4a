/*
 * JUnit 3 tests for test and DataExport, each run on a fresh test object from setUp. The database
 * tests check results against DbUnit's view of the same SQLite file or of spreadsheets under
 * resource. testWriteDB first resets test1 from a spreadsheet. It then swaps the shared DBAccessor
 * for an in-memory database whose connection is wrapped in a recording proxy.
 */
import java.io.File;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;

import junit.framework.TestCase;

import org.dbunit.Assertion;
import org.dbunit.database.DatabaseConnection;
import org.dbunit.dataset.IDataSet;
import org.dbunit.dataset.ITable;
import org.dbunit.dataset.excel.XlsDataSet;
import org.dbunit.operation.DatabaseOperation;

public class TestTest extends TestCase {

	@Override
	public void setUp() {
	  System.out.println("テスト前に呼ばれる");
	  t = new test();
	}

	@Override
	public void tearDown() {
	  System.out.println("テスト後に呼ばれる");
	}

	public void testMain(){
		System.out.println(t);
	}

	private test t = null;
	public void testAdd() {
		 // 1+1=2 になることを確認
		System.out.println(t);
		 assertEquals(2, t.add(1, 1));
		 assertEquals(3, t.add(1, 2));
	}

	public void testDivide() {
		// 1 / 1 = 1 になることを確認
		System.out.println(t);
 		assertEquals(1, t.divide(1, 1));
		// 1 / 0 はArithmeticExceptionが発生することを確認
 		try {
 			assertEquals(0, t.divide(1, 0));
 			// assertEqualsで何らかのExceptionが発生しなければ失敗
 			fail();
 		} catch (ArithmeticException e) {
 			// 成功
 		} catch (Exception e) {
 			// ArithmeticException以外であれば失敗
 			fail();
 		}
	}

	public void testReadDB()throws Exception{
		ArrayList<HashMap> rows = t.readDB();
		// ファイルの内容を DbUnit で読み、readDB の結果と比べる
		Connection c = DriverManager.getConnection("jdbc:sqlite:resource/test.db3");
		ITable table = new DatabaseConnection(c).createDataSet().getTable("test1");
		assertRows(table, rows);
		c.close();
	}

	public void testDataExport()throws Exception{
		DataExport.main(new String[0]);
		ArrayList<HashMap> rows = t.readDB();
		ITable sheet = new XlsDataSet(new File("resource/export_all.xls")).getTable("test1");
		assertRows(sheet, rows);
	}

	// 表の各行と readDB の各行が同じ値を持つことを確認
	private void assertRows(ITable table, ArrayList<HashMap> rows) throws Exception {
		// Rows are compared by index, so both sides must list test1 in the same order.
		assertEquals(table.getRowCount(), rows.size());
		for (int i = 0; i < rows.size(); ++i) {
			assertEquals(table.getValue(i, "id"), rows.get(i).get("id"));
			assertEquals(table.getValue(i, "name"), rows.get(i).get("name"));
		}
	}

	public void testWriteDB()throws Exception{
		DBAccessor con = DBAccessor.createInstance("org.sqlite.JDBC", "jdbc:sqlite:resource/test.db3", "", "");
		// db を初期化
		DatabaseConnection pros = new DatabaseConnection(con.getConnection());
		// CLEAN_INSERT deletes all rows of each table in the spreadsheet and then inserts its
		// rows, so writeDB starts from known contents.
		DatabaseOperation.CLEAN_INSERT.execute(pros, new XlsDataSet(new File("resource/export.xls")));

		assertEquals(true, t.writeDB());

		// Reading through the same connection sees writeDB's insert even though it was never
		// committed.
		ITable table = new DatabaseConnection(con.getConnection()).createDataSet().getTable("test1");
		System.out.println(table.getRowCount());
		Assertion.assertEquals(((IDataSet) new XlsDataSet(new File("resource/writeDB_output.xls"))).getTable("test1"), table);

		// 挿入が失敗しても文が閉じられることを確認
		DBAccessor failing = DBAccessor.createInstance("org.sqlite.JDBC", "jdbc:sqlite::memory:", "", "");
		final Connection real = failing.getConnection();
		real.createStatement().executeUpdate("create table test1 (id text primary key, name text)");
		// A row with id '101' now exists, so writeDB's identical insert breaks the primary key and
		// executeUpdate throws.
		real.createStatement().executeUpdate("insert into test1 values ('101', 'x')");
		final ArrayList<Statement> made = new ArrayList<Statement>();
		// The proxy records every statement made through it; the two created directly on real
		// above bypass it, so made.get(0) is the statement writeDB prepared.
		failing.con = (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class[] { Connection.class },
				(proxy, method, args) -> {
					Object result = method.invoke(real, args);
					if (result instanceof Statement)
						made.add((Statement) result);
					return result;
				});
		assertEquals(false, t.writeDB());
		assertTrue(made.get(0).isClosed());
		failing.close();
	}
}

/*
 * Sample methods for the unit tests: two integer helpers and two SQLite helpers, one reading test1
 * through its own DBAccessor and one inserting through the shared instance that main creates.
 */
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.HashMap;

public class test {

	public static void main(String[] args) {
		System.out.println("hoge");

		DBAccessor db = DBAccessor.createInstance("org.sqlite.JDBC", "jdbc:sqlite:resource/test.db3", "", "");

		test t = new test();
		t.writeDB();

		// The insert stays pending until this commit, because connections open with auto-commit
		// off.
		db.commit();
	}

	public int add(int i1, int i2) {
		return i1 + i2;
	}

	public int divide(int i1, int i2) {
		// Integer division truncates toward zero, and a zero divisor throws ArithmeticException.
		return i1 / i2;
	}

	public ArrayList<HashMap> readDB() {
		DBAccessor db = new DBAccessor("org.sqlite.JDBC", "jdbc:sqlite:resource/test.db3", "", "");
		try {
			return db.executeQuery("select * from test1", DBAccessor.MODE.ALL);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			// This ends the connection this method opened, whether the query succeeded or not.
			db.close();
		}
	}

	public boolean writeDB() {


		// Needs createInstance to have been called first, or db is null and the catch returns
		// false.
		DBAccessor db = DBAccessor.getInstance();
		PreparedStatement pstt = null;
		try {
			pstt = db
					.prepareStatement("insert into test1 values ('101', 'test100')");
			System.out.println("update num = " + pstt.executeUpdate());
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			if (pstt != null)
				db.close(pstt);
		}
	}
}

/*
 * Opens the SQLite file resource/test.db3 through DBAccessor and has DbUnit write every table it
 * returns into the spreadsheet resource/export_all.xls.
 */
import java.io.FileOutputStream;

import org.dbunit.database.DatabaseConnection;
import org.dbunit.database.IDatabaseConnection;
import org.dbunit.dataset.excel.XlsDataSet;

public class DataExport {
	public static void main(String[] args) throws Exception {
		DBAccessor db = new DBAccessor("org.sqlite.JDBC", "jdbc:sqlite:resource/test.db3", "", "");

		IDatabaseConnection con = new DatabaseConnection(db.getConnection());
		XlsDataSet.write(con.createDataSet(), new FileOutputStream("resource/export_all.xls"));
    }
}

/*
 * Opens JDBC connections to a file-based H2 database under the user's home directory and uses them
 * to list tables and to rebuild sample tables. Each public operation opens its own connection with
 * auto-commit on, so no connection is shared between calls. Failures are printed to standard
 * output and turned into a null connection, an empty list or a false result instead of being
 * thrown.
 */
package zenbedor.parts;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public class H2DB {
	/**
	 * The ~ prefix makes H2 place the database files under the user's home directory;
	 * createConnection appends the auto-commit setting after a semicolon.
	 */
	private static final String DRIVER_URL = "jdbc:h2:file:~/zenbeDor/DB";
	private static final String DB_MODE = "MODE=Oracle";
	private static final String DRIVER_NAME = "org.h2.Driver";
	private static final String USER_NAME = "sa"; // システム管理者
	private static final String PASSWORD = ""; // なし

	// H2データベースへの接続
	public Connection createConnection(boolean autocommit) {
		// Returns null when the driver is missing or the connection fails, so callers must check
		// for null. With autocommit false, the URL becomes the base URL followed by
		// ";AUTOCOMMIT=FALSE", and statements stay uncommitted until the caller commits.
		Connection con = null;
		try {
			// JDBCドライバのロード
			Class.forName(DRIVER_NAME);
			// 接続
			String conString;
			if (!autocommit)
				conString = DRIVER_URL + ";AUTOCOMMIT=FALSE";
			else
				conString = DRIVER_URL;
			con = DriverManager.getConnection(conString, USER_NAME, PASSWORD);
		} catch (ClassNotFoundException e) {
			System.out.println("Can't Find H2 Driver.\n");
			return null;
		} catch (SQLException e) {
			System.out.println("Connection Error.\n");
			return null;
		}
		return con;
	}

	// 接続のクローズ
	public void closeConnection(Connection con) {
		// Catches every exception from close, including the one thrown for a null connection, so
		// callers need no checks first.
		try {
			con.close();
		} catch (Exception e) {
			// 何もしない
		}
	}

	// データベースにあるテーブルリストを取り出して戻す
	public List<String> getTables() {
		// Reads INFORMATION_SCHEMA for tables and views sorted by name and keeps only the name
		// column. An empty list means either that no tables exist or that the connection or query
		// failed.
		List<String> tables = new ArrayList<>();

		Connection con = createConnection(true); // AutoCommit あり
		if (con == null) {
			return tables;
		}
		try {
			String SQL = "SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES "
					+ "WHERE TABLE_TYPE='TABLE' OR TABLE_TYPE='VIEW' "
					+ "ORDER BY TABLE_NAME";

			PreparedStatement stmt = con.prepareStatement(SQL);
			ResultSet result = stmt.executeQuery();
			while (result.next()) {
				tables.add(result.getString(1)); // テーブル名のみを取り出す
			}
			// 解放する
			result.close();
			stmt.close();
		} catch (SQLException e) {
			System.out.println(e.toString());
		}
		closeConnection(con);
		return tables;
	}

	// テーブルの初期化
	public boolean makeInitTable() {
		// Drops and recreates two sample tables with fixed rows; CASCADE also drops objects that
		// depend on them, so the drops do not fail when, for example, a view refers to a table.
		// Under auto-commit each statement commits on its own, so a failure partway leaves the
		// earlier statements applied and returns false.
		try {
			Connection con = createConnection(true); // Autocommit
			if (con == null)
				return false;
			Statement stmt = con.createStatement();
			stmt.execute("DROP TABLE IF EXISTS 売上 CASCADE;");
			stmt.execute("CREATE TABLE 売上 (商品コード CHAR(8), 商品名 VARCHAR(20), 日付 DATE, 売上 INTEGER);");

			stmt.execute("INSERT INTO 売上 VALUES('B12001','データベース入門','2018-05-01',1230);");
			stmt.execute("INSERT INTO 売上 VALUES('B10001','おもしろい本','2018-05-01',30);");
			stmt.execute("INSERT INTO 売上 VALUES('B10002','新おもしろい本','2018-05-02',120);");
			stmt.execute("INSERT INTO 売上 VALUES('B10001','おもしろい本','2018-05-03',2100);");
			stmt.execute("INSERT INTO 売上 VALUES('B10011','ためになる本','2018-05-03',200);");
			stmt.execute("INSERT INTO 売上 VALUES('B10013','つまらない本','2018-05-04',10);");
			stmt.execute("INSERT INTO 売上 VALUES('B10020','100%片思い','2018-05-31',5);");

			stmt.execute("DROP TABLE IF EXISTS 出荷 CASCADE;");
			stmt.execute("CREATE TABLE 出荷 (伝票番号 VARCHAR(10),商品コード CHAR(8),商品名 VARCHAR(20),個数 INTEGER,返品数 INTEGER,単価 INTEGER);");

			stmt.execute("INSERT INTO 出荷 VALUES('2018-6-1  ','B10001','おもしろい本',10,0,1280);");
			stmt.execute("INSERT INTO 出荷 VALUES('2018-6-2  ','B12001','データベース入門',5,0,2980);");
			stmt.execute("INSERT INTO 出荷 VALUES('2018-6-10 ','B10003','続おもしろい本',20,1,1000);");
			stmt.execute("INSERT INTO 出荷 VALUES('2018-6-11 ','B10011','ためになる本',32,0,980);");
			stmt.execute("INSERT INTO 出荷 VALUES('2018-6-20 ','B10020','100%片思い',NULL,NULL,480);");

			stmt.close();
			closeConnection(con);
		} catch (SQLException e) {
			System.out.println(e.toString());
			return false;
		}
		return true;
	}

	// 商品マスターの作成
	public boolean makeSyohinMasterTable() {
		// Recreates the product master table, whose primary key is the product code, fills it with
		// four rows, and returns false on a connection failure or any SQL error.
		try {
			Connection con = createConnection(true); // Autocommit
			if (con == null)
				return false;
			Statement stmt = con.createStatement();
			stmt.execute("DROP TABLE IF EXISTS 商品マスタ CASCADE;");
			stmt.execute("CREATE TABLE 商品マスタ (\r\n"
					+ "  商品コード CHAR(8) NOT NULL PRIMARY KEY\r\n"
					+ ", 商品名 VARCHAR(20)\r\n"
					+ ", 価格 INTEGER\r\n"
					+ ", 種別 CHAR(2)\r\n"
					+ ");\r\n");
			// The DELETE and the four INSERTs are passed as one string of semicolon-separated
			// statements to a single execute call.
			stmt.execute("DELETE FROM 商品マスタ;\r\n"
					+ "INSERT INTO 商品マスタ VALUES('B10001','おもしろい本',1280,'書籍');\r\n"
					+ "INSERT INTO 商品マスタ VALUES('B12001','データベース入門',2980,'書籍');\r\n"
					+ "INSERT INTO 商品マスタ VALUES('B10002','新おもしろい本',1280,'書籍');\r\n"
					+ "INSERT INTO 商品マスタ VALUES('B10020','100%片思い',480,'漫画');\r\n");

			stmt.close();
			closeConnection(con);
		} catch (SQLException e) {
			System.out.println(e.toString());
			return false;
		}
		return true;
	}
}

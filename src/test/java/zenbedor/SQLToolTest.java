/*
 * Checks each job of the SQL tool through ModelWorkbench, using parts and handlers built from the
 * real model rather than direct calls. Before every test, the database is emptied and a new
 * workbench is built, so the tool recreates its sample tables and every test sees the same data.
 * Each test then enters SQL, runs handlers, presses dialog buttons through answer(), and reads
 * back messages, rows, table lists, clipboard text and editor colours.
 */
package zenbedor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeout;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.e4.ui.model.application.MContribution;
import org.eclipse.e4.ui.model.application.ui.MUIElement;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.model.application.ui.menu.ItemType;
import org.eclipse.e4.ui.model.application.ui.menu.MToolItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ST;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.custom.StyledTextContent;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Table;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;

import zenbedor.parts.SQLPart;

/** SQL実行ツールの仕事を一つずつ、Application.e4xmi から作ったパートとハンドラで確かめる。 */
public class SQLToolTest {
	static final String DATABASE = ModelWorkbench.DATABASE, SQL = ModelWorkbench.SQL, RESULT = ModelWorkbench.RESULT;
	ModelWorkbench wb;

	@BeforeEach
	void start() throws Exception {
		// Dropping everything before the parts exist means the tool finds an empty database and
		// recreates both sample tables for each test.
		ModelWorkbench.sql("DROP ALL OBJECTS");
		wb = new ModelWorkbench();
	}

	@AfterEach
	void stop() {
		wb.dispose();
	}

	@Test
	void start_partsFromModelAndSampleTables() throws Exception {
		for (String id : List.of(DATABASE, SQL, RESULT)) {
			MPart part = wb.find(MPart.class, id);
			assertTrue(part.isToBeRendered(), id);
			assertTrue(part.getContributionURI().startsWith("bundleclass://zenbedor/"), id);
		}
		for (MUIElement element : wb.elements()) {
			if (element instanceof MContribution c && c.getContributionURI().startsWith("bundleclass://zenbedor/")) {
				// Only checks that each contribution class loads; contributionClass throws
				// ClassNotFoundException otherwise.
				ModelWorkbench.contributionClass(c);
			}
		}
		assertEquals("SQL実行ツール", wb.application.getChildren().get(0).getLabel());
		assertEquals(List.of("出荷", "売上"), wb.tables());
	}

	@Test
	void runSql_selectShowsRows() throws Exception {
		wb.exec("SELECT * FROM 出荷 ORDER BY 伝票番号");
		assertEquals(5, wb.table().getItemCount());
		assertEquals("単価", wb.table().getColumn(5).getText());
		// Column 5 holds numbers, so it is right-aligned, while column 2 stays left-aligned; row 4
		// column 3 is NULL and shows as "".
		assertEquals(SWT.RIGHT, wb.table().getColumn(5).getAlignment());
		assertEquals(SWT.LEFT, wb.table().getColumn(2).getAlignment());
		assertEquals("", wb.table().getItem(4).getText(3));
		assertEquals("480", wb.table().getItem(4).getText(5));
		assertEquals("SQL命令を実行しました", wb.message());
		// After a query, focus moves from the editor to the result table.
		assertEquals(wb.table(), wb.display.getFocusControl());
	}

	@Test
	void autoCommit_offRunsInTransaction() throws Exception {
		MToolItem item = wb.find(MToolItem.class, "zenbedor.toolitem.autoCommit");
		assertEquals(ItemType.CHECK, item.getType());
		assertTrue(item.isSelected());
		// The handler reads the tool item's selected state, so the state must be set before run().
		item.setSelected(false);
		wb.run("autoCommitHandler");
		assertEquals("トランザクションモードに変更されました", wb.message());
		wb.exec("DELETE FROM 売上");
		// All 7 rows are reported deleted but not committed, so the ROLLBACK brings the count back
		// to 7.
		assertEquals("SQL命令をトランザクション内で実行しました\n行数:7", wb.message());
		wb.exec("ROLLBACK");
		assertEquals(7, wb.count("売上"));
		// Switches back to auto-commit so the mode does not stay changed for later steps.
		item.setSelected(true);
		wb.run("autoCommitHandler");
		assertEquals("自動コミットモードに変更されました", wb.message());
	}

	@Test
	void copy_resultAsCsv() throws Exception {
		wb.exec("SELECT 商品コード, 個数 FROM 出荷 WHERE 単価 < 1000 ORDER BY 商品コード");
		wb.run("CopyHandler");
		// The header line comes first, and each line ends with a newline. The NULL count in the
		// B10020 row becomes an empty field after the comma.
		assertEquals("商品コード,個数\nB10011,32\nB10020,\n", clipboard());
		assertEquals("実行結果をクリップボードにコピーしました", wb.message());

		wb.exec("SELECT 商品名 FROM 出荷 WHERE 個数 = 5");
		Event ctrlC = new Event();
		ctrlC.stateMask = SWT.CONTROL;
		ctrlC.keyCode = 'c';
		// Fires Ctrl+C on the result table directly, which copies the same CSV without going
		// through CopyHandler.
		wb.table().notifyListeners(SWT.KeyDown, ctrlC);
		assertEquals("商品名\nデータベース入門\n", clipboard());
	}

	String clipboard() {
		Clipboard clipboard = new Clipboard(wb.display);
		try {
			// Reads the system clipboard as plain text; the Clipboard is disposed even if the read
			// throws.
			return (String) clipboard.getContents(TextTransfer.getInstance());
		} finally {
			clipboard.dispose();
		}
	}

	@Test
	void clear_emptiesEditorAndResult() throws Exception {
		wb.exec("SELECT * FROM 売上");
		wb.run("ClearSQLHandler");
		assertEquals("", wb.editor().getText());
		assertEquals(0, wb.table().getItemCount());
		// Both rows and column headers are removed, not only the rows.
		assertEquals(0, wb.table().getColumnCount());
	}

	@Test
	void resetDB_confirmRemakesSampleTables() throws Exception {
		wb.exec("DELETE FROM 売上");
		// Button 1 cancels, so the DELETE stands and the count stays 0.
		wb.answer(1);
		wb.run("ResetDBHandler");
		assertEquals(0, wb.count("売上"));

		wb.exec("DROP TABLE 出荷");
		wb.answer(0);
		wb.run("ResetDBHandler");
		assertTrue(wb.dialogText.contains("テーブルをリセットしてもよろしいですか"), wb.dialogText);
		// After OK, the dropped table is back and the 7 sample rows are restored.
		assertEquals(List.of("出荷", "売上"), wb.tables());
		assertEquals("テーブルをリセットしました", wb.message());
		assertEquals(7, wb.count("売上"));
	}

	@Test
	void makeMaster_confirmMakesFourRows() throws Exception {
		wb.answer(0);
		wb.run("MakeMasterHandler");
		// The new table appears in the Database list between the sample tables.
		assertEquals(List.of("出荷", "商品マスタ", "売上"), wb.tables());
		assertEquals("商品マスタテーブルにデータを作成しました", wb.message());
		assertEquals(4, wb.count("商品マスタ"));
	}

	@Test
	void about_showsVersion() throws Exception {
		wb.answer(0);
		wb.run("AboutHandler");
		// dialogText holds the label text, so the check can find words that are not in the dialog
		// title.
		assertTrue(wb.dialogText.contains("SQL実行ツール version 1.0.1 copyright"), wb.dialogText);
	}

	@Test
	void quit_closesOnlyWhenConfirmed() throws Exception {
		wb.answer(1);
		wb.run("QuitHandler");
		// Cancel leaves the IWorkbench proxy untouched; only the confirmed second run calls close.
		assertFalse(wb.closed);
		wb.answer(0);
		wb.run("QuitHandler");
		assertTrue(wb.closed);
	}

	@Test
	void insertWords_doubleClickInsertsAtCaret() throws Exception {
		wb.<SQLPart>part(SQL).setSQLText("SELECT * 売上");
		// Offset 9 sits just after "SELECT * ". The clause inserted there moves the caret to 14,
		// so it is 5 characters long.
		wb.editor().setCaretOffset(9);
		org.eclipse.swt.widgets.List clauses = wb.widget(DATABASE, org.eclipse.swt.widgets.List.class, 2);
		clauses.select(0);
		clauses.notifyListeners(SWT.MouseDoubleClick, new Event());
		assertEquals("SELECT * FROM 売上", wb.editor().getText());
		assertEquals(14, wb.editor().getCaretOffset());

		for (int list = 0; list < 2; list++) {
			org.eclipse.swt.widgets.List words = wb.widget(DATABASE, org.eclipse.swt.widgets.List.class, list);
			words.select(1);
			words.notifyListeners(SWT.MouseDoubleClick, new Event());
		}
		// Each insert goes at the caret and moves it past the new text. The table name from list 0
		// goes in at 14, and the caret moves to 16, which is where the word from list 1 lands.
		assertEquals("SELECT * FROM 売上INSERT 売上", wb.editor().getText());
	}

	@Test
	void sqlEditor_highlightSelectAllAndClearMessage() throws Exception {
		wb.exec("SELECT 'abc', 12 FROM 売上");
		assertEquals("SQL命令を実行しました", wb.message());
		StyledText editor = wb.editor();
		Map<String, Color> colors = new HashMap<>();
		// Maps the text of each styled range to its colour, so the check does not depend on
		// offsets.
		for (StyleRange range : lineStyles(editor)) colors.put(editor.getTextRange(range.start, range.length), range.foreground);
		Color blue = wb.display.getSystemColor(SWT.COLOR_BLUE), magenta = wb.display.getSystemColor(SWT.COLOR_DARK_MAGENTA);
		assertEquals(Map.of("SELECT", blue, "FROM", blue, "abc'", magenta, "12", magenta), colors);
		// 閉じていない引用符の後に長い行が続いても、色付けで UI が止まらない
		wb.<SQLPart>part(SQL).setSQLText("SELECT * FROM 売上 WHERE 商品名 = '" + "おもしろい本 ".repeat(4000));
		// assertTimeout runs the styling call in this thread and fails if it takes over a second;
		// it does not interrupt the call.
		assertTimeout(Duration.ofSeconds(1), () -> lineStyles(editor));

		Event ctrlA = new Event();
		ctrlA.stateMask = SWT.CONTROL;
		ctrlA.keyCode = 'a';
		editor.notifyListeners(SWT.KeyDown, ctrlA);
		// Ctrl+A selects every character in the editor.
		assertEquals(editor.getCharCount(), editor.getSelectionCount());
		editor.insert("x");
		// Any edit to the editor clears the result message.
		assertEquals("", wb.message());
	}

	// StyledText は LineStyleListener の色を返さないので、ワークベンチの描画と同じく行を渡して色を得る
	static StyleRange[] lineStyles(StyledText editor) throws Exception {
		// StyledTextEvent is not public, so its constructor is opened by reflection to build the
		// event that LineGetStyle listeners expect.
		Constructor<?> event = Class.forName("org.eclipse.swt.custom.StyledTextEvent").getDeclaredConstructor(StyledTextContent.class);
		event.setAccessible(true);
		Event line = (Event) event.newInstance(editor.getContent());
		// The whole text is passed as one line, so range offsets index into the full text.
		line.text = editor.getText();
		editor.notifyListeners(ST.LineGetStyle, line);
		Field styles = line.getClass().getDeclaredField("styles");
		styles.setAccessible(true);
		// Listeners leave their ranges in the event's non-public styles field.
		return (StyleRange[]) styles.get(line);
	}

	/** 仕事の下にある規則: 命令の種類と行数、値の表示、メッセージ、トランザクション、テーブル一覧。 */
	@Nested
	class Rules {
		@Test
		void statementKinds_rowCountAndTableList() throws Exception {
			// Leading spaces and lower case still count as an INSERT, which reports a row count;
			// CREATE and DROP report none.
			wb.exec("  insert into 売上 values('B99999','本','2018-06-01',1)");
			assertEquals("SQL命令を実行しました\n行数:1", wb.message());
			wb.exec("CREATE TABLE 在庫 (個数 INTEGER)");
			assertEquals("SQL命令を実行しました", wb.message());
			assertEquals(List.of("出荷", "在庫", "売上"), wb.tables());
			wb.exec("update 在庫 set 個数 = 1");
			assertEquals("SQL命令を実行しました\n行数:0", wb.message());
			wb.exec("delete from 在庫");
			assertEquals("SQL命令を実行しました\n行数:0", wb.message());
			wb.exec("DROP TABLE 在庫");
			assertEquals(List.of("出荷", "売上"), wb.tables());

			// A WITH query after a leading newline is treated as a query, so rows are shown
			// instead of a count.
			wb.exec("\n with t as (select 1 as n)\nselect n from t");
			assertEquals("SQL命令を実行しました", wb.message());
			assertEquals("1", wb.table().getItem(0).getText(0));
		}

		@Test
		void values_numericRightNullEmpty() throws Exception {
			wb.exec("SELECT CAST(1.5 AS DECIMAL(5,2)) D, CAST(2.5 AS DOUBLE) F, CAST(3 AS BIGINT) B, "
					+ "CAST(NULL AS INTEGER) I, CAST(NULL AS VARCHAR) S");
			Table table = wb.table();
			for (int c = 0; c < 4; c++) assertEquals(SWT.RIGHT, table.getColumn(c).getAlignment(), table.getColumn(c).getText());
			assertEquals(SWT.LEFT, table.getColumn(4).getAlignment());
			// DECIMAL(5,2) shows 1.5 as "1.5". A NULL is empty for both the numeric and the
			// VARCHAR column.
			assertEquals(List.of("1.5", "2.5", "3", "", ""),
					List.of(table.getItem(0).getText(0), table.getItem(0).getText(1), table.getItem(0).getText(2),
							table.getItem(0).getText(3), table.getItem(0).getText(4)));
		}

		@Test
		void messages_emptySqlAndH2Error() throws Exception {
			wb.exec(" \n ");
			assertEquals("SQL命令を入力してください", wb.message());
			wb.exec("SELECT * FROM 無い");
			// The H2 error text is shown as is, and it begins with a space.
			assertTrue(wb.message().startsWith(" Table \"無い\" not found"), wb.message());
		}

		@Test
		void transaction_commitKeepsChanges() throws Exception {
			MToolItem item = wb.find(MToolItem.class, "zenbedor.toolitem.autoCommit");
			item.setSelected(false);
			wb.run("autoCommitHandler");
			wb.exec("DELETE FROM 売上 WHERE 売上 < 100");
			wb.exec("COMMIT");
			assertEquals("SQL命令をトランザクション内で実行しました", wb.message());
			item.setSelected(true);
			wb.run("autoCommitHandler");
			// 3 of the 7 rows are below 100; they stay deleted after the COMMIT and the return to
			// auto-commit, leaving 4.
			assertEquals(4, wb.count("売上"));
		}

		@Test
		void sampleTables_onlyOnEmptyDatabase() throws Exception {
			// The workbench from @BeforeEach is disposed first, and @AfterEach then disposes the
			// one built here.
			wb.dispose();
			ModelWorkbench.sql("DROP ALL OBJECTS");
			ModelWorkbench.sql("CREATE TABLE 在庫 (個数 INTEGER)");
			wb = new ModelWorkbench();
			// Sample tables are not created when the database already has a table; once that table
			// is dropped, the list is empty.
			assertEquals(List.of("在庫"), wb.tables());
			wb.exec("DROP TABLE 在庫");
			assertEquals(List.of(), wb.tables());
		}
	}
}

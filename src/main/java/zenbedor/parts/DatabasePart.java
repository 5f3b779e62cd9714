/*
 * Builds the database pane from three lists: the tables and views read from the H2 database, a
 * fixed list of SQL statements and a fixed list of clauses. Double-clicking an item in any list
 * inserts its text into the SQL pane. That pane's model element is looked up once at creation, and
 * its live object is fetched on each click. The first build creates the sample tables when the
 * database has none. updateTableList, which the handlers call after schema changes, only rereads
 * the names.
 */
package zenbedor.parts;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.eclipse.e4.ui.di.Focus;
import org.eclipse.e4.ui.di.Persist;
import org.eclipse.e4.ui.model.application.ui.MDirtyable;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Text;

public class DatabasePart {
	private Text textInput;
	/**
	 * Holds table and view names; createTableList clears and refills it, so it must exist before
	 * that method runs.
	 */
	private List listTable;
	@Inject
	private MDirtyable dirty;
	/**
	 * Model element for the SQL pane, stored in createComposite; its object is fetched at click
	 * time, not at creation.
	 */
	private MPart mpartSQL;

	// テーブルリストの作成
	private void createTableList(boolean createInitialTable) {
		// When createInitialTable is true and the list is empty, seeds the sample tables and reads
		// again. For example, on a fresh database getTables returns no names, makeInitTable
		// creates the two sample tables and the list then shows both.
		H2DB h2db = new H2DB();
		java.util.List<String> tables = h2db.getTables();

		if (createInitialTable && tables.size() == 0) {
			h2db.makeInitTable();
			tables = h2db.getTables();
		}

		// Clearing first keeps repeated refreshes from showing a name twice.
		listTable.removeAll();
		for (String table : tables) {
			listTable.add(table);
		}
	}

	@PostConstruct
	public void createComposite(Composite parent, EPartService partService) {
		parent.setLayout(new GridLayout(1, false));

		// 基礎SQLの表示画面を取り出しておく
		mpartSQL = partService.findPart("zenbedor.part.SQL");

		// テーブルの表示リスト
		Label label = new Label(parent, SWT.NONE);
		label.setText("テーブル一覧");
		listTable = new List(parent, SWT.BORDER | SWT.FLAT);
		// Must come after listTable is created, since createTableList fills it.
		createTableList(true); // 最初はテーブルがなければ作成

		listTable.setLayoutData(new GridData(GridData.FILL_BOTH));
		listTable.addMouseListener(new MouseListener() {
			@Override
			public void mouseDoubleClick(MouseEvent e) {
				// 選択されたテーブルを取り出す
				List list = (List) e.widget;
				int sel = list.getSelectionIndex();
				// -1 means no item is selected, for example after a double-click on empty space
				// below the items.
				if (sel == -1) return;
				String listitem = list.getItem(sel);

				// SQLパートにテキストを追加
				SQLPart sqlPart = (SQLPart) mpartSQL.getObject();
				sqlPart.insertWord(listitem);
			}

			public void mouseDown(MouseEvent e) {
			}

			public void mouseUp(MouseEvent e) {
			}
		});

		// 命令の表示リスト
		Label label2 = new Label(parent, SWT.NONE);
		label2.setText("命令一覧");
		List list2 = new List(parent, SWT.BORDER | SWT.FLAT);
		// Each keyword ends with a space so that inserts made one after another stay separated;
		// COMMIT and ROLLBACK end with a semicolon and a newline to close a statement.
		list2.add("SELECT ");
		list2.add("INSERT ");
		list2.add("UPDATE ");
		list2.add("DELETE ");
		list2.add("CREATE TABLE ");
		list2.add("DROP TABLE ");
		list2.add("CREATE INDEX ");
		list2.add("DROP INDEX ");
		list2.add("CREATE VIEW ");
		list2.add("DROP VIEW ");
		list2.add("COMMIT;\n");
		list2.add("ROLLBACK;\n");
		list2.setLayoutData(new GridData(GridData.FILL_BOTH));
		// 一覧をダブルクリックしたらSQLに追加する
		list2.addMouseListener(new MouseListener() {
			@Override
			public void mouseDoubleClick(MouseEvent e) {
				List list = (List) e.widget;
				int sel = list.getSelectionIndex();
				if (sel == -1) return;
				String listitem = list.getItem(sel); // 選択された項目
				// SQLパートにテキストを追加
				SQLPart sqlPart = (SQLPart) mpartSQL.getObject();
				sqlPart.insertWord(listitem);
			}

			public void mouseDown(MouseEvent e) {
			}

			public void mouseUp(MouseEvent e) {
			}
		});

		// 句の表示リスト
		Label label3 = new Label(parent, SWT.NONE);
		label3.setText("句一覧");
		List list3 = new List(parent, SWT.BORDER | SWT.FLAT);
		list3.add("FROM ");
		list3.add("WHERE ");
		list3.add("ORDER BY ");
		list3.add("GROUP BY ");
		list3.add("VALUES ");
		list3.add("SET ");
		list3.add("INNER ");
		list3.add("LEFT ");
		list3.add("RIGHT ");
		list3.add("JOIN ");
		list3.add("ON ");
		// The terminator adds a newline so the next statement starts on a fresh line.
		list3.add(";\n");
		list3.setLayoutData(new GridData(GridData.FILL_BOTH));
		// 一覧をダブルクリックしたらSQLに追加する
		list3.addMouseListener(new MouseListener() {
			@Override
			public void mouseDoubleClick(MouseEvent e) {
				List list = (List) e.widget;
				int sel = list.getSelectionIndex();
				if (sel == -1) return;
				String listitem = list.getItem(sel); // 選択された項目
				// SQLパートにテキストを追加
				SQLPart sqlPart = (SQLPart) mpartSQL.getObject();
				sqlPart.insertWord(listitem);
			}

			public void mouseDown(MouseEvent e) {
			}

			public void mouseUp(MouseEvent e) {
			}
		});

	}

	@Focus
	public void setFocus() {
	}

	/**
	 * Only clears the dirty flag; the pane holds no data of its own to write out.
	 */
	@Persist
	public void save() {
		// ダーティ状態をリセット
		dirty.setDirty(false);
	}

	/**
	 * Refreshes without seeding, so a user who dropped every table sees an empty list rather than
	 * regenerated sample data.
	 */
	public void updateTableList() {
		createTableList(false);
	}
}

/*
 * Runs SQL statements against one database connection and shows the outcome: a vertical sash holds
 * a table for query rows above a text area for status and error messages. setData classifies each
 * statement by its trimmed, upper-cased leading keyword, sends queries through setDataToTable, and
 * runs anything else as an update that reports a row count. The connection lives in conn;
 * createComposite creates it and setAutoCommit replaces it, and setData does nothing while it is
 * null. copyToClipboard turns the table into comma-separated text.
 */
package zenbedor.parts;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.regex.Pattern;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.eclipse.e4.ui.di.Focus;
import org.eclipse.e4.ui.di.Persist;
import org.eclipse.e4.ui.model.application.ui.MDirtyable;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

public class ResultPart {
	private H2DB h2db;
	private Connection conn;
	private Table tabResult;
	private Text textError;
	/**
	 * Starts true, so the first connection is created in auto-commit mode; setData also uses it to
	 * choose its message wording.
	 */
	private boolean autoCommit = true;

	//このpartのdirty stateをトラッキングするpart
	@Inject
	private MDirtyable dirty;
	
	@PostConstruct
	public void createComposite(Composite parent, EPartService partService) {
		parent.setLayout(new GridLayout(1, false));
		
		SashForm sash = new SashForm(parent, SWT.VERTICAL);
		sash.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		//結果を表示するテーブル
		tabResult = new Table(sash,SWT.BORDER|SWT.MULTI|SWT.FULL_SELECTION);
		tabResult.setHeaderVisible(true);
		tabResult.setLinesVisible(true);
		
		//SQLの実行結果を表示するテキスト
		textError = new Text(sash, SWT.BORDER|SWT.MULTI);
		
		// Ctrl+C reaches copyToClipboard through the part registered as "zenbedor.part.Result"
		// rather than through this instance; the key code is compared with lowercase 'c'.
		tabResult.addKeyListener(new KeyListener() {
			public void keyPressed(KeyEvent e) {
				if ((e.stateMask & SWT.CONTROL) != 0) {
					if (e.keyCode=='c') {
						final MPart part = partService.findPart("zenbedor.part.Result");
    		            final ResultPart result = (ResultPart)part.getObject();
   		        		result.copyToClipboard();
					}
				}
			}
			
			public void keyReleased(KeyEvent e) {
			}
		});
		
		// The connection is opened only after the widgets exist, so messages from later calls
		// always have a text area to go to.
		h2db = new H2DB();
		conn = h2db.createConnection(autoCommit);
		
	}

	@Focus
	public void setFocus() {
		tabResult.setFocus();
	}

	@Persist
	public void save() {
		dirty.setDirty(false);
	}
		
	//数値型であるか
	private boolean isRightJustifyColumnType(int type) {
		// Only these six JDBC types get a right-aligned, 80-pixel column; every other type,
		// including REAL and SMALLINT, gets a left-aligned, 140-pixel column.
		if (type==Types.BIGINT ||
				type==Types.NUMERIC ||
				type==Types.INTEGER ||
				type==Types.DECIMAL ||
				type==Types.DOUBLE ||
				type==Types.FLOAT
			) {
			return true;
		}
		return false;
	}

	//テーブルの内容をクリア
	public void clearResult() {
		tabResult.removeAll();
		// Column 0 is disposed repeatedly because each dispose shifts the remaining columns down
		// and lowers the count.
		while (tabResult.getColumnCount()>0) {	
			tabResult.getColumns()[0].dispose();
		}
	}
	
	
	//検索結果をテーブルに表示する。
	private void setDataToTable(ResultSet result) throws SQLException {
		tabResult.removeAll();
		while (tabResult.getColumnCount()>0) {	
			tabResult.getColumns()[0].dispose();
		}
		// The metadata drives both the column headers and the per-cell reader chosen below.
		ResultSetMetaData rsmd = result.getMetaData(); 
		int columnCount = rsmd.getColumnCount();
		
		//カラムを設定する。
		TableColumn col;
		// JDBC column indexes start at 1 and table cell indexes start at 0, so cells are written
		// at i-1.
		for(int i=1; i<=columnCount; i++) {
			//数値型なら数値寄せをする。
			if (isRightJustifyColumnType(rsmd.getColumnType(i))) {
				col = new TableColumn(tabResult,SWT.RIGHT);
				col.setText(rsmd.getColumnName(i));
				col.setWidth(80);
				col.setAlignment(SWT.RIGHT);
			} else {
				col = new TableColumn(tabResult,SWT.LEFT);
				col.setText(rsmd.getColumnName(i));
				col.setWidth(140);
			}
		}
		
		//行を設定する。
		while (result.next()) {
			TableItem item = new TableItem(tabResult,SWT.NONE);
		//カラムを設定する。
			for(int i=1; i<=columnCount; i++) {
				// getInt returns 0 for SQL NULL, so wasNull is checked and a NULL cell stays blank
				// instead of showing 0.
				if (rsmd.getColumnType(i)==Types.INTEGER) { //Integer case.
					int value = result.getInt(i);
					if (!result.wasNull()) item.setText(i-1,value+"");

				} else if (rsmd.getColumnType(i)==Types.BIGINT) { //Bigint case.
					long value = result.getLong(i);
					if (!result.wasNull()) item.setText(i-1,value+"");

				} else if (rsmd.getColumnType(i)==Types.DOUBLE ||
									 rsmd.getColumnType(i)==Types.DECIMAL ||
									 rsmd.getColumnType(i)==Types.NUMERIC) { //Double case.
					// DECIMAL and NUMERIC are read as double, so 12.50 shows as "12.5" and
					// 10000000000 shows as "1.0E10".
					double value = result.getDouble(i);
					if (!result.wasNull()) item.setText(i-1,value+"");
					
				} else if (rsmd.getColumnType(i)==Types.FLOAT) { //Float case.
					float value = result.getFloat(i);
					if (!result.wasNull()) item.setText(i-1,value+"");
				} else { //String case.
					// For every other type a null string is written as an empty cell.
					if (result.getString(i) != null) {
						item.setText(i-1,result.getString(i));
					} else {
						item.setText(i-1,"");
					}
				}	
			}
		}	

    	//カラム名が短い場合は幅を詰める。
    	for (int i=0; i<columnCount; i++) {
    		System.out.println("length:" + tabResult.getColumn(i).getText().length());
    		// Only headers shorter than 10 characters are packed to fit their contents; for
    		// example, "ID" is packed, while "DESCRIPTION" keeps its 140-pixel width.
    		if (tabResult.getColumn(i).getText().length()<10) {
        		tabResult.getColumn(i).pack();
    		}
    	}

	}
	
	public void copyToClipboard() {
		StringBuilder sb = new StringBuilder();
        int columnCount = tabResult.getColumnCount();
        int rowCount = tabResult.getItemCount();
    	// The header line comes first, then one line per row; cells are joined with commas exactly
    	// as they appear, and each line ends with \n.
    	for (int c=0; c<columnCount; c++) {
    		if (c!=0) sb.append(","); 
    		sb.append(tabResult.getColumn(c).getText());
    	}
    	sb.append("\n");
    	
    	TableItem row;
        for (int r=0; r<rowCount; r++) {     
        	row = tabResult.getItem(r);
        	for (int c=0; c<columnCount; c++) {
        		if (c!=0) sb.append(","); 
        		sb.append(row.getText(c));
        	}
        	sb.append("\n");
        }
        
        Object[] data = new Object[]{sb.toString()};
        Transfer[] dataTypes = new Transfer[]{TextTransfer.getInstance()};
        // The clipboard is disposed in finally, so its handle is released even if setContents
        // throws.
        final Clipboard clipboard = new Clipboard(null);
        try {
        	clipboard.setContents(data, dataTypes);
        } finally {
        	clipboard.dispose();
        }
        
        this.textError.setText("実行結果をクリップボードにコピーしました");
	}
	
	/**
	 * setData
	 * SQL単位でこのメソッドを呼ぶ。
	 * @param SQL 対象のSQL
	 */
	public void setData(final String SQL) {
		// With no connection the call returns silently and leaves the message area unchanged.
		if (conn==null) return;
       	try {
       		// The upper-cased copy is used only to classify the statement; the original SQL text
       		// is what gets executed.
       		final String sqlStringUpper = SQL.trim().toUpperCase();
       		int nrow = 0;
       		
       		//SQL文の検証を行う。
       		if (sqlStringUpper.equals("")) {
       			this.textError.setText("SQL命令を入力してください");
       			return;
       		}
       		// DOTALL lets .* span newlines, so a multi-line "with ... select" counts as a query;
       		// anything that is not a SELECT or WITH statement, such as INSERT or CREATE, goes
       		// through executeUpdate.
       		boolean isSelect = Pattern.compile("^(SELECT|WITH).*", Pattern.DOTALL).matcher(sqlStringUpper).matches();
       		boolean isDelete = Pattern.compile("^DELETE.*", Pattern.DOTALL).matcher(sqlStringUpper).matches();
       		boolean isUpdate = Pattern.compile("^UPDATE.*", Pattern.DOTALL).matcher(sqlStringUpper).matches();
       		
       		//命令を実行する。
       		if (isSelect) {
       			// try-with-resources closes the result set and the statement once the table has
       			// been filled.
       			try (final PreparedStatement stmt = conn.prepareStatement(SQL);
       					final java.sql.ResultSet result = stmt.executeQuery()) {
       				this.setDataToTable(result);
       			}
       			this.textError.setText("SQL命令を実行しました");
       		} else {
       			try (final PreparedStatement stmt = conn.prepareStatement(SQL)) {
       				nrow = stmt.executeUpdate();
       			}
	       		String message = "";
       			if(!autoCommit) {
       				message = "SQL命令をトランザクション内で実行しました";
       			} else {
       				message = "SQL命令を実行しました";
       			}
       			// DELETE and UPDATE always report a row count, even 0; other statements report one
       			// only when it is nonzero, so CREATE TABLE, which returns 0, shows no count.
       			if (isDelete||isUpdate) {
		       		message += "\n行数:" + nrow;
	       		} else {
	       			if (nrow!=0) message +="\n行数:" + nrow;
	       		}
       			this.textError.setText(message);
       		}
       	} catch (SQLException e) {
			// The H2 exception class prefix is removed so only the database message remains.
			this.textError.setText(e.toString().replace("org.h2.jdbc.JdbcSQLException:",""));
       	} catch (Exception e) {
			this.textError.setText(e.toString());
	    }
	}
	
	//メッセージをクリアする。
	public void clearErrorMessage() {
		 this.textError.setText("");
	}

	//メッセージを表示する。
	public void setErrorMessage(String msg) {
		 this.textError.setText(msg);
	}
	
	/**
	 * The old connection is closed before a new one is created with the requested mode; autoCommit
	 * is then updated so the wording in setData matches the new mode.
	 */
	public void setAutoCommit(boolean onoff) {
		h2db.closeConnection(conn);
		conn = h2db.createConnection(onoff);
		autoCommit = onoff;
		if (autoCommit) {
			this.textError.setText("自動コミットモードに変更されました");
		} else {
			this.textError.setText("トランザクションモードに変更されました");
		}
	}
}

/*
 * Runs the text in the SQL pane by handing it to the result pane, which executes it and shows the
 * outcome. It then refreshes the table list when the statement may have changed the schema, and
 * moves focus to the results.
 */
package zenbedor.handlers;

import zenbedor.parts.DatabasePart;
import zenbedor.parts.ResultPart;
import zenbedor.parts.SQLPart;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.EPartService;

public class SQLExecHandler {
	@Execute
	public void execute(EPartService partService) {
		// Result画面のインスタンスを取り出す
		MPart part = partService.findPart("zenbedor.part.Result");
		ResultPart result = (ResultPart) part.getObject();

		// SQL画面のインスタンスを取り出す
		MPart partSQL = partService.findPart("zenbedor.part.SQL");
		SQLPart sql = (SQLPart) partSQL.getObject();

		// Result画面のエラーメッセージをクリアする
		result.clearErrorMessage();

		// SQLを取り出して実行する
		String sqlString = sql.getSQLText();
		// The error message is cleared before this call so that only errors from this run stay
		// visible.
		result.setData(sqlString);

		// データベース表示更新チェック
		// （CREATEかDROPが含まれていたら、テーブルリストを更新）
		String sqlStringUpper = sqlString.toUpperCase();
		// Uppercasing makes the test case-insensitive, so "create table t" and "Drop view v" both
		// trigger a refresh.
		if (sqlStringUpper.contains("CREATE") || sqlStringUpper.contains("DROP")) {
			// テーブル一覧の表示を更新する
			MPart partDatabase = partService.findPart("zenbedor.part.Database");
			DatabasePart database = (DatabasePart) partDatabase.getObject();
			database.updateTableList();
		}
		
		result.setFocus();
	}
}

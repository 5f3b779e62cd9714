/*
 * Follows the same steps as the master-table handler but restores the two sample tables. After
 * confirmation it calls makeInitTable, refreshes the database pane's table list and writes the
 * outcome to the result pane; a cancelled dialog does nothing.
 */
package zenbedor.handlers;

import zenbedor.parts.DatabasePart;
import zenbedor.parts.H2DB;
import zenbedor.parts.ResultPart;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.IWorkbench;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

public class ResetDBHandler {
	@Execute
	public void execute(IWorkbench workbench, Shell shell, EPartService partService) {
		if (MessageDialog.openConfirm(shell, "リセットの確認", "テーブルをリセットしてもよろしいですか")) {
			H2DB db = new H2DB();
			// makeInitTable drops and recreates both sample tables, so any rows the user added to
			// them are lost.
			boolean done = db.makeInitTable();

			// テーブル一覧の表示を更新する
			MPart partDatabase = partService.findPart("zenbedor.part.Database");
			DatabasePart database = (DatabasePart) partDatabase.getObject();
			database.updateTableList();

			// 結果パインにリセットの成否を表示する
			MPart part = partService.findPart("zenbedor.part.Result");
			ResultPart result = (ResultPart) part.getObject();
			// The error-message area also serves as the place for this notice of success or failure.
			result.setErrorMessage(done ? "テーブルをリセットしました" : "テーブルのリセットに失敗しました");
		}
	}
}

/*
 * Once the user confirms that existing data will be deleted, rebuilds the product master table
 * through H2DB, refreshes the table list in the database pane and reports success or failure in
 * the result pane. The refresh runs whether or not the rebuild worked, so the list shows whatever
 * state the database was left in.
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

public class MakeMasterHandler {
	@Execute
	public void execute(IWorkbench workbench, Shell shell, EPartService partService) {
		if (MessageDialog.openConfirm(shell, "データ作成の確認",
				"既存のデータは削除されます。\n商品マスタテーブルにデータを作成してもよろしいですか")) {
			H2DB db = new H2DB();
			// done is false when no connection could be opened or any statement threw an
			// SQLException.
			boolean done = db.makeSyohinMasterTable();

			// テーブル一覧の表示を更新する
			MPart partDatabase = partService.findPart("zenbedor.part.Database");
			DatabasePart database = (DatabasePart) partDatabase.getObject();
			database.updateTableList();

			// 結果パインに制作の成否を表示する
			MPart part = partService.findPart("zenbedor.part.Result");
			ResultPart result = (ResultPart) part.getObject();
			// setErrorMessage is reused here to show a notice of success or failure in the result pane.
			result.setErrorMessage(done ? "商品マスタテーブルにデータを作成しました" : "商品マスタテーブルのデータ作成に失敗しました");
		}

	}
}

/*
 * Empties both the SQL editor pane and the result pane, looking each one up by its model ID and
 * calling its own clear method.
 */
package zenbedor.handlers;

import zenbedor.parts.ResultPart;
import zenbedor.parts.SQLPart;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.EPartService;

public class ClearSQLHandler {
	@Execute
	public void execute(EPartService partService) {
		// SQL画面のクリア
		MPart partSQL = partService.findPart("zenbedor.part.SQL");
		// getObject returns the pane's created instance, which is cast to its own class.
		SQLPart sql = (SQLPart) partSQL.getObject();
		sql.clearSQL();

		// Result画面のクリア
		MPart part = partService.findPart("zenbedor.part.Result");
		ResultPart result = (ResultPart) part.getObject();
		result.clearResult();
	}
}

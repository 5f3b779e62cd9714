/*
 * Passes the toggle tool item's selected state to the result pane on each click, so the pane's
 * auto-commit setting follows the button.
 */
package zenbedor.handlers;

import zenbedor.parts.ResultPart;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.model.application.ui.menu.MToolItem;
import org.eclipse.e4.ui.workbench.modeling.EPartService;

public class autoCommitHandler {
	private boolean checkon;

	@Execute
	public void execute(MToolItem item, EPartService partService) {
		// Result画面のインスタンスを取り出す
		MPart part = partService.findPart("zenbedor.part.Result");
		ResultPart resultPart = (ResultPart) part.getObject();

		// オートコミットの設定
		resultPart.setAutoCommit(item.isSelected());
	}
}

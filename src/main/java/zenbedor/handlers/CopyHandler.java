/*
 * Finds the result pane by its model ID and asks it to copy its contents to the clipboard;
 * ResultPart decides what gets copied.
 */
package zenbedor.handlers;

import zenbedor.parts.ResultPart;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.EPartService;

public class CopyHandler {
	@Execute
	public void execute(EPartService partService) {
		MPart part = partService.findPart("zenbedor.part.Result");
		ResultPart result = (ResultPart) part.getObject();
		result.copyToClipboard();
	}
}

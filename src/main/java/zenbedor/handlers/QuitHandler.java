/*
 * Asks the user to confirm and closes the workbench, ending the application, only if they press
 * OK; cancelling leaves everything running.
 */
package zenbedor.handlers;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.workbench.IWorkbench;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

public class QuitHandler {
	@Execute
	public void execute(IWorkbench workbench, Shell shell) {
		if (MessageDialog.openConfirm(shell, "終了の確認", "プログラムを終了しますか？")) {
			workbench.close();
		}
	}
}

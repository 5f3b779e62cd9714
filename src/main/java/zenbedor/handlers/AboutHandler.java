/*
 * Shows a modal information dialog naming the tool and its version, parented to the injected
 * shell.
 */
package zenbedor.handlers;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

public class AboutHandler {
	@Execute
	public void execute(Shell shell) {
		MessageDialog.openInformation(shell, "SQL実行ツールについて", "SQL実行ツール version 1.0.1 copyright 山田 太郎");
	}
}

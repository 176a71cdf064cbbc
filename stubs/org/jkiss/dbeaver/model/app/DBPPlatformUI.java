/* Stand-in for the host application's API: written from this plug-in's calls alone, not the host's code. */
package org.jkiss.dbeaver.model.app;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.jkiss.dbeaver.Log;

/**
 * The host's UI services.
 */
public class DBPPlatformUI {

    private static final Log log = Log.getLog(DBPPlatformUI.class);

    /**
     * Logs the error and shows it in an error dialog.
     */
    public void showError(String title, String message, Throwable error) {
        log.error(message, error);
        Throwable cause = error;
        while (cause.getCause() != null) {
            cause = cause.getCause();
        }
        String text = message + "\n\n" + cause.getMessage();
        Display.getDefault().syncExec(() -> MessageDialog.openError(Display.getDefault().getActiveShell(), title, text));
    }
}

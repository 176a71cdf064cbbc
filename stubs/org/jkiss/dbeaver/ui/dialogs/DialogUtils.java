/* Stand-in for the host application's API: written from this plug-in's calls alone, not the host's code. */
package org.jkiss.dbeaver.ui.dialogs;

import java.io.File;
import java.util.function.Function;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;

public class DialogUtils {

    /**
     * Hook for the tests, which cannot drive the native file dialog: when set, it gives the user's
     * choice for the proposed file name (null for cancel) in place of the dialog.
     */
    public static Function<String, File> fileChooser;

    /**
     * Asks for a file to save to, proposing this file name; null when the user cancels.
     */
    public static File selectFileForSave(Shell parentShell, String fileName) {
        if (fileChooser != null) {
            return fileChooser.apply(fileName);
        }
        FileDialog dialog = new FileDialog(parentShell, SWT.SAVE);
        dialog.setFileName(fileName);
        dialog.setOverwrite(true);
        String path = dialog.open();
        return path == null ? null : new File(path);
    }
}

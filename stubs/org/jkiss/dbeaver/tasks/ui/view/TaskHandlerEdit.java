/* Stand-in for the host application's API: written from this plug-in's calls alone, not the host's code. */
package org.jkiss.dbeaver.tasks.ui.view;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.jkiss.dbeaver.model.task.DBTTask;

/**
 * The host's "edit task" command.
 */
public class TaskHandlerEdit {

    /**
     * Opens the task's settings in a window of their own.
     */
    public static void openTaskEditor(IWorkbenchWindow window, DBTTask task) {
        Shell shell = new Shell(window == null ? null : window.getShell(), SWT.SHELL_TRIM);
        shell.setText(task.getName());
        shell.setLayout(new GridLayout(2, false));
        String[][] properties = {
            {"Task", task.getName()},
            {"Id", task.getId()},
            {"Project", task.getProject().getName()},
        };
        for (String[] property : properties) {
            new Label(shell, SWT.NONE).setText(property[0] + ":");
            new Label(shell, SWT.NONE).setText(property[1]);
        }
        shell.pack();
        shell.open();
    }
}

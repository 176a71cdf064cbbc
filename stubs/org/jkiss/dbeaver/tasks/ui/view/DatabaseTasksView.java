/* Stand-in for the host application's API: written from this plug-in's calls alone, not the host's code. */
package org.jkiss.dbeaver.tasks.ui.view;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.part.ViewPart;
import org.jkiss.dbeaver.model.app.DBPProject;
import org.jkiss.dbeaver.model.task.DBTTask;
import org.jkiss.dbeaver.runtime.DBWorkbench;

/**
 * The host's view of the saved tasks of the workspace's projects.
 */
public class DatabaseTasksView extends ViewPart {

    private TableViewer viewer;

    @Override
    public void createPartControl(Composite parent) {
        viewer = new TableViewer(parent, SWT.SINGLE | SWT.FULL_SELECTION | SWT.BORDER);
        viewer.setContentProvider(ArrayContentProvider.getInstance());
        // Tasks show here as one flat list of "project / task" labels, unlike the host's tasks
        // view, which shows them in a tree with several columns.
        viewer.setLabelProvider(LabelProvider.createTextProvider(
            element -> ((DBTTask) element).getProject().getName() + " / " + ((DBTTask) element).getName()));
        List<DBTTask> tasks = new ArrayList<>();
        for (DBPProject project : DBWorkbench.getPlatform().getWorkspace().getProjects()) {
            tasks.addAll(project.getTaskManager().getTasks());
        }
        viewer.setInput(tasks);
        getSite().setSelectionProvider(viewer);
    }

    /**
     * Selects the task and scrolls to it.
     */
    public void selectTask(DBTTask task) {
        viewer.setSelection(new StructuredSelection(task), true);
    }

    @Override
    public void setFocus() {
        viewer.getControl().setFocus();
    }

    /**
     * Shows a run's log file in a window of its own.
     */
    public static void openRunLog(Path logFile, IWorkbenchWindow window) {
        String log;
        try {
            log = Files.readString(logFile);
        } catch (IOException e) {
            DBWorkbench.getPlatformUI().showError("Task run log", "Cannot read " + logFile, e);
            return;
        }
        Shell shell = new Shell(window == null ? null : window.getShell(), SWT.SHELL_TRIM);
        shell.setText(logFile.getFileName().toString());
        shell.setLayout(new FillLayout());
        Text text = new Text(shell, SWT.MULTI | SWT.READ_ONLY | SWT.V_SCROLL | SWT.H_SCROLL);
        text.setText(log);
        shell.setSize(700, 500);
        shell.open();
    }
}

/* Stand-in for the host application's API: written from this plug-in's calls alone, not the host's code. */
package org.jkiss.dbeaver.ui.navigator.dialogs;

import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.app.DBPProject;

/**
 * Lists the project's data sources for the user to choose one.
 */
public class SelectDataSourceDialog extends Dialog {

    private final List<DBPDataSourceContainer> dataSources;
    private final DBPDataSourceContainer initialSelection;
    private org.eclipse.swt.widgets.List dataSourceList;
    private DBPDataSourceContainer dataSource;

    public SelectDataSourceDialog(Shell parentShell, DBPProject project, DBPDataSourceContainer selection) {
        super(parentShell);
        this.dataSources = project == null ? List.of() : project.getDataSources();
        this.initialSelection = selection;
    }

    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setText("Select data source");
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);
        dataSourceList = new org.eclipse.swt.widgets.List(area, SWT.BORDER | SWT.SINGLE | SWT.V_SCROLL);
        dataSourceList.setLayoutData(new GridData(GridData.FILL_BOTH));
        for (DBPDataSourceContainer container : dataSources) {
            dataSourceList.add(container.getName());
        }
        dataSourceList.select(dataSources.indexOf(initialSelection));
        return area;
    }

    @Override
    protected void okPressed() {
        int index = dataSourceList.getSelectionIndex();
        dataSource = index < 0 ? null : dataSources.get(index);
        super.okPressed();
    }

    /**
     * The chosen data source; null when none was chosen or the dialog was cancelled.
     */
    public DBPDataSourceContainer getDataSource() {
        return dataSource;
    }
}

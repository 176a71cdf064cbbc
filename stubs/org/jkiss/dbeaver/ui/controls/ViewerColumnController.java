/* Stand-in for the host application's API: written from this plug-in's calls alone, not the host's code. */
package org.jkiss.dbeaver.ui.controls;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IContributionManager;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

/**
 * Makes a table viewer's columns from the ones added to it, lets the user choose which of them
 * show, and keeps each column's data.
 *
 * @param <COLUMN> the data kept with each column
 * @param <ELEMENT> the viewer's rows
 */
public class ViewerColumnController<COLUMN, ELEMENT> {

    private final String id;
    private final TableViewer viewer;
    private final List<ColumnInfo> columns = new ArrayList<>();
    private final Listener menuDetectListener = this::menuDetected;
    private final Listener fitListener = this::fitColumns;
    private boolean clickOnHeader;

    private final class ColumnInfo {
        final String name;
        final String description;
        final int style;
        final boolean required;
        final boolean numeric;
        final COLUMN data;
        final CellLabelProvider labelProvider;
        final EditingSupport editingSupport;
        boolean visible;

        ColumnInfo(String name, String description, int style, boolean visible, boolean required, boolean numeric,
                   COLUMN data, CellLabelProvider labelProvider, EditingSupport editingSupport) {
            this.name = name;
            this.description = description;
            this.style = style;
            this.visible = visible || required;
            this.required = required;
            this.numeric = numeric;
            this.data = data;
            this.labelProvider = labelProvider;
            this.editingSupport = editingSupport;
        }
    }

    public ViewerColumnController(String id, TableViewer viewer) {
        this.id = id;
        this.viewer = viewer;
        viewer.getTable().addListener(SWT.MenuDetect, menuDetectListener);
    }

    /**
     * Adds a column; a required one always shows, a numeric one is right-aligned.
     */
    public void addColumn(String name, String description, int style, boolean defaultVisible, boolean required,
                          boolean numeric, COLUMN data, CellLabelProvider labelProvider, EditingSupport editingSupport) {
        columns.add(new ColumnInfo(name, description, style, defaultVisible, required, numeric, data, labelProvider, editingSupport));
    }

    /**
     * Makes the table's columns anew: the visible ones, in the order they were added, as wide as
     * their headers, and then as their texts once the table first paints rows.
     */
    public void createColumns() {
        Table table = viewer.getTable();
        table.setRedraw(false);
        try {
            for (TableColumn column : table.getColumns()) {
                column.dispose();
            }
            for (ColumnInfo info : columns) {
                if (!info.visible) {
                    continue;
                }
                TableViewerColumn viewerColumn = new TableViewerColumn(viewer, info.numeric ? SWT.RIGHT : info.style);
                TableColumn column = viewerColumn.getColumn();
                column.setText(info.name);
                column.setToolTipText(info.description);
                column.setData(id, info);
                viewerColumn.setLabelProvider(info.labelProvider);
                if (info.editingSupport != null) {
                    viewerColumn.setEditingSupport(info.editingSupport);
                }
                column.pack();
            }
        } finally {
            table.setRedraw(true);
        }
        table.removeListener(SWT.Paint, fitListener);
        table.addListener(SWT.Paint, fitListener);
        viewer.refresh();
    }

    /**
     * Asks the user which columns show; when they press OK, makes the columns again and answers
     * true.
     */
    public boolean configureColumns() {
        List<Button> checks = new ArrayList<>();
        Dialog dialog = new Dialog(viewer.getControl().getShell()) {
            @Override
            protected void configureShell(Shell shell) {
                super.configureShell(shell);
                shell.setText("Configure columns");
            }

            @Override
            protected Control createDialogArea(Composite parent) {
                Composite area = (Composite) super.createDialogArea(parent);
                area.setLayout(new GridLayout());
                for (ColumnInfo info : columns) {
                    Button check = new Button(area, SWT.CHECK);
                    check.setText(info.name);
                    check.setToolTipText(info.description);
                    check.setSelection(info.visible);
                    check.setEnabled(!info.required);
                    checks.add(check);
                }
                return area;
            }

            @Override
            protected void okPressed() {
                for (int i = 0; i < columns.size(); i++) {
                    columns.get(i).visible = checks.get(i).getSelection() || columns.get(i).required;
                }
                super.okPressed();
            }
        };
        if (dialog.open() != Dialog.OK) {
            return false;
        }
        createColumns();
        return true;
    }

    /**
     * Adds the column configuration entry to a menu.
     */
    public void fillConfigMenu(IContributionManager menu) {
        menu.add(new Action("Configure columns...") {
            @Override
            public void run() {
                configureColumns();
            }
        });
    }

    /**
     * Whether the last context menu was asked for over the column headers.
     */
    public boolean isClickOnHeader() {
        return clickOnHeader;
    }

    /**
     * The data of the table's column at this index.
     */
    @SuppressWarnings("unchecked")
    public COLUMN getColumnData(int index) {
        Table table = viewer.getTable();
        if (index < 0 || index >= table.getColumnCount()) {
            return null;
        }
        Object info = table.getColumn(index).getData(id);
        return info == null ? null : ((ColumnInfo) info).data;
    }

    public void dispose() {
        Table table = viewer.getTable();
        if (!table.isDisposed()) {
            table.removeListener(SWT.MenuDetect, menuDetectListener);
            table.removeListener(SWT.Paint, fitListener);
        }
        columns.clear();
    }

    private void fitColumns(Event event) {
        Table table = viewer.getTable();
        if (table.getItemCount() == 0) {
            return;
        }
        table.removeListener(SWT.Paint, fitListener);
        // Resized after the paint, not while it runs
        table.getDisplay().asyncExec(() -> {
            if (!table.isDisposed()) {
                for (TableColumn column : table.getColumns()) {
                    column.pack();
                }
            }
        });
    }

    private void menuDetected(Event event) {
        // The pointer's place, as not every platform gives the event one. The header is the first
        // header-height pixels of the client area (above the rows' origin where the platform
        // puts it there).
        Table table = viewer.getTable();
        Point point = table.toControl(table.getDisplay().getCursorLocation());
        int top = table.getClientArea().y;
        clickOnHeader = event.detail == SWT.MENU_MOUSE && table.getHeaderVisible()
            && point.y >= top && point.y < top + table.getHeaderHeight();
    }
}

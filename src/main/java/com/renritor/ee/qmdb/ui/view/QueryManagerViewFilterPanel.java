/*
 * Builds the query-manager filter form and turns it into QMEventCriteria for a QueryLogViewer. The
 * form has an optional from and to date-time, one data source, and catalog and schema lists.
 * createControl must run first: it stores the viewer and creates every widget that reset and apply
 * read. Apply starts from default criteria built from the platform preference store and sets the
 * date range, data sources, catalogs and schemas; reset clears the form and gives the viewer null
 * criteria. Both then refresh the viewer.
 */
package com.renritor.ee.qmdb.ui.view;

import com.renritor.ee.qmdb.ui.QMDBUIMessages;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Text;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.app.DBPProject;
import org.jkiss.dbeaver.model.qm.QMUtils;
import org.jkiss.dbeaver.model.qm.filters.QMDateRange;
import org.jkiss.dbeaver.model.qm.filters.QMEventCriteria;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.jkiss.dbeaver.ui.UIUtils;
import org.jkiss.dbeaver.ui.controls.querylog.QueryLogViewer;
import org.jkiss.dbeaver.ui.navigator.dialogs.SelectDataSourceDialog;
import org.jkiss.dbeaver.ui.views.qm.QueryManagerViewFilter;

public class QueryManagerViewFilterPanel implements QueryManagerViewFilter {

    /**
     * Each check box enables its own date-time editor, and only a checked bound goes into the date
     * range.
     */
    private Button fromDateTimeCheck;
    private DateAndTime fromDateTimeEditor;
    private Button toDateTimeCheck;
    private DateAndTime toDateTimeEditor;
    /**
     * Holds the "all" and "choose" items; while getData() holds a picked container, that
     * container's name sits as an extra item at index 0.
     */
    private Combo dataSourceCombo;
    private Text catalogText;
    private Text schemaText;
    /**
     * Set by createControl; reset and apply call setCriteria and refresh on it.
     */
    private QueryLogViewer viewer;

    public void createControl(Composite parent, QueryLogViewer viewer) {
        this.viewer = viewer;
        Composite filterComposite = new Composite(parent, SWT.NONE);
        filterComposite.setLayout(new GridLayout());
        
        // Only the form scrolls vertically; the buttons group is a sibling below it and is not
        // part of the scrolled area.
        ScrolledComposite scrollableFilters = new ScrolledComposite(filterComposite, SWT.V_SCROLL);
        scrollableFilters.setLayout(new FillLayout());
        scrollableFilters.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        scrollableFilters.setBackground(scrollableFilters.getDisplay().getSystemColor(SWT.COLOR_TRANSPARENT));

        Composite filterForm = new Composite(scrollableFilters, SWT.NONE);
        filterForm.setLayout(new GridLayout(2, false));

        fromDateTimeCheck = UIUtils.createCheckbox(filterForm, QMDBUIMessages.view_filter_range_from_label, false);
        fromDateTimeEditor = new DateAndTime(filterForm);
        fromDateTimeEditor.setEditable(false);
        // Both bounds start unchecked and disabled; toggling a box enables or disables its editor
        // to match.
        fromDateTimeCheck.addSelectionListener(SelectionListener.widgetSelectedAdapter(
            e -> fromDateTimeEditor.setEditable(fromDateTimeCheck.getSelection())));
        toDateTimeCheck = UIUtils.createCheckbox(filterForm, QMDBUIMessages.view_filter_range_to_label, false);
        toDateTimeEditor = new DateAndTime(filterForm);
        toDateTimeEditor.setEditable(false);
        toDateTimeCheck.addSelectionListener(SelectionListener.widgetSelectedAdapter(
            e -> toDateTimeEditor.setEditable(toDateTimeCheck.getSelection())));

        dataSourceCombo = UIUtils.createLabelCombo(
            filterForm, QMDBUIMessages.view_filter_data_source_label, SWT.DROP_DOWN | SWT.READ_ONLY);
        dataSourceCombo.add(QMDBUIMessages.view_filter_data_source_all_label);
        dataSourceCombo.add(QMDBUIMessages.view_filter_data_source_choose_label);
        dataSourceCombo.select(0);
        dataSourceCombo.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> {
            // Choosing anything other than index 0 while a source is stored drops that source's
            // name item and the stored container.
            if (dataSourceCombo.getData() != null && dataSourceCombo.getSelectionIndex() != 0) {
                dataSourceCombo.setData(null);
                dataSourceCombo.remove(0);
            }
            // The last item is "choose": a dialog picks a data source from the active project. On
            // OK, the source's name is inserted at index 0 and the container is stored as the
            // combo's data.
            if (dataSourceCombo.getSelectionIndex() == (dataSourceCombo.getItemCount() - 1)) {
                DBPProject project = DBWorkbench.getPlatform().getWorkspace().getActiveProject();
                SelectDataSourceDialog dialog = new SelectDataSourceDialog(dataSourceCombo.getShell(), project, null);
                DBPDataSourceContainer dataSource = (dialog.open() == IDialogConstants.OK_ID) ? dialog.getDataSource() : null;
                if (dataSource != null) {
                    dataSourceCombo.add(dataSource.getName(), 0);
                    dataSourceCombo.setData(dataSource);
                }
            }
            // Index 0 always ends up shown: the picked source's name after OK, or the first item
            // when the dialog is cancelled. For example, [all, choose] with a pick of DS becomes
            // [DS, all, choose] showing DS.
            dataSourceCombo.select(0);
        }));

        catalogText = UIUtils.createLabelText(
            filterForm, QMDBUIMessages.view_filter_catalog_label, null);
        // Hint text only; apply splits the typed value on commas.
        catalogText.setMessage("catalog1,catalog2");
        schemaText = UIUtils.createLabelText(
            filterForm, QMDBUIMessages.view_filter_schema_label, null);
        schemaText.setMessage("schema1,schema2");

        UIUtils.configureScrolledComposite(scrollableFilters, filterForm);

        // Reset and Apply buttons
        Composite buttonsGroup = new Composite(filterComposite, SWT.NONE);
        buttonsGroup.setLayout(GridLayoutFactory.fillDefaults().numColumns(2).create());
        buttonsGroup.setLayoutData(GridDataFactory.fillDefaults().align(SWT.END, SWT.END).grab(true, false).create());

        UIUtils.createDialogButton(buttonsGroup,
            QMDBUIMessages.view_filter_button_reset_label, SelectionListener.widgetSelectedAdapter(e -> reset()));
        UIUtils.createDialogButton(buttonsGroup,
            QMDBUIMessages.view_filter_button_apply_label, SelectionListener.widgetSelectedAdapter(e -> apply()));

        UIUtils.installAndUpdateMainFont(filterComposite);
    }

    /**
     * Unchecks both bounds, resets both editors to the same current time, drops any picked source,
     * empties the text fields, then clears the viewer's criteria and refreshes it.
     */
    private void reset() {
        LocalDateTime now = LocalDateTime.now();
        fromDateTimeCheck.setSelection(false);
        // Button.setSelection fires no selection event, so the listener is notified by hand to
        // disable the editor to match the unchecked box.
        fromDateTimeCheck.notifyListeners(SWT.Selection, new Event());
        fromDateTimeEditor.setInput(now);
        toDateTimeCheck.setSelection(false);
        toDateTimeCheck.notifyListeners(SWT.Selection, new Event());
        toDateTimeEditor.setInput(now);
        // Only a picked source adds an item at index 0, so removing it gives back [all, choose],
        // with "all" selected.
        if (dataSourceCombo.getData() != null) {
            dataSourceCombo.setData(null);
            dataSourceCombo.remove(0);
            dataSourceCombo.select(0);
        }
        catalogText.setText("");
        schemaText.setText("");
        viewer.setCriteria(null);
        viewer.refresh();
    }

    /**
     * Reads an editor only when its box is checked, so the time shown in a disabled editor is
     * ignored.
     */
    private void apply() {
        final LocalDateTime fromDateTime = fromDateTimeCheck.getSelection()
            ? fromDateTimeEditor.toLocalDateTime() : null;
        final LocalDateTime toDateTime = toDateTimeCheck.getSelection()
            ? toDateTimeEditor.toLocalDateTime() : null;
        // An empty set when no source is picked; otherwise a one-element set holding the stored
        // container's id.
        final Set<String> datasourceIds = (dataSourceCombo.getData() != null)
            ? Set.of(((DBPDataSourceContainer)dataSourceCombo.getData()).getId()) : Set.of();
        // Comma-separated list, trimmed, without empty names and deduplicated: " a, b ,,a" gives
        // {"a", "b"}. Blank text gives an empty set.
        final Set<String> catalogs = !catalogText.getText().isBlank()
            ? Arrays.stream(catalogText.getText().split(","))
            .map(String::trim)
            .filter(name -> !name.isEmpty())
            .collect(Collectors.toSet()) : Set.of();
        // Parsed the same way as catalogs.
        final Set<String> schemas = !schemaText.getText().isBlank()
            ? Arrays.stream(schemaText.getText().split(","))
            .map(String::trim)
            .filter(name -> !name.isEmpty())
            .collect(Collectors.toSet()) : Set.of();
        // Starts from preference-based defaults, so any criteria not set below keep the values
        // those defaults give.
        QMEventCriteria filtered = QMUtils.createDefaultCriteria(DBWorkbench.getPlatform().getPreferenceStore());
        // With both bounds unchecked, no range is set. Otherwise one end may stay open: checking
        // only "from" gives QMDateRange(from, null).
        filtered.setDateRange(
            (fromDateTime == null && toDateTime == null) ? null : new QMDateRange(fromDateTime, toDateTime)
        );
        filtered.setDataSourceIds(datasourceIds);
        filtered.setCatalogs(catalogs);
        filtered.setSchemas(schemas);
        viewer.setCriteria(filtered);
        viewer.refresh();
    }


    /**
     * A date picker and a time picker side by side in two equal-width columns. It converts to and
     * from LocalDateTime at whole-second precision.
     */
    private static class DateAndTime extends Composite {
        private final DateTime date;
        private final DateTime time;

        DateAndTime(Composite parent) {
            super(parent, SWT.NONE);
            setLayout(GridLayoutFactory.fillDefaults().numColumns(2).equalWidth(true).create());
            setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
            date = new DateTime(this, SWT.DATE | SWT.DROP_DOWN);
            date.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
            time = new DateTime(this, SWT.TIME | SWT.MEDIUM);
            time.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
        }

        void setEditable(boolean enabled) {
            date.setEnabled(enabled);
            time.setEnabled(enabled);
        }

        void setInput(LocalDateTime input) {
            // SWT months count from 0 and LocalDateTime months from 1, so March (3) is passed to
            // setDate as 2.
            date.setDate(input.getYear(), input.getMonthValue() - 1, input.getDayOfMonth());
            time.setTime(input.getHour(), input.getMinute(), input.getSecond());
        }

        LocalDateTime toLocalDateTime() {
            // Reverses setInput by adding 1 back to the month. Nanoseconds come back as zero,
            // since only hours, minutes and seconds are stored.
            LocalDate localDate = LocalDate.of(date.getYear(), date.getMonth() + 1, date.getDay());
            LocalTime localTime = LocalTime.of(time.getHours(), time.getMinutes(), time.getSeconds());
            return LocalDateTime.of(localDate, localTime);
        }
    }

}

/*
 * Shows task run records from DBTTaskRunStorage in an Eclipse view as a table that can be
 * filtered, sorted and paged. Filter controls and header clicks call reload, which builds a Filter
 * and clears the rows. loadPage then queries storage in a background job and posts the result to
 * showPage on the UI thread. showPage replaces loadedRuns and restores the selection and scroll
 * position. Scroll, resize and paint events ask for a larger window when the viewport nears the
 * end, and a five-second timer re-runs the query while the user sits at the top. A generation
 * counter, bumped on every cancel, makes callbacks from superseded jobs drop their results.
 */
package com.renritor.ee.qmdb.ui.view;

import com.renritor.ee.qmdb.ui.QMDBUIMessages;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;
import java.util.function.Function;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.part.ViewPart;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.app.DBPProject;
import org.jkiss.dbeaver.model.preferences.DBPPreferenceListener;
import org.jkiss.dbeaver.model.preferences.DBPPreferenceStore;
import org.jkiss.dbeaver.model.runtime.AbstractJob;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.task.DBTTask;
import org.jkiss.dbeaver.model.task.DBTTaskRunRecord;
import org.jkiss.dbeaver.model.task.DBTTaskRunStorage;
import org.jkiss.dbeaver.registry.task.TaskUtils;
import org.jkiss.dbeaver.registry.timezone.TimezoneRegistry;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.jkiss.dbeaver.tasks.ui.view.DatabaseTasksView;
import org.jkiss.dbeaver.tasks.ui.view.TaskHandlerEdit;
import org.jkiss.dbeaver.ui.BaseThemeSettings;
import org.jkiss.dbeaver.ui.DBeaverIcons;
import org.jkiss.dbeaver.ui.UIIcon;
import org.jkiss.dbeaver.ui.UIStyles;
import org.jkiss.dbeaver.ui.UIUtils;
import org.jkiss.dbeaver.ui.controls.ViewerColumnController;
import org.jkiss.dbeaver.utils.RuntimeUtils;

import static org.eclipse.swt.events.SelectionListener.widgetSelectedAdapter;

/**
 * Fields are read and written on the UI thread; the load job itself only reads storage and the
 * values it captured, and hands its results back through asyncExec.
 */
public class TaskHistoryView extends ViewPart {

    public static final String VIEW_ID = "com.renritor.ee.qmdb.ui.taskHistory";
    /**
     * Column data key marking that a sort listener is attached, so configureColumnSorting can run
     * again after columns are rebuilt without stacking duplicate listeners.
     */
    private static final String SORT_LISTENER_KEY = VIEW_ID + ".sortListener";
    private static final Log log = Log.getLog(TaskHistoryView.class);
    /**
     * Size of the first page and of each load-more step; autoRefresh also skips tables holding
     * more rows than this.
     */
    private static final int PAGE_SIZE = 100;
    /**
     * The next page is requested once the last visible row comes within this many rows of the end
     * of the loaded rows.
     */
    private static final int PREFETCH_ROWS = 10;
    /**
     * Milliseconds between auto-refresh timer ticks.
     */
    private static final int REFRESH_INTERVAL = 5_000;

    /**
     * Used only on the UI thread; the time zone set in createPartControl also defines the day
     * bounds of the date filters.
     */
    private final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    /**
     * Kept as one instance because timerExec(-1, autoRefresh) in stopLoading cancels by that
     * runnable, and a fresh method reference would not match it.
     */
    private final Runnable autoRefresh = this::autoRefresh;
    /**
     * Held in a field so removeRecordingPreferenceListener can pass back the same listener object
     * it registered.
     */
    private final DBPPreferenceListener recordingPreferenceListener = this::recordingPreferenceChanged;
    /**
     * Viewer input; showPage and clearRuns change its contents in place, so viewer.refresh() is
     * enough and setInput is never called again.
     */
    private final List<DBTTaskRunRecord> loadedRuns = new ArrayList<>();

    private Composite container;
    private Display display;
    private TableViewer viewer;
    private ViewerColumnController<DBTTaskRunStorage.Order, DBTTaskRunRecord> columnController;
    private Text searchText;
    private Combo typeCombo;
    /**
     * Sorted task types behind typeCombo; list index i corresponds to combo index i + 1, because
     * index 0 is the "all types" entry.
     */
    private List<DBTTaskRunStorage.TaskType> taskTypes = List.of();
    private Combo statusCombo;
    private Button fromCheck;
    private DateTime fromDate;
    private Button toCheck;
    private DateTime toDate;
    private Label statusLabel;
    private Label recordingDisabledHint;
    private Action recordTaskHistoryAction;
    private DBPPreferenceStore recordingPreferenceStore;

    private DBTTaskRunStorage storage;
    /**
     * The sort is passed to storage inside the Filter; the viewer has no comparator, so rows keep
     * the order the query returns.
     */
    private DBTTaskRunStorage.Order order = DBTTaskRunStorage.Order.START_TIME;
    private boolean descending = true;

    /**
     * Filter of the current query; null before the first reload or after an invalid date range,
     * which makes loadPage and autoRefresh do nothing.
     */
    private DBTTaskRunStorage.Filter activeFilter;
    private boolean hasMore;
    /**
     * Set after a failed load; blocks load-more and auto refresh until a manual reload clears it.
     */
    private boolean loadMoreFailed;
    /**
     * Coalesces the many viewport events into a single queued check.
     */
    private boolean scrollCheckPending;
    /**
     * Incremented by cancelLoad; each job captures the value it started with, and its callbacks
     * drop results once the two differ.
     */
    private long generation;
    /**
     * Non-null while a load is scheduled or running; loadPage refuses to start a second one.
     */
    private AbstractJob loadJob;

    @Override
    public void createPartControl(Composite parent) {
        // Uses the user's default time zone so the start and end columns and the day bounds of the
        // date filters agree.
        dateFormat.setTimeZone(TimeZone.getTimeZone(TimezoneRegistry.getUserDefaultTimezone()));
        container = new Composite(parent, SWT.NONE);
        display = parent.getDisplay();
        container.setLayout(new GridLayout());
        // Stops the timer and job and detaches the preference listener when the widgets go away;
        // dispose() repeats both calls, and both can safely run twice.
        container.addDisposeListener(event -> {
            stopLoading();
            removeRecordingPreferenceListener();
        });

        // With no storage the view shows only this message and returns before creating the table,
        // actions or timer, so no loads or refreshes ever start.
        if (!DBWorkbench.isDistributed()) {
            storage = DBTTaskRunStorage.getInstance();
        }
        if (storage == null) {
            Label unavailable = new Label(container, SWT.WRAP);
            unavailable.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
            unavailable.setText(QMDBUIMessages.task_history_unavailable);
            return;
        }

        // Shown only while recording is disabled; updateRecordingState toggles its visibility and
        // layout exclusion.
        recordingDisabledHint = new Label(container, SWT.WRAP);
        recordingDisabledHint.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
        recordingDisabledHint.setText(QMDBUIMessages.task_history_recording_disabled_hint);

        createFilters(container);
        createTable(container);
        createContextMenu();
        // openRunLog ignores a null path or a missing file, so double-clicking a run without a log
        // does nothing.
        viewer.addDoubleClickListener(event -> {
            ISelection sel = event.getSelection();
            if (sel instanceof IStructuredSelection selection && selection.getFirstElement() instanceof DBTTaskRunRecord run) {
                openRunLog(getRunLog(run));
            }
        });
        statusLabel = new Label(container, SWT.NONE);
        statusLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        Action refresh = new Action(QMDBUIMessages.task_history_refresh, DBeaverIcons.getImageDescriptor(UIIcon.REFRESH)) {
            @Override
            public void run() {
                reload(false, 0);
            }
        };
        refresh.setActionDefinitionId("org.eclipse.ui.file.refresh");
        getViewSite().getActionBars().getToolBarManager().add(refresh);
        getViewSite().getActionBars().getMenuManager().add(refresh);
        recordingPreferenceStore = DBWorkbench.getPlatform().getPreferenceStore();
        // Checked means recording is enabled, so running it stores the inverse under the disabled
        // key and saves; the preference listener then updates the hint.
        recordTaskHistoryAction = new Action(QMDBUIMessages.task_history_record, IAction.AS_CHECK_BOX) {
            @Override
            public void run() {
                if (recordingPreferenceStore == null || container.isDisposed()) {
                    return;
                }
                recordingPreferenceStore.setValue("qmdb.taskHistory.disabled", !isChecked());
                try {
                    recordingPreferenceStore.save();
                } catch (IOException e) {
                    log.error(QMDBUIMessages.task_history_recording_save_error, e);
                }
            }
        };
        getViewSite().getActionBars().getMenuManager().add(recordTaskHistoryAction);
        // Registered before the first updateRecordingState call, so changes made elsewhere after
        // this point also reach the check box and hint.
        recordingPreferenceStore.addPropertyChangeListener(recordingPreferenceListener);
        updateRecordingState();
        getViewSite().getActionBars().setGlobalActionHandler(ActionFactory.REFRESH.getId(), refresh);
        getSite().setSelectionProvider(viewer);

        // Starts the first load and the timer chain; autoRefresh reschedules itself on every tick
        // until stopLoading cancels it.
        reload(false, 0);
        display.timerExec(REFRESH_INTERVAL, autoRefresh);
    }

    private void recordingPreferenceChanged(DBPPreferenceListener.PreferenceChangeEvent event) {
        if ("qmdb.taskHistory.disabled".equals(event.getProperty())) {
            // Posted to the UI thread so the widgets are touched there whichever thread fired the
            // event.
            UIUtils.asyncExec(this::updateRecordingState);
        }
    }

    private void updateRecordingState() {
        // The posted update may run after the view is disposed, so widget state is checked first.
        if (recordingPreferenceStore == null || container.isDisposed() || recordingDisabledHint.isDisposed()) {
            return;
        }

        boolean disabled = recordingPreferenceStore.getBoolean("qmdb.taskHistory.disabled");
        recordTaskHistoryAction.setChecked(!disabled);
        recordingDisabledHint.setVisible(disabled);
        ((GridData) recordingDisabledHint.getLayoutData()).exclude = !disabled;
        container.layout();
    }

    private void removeRecordingPreferenceListener() {
        if (recordingPreferenceStore != null) {
            recordingPreferenceStore.removePropertyChangeListener(recordingPreferenceListener);
            recordingPreferenceStore = null;
        }
    }

    /**
     * The search row has four grid cells (label, text, type label, combo), and the filter row has
     * six (status label and combo, then each date check with its picker).
     */
    private void createFilters(Composite parent) {
        Composite search = new Composite(parent, SWT.NONE);
        search.setLayout(new GridLayout(4, false));
        search.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
        UIUtils.createControlLabel(search, QMDBUIMessages.task_history_search);
        searchText = new Text(search, SWT.SEARCH | SWT.ICON_SEARCH | SWT.ICON_CANCEL);
        searchText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        searchText.setMessage(QMDBUIMessages.task_history_search_hint);
        searchText.setToolTipText(QMDBUIMessages.task_history_search_hint);
        typeCombo = UIUtils.createLabelCombo(search, QMDBUIMessages.task_history_type, SWT.DROP_DOWN | SWT.READ_ONLY);
        typeCombo.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
        typeCombo.add(QMDBUIMessages.task_history_all_types);
        typeCombo.select(0);

        Composite filters = new Composite(parent, SWT.NONE);
        filters.setLayout(new GridLayout(6, false));
        filters.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
        statusCombo = UIUtils.createLabelCombo(filters, QMDBUIMessages.task_history_status, SWT.DROP_DOWN | SWT.READ_ONLY);
        statusCombo.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
        // Combo index k > 0 maps to Status.values()[k - 1]; reload relies on this order.
        statusCombo.add(QMDBUIMessages.task_history_all_statuses);
        for (DBTTaskRunRecord.Status status : DBTTaskRunRecord.Status.values()) {
            statusCombo.add(statusText(status));
        }
        statusCombo.select(0);
        fromCheck = UIUtils.createCheckbox(filters, QMDBUIMessages.task_history_from, false);
        fromDate = new DateTime(filters, SWT.DATE | SWT.DROP_DOWN);
        fromDate.setEnabled(false);
        toCheck = UIUtils.createCheckbox(filters, QMDBUIMessages.task_history_to, false);
        toDate = new DateTime(filters, SWT.DATE | SWT.DROP_DOWN);
        toDate.setEnabled(false);

        // Typing waits 300 ms: every keystroke reaches reload, which cancels the still-delayed
        // job, so only the last keystroke's query runs.
        searchText.addModifyListener(event -> filtersChanged(300));
        typeCombo.addSelectionListener(widgetSelectedAdapter(event -> filtersChanged(0)));
        statusCombo.addSelectionListener(widgetSelectedAdapter(event -> filtersChanged(0)));
        // A picker is enabled only while its check box is selected, and reload reads the check
        // box, not the picker, to decide whether the bound applies.
        fromCheck.addSelectionListener(widgetSelectedAdapter(event -> {
            fromDate.setEnabled(fromCheck.getSelection());
            filtersChanged(0);
        }));
        toCheck.addSelectionListener(widgetSelectedAdapter(event -> {
            toDate.setEnabled(toCheck.getSelection());
            filtersChanged(0);
        }));
        fromDate.addSelectionListener(widgetSelectedAdapter(event -> filtersChanged(0)));
        toDate.addSelectionListener(widgetSelectedAdapter(event -> filtersChanged(0)));
    }

    private void createTable(Composite parent) {
        viewer = new TableViewer(parent, SWT.SINGLE | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL | SWT.FULL_SELECTION);
        viewer.getTable().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        viewer.getTable().setHeaderVisible(true);
        viewer.getTable().setLinesVisible(false);
        viewer.setContentProvider(ArrayContentProvider.getInstance());
        // When the user reconfigures columns, they are rebuilt, so the sort indicator and header
        // listeners must be applied again.
        columnController = new ViewerColumnController<>(VIEW_ID, viewer) {
            @Override
            public boolean configureColumns() {
                boolean configured = super.configureColumns();
                if (configured) {
                    configureColumnSorting();
                }
                return configured;
            }
        };
        // No client-side sorting; the storage query already returns rows in the requested order.
        viewer.setComparator(null);
        viewer.setInput(loadedRuns);

        // Each column carries its Order as column data, which configureColumnSorting reads back to
        // turn a header click into a storage sort.
        addColumn(QMDBUIMessages.task_history_column_task, DBTTaskRunStorage.Order.NAME, DBTTaskRunRecord::taskName);
        addColumn(QMDBUIMessages.task_history_column_type, DBTTaskRunStorage.Order.TYPE, DBTTaskRunRecord::taskTypeName);
        addColumn(QMDBUIMessages.task_history_column_project, DBTTaskRunStorage.Order.PROJECT, DBTTaskRunRecord::projectName);
        addColumn(QMDBUIMessages.task_history_column_status, DBTTaskRunStorage.Order.STATUS, run -> statusText(run.status()));
        addColumn(QMDBUIMessages.task_history_column_start, DBTTaskRunStorage.Order.START_TIME, run -> dateFormat.format(new Date(run.startTime())));
        // Unfinished runs show an empty end time and duration.
        addColumn(QMDBUIMessages.task_history_column_end, DBTTaskRunStorage.Order.FINISH_TIME, run -> run.isFinished() ? dateFormat.format(new Date(run.finishTime())) : "");
        addColumn(QMDBUIMessages.task_history_column_duration, DBTTaskRunStorage.Order.DURATION, run -> run.isFinished() ? RuntimeUtils.formatExecutionTime(run.getRunDuration()) : "");
        columnController.createColumns();
        // Applies the sort indicator and header listeners to the columns just created.
        configureColumnSorting();

        // Load the next page when the viewport nears the end of the loaded rows
        Table table = viewer.getTable();
        // Resize and Paint also cover the case where the table is taller than the loaded rows, so
        // the next page loads without any scrolling.
        Listener checkViewport = event -> scheduleLoadMoreCheck();
        table.getVerticalBar().addListener(SWT.Selection, checkViewport);
        table.addListener(SWT.MouseWheel, checkViewport);
        table.addListener(SWT.KeyUp, checkViewport);
        table.addListener(SWT.Selection, checkViewport);
        table.addListener(SWT.Resize, checkViewport);
        table.addListener(SWT.Paint, checkViewport);
    }

    private void createContextMenu() {
        MenuManager menu = new MenuManager();
        // The menu is rebuilt on every show, so its entries follow the current selection.
        menu.setRemoveAllWhenShown(true);
        menu.addMenuListener(manager -> {
            if (columnController == null) {
                return;
            }
            // A right-click on the header shows only the column configuration entries.
            if (!columnController.isClickOnHeader()
                && viewer.getStructuredSelection().getFirstElement() instanceof DBTTaskRunRecord run) {
                // Go to and Edit appear only for saved tasks in projects the user may view; Edit
                // is disabled without edit permission.
                DBTTask task = getSelectedSavedTask();
                if (task != null) {
                    manager.add(new Action(QMDBUIMessages.task_history_go_to_task) {
                        @Override
                        public void run() {
                            goToTask(task);
                        }
                    });
                    Action edit = new Action(QMDBUIMessages.task_history_edit_task) {
                        @Override
                        public void run() {
                            editTask(task);
                        }
                    };
                    edit.setEnabled(task.getProject().hasRealmPermission("project-datasource-edit"));
                    manager.add(edit);
                    manager.add(new Separator());
                }
                // The log path and whether the file exists are checked once, when the menu is
                // built.
                Path runLog = getRunLog(run);
                Action openLog = new Action(QMDBUIMessages.task_history_open_log) {
                    @Override
                    public void run() {
                        openRunLog(runLog);
                    }
                };
                openLog.setEnabled(runLog != null && Files.isRegularFile(runLog));
                manager.add(openLog);
                manager.add(new Separator());
            }
            columnController.fillConfigMenu(manager);
        });
        viewer.getControl().setMenu(menu.createContextMenu(viewer.getControl()));
        viewer.getControl().addDisposeListener(event -> menu.dispose());
        // Registered under VIEW_ID + ".menu" so other plug-ins can contribute entries to it.
        getSite().registerContextMenu(VIEW_ID + ".menu", menu, viewer);
    }

    /**
     * Returns null when nothing is selected, or when the project is missing or not viewable, or
     * when the task no longer exists or is temporary.
     */
    private DBTTask getSelectedSavedTask() {
        if (!(viewer.getStructuredSelection().getFirstElement() instanceof DBTTaskRunRecord run)) {
            return null;
        }
        DBPProject project = DBWorkbench.getPlatform().getWorkspace().getProjectById(run.projectId());
        if (project == null || !project.hasRealmPermission("project-datasource-view")) {
            return null;
        }
        DBTTask task = project.getTaskManager().getTaskById(run.taskId());
        return task != null && !task.isTemporary() ? task : null;
    }

    private void goToTask(DBTTask task) {
        try {
            // Opens or activates the tasks view by id; the cast assumes that id belongs to
            // DatabaseTasksView.
            DatabaseTasksView tasksView = (DatabaseTasksView) getSite().getPage().showView("org.jkiss.dbeaver.tasks");
            tasksView.selectTask(task);
        } catch (PartInitException e) {
            DBWorkbench.getPlatformUI().showError(QMDBUIMessages.task_history_go_to_task, QMDBUIMessages.task_history_navigation_error, e);
        }
    }

    private void editTask(DBTTask task) {
        // Permission is checked again here, so the editor opens only with edit permission
        // whichever caller invokes it.
        if (task != null && task.getProject().hasRealmPermission("project-datasource-edit")) {
            TaskHandlerEdit.openTaskEditor(getSite().getWorkbenchWindow(), task);
        }
    }

    private Path getRunLog(DBTTaskRunRecord run) {
        // Runs without a log yield null, which disables Open log and makes double-click a no-op.
        if (!run.hasLog()) {
            return null;
        }
        Path root = DBWorkbench.getPlatform().getWorkspace().getMetadataFolder().resolve("task-stats")
            .toAbsolutePath().normalize();
        String logId = TaskUtils.getRunFileId(run);
        // normalize() folds segments such as "..", so a task id like "../other" produces a path
        // outside root that the check below refuses.
        Path logFile = root.resolve(run.taskId()).resolve(TaskUtils.buildRunLogFileName(logId)).normalize();
        // Reject log paths that escape the task statistics folder
        return logFile.startsWith(root) ? logFile : null;
    }

    private void openRunLog(Path runLog) {
        if (runLog != null && Files.isRegularFile(runLog)) {
            DatabaseTasksView.openRunLog(runLog, getSite().getWorkbenchWindow());
        }
    }

    /**
     * Every column shares the same colouring and differs only in title, sort order and the text
     * function.
     */
    private void addColumn(String title, DBTTaskRunStorage.Order columnOrder, Function<DBTTaskRunRecord, String> text) {
        Objects.requireNonNull(columnController).addColumn(title, title, SWT.LEFT, true,
            columnOrder == DBTTaskRunStorage.Order.NAME, columnOrder == DBTTaskRunStorage.Order.DURATION, columnOrder,
            new CellLabelProvider() {
                @Override
                public void update(ViewerCell cell) {
                    DBTTaskRunRecord run = (DBTTaskRunRecord) cell.getElement();
                    cell.setText(text.apply(run));
                    // Failed runs get the error background with a contrasting foreground; other
                    // rows set null so they do not keep colours from an earlier failed row.
                    Color background = run.status() == DBTTaskRunRecord.Status.FAILED ? BaseThemeSettings.instance.colorError : null;
                    cell.setBackground(background);
                    cell.setForeground(background == null ? null : UIStyles.getContrastColor(background));
                }
            }, null);
    }

    /**
     * Marks the column whose Order matches the current sort and attaches at most one header
     * listener per column, using SORT_LISTENER_KEY as the flag.
     */
    private void configureColumnSorting() {
        if (columnController == null || viewer.getTable().isDisposed()) {
            return;
        }
        Table table = viewer.getTable();
        table.setSortColumn(null);
        for (TableColumn column : table.getColumns()) {
            DBTTaskRunStorage.Order columnOrder = columnController.getColumnData(table.indexOf(column));
            if (columnOrder != null) {
                if (order == columnOrder) {
                    table.setSortColumn(column);
                }
                if (column.getData(SORT_LISTENER_KEY) == null) {
                    column.setData(SORT_LISTENER_KEY, true);
                    column.addSelectionListener(widgetSelectedAdapter(event -> {
                        // Clicking the current sort column flips the direction; a new column
                        // starts descending only for START_TIME. For example, from START_TIME
                        // descending, a click on Task gives NAME ascending and a second click
                        // gives NAME descending.
                        descending = order == columnOrder ? !descending : columnOrder == DBTTaskRunStorage.Order.START_TIME;
                        order = columnOrder;
                        table.setSortColumn(column);
                        table.setSortDirection(descending ? SWT.DOWN : SWT.UP);
                        filtersChanged(0);
                    }));
                }
            }
        }
        // If the sorted column is hidden, no column matches and the arrow is cleared.
        table.setSortDirection(table.getSortColumn() == null ? SWT.NONE : (descending ? SWT.DOWN : SWT.UP));
    }

    /**
     * Every filter change is a full reload; the delay only debounces typing.
     */
    private void filtersChanged(int delay) {
        reload(false, delay);
    }

    /**
     * automatic = true re-runs the same Filter without clearing, so the rows update in place;
     * false rebuilds the Filter from the controls and clears the rows first.
     */
    private void reload(boolean automatic, int delay) {
        if (container.isDisposed() || viewer == null || viewer.getTable().isDisposed()) {
            return;
        }
        // Cancelling first bumps generation, so a result from the previous query cannot arrive
        // after the new one has started.
        cancelLoad();
        hasMore = false;
        loadMoreFailed = false;
        if (!automatic) {
            // Cleared before validation, so an invalid range leaves no filter and neither loads
            // nor auto refreshes run.
            activeFilter = null;
            Long from = fromCheck.getSelection() ? startOfDay(fromDate) : null;
            // The inclusive upper bound is the last millisecond of the chosen day: if the next day
            // starts at epoch millisecond N in this zone, to = N - 1.
            Long to = toCheck.getSelection() ? date(toDate).plusDays(1).atStartOfDay(dateFormat.getTimeZone().toZoneId()).toInstant().toEpochMilli() - 1 : null;
            // from is the start of its day and to the end of its day, so choosing the same day for
            // both is valid; only a later from fails.
            if (from != null && to != null && from > to) {
                clearRuns();
                setStatusMessage(QMDBUIMessages.task_history_invalid_range);
                return;
            }
            // The status index maps through Status.values()[k - 1], matching the order the entries
            // were added in createFilters.
            activeFilter = new DBTTaskRunStorage.Filter(null, null, searchText.getText().trim(),
                getSelectedTaskTypeId(), statusCombo.getSelectionIndex() == 0 ? null : DBTTaskRunRecord.Status.values()[statusCombo.getSelectionIndex() - 1],
                from, to, order, descending);
            clearRuns();
        }
        loadPage(false, delay);
    }

    private void clearRuns() {
        loadedRuns.clear();
        viewer.refresh();
        viewer.getTable().setTopIndex(0);
    }

    private void loadPage(boolean append, int delay) {
        // Does nothing while another load is pending or when no valid filter exists.
        if (loadJob != null || activeFilter == null) {
            return;
        }
        long requestGeneration = generation;
        // The request is a cumulative window from the first row, not an offset: with 100 rows
        // loaded, append asks for 200 and fetches 201. The cap keeps requestedCount + 1 within int
        // range.
        int requestedCount = append ? (int) Math.min(Integer.MAX_VALUE - 1L, (long) loadedRuns.size() + PAGE_SIZE) : PAGE_SIZE;
        DBTTaskRunStorage.Filter filter = activeFilter;
        // Automatic refreshes over existing rows show no loading message, so the status line does
        // not flicker every five seconds.
        if (append || loadedRuns.isEmpty()) {
            setStatusMessage(append ? QMDBUIMessages.task_history_loading_more : QMDBUIMessages.task_history_loading);
        }
        loadJob = new AbstractJob(QMDBUIMessages.task_history_load_job) {
            @Override
            protected IStatus run(DBRProgressMonitor monitor) {
                try {
                    // Task types are fetched only on full loads, not on appends.
                    List<DBTTaskRunStorage.TaskType> types = append ? null : storage.findTaskTypes(monitor);
                    // One extra row is requested to learn whether more rows exist beyond the
                    // window.
                    List<DBTTaskRunRecord> runs = storage.findRunWindow(monitor, filter, requestedCount + 1);
                    if (!monitor.isCanceled()) {
                        UIUtils.asyncExec(() -> {
                            // Results from a superseded generation or a disposed view are dropped;
                            // cancelLoad has already cleared loadJob for them.
                            if (!isCurrent(requestGeneration)) {
                                return;
                            }
                            loadJob = null;
                            // If the selected type vanished, updateTaskTypes has reset the combo
                            // to all types, and a fresh reload rebuilds the filter from it.
                            if (types != null && !updateTaskTypes(types)) {
                                reload(false, 0);
                                return;
                            }
                            showPage(runs, requestedCount);
                        });
                    }
                } catch (Exception e) {
                    // A failure shows the error in the status line and sets loadMoreFailed, which
                    // stops further load-more and auto-refresh attempts.
                    if (!monitor.isCanceled()) {
                        log.error(QMDBUIMessages.task_history_load_error, e);
                        UIUtils.asyncExec(() -> {
                            if (isCurrent(requestGeneration)) {
                                loadJob = null;
                                loadMoreFailed = true;
                                setStatusMessage(QMDBUIMessages.task_history_load_error);
                            }
                        });
                    }
                }
                return monitor.isCanceled() ? Status.CANCEL_STATUS : Status.OK_STATUS;
            }
        };
        // System jobs are hidden from the progress UI.
        loadJob.setSystem(true);
        // The delay is in milliseconds; a job still waiting can be cancelled by the next reload.
        loadJob.schedule(delay);
    }

    private boolean isCurrent(long requestGeneration) {
        return generation == requestGeneration && !container.isDisposed() && !viewer.getTable().isDisposed();
    }

    private String getSelectedTaskTypeId() {
        int index = typeCombo.getSelectionIndex();
        // Index 0 ("all types") and -1 (nothing selected) both mean no type filter.
        return index <= 0 ? null : taskTypes.get(index - 1).id();
    }

    private boolean updateTaskTypes(List<DBTTaskRunStorage.TaskType> types) {
        // Leaves the combo untouched while a dropdown is open, so the list does not change under
        // the user; the current filter stays valid.
        if (typeCombo.getListVisible() || statusCombo.getListVisible()) {
            return true;
        }
        // Sorting by name ignoring case, then by id, gives a stable order, so equal type sets
        // compare equal below and cause no rebuild.
        List<DBTTaskRunStorage.TaskType> sortedTypes = types.stream()
            .sorted(Comparator.comparing(DBTTaskRunStorage.TaskType::name, String.CASE_INSENSITIVE_ORDER)
                .thenComparing(DBTTaskRunStorage.TaskType::id))
            .toList();
        if (taskTypes.equals(sortedTypes)) {
            return true;
        }
        // The selection is taken from the filter just queried rather than the combo, and restored
        // by id after the rebuild.
        String selectedId = activeFilter == null ? null : activeFilter.typeId();
        taskTypes = sortedTypes;
        typeCombo.removeAll();
        typeCombo.add(QMDBUIMessages.task_history_all_types);
        int selectedIndex = 0;
        for (int i = 0; i < taskTypes.size(); i++) {
            DBTTaskRunStorage.TaskType type = taskTypes.get(i);
            typeCombo.add(type.name());
            if (type.id().equals(selectedId)) {
                selectedIndex = i + 1;
            }
        }
        typeCombo.select(selectedIndex);
        typeCombo.getParent().layout(true, true);
        // False only when a type was selected and no longer exists.
        return selectedId == null || selectedIndex > 0;
    }

    /**
     * Whole windows are re-fetched, so rows are replaced, not appended; the selection and top row
     * are restored by id because the records are new objects.
     */
    private void showPage(List<DBTTaskRunRecord> runs, int requestedCount) {
        Table table = viewer.getTable();
        int topIndex = table.getTopIndex();
        String topRunId = topIndex < loadedRuns.size() ? loadedRuns.get(topIndex).id() : null;
        Object selected = viewer.getStructuredSelection().getFirstElement();
        loadedRuns.clear();
        // Drops the extra probe row. For example, with 201 returned for a request of 200, 200 are
        // kept.
        loadedRuns.addAll(runs.subList(0, Math.min(runs.size(), requestedCount)));
        viewer.refresh();
        if (selected instanceof DBTTaskRunRecord previous) {
            loadedRuns.stream()
                .filter(run -> run.id().equals(previous.id()))
                .findFirst()
                .ifPresent(run -> viewer.setSelection(new StructuredSelection(run), false));
        }
        if (topRunId != null) {
            for (int i = 0; i < loadedRuns.size(); i++) {
                if (loadedRuns.get(i).id().equals(topRunId)) {
                    topIndex = i;
                    break;
                }
            }
        }
        // Math.clamp(value, min, max) here yields the smaller of topIndex and the last row index,
        // and 0 for an empty list; for example, topIndex 120 with 50 rows gives 49.
        table.setTopIndex(Math.clamp(loadedRuns.size() - 1, 0, topIndex));

        // At the cap the window cannot grow, so no more pages are offered.
        hasMore = runs.size() > requestedCount && requestedCount < Integer.MAX_VALUE - 1;
        setStatusMessage(loadedRuns.isEmpty() ? QMDBUIMessages.task_history_empty : "");
        // Checks at once, so a page that does not fill the viewport pulls the next one without
        // scrolling.
        scheduleLoadMoreCheck();
    }

    private void setStatusMessage(String message) {
        statusLabel.setText(message);
        statusLabel.setToolTipText(message);
        // An empty message hides the label and excludes it from the layout.
        boolean visible = !message.isEmpty();
        statusLabel.setVisible(visible);
        ((GridData) statusLabel.getLayoutData()).exclude = !visible;
        statusLabel.getParent().layout();
    }

    private void scheduleLoadMoreCheck() {
        if (scrollCheckPending || container.isDisposed()) {
            return;
        }
        scrollCheckPending = true;
        // Runs after the triggering event has been processed, so it measures the table's updated
        // top index and size.
        display.asyncExec(() -> {
            scrollCheckPending = false;
            if (container.isDisposed() || viewer.getTable().isDisposed() || loadJob != null || !hasMore || loadMoreFailed) {
                return;
            }
            Table table = viewer.getTable();
            int height = table.getClientArea().height - table.getHeaderHeight();
            if (height <= 0 || table.getItemHeight() <= 0) {
                return;
            }
            // With 100 rows, 25 visible rows and top index 65, 65 + 25 + 10 = 100 ≥ 100, so the
            // next page loads; the long cast avoids int overflow.
            int visibleRows = Math.max(1, height / table.getItemHeight());
            if ((long) table.getTopIndex() + visibleRows + PREFETCH_ROWS >= loadedRuns.size()) {
                loadPage(true, 0);
            }
        });
    }

    private void autoRefresh() {
        if (container.isDisposed()) {
            return;
        }
        // Refreshes only when idle, with a valid filter, no failed load, at most one page loaded,
        // dropdowns closed, scrolled to the top and the part visible. An automatic reload requests
        // just PAGE_SIZE rows, so refreshing a longer table would cut it short.
        if (loadJob == null
            && activeFilter != null
            && !loadMoreFailed
            && loadedRuns.size() <= PAGE_SIZE
            && !statusCombo.getListVisible()
            && !typeCombo.getListVisible()
            && viewer.getTable().getTopIndex() == 0
            && getSite().getPage().isPartVisible(this)) {
            reload(true, 0);
        }
        // Rescheduled on every tick whether or not a refresh ran.
        display.timerExec(REFRESH_INTERVAL, autoRefresh);
    }

    private void cancelLoad() {
        // Bumped even when no job exists, so callbacks already queued with asyncExec also discard
        // their results.
        generation++;
        if (loadJob != null) {
            loadJob.cancel();
            loadJob = null;
        }
    }

    private void stopLoading() {
        cancelLoad();
        if (display != null && !display.isDisposed()) {
            // A negative delay cancels the pending timer for this runnable.
            display.timerExec(-1, autoRefresh);
        }
    }

    private static LocalDate date(DateTime control) {
        // SWT DateTime months start at 0, while LocalDate months start at 1.
        return LocalDate.of(control.getYear(), control.getMonth() + 1, control.getDay());
    }

    private long startOfDay(DateTime control) {
        return date(control).atStartOfDay(dateFormat.getTimeZone().toZoneId()).toInstant().toEpochMilli();
    }

    private static String statusText(DBTTaskRunRecord.Status status) {
        // The switch covers every status, so each combo entry and cell has a label.
        return switch (status) {
            case RUNNING -> QMDBUIMessages.task_history_status_running;
            case SUCCESS -> QMDBUIMessages.task_history_status_success;
            case FAILED -> QMDBUIMessages.task_history_status_failed;
            case CANCELED -> QMDBUIMessages.task_history_status_canceled;
        };
    }

    @Override
    public void setFocus() {
        // Without storage no viewer exists, so focus goes to the container instead.
        if (viewer != null && !viewer.getTable().isDisposed()) {
            viewer.getTable().setFocus();
        } else if (container != null && !container.isDisposed()) {
            container.setFocus();
        }
    }

    @Override
    public void dispose() {
        // Also releases the column controller; super.dispose() runs last, after all listeners and
        // jobs are stopped.
        stopLoading();
        removeRecordingPreferenceListener();
        if (columnController != null) {
            columnController.dispose();
            columnController = null;
        }
        super.dispose();
    }
}

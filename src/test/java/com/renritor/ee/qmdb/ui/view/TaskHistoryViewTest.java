/*
 * Tests TaskHistoryView against 250 generated runs stored once for the class. Each test builds the
 * view in a new shell whose site, action bars and page are dynamic proxies, and reaches the
 * controls by fixed child positions. Loading is asynchronous, so tests pump the display in
 * waitUntil until the status label leaves its loading messages, failing after ten seconds. The
 * cases cover newest-first order, text, type and status filters, column sorting, date-range
 * checks, paging on scroll, and the record action's tie to an inverted preference.
 */
package com.renritor.ee.qmdb.ui.view;

import static org.junit.jupiter.api.Assertions.*;

import com.renritor.ee.qmdb.QMDBTestSupport;
import com.renritor.ee.qmdb.ui.QMDBUIMessages;

import java.lang.reflect.Proxy;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Comparator;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.IntStream;

import org.eclipse.jface.action.*;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.*;
import org.eclipse.ui.*;
import org.jkiss.dbeaver.model.task.*;
import org.jkiss.dbeaver.model.task.DBTTaskRunRecord.Status;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.jkiss.dbeaver.ui.BaseThemeSettings;
import org.junit.jupiter.api.*;

/** The view in a shell, its site a proxy, over 250 runs of three task types, one every 55 minutes. */
class TaskHistoryViewTest {

    /**
     * Run i gets TYPES[i % 3], and the type combo is expected to list them in this order after its
     * first entry.
     */
    private static final String[] TYPES = {"Backup", "Export", "Import"};
    private static final ZoneId ZONE = ZoneId.systemDefault();
    /**
     * Local midnight ten days ago; 249 steps of 55 minutes add 9 days 12 h 15 min, so the last run
     * starts at 12:15 yesterday.
     */
    private static final long BASE = LocalDate.now().minusDays(10).atStartOfDay(ZONE).toInstant().toEpochMilli();
    /**
     * List index equals run number, so RUNS.get(i) is "run" + i.
     */
    private static final List<DBTTaskRunRecord> RUNS = IntStream.range(0, 250).mapToObj(TaskHistoryViewTest::run).toList();

    private final MenuManager menu = new MenuManager();
    private Shell shell;
    private Composite container;
    private TaskHistoryView view;
    private Table table;
    private Label status;

    private static DBTTaskRunRecord run(int i) {
        // Failed wins over canceled when both rules hold: i = 38 gives 38 % 7 == 3 and 38 % 11 ==
        // 5, so it is FAILED; only run 249 is RUNNING.
        Status status = i == 249 ? Status.RUNNING : i % 7 == 3 ? Status.FAILED : i % 11 == 5 ? Status.CANCELED : Status.SUCCESS;
        // 3,300,000 ms is 55 minutes; a finished run ends i seconds after it starts, and a running
        // one has end time 0.
        long start = BASE + i * 3_300_000L;
        // Names repeat every four runs per type, e.g. i = 7 gives "Export job 3"; types split 84
        // Backup, 83 Export, 83 Import.
        String type = TYPES[i % 3];
        return new DBTTaskRunRecord("run" + i, "task" + i % 12, type + " job " + i % 4, type.toLowerCase(), type,
            "p", "Project", status, start, status == Status.RUNNING ? 0 : start + 1000L * i, false);
    }

    @BeforeAll
    static void fillStorage() throws Exception {
        QMDBTestSupport.startFresh();
        // Goes through the storage singleton, so views opened later in any test read the same 250
        // runs.
        RUNS.forEach(DBTTaskRunStorage.getInstance()::addRun);
    }

    @BeforeEach
    void openView() throws Exception {
        // menu is kept as a field so the record test can read the actions the view contributes.
        var bars = play(IActionBars.class, "getToolBarManager", new ToolBarManager(), "getMenuManager", menu);
        var page = play(IWorkbenchPage.class, "isPartVisible", true);
        view = new TaskHistoryView();
        // getSelectionProvider starts as null, and the proxy stores whatever setSelectionProvider
        // passes so the getter returns it afterwards.
        view.init(play(IViewSite.class, "getActionBars", bars, "getPage", page, "getSelectionProvider", null));
        shell = new Shell();
        shell.setLayout(new FillLayout());
        shell.setSize(1000, 600);
        view.createPartControl(shell);
        shell.open();
        // Child order is fixed: 0 the hint, 1 and 2 the filter rows, 3 the table, 4 the status
        // label; reordering the layout breaks these casts.
        container = (Composite) shell.getChildren()[0];
        table = (Table) container.getChildren()[3];
        status = (Label) container.getChildren()[4];
        loaded();
        // The first page holds 100 of the 250 runs.
        assertEquals(100, table.getItemCount());
    }

    @AfterEach
    void closeView() {
        view.dispose();
        shell.dispose();
    }

    @Test
    void listsNewestFirstFiltersAndSorts() throws Exception {
        for (int i = 0; i < 100; i++) {
            // Row i is run 249 - i, newest first.
            var run = RUNS.get(249 - i);
            assertEquals(run.taskName(), cell(i, 0));
            // Only failed rows get the theme's error background.
            assertEquals(run.status() == Status.FAILED, table.getItem(i).getBackground(0).getRGB().equals(BaseThemeSettings.instance.colorError.getRGB()));
        }
        ((Text) part(1, 1)).setText("export");
        loaded();
        // The first header click sorts ascending and the second descending; direction only chooses
        // the expected comparator.
        for (int direction : new int[]{SWT.UP, SWT.DOWN}) {
            table.getColumn(0).notifyListeners(SWT.Selection, new Event());
            loaded();
            var names = IntStream.range(0, table.getItemCount()).mapToObj(i -> cell(i, 0)).toList();
            assertEquals(names.stream().sorted(direction == SWT.UP ? Comparator.naturalOrder() : Comparator.reverseOrder()).toList(), names);
            // All 83 fit within one 100-row page, so sorting covers the whole filtered set.
            assertEquals(83, names.size());
        }
    }

    @Test
    void fromAfterToIsInvalidAndOneDayIsInclusive() throws Exception {
        LocalDate day = LocalDate.now().minusDays(5);
        set(part(2, 3), day);
        set(part(2, 5), day.minusDays(1));
        set(part(2, 2), null);
        set(part(2, 4), null);
        // A fixed 300 ms of dispatching rather than loaded(), which waits only on loading
        // messages.
        waitUntil(pause(300));
        assertEquals(QMDBUIMessages.task_history_invalid_range, status.getText());
        assertEquals(0, table.getItemCount());

        set(part(2, 5), day);
        part(2, 5).notifyListeners(SWT.Selection, new Event());
        loaded();
        long start = day.atStartOfDay(ZONE).toInstant().toEpochMilli();
        // Inclusive for one day: rows equal runs starting in [midnight, midnight + 24 h) of that
        // day.
        assertEquals(RUNS.stream().filter(run -> run.startTime() >= start && run.startTime() < start + 86_400_000L).count(), table.getItemCount());
    }

    @Test
    void scrollingToTheEndLoadsTheNextPageWhileMoreRowsExist() throws Exception {
        // Each scroll loads one more page of 100 until all 250 are shown; the third pass checks
        // that no further page is loaded.
        for (int rows : new int[]{200, 250, 250}) {
            table.setTopIndex(table.getItemCount() - 1);
            table.notifyListeners(SWT.MouseWheel, new Event());
            waitUntil(() -> table.getItemCount() == rows && status.getText().isEmpty());
            // A short extra pause lets any stray load happen before the count is checked.
            waitUntil(pause(200));
            assertEquals(rows, table.getItemCount());
            // The last row is the oldest loaded run: 200 rows end at run 50, 250 rows at run 0.
            assertEquals(RUNS.get(250 - rows).taskName(), cell(rows - 1, 0));
        }
    }

    @Test
    void comboIndexesMapPastTheAllEntry() throws Exception {
        Combo statuses = (Combo) part(2, 1);
        // Entry 0 is the all entry, so the task types sit at indexes 1 to 3.
        assertEquals(List.of(TYPES), List.of(((Combo) part(1, 3)).getItems()).subList(1, 4));
        select(part(1, 3), 3);
        // Index 3 is Import, matched by 83 runs, and the last row's type column shows it.
        assertEquals(83, table.getItemCount());
        assertEquals("Import", cell(82, 1));
        select(part(1, 3), 0);
        for (int index = 1; index <= 4; index++) {
            select(statuses, index);
            // Status combo index k maps to Status.values()[k - 1], past the all entry at 0.
            var expected = Status.values()[index - 1];
            // Counts are capped at 100 because only the first page loads.
            assertEquals(Math.min(100, RUNS.stream().filter(run -> run.status() == expected).count()), table.getItemCount());
            for (int i = 0; i < table.getItemCount(); i++) {
                assertEquals(statuses.getItem(index), cell(i, 3));
            }
        }
    }

    @Test
    void recordActionMirrorsInvertedPreference() throws Exception {
        var store = DBWorkbench.getPlatform().getPreferenceStore();
        // Menu item 1 is the record action; checked means recording is on, while the preference
        // stores the inverse.
        var record = ((ActionContributionItem) menu.getItems()[1]).getAction();
        // The hint shows only while recording is off.
        Control hint = container.getChildren()[0];
        assertTrue(record.isChecked() && !hint.getVisible());
        record.setChecked(false);
        // setChecked then run is what a click does; the preference turns true.
        record.run();
        assertTrue(store.getBoolean("qmdb.taskHistory.disabled"));
        waitUntil(hint::getVisible);
        // Setting the preference from outside must flip the action and hide the hint again, which
        // happens asynchronously.
        store.setValue("qmdb.taskHistory.disabled", false);
        waitUntil(() -> record.isChecked() && !hint.getVisible());
    }

    private String cell(int row, int column) {
        return table.getItem(row).getText(column);
    }

    /**
     * select fires no event, so Selection is fired by hand and the reload awaited.
     */
    private void select(Control combo, int index) throws Exception {
        ((Combo) combo).select(index);
        combo.notifyListeners(SWT.Selection, new Event());
        loaded();
    }

    /**
     * DateTime months are zero-based, hence getMonthValue() - 1; any other control is treated as a
     * check box, ticked and fired, with day unused.
     */
    private static void set(Control control, LocalDate day) {
        if (control instanceof DateTime date) {
            date.setDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
        } else {
            ((Button) control).setSelection(true);
            control.notifyListeners(SWT.Selection, new Event());
        }
    }

    private void loaded() throws Exception {
        // Returns as soon as the status shows neither loading message, including a blank or error
        // text.
        waitUntil(() -> !List.of(QMDBUIMessages.task_history_loading, QMDBUIMessages.task_history_loading_more).contains(status.getText()));
    }

    private static BooleanSupplier pause(long millis) {
        // The deadline is fixed when pause is called, not when waiting starts.
        long end = System.currentTimeMillis() + millis;
        return () -> System.currentTimeMillis() > end;
    }

    private void waitUntil(BooleanSupplier done) throws Exception {
        // Fails with "timed out" after ten seconds; sleeps 5 ms only when no event was pending.
        for (long end = System.currentTimeMillis() + 10_000; !done.getAsBoolean(); ) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            if (!Display.getDefault().readAndDispatch()) {
                Thread.sleep(5);
            }
        }
    }

    /**
     * part indexes the container's children, child indexes that composite's children.
     */
    private Control part(int part, int child) {
        return ((Composite) container.getChildren()[part]).getChildren()[child];
    }

    /** A proxy answering getters from name/value pairs (their setters fill them), false or null to the rest. */
    private static <T> T play(Class<T> type, Object... answers) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            for (int i = 0; i < answers.length; i += 2) {
                if (method.getName().equals(answers[i])) {
                    return answers[i + 1];
                }
                // The setter name swaps the first letter for "s": "getPage" gives "setPage", while
                // "isPartVisible" gives no real setter.
                if (method.getName().equals("s" + ((String) answers[i]).substring(1))) {
                    // The argument replaces the stored answer in the varargs array, so later
                    // getter calls return it.
                    return answers[i + 1] = args[0];
                }
            }
            // Only methods returning boolean or a reference may be left unanswered; another
            // primitive return would fail unboxing null.
            return method.getReturnType() == boolean.class ? false : null;
        }));
    }
}

/*
 * Drives the query-manager filter panel inside an SWT shell by building a QueryLogViewer there and
 * attaching the panel from QueryManagerViewFilterAdapter. All resulting controls are flattened
 * into one list, so tests can find fields, pickers, buttons and combos by type and position. Tests
 * fire selection events directly, then read the viewer's criteria and table row count. The
 * data-source combo opens a modal chooser, so pick arms a display timer that finds and answers
 * that dialog while the combo's handler is still running.
 */
package com.renritor.ee.qmdb.ui.view;

import static org.junit.jupiter.api.Assertions.*;

import com.renritor.ee.qmdb.QMDBTestSupport;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.*;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.app.DBPProject;
import org.jkiss.dbeaver.model.qm.QMMetaEvent;
import org.jkiss.dbeaver.model.qm.filters.QMEventCriteria;
import org.jkiss.dbeaver.model.qm.meta.QMMSessionInfo;
import org.jkiss.dbeaver.model.qm.meta.QMMStatementExecuteInfo;
import org.jkiss.dbeaver.model.qm.meta.QMMStatementInfo;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.jkiss.dbeaver.ui.controls.querylog.QueryLogViewer;
import org.jkiss.dbeaver.ui.views.qm.QueryManagerViewFilter;
import org.junit.jupiter.api.*;

class QueryManagerViewFilterPanelTest {

    private Shell shell;
    private QueryLogViewer viewer;
    /**
     * Depth-first snapshot of the shell's controls, taken once per test in open; dialogs opened
     * later are not in it.
     */
    private List<Control> form;
    /**
     * Chooser dialogs answered or closed by pick, accumulated over one test.
     */
    private int dialogs;

    @BeforeAll
    static void startHost() throws Exception {
        // Runs once for the class, so both tests share one started host.
        QMDBTestSupport.startFresh();
    }

    @BeforeEach
    void open() {
        shell = new Shell(Display.getDefault());
        shell.setLayout(new FillLayout());
        viewer = new QueryLogViewer(shell);
        // The panel is built into the same shell as the viewer, so form holds the viewer's
        // controls and the panel's.
        new QueryManagerViewFilterAdapter().getAdapter(viewer, QueryManagerViewFilter.class).createControl(shell, viewer);
        // Taken after both are built, so the type indexes used by find follow creation order.
        form = controls(shell, new ArrayList<>());
        shell.open();
    }

    @AfterEach
    void close() {
        shell.dispose();
    }

    /**
     * Pre-order walk: a parent precedes its children, and children keep getChildren order; the
     * list passed in is filled and returned.
     */
    private static List<Control> controls(Control control, List<Control> all) {
        all.add(control);
        if (control instanceof Composite parent) {
            for (Control child : parent.getChildren()) {
                controls(child, all);
            }
        }
        return all;
    }

    /**
     * index counts only controls of that type, e.g. find(DateTime.class, 1) is the second
     * DateTime; get throws if there are fewer.
     */
    private <T> T find(Class<T> type, int index) {
        return form.stream().filter(type::isInstance).map(type::cast).skip(index).findFirst().get();
    }

    private Button button(String text) {
        // Exact, case-sensitive text match; throws if no button has that text.
        return (Button) form.stream().filter(c -> c instanceof Button b && text.equals(b.getText())).findAny().get();
    }

    private static void fire(Widget widget) {
        // Listeners run synchronously with an empty event and the widget's state is left as is, so
        // callers set selection before firing.
        widget.notifyListeners(SWT.Selection, new Event());
    }

    // Picks a combo entry; an opened dialog gets item index and OK (< 0: cancel).
    private void pick(Combo combo, int entry, int index) {
        Display display = combo.getDisplay();
        // One-element arrays let the lambda reschedule itself and count down its tries, since
        // captured locals must be effectively final.
        Runnable[] driver = new Runnable[1];
        int[] tries = {100};
        driver[0] = () -> {
            for (Shell dialog : display.getShells()) {
                // Any visible shell other than the test's own is taken as the chooser.
                if (dialog != shell && dialog.isVisible()) {
                    dialogs++;
                    if (index < 0) {
                        dialog.close();
                    } else {
                        ((org.eclipse.swt.widgets.List) controls(dialog, new ArrayList<>()).stream()
                            .filter(org.eclipse.swt.widgets.List.class::isInstance).findFirst().get()).select(index);
                        // The list item is selected first so the default button confirms that
                        // choice.
                        fire(dialog.getDefaultButton());
                    }
                    // Handles one dialog per pick and stops polling.
                    return;
                }
            }
            // Polls every 100 ms for at most 100 tries, about ten seconds.
            if (--tries[0] > 0) {
                display.timerExec(100, driver[0]);
            }
        };
        // Armed before firing, because the combo's handler may block inside the dialog's event
        // loop, where timers still run.
        display.timerExec(100, driver[0]);
        combo.select(entry);
        fire(combo);
        // A negative delay cancels the pending driver, e.g. after choosing "all" opened no dialog,
        // so it can't fire in a later step.
        display.timerExec(-1, driver[0]);
    }

    @Test
    void applyAndResetThroughTheButtons() {
        QMMStatementInfo statement = new QMMStatementInfo(new QMMSessionInfo("x", "x", "x", "x", null, 0), null, 0);
        // One END event for an execute record; the loop below drains queued UI work so the row
        // exists before counting.
        viewer.metaInfoChanged(List.of(new QMMetaEvent(new QMMStatementExecuteInfo(statement, "Q", 0), QMMetaEvent.Action.END)));
        while (shell.getDisplay().readAndDispatch()) {
        }
        assertEquals(1, viewer.getTable().getItemCount());

        // Spaces and the repeated "a" are expected to come back trimmed and deduplicated as {a,
        // b}.
        find(Text.class, 0).setText(" a, b ,a");
        // SWT months are zero-based: 2 is March, matching the 2024-03-15 expected below.
        find(DateTime.class, 0).setDate(2024, 2, 15);
        find(DateTime.class, 1).setTime(13, 45, 30);
        Button from = button("from");
        // fire doesn't toggle the check box, so its state is set first; the handler then enables
        // the time picker.
        from.setSelection(true);
        fire(from);
        assertTrue(find(DateTime.class, 1).isEnabled());
        fire(button("Apply"));
        QMEventCriteria criteria = viewer.getCriteria();
        assertEquals(Set.of("a", "b"), criteria.getCatalogs());
        assertEquals(Set.of(), criteria.getSchemas());
        assertEquals(Set.of(), criteria.getDataSourceIds());
        assertEquals(LocalDateTime.of(2024, 3, 15, 13, 45, 30), criteria.getDateRange().getFrom());
        assertNull(criteria.getDateRange().getTo());
        // Applying criteria hides the one recorded row.
        assertEquals(0, viewer.getTable().getItemCount());

        // Reset sets criteria back to null, restores the row and clears the check box, time picker
        // and text.
        fire(button("Reset"));
        assertNull(viewer.getCriteria());
        assertEquals(1, viewer.getTable().getItemCount());
        assertFalse(from.getSelection());
        assertFalse(find(DateTime.class, 1).isEnabled());
        assertEquals("", find(Text.class, 0).getText());
        // Applying an empty form gives criteria with empty sets and no date range, not null.
        fire(button("Apply"));
        assertNull(viewer.getCriteria().getDateRange());
        assertEquals(Set.of(), viewer.getCriteria().getCatalogs());
    }

    @Test
    void dataSourceComboPutsTheChosenFirstAndChooseLast() {
        DBWorkbench.getPlatform().getWorkspace().addProject(new DBPProject("main"));
        List<DBPDataSourceContainer> sources = DBWorkbench.getPlatform().getWorkspace().getActiveProject().getDataSources();
        sources.add(new DBPDataSourceContainer("ds-1", "First"));
        sources.add(new DBPDataSourceContainer("ds-2", "Second"));
        // Index of the last source; the chooser list is taken to follow project order, so second
        // picks "Second" and second - 1 picks "First".
        int second = sources.size() - 1;
        Combo combo = find(Combo.class, 0);

        // Entry 1 of the initial items is "choose..."; the picked source is then inserted first
        // and selected.
        pick(combo, 1, second);
        assertArrayEquals(new String[] {"Second", "all", "choose..."}, combo.getItems());
        assertEquals(0, combo.getSelectionIndex());
        fire(button("Apply"));
        assertEquals(Set.of("ds-2"), viewer.getCriteria().getDataSourceIds());

        // Entry 2 is now "choose...", and the new pick replaces the earlier one instead of being
        // added.
        pick(combo, 2, second - 1);
        assertArrayEquals(new String[] {"First", "all", "choose..."}, combo.getItems());
        // Entry 1 is "all" here: it drops the chosen source and opens no dialog, so dialogs stays
        // at 2.
        pick(combo, 1, -1);
        assertArrayEquals(new String[] {"all", "choose..."}, combo.getItems());
        assertEquals(2, dialogs);
        fire(button("Apply"));
        assertEquals(Set.of(), viewer.getCriteria().getDataSourceIds());

        // With two items entry 1 is "choose..." again; cancelling the dialog leaves the items
        // unchanged but still counts it.
        pick(combo, 1, -1);
        assertArrayEquals(new String[] {"all", "choose..."}, combo.getItems());
        assertEquals(3, dialogs);
    }
}

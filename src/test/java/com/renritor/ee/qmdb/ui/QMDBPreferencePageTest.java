/*
 * Each test records SELECT 'QM_BEFORE' on a session it keeps open, opens the QMDB preference page
 * and drives it from an SWT timer, because the dialog's open blocks in its own event loop. The
 * poller, rescheduled every 50 ms, notes each message dialog and presses the preset answer, runs
 * the test's script once on the preference page, then closes the dialog so open returns. Script
 * failures and timeouts are stored and rethrown by run after the dialog is gone; history is
 * checked by counting search hits for a text.
 */
package com.renritor.ee.qmdb.ui;

import static org.junit.jupiter.api.Assertions.*;

import com.renritor.ee.qmdb.QMDBTestSupport;
import com.renritor.ee.qmdb.ui.actions.QMDBSettingsHandler;
import com.renritor.ent.qmdb.example.QMDBExample;
import com.renritor.ent.qmdb.model.QMDBModel;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.*;
import java.util.List;
import java.util.stream.*;
import java.util.zip.ZipFile;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.expressions.EvaluationContext;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferencePage;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.preference.PreferenceManager;
import org.eclipse.jface.preference.PreferenceNode;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.*;
import org.eclipse.ui.ISources;
import org.jkiss.dbeaver.model.qm.meta.QMMSessionInfo;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.jkiss.dbeaver.ui.dialogs.DialogUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Runs the settings command as the host does, presses the page's buttons and answers the dialogs.
 */
class QMDBPreferencePageTest {

    /**
     * The folder startFresh deletes, and the path the page shows.
     */
    private static final File DB_FOLDER = new File(QMDBTestSupport.WORKSPACE, ".metadata/qmdb");
    /**
     * Button labels come from the message bundle and are matched exactly by button().
     */
    private static final String BACKUP = QMDBUIMessages.preference_page_push_button_backup_database;
    private static final String REPAIR = QMDBUIMessages.preference_page_push_button_repair_database;
    private static final String TRUNCATE = QMDBUIMessages.preference_page_push_button_truncate_database;

    private interface Script {
        void run(Control page) throws Exception;
    }

    /**
     * Opens a modal dialog over the given shell; it returns only once the poller, or a timeout,
     * has closed the dialog.
     */
    private interface Opener {
        void open(Shell active) throws Exception;
    }

    private final Display display = Display.getDefault();
    /**
     * One Runnable instance, so timerExec(-1, poller) cancels the same timer poll keeps
     * rescheduling.
     */
    private final Runnable poller = this::poll;
    /**
     * Each message dialog as "title: label texts", in the order shown.
     */
    private final List<String> shown = new ArrayList<>();
    /**
     * The button to press in message dialogs, compared with '&' mnemonics removed.
     */
    private String answer;
    /**
     * Non-null until poll takes it, so it runs at most once per run call.
     */
    private Script script;
    private Throwable failure;
    private long deadline;
    private Connection scratch;
    private QMMSessionInfo session;
    private QMDBModel model;

    @BeforeEach
    void recordHistory() throws Exception {
        // A fresh, empty QMDB, so QM_BEFORE is found exactly once when a test starts.
        model = QMDBTestSupport.startFresh();
        scratch = DriverManager.getConnection("jdbc:h2:mem:settings");
        session = QMDBExample.openSession("settings", scratch);
        QMDBExample.execute(session, scratch, "SELECT 'QM_BEFORE'");
    }

    @AfterEach
    void close() throws Exception {
        // Clears the chooser replacement some tests install.
        DialogUtils.fileChooser = null;
        QMDBExample.closeSession(session);
        scratch.close();
    }

    @Test
    void commandOpensPageThatBacksUpRepairsTruncates() throws Throwable {
        File zip = new File(QMDBTestSupport.WORKSPACE, "chosen.zip");
        // The backup's file choice answers with chosen.zip without showing a dialog.
        DialogUtils.fileChooser = name -> zip;
        runSettings("Yes", page -> {
            assertEquals(DB_FOLDER.getAbsolutePath(), find(page, Text.class).get(0).getText());
            press(page, BACKUP);
            // Backup asks no question; only its finish message appears.
            assertShown("Backup finished");
            try (ZipFile entries = new ZipFile(zip)) {
                // qmdb.mv.db is the H2 database file the backup must contain.
                assertNotNull(entries.getEntry("qmdb.mv.db"));
            }
            // Repair keeps the history, truncate erases it; the open session goes on being recorded.
            for (String[] step : new String[][]{{REPAIR, "database repair?", "Repair finished", "1"}, {TRUNCATE, "with truncate?", "Truncate finished", "0"}}) {
                // Cleared so assertShown sees only this step's question and finish message.
                shown.clear();
                press(page, step[0]);
                assertShown(step[1], step[2]);
                // step[3] is the QM_BEFORE count expected afterwards: 1 after repair, 0 after
                // truncate.
                assertEquals(Integer.parseInt(step[3]), count("QM_BEFORE"));
                // The button label makes each step's query text distinct, so each must be found
                // once.
                QMDBExample.execute(session, scratch, "SELECT 'QM_AFTER " + step[0] + "'");
                assertEquals(1, count("QM_AFTER " + step[0]));
            }
            // No automatic backup zip may be left beside the database folder.
            assertFalse(new File(DB_FOLDER.getParentFile(), "qmdb-backup-auto.zip").exists());
        });
    }

    @Test
    void otherVersionsPageTruncatesToo() throws Throwable {
        // Opens the page class from com.renritor.ent.qmdb.ui in a bare PreferenceDialog instead of
        // through the command; its truncate label is matched literally.
        run("Yes", page -> press(page, "Truncate database"), active -> {
            PreferenceManager manager = new PreferenceManager();
            manager.addToRoot(new PreferenceNode("qmdb", new com.renritor.ent.qmdb.ui.QMDBPreferencePage()));
            new PreferenceDialog(active, manager).open();
        });
        assertShown("with truncate?", "Truncate finished");
        assertEquals(0, count("QM_BEFORE"));
        QMDBExample.execute(session, scratch, "SELECT 'QM_AFTER'");
        assertEquals(1, count("QM_AFTER"));
    }

    @Test
    void declinedOrCancelledChangesNothing() throws Throwable {
        var connection = model.getConnection();
        // CHECKPOINT flushes H2's pending changes before the file snapshot is taken.
        connection.createStatement().execute("CHECKPOINT");
        Map<String, Long> files = files();
        // A null file choice cancels the backup, which then asks nothing.
        DialogUtils.fileChooser = name -> null;
        runSettings("No", page -> {
            press(page, BACKUP);
            press(page, REPAIR);
            press(page, TRUNCATE);
        });
        assertShown("database repair?", "with truncate?");
        // Names and modification times of every file are unchanged, and the model still holds the
        // very same connection.
        assertEquals(files, files());
        assertSame(connection, model.getConnection());
    }

    @Test
    void nonPrimaryInstanceDisablesAll() throws Throwable {
        // Restored in finally so later tests run as the primary instance.
        DBWorkbench.getPlatform().getApplication().setPrimaryInstance(false);
        try {
            runSettings("Yes", page -> {
                // A non-primary instance shows N/A instead of the path.
                assertEquals("N/A", find(page, Text.class).get(0).getText());
                for (String label : List.of(BACKUP, REPAIR, TRUNCATE)) {
                    assertFalse(button(page, label).getEnabled(), label);
                }
            });
        } finally {
            DBWorkbench.getPlatform().getApplication().setPrimaryInstance(true);
        }
    }

    @Test
    void repairStartsStoppedDatabase() throws Throwable {
        var database = model.getEmbeddedDatabase();
        // Repair has to bring the stopped database back up with the history kept.
        database.stop();
        runSettings("Yes", page -> press(page, REPAIR));
        assertShown("database repair?", "Repair finished");
        assertTrue(database.isRunning());
        assertEquals(1, count("QM_BEFORE"));
    }

    /**
     * Runs the command with the active shell in its context; the script runs on the page of the
     * dialog it opens.
     */
    private void runSettings(String answer, Script script) throws Throwable {
        run(answer, script, active -> {
            // The shell is both the default variable and the active-shell variable, so a lookup of
            // the active shell finds it.
            EvaluationContext context = new EvaluationContext(null, active);
            context.addVariable(ISources.ACTIVE_SHELL_NAME, active);
            new QMDBSettingsHandler().execute(new ExecutionEvent(null, Map.of(), null, context));
        });
    }

    private void run(String answer, Script script, Opener opener) throws Throwable {
        this.answer = answer;
        this.script = script;
        deadline = System.currentTimeMillis() + 60_000;
        Shell active = new Shell(display);
        // The first poll runs 50 ms later, while open is spinning the event loop; poll reschedules
        // itself.
        display.timerExec(50, poller);
        try {
            opener.open(active);
        } finally {
            // -1 cancels the pending poll; the parent shell is disposed even when open throws.
            display.timerExec(-1, poller);
            active.dispose();
        }
        if (failure != null) {
            throw failure;
        }
        // A script still set means no preference dialog ever appeared.
        assertNull(this.script, "no preference dialog");
    }

    /**
     * Notes each message dialog's text and presses the answer (or its first button); runs the
     * script on the preference dialog. Past the deadline it keeps closing every shell.
     */
    private void poll() {
        // Rescheduled first, so polling goes on whatever happens below, also after a timeout.
        display.timerExec(50, poller);
        if (System.currentTimeMillis() > deadline) {
            failure = new AssertionError("Timed out: " + shown);
            // Disposing every shell ends the modal loops, so the opener returns and run throws the
            // timeout.
            Stream.of(display.getShells()).forEach(Shell::dispose);
            return;
        }
        for (Shell shell : display.getShells()) {
            if (shell.isDisposed() || !shell.isVisible()) {
                continue;
            }
            // JFace stores the owning Window as the shell's data, which tells message dialogs from
            // the preference dialog.
            if (shell.getData() instanceof MessageDialog) {
                shown.add(shell.getText() + ": " + find(shell, Label.class).stream().map(Label::getText).collect(Collectors.joining()));
                List<Button> buttons = find(shell, Button.class);
                // Matches after dropping '&', e.g. "&Yes" equals "Yes"; with no match the first
                // button is pressed.
                buttons.stream().filter(b -> b.getText().replace("&", "").equals(answer)).findFirst()
                    .orElse(buttons.get(0)).notifyListeners(SWT.Selection, null);
            } else if (shell.getData() instanceof PreferenceDialog dialog && script != null) {
                Script run = script;
                // Cleared before running, so later polls while the page is still up do not run it
                // again.
                script = null;
                try {
                    // The script gets the selected page's control as the root for find and press.
                    run.run(((IPreferencePage) dialog.getSelectedPage()).getControl());
                } catch (Throwable e) {
                    failure = e;
                } finally {
                    // Closed even when the script fails, so open returns.
                    dialog.close();
                }
            }
        }
    }

    private void assertShown(String... endings) {
        // Counts must match, and each message must end with its text in order, e.g. "...: Repair
        // finished".
        assertEquals(endings.length, shown.size(), shown.toString());
        for (int i = 0; i < endings.length; i++) {
            assertTrue(shown.get(i).endsWith(endings[i]), shown.toString());
        }
    }

    private static int count(String sql) throws Exception {
        // The text is searched for, not run: "QM_BEFORE" matches the recorded SELECT 'QM_BEFORE'.
        return QMDBExample.search(sql).size();
    }

    private static Map<String, Long> files() {
        return Stream.of(DB_FOLDER.listFiles()).collect(Collectors.toMap(File::getName, File::lastModified));
    }

    private static void press(Control page, String label) {
        button(page, label).notifyListeners(SWT.Selection, null);
    }

    private static Button button(Control page, String label) {
        // Exact label match, without the '&' stripping poll uses; throws NoSuchElementException
        // when no button has the label.
        return find(page, Button.class).stream().filter(b -> b.getText().equals(label)).findFirst().orElseThrow();
    }

    /**
     * Depth-first with the control before its children, so index 0 is the first match in tree
     * order.
     */
    private static <T extends Control> List<T> find(Control control, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(control)) {
            found.add(type.cast(control));
        }
        if (control instanceof Composite composite) {
            for (Control child : composite.getChildren()) {
                found.addAll(find(child, type));
            }
        }
        return found;
    }
}

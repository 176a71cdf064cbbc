/*
 * A preference and property page that shows the folder of the shared query-history database and
 * offers backup, repair and truncate actions on it. Each action first asks for a target file or a
 * confirmation, then runs its steps in a progress dialog. A DBException inside the runnable is
 * rethrown as InvocationTargetException, so the catch around runInProgressDialog can report it
 * with showError. The page keeps no settings of its own, so OK and Defaults change nothing.
 */
package com.renritor.ent.qmdb.ui;

import com.renritor.ent.qmdb.model.QMDBModel;
import com.renritor.ent.qmdb.server.EmbeddedDatabase;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.sql.SQLException;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.IWorkbenchPropertyPage;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.core.DBeaverUI;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.ui.UIUtils;
import org.jkiss.dbeaver.ui.dialogs.DialogUtils;
import org.jkiss.dbeaver.ui.preferences.AbstractPrefPage;
import org.jkiss.dbeaver.utils.ContentUtils;

public class QMDBPreferencePage extends AbstractPrefPage implements IWorkbenchPreferencePage, IWorkbenchPropertyPage {

    public static final String PAGE_ID = "com.renritor.ee.qmdb.persistence";

    /**
     * Set by the workbench when the page is used as a property page; it is only stored and
     * returned.
     */
    private IAdaptable element;

    @Override
    protected Control createContents(Composite parent) {
        // The path is read directly, so start() must already have set it; a null path would make
        // the page fail here.
        final EmbeddedDatabase database = QMDBModel.getInstance().getEmbeddedDatabase();

        Composite composite = UIUtils.createControlGroup(parent, "Database", 2, GridData.FILL_HORIZONTAL, 0);
        {
            UIUtils.createLabelText(composite, "Database path",
                database.getDatabasePath().getAbsolutePath(), SWT.BORDER | SWT.READ_ONLY, new GridData(GridData.FILL_HORIZONTAL));
        }

        Composite buttonsGroup = UIUtils.createControlGroup(composite, "Actions", 1, GridData.HORIZONTAL_ALIGN_BEGINNING, 0);
        {
            GridData gd = new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING);
            gd.horizontalSpan = 2;
            UIUtils.createPushButton(buttonsGroup, "Backup database", null, new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    backupDatabase(database);
                }
            });
            UIUtils.createPushButton(buttonsGroup, "Repair database", null, new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    repairDatabase(database);
                }
            });
            UIUtils.createPushButton(buttonsGroup, "Truncate database", null, new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    truncateDatabase(database);
                }
            });
        }

        UIUtils.createInfoLabel(parent, "H2 embedded database is used to store SQL history. Here you can control it's state.");

        return composite;
    }

    private void backupDatabase(EmbeddedDatabase database) {
        // A null result means the save dialog was cancelled, and then nothing runs.
        File file = DialogUtils.selectFileForSave(getShell(), "QMDB-backup.zip");
        if (file != null) {
            try {
                DBeaverUI.runInProgressDialog(monitor -> {
                    monitor.beginTask("Backup QMDB database", 1);
                    try {
                        monitor.subTask(file.getAbsolutePath());
                        // Uses BACKUP on the live connection, so the database keeps running during
                        // the copy.
                        database.backupDatabase(file);
                        // No parent shell is given because this runs inside the progress runnable;
                        // on an error the message and monitor.done() are both skipped.
                        UIUtils.showMessageBox(null, "Backup", "Backup finished", SWT.ICON_INFORMATION);
                    } catch (DBException e) {
                        throw new InvocationTargetException(e);
                    }
                    monitor.done();
                });
            } catch (InvocationTargetException e) {
                DBeaverUI.getInstance().showError("QMDB backup", "Error making QMDB backup", e);
            }
        }
    }

    private void repairDatabase(EmbeddedDatabase database) {
        if (!UIUtils.confirmAction(getShell(), "Repair database", "Database repair may corrupt it. You may loose all query history. Do it after database backup.\nAre you sure you want to proceed with database repair?")) {
            return;
        }
        try {
            DBeaverUI.runInProgressDialog(monitor -> {
                // Six work units, one for each worked(1) call below.
                monitor.beginTask("Repair QMDB database", 6);
                try {
                    monitor.subTask("Stop QMDB");
                    // The database is stopped first, so the dump, delete and replay steps below
                    // work on closed files.
                    database.stop();
                    monitor.worked(1);

                    monitor.subTask("Dump SQL into " + database.getDatabasePath().getAbsolutePath());
                    File sqlDumpFile = database.dumpDatabaseToSQL();
                    monitor.worked(1);

                    monitor.subTask("Delete old QMDB files");
                    // Only the .db files are removed; the SQL dump just written stays in the same
                    // folder for the replay.
                    database.deleteDatabaseFiles();
                    monitor.worked(1);

                    monitor.subTask("Restore from backup " + sqlDumpFile.getAbsolutePath());
                    // The script is replayed through a new connection built from the URL, which
                    // recreates the data before start() reopens it; if any step after stop()
                    // throws, start() is never reached and the database stays stopped.
                    database.restoreFromSQL(sqlDumpFile);
                    monitor.worked(1);

                    monitor.subTask("Start QMDB");
                    database.start();
                    monitor.worked(1);

                    monitor.subTask("Delete backup file");
                    sqlDumpFile.delete();
                    monitor.worked(1);

                    UIUtils.showMessageBox(null, "Repair", "Repair finished", SWT.ICON_INFORMATION);
                } catch (DBException e) {
                    throw new InvocationTargetException(e);
                }
                monitor.done();
            });
        } catch (InvocationTargetException e) {
            DBeaverUI.getInstance().showError("QMDB repair", "Error repairing QMDB database", e);
        }
    }

    private void truncateDatabase(EmbeddedDatabase database) {
        if (!UIUtils.confirmAction(getShell(), "Truncate database", "Database truncate will erase all historic SQL queries.\nAre you sure you want to proceed with truncate?")) {
            return;
        }
        try {
            DBeaverUI.runInProgressDialog(monitor -> {
                // The automatic backup is placed beside the database folder rather than inside it,
                // so the recursive delete below does not remove it; any older copy is deleted
                // first.
                File backupFile = new File(database.getDatabasePath().getParentFile(), "qmdb-backup-auto.zip");
                if (backupFile.exists()) {
                    backupFile.delete();
                }
                monitor.beginTask("Truncate QMDB database", 6);
                try {
                    monitor.subTask("Make backup to " + backupFile.getAbsolutePath());
                    // This must run before stop(), because backupDatabase needs the open
                    // connection.
                    database.backupDatabase(backupFile);
                    monitor.worked(1);

                    monitor.subTask("Stop QMDB");
                    database.stop();
                    monitor.worked(1);

                    monitor.subTask("Delete old QMDB files");
                    // Unlike repair, the whole folder is removed, so no history survives.
                    ContentUtils.deleteFileRecursive(database.getDatabasePath());
                    monitor.worked(1);

                    monitor.subTask("Start QMDB");
                    // start() recreates the folder and an empty database, which gets a new schema.
                    database.start();
                    monitor.worked(1);
                    monitor.subTask("Create schema");
                    QMDBModel.getInstance().initializeSchema();
                    monitor.worked(1);

                    monitor.subTask("Delete backup file");
                    // The backup is deleted only after every step has succeeded; if any step
                    // throws, the zip stays at backupFile.
                    backupFile.delete();
                    monitor.worked(1);

                    UIUtils.showMessageBox(null, "Truncate", "Truncate finished", SWT.ICON_INFORMATION);
                } catch (DBException | SQLException | IOException e) {
                    throw new InvocationTargetException(e);
                }
                monitor.done();
            });
        } catch (InvocationTargetException e) {
            DBeaverUI.getInstance().showError("QMDB truncate", "Error truncating QMDB database", e);
        }
    }

    @Override
    public void init(IWorkbench workbench) {
    }

    @Override
    protected void performDefaults() {
        super.performDefaults();
    }

    @Override
    public boolean performOk() {
        // No values are edited on this page, so OK only accepts.
        return true;
    }

    @Override
    public IAdaptable getElement() {
        return element;
    }

    @Override
    public void setElement(IAdaptable element) {
        this.element = element;
    }

}

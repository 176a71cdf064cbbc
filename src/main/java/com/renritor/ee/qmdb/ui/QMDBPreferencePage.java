/*
 * Builds a preference and property page that shows where the embedded query-history database lives
 * and offers buttons to back it up, repair it or truncate it. createContents looks up the database
 * once, and only in the primary instance. The three button handlers share that same reference. In
 * any other instance it is null, the path reads "N/A" and every button is disabled. Each action
 * asks for a file or a confirmation, then runs its steps in a progress dialog, where checked
 * errors are wrapped in InvocationTargetException and shown as an error dialog.
 */
package com.renritor.ee.qmdb.ui;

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
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.jkiss.dbeaver.ui.UIUtils;
import org.jkiss.dbeaver.ui.dialogs.DialogUtils;
import org.jkiss.dbeaver.ui.preferences.AbstractPrefPage;
import org.jkiss.dbeaver.utils.ContentUtils;

/**
 * QMDB preference page
 */
public class QMDBPreferencePage extends AbstractPrefPage implements IWorkbenchPreferencePage, IWorkbenchPropertyPage {

    public static final String PAGE_ID = "com.renritor.ee.qmdb.persistence";

    /**
     * Set by the workbench through setElement when the class serves as a property page; in this
     * class it is only handed back by getElement.
     */
    private IAdaptable element;

    /**
     * The group composite is returned, but the info label is added to parent instead, so it sits
     * outside and below the group.
     */
    @Override
    protected Control createContents(Composite parent) {
        // Database actions are only available in the primary instance
        final EmbeddedDatabase database = DBWorkbench.getPlatform().getApplication().isPrimaryInstance() ? QMDBModel.getInstance().getEmbeddedDatabase() : null;

        Composite composite = UIUtils.createControlGroup(parent, QMDBUIMessages.preference_page_group_database, 2, GridData.FILL_HORIZONTAL, 0);
        UIUtils.createLabelText(composite,
            QMDBUIMessages.preference_page_label_text_database_path,
            database == null ? "N/A" : database.getDatabasePath().getAbsolutePath(),
            SWT.BORDER | SWT.READ_ONLY, new GridData(GridData.FILL_HORIZONTAL));

        Composite buttonsGroup = UIUtils.createComposite(composite, 1);
        GridData gd = new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING);
        gd.horizontalSpan = 2;

        // Each handler runs only through an enabled button, so the action methods can use database
        // without a null check.
        UIUtils.createDialogButton(buttonsGroup, QMDBUIMessages.preference_page_push_button_backup_database, new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                backupDatabase(database);
            }
        }).setEnabled(database != null);

        UIUtils.createDialogButton(buttonsGroup, QMDBUIMessages.preference_page_push_button_repair_database, new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                repairDatabase(database);
            }
        }).setEnabled(database != null);

        UIUtils.createDialogButton(buttonsGroup, QMDBUIMessages.preference_page_push_button_truncate_database, new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                truncateDatabase(database);
            }
        }).setEnabled(database != null);

        UIUtils.createInfoLabel(parent, QMDBUIMessages.preference_page_info_label_h2_embedded_database);

        return composite;
    }

    /**
     * A null file means the save dialog was cancelled, and nothing runs; otherwise the backup is
     * one unit of progress.
     */
    private void backupDatabase(final EmbeddedDatabase database) {
        File file = DialogUtils.selectFileForSave(getShell(), "QMDB-backup.zip");
        if (file == null) {
            return;
        }
        try {
            UIUtils.runInProgressDialog(monitor -> {
                monitor.beginTask("Backup QMDB database", 1);
                try {
                    monitor.subTask(file.getAbsolutePath());
                    database.backupDatabase(file);
                    // The success message is shown from inside the runnable, so it appears before
                    // the progress dialog finishes.
                    UIUtils.showMessageBox(null, "Backup", "Backup finished", SWT.ICON_INFORMATION);
                } catch (DBException dbException) {
                    // DBException is checked, so it leaves the runnable wrapped; the outer catch
                    // below unwraps nothing and reports the wrapper.
                    throw new InvocationTargetException(dbException);
                }
                monitor.done();
            });
        } catch (InvocationTargetException exception) {
            DBWorkbench.getPlatformUI().showError("QMDB backup", "Error making QMDB backup", exception);
        }
    }

    /**
     * Seven progress units, one per step: stop, dump to SQL, delete files, restore, start, delete
     * dump, validate schema.
     */
    private void repairDatabase(final EmbeddedDatabase database) {
        if (!UIUtils.confirmAction(getShell(), "Repair database", "Database repair may corrupt it. You may loose all query history. Do it after database backup.\nAre you sure you want to proceed with database repair?")) {
            return;
        }
        try {
            UIUtils.runInProgressDialog(monitor -> {
                monitor.beginTask("Repair QMDB database", 7);
                try {
                    monitor.subTask("Stop QMDB");
                    // Stopping only when running lets repair also work on a database that is
                    // already stopped.
                    if (database.isRunning()) {
                        database.stop();
                    }
                    monitor.worked(1);
                    monitor.subTask("Dump SQL into " + database.getDatabasePath().getAbsolutePath());
                    // The dump must come before deleteDatabaseFiles, because after that step the
                    // returned SQL file is the only copy of the data.
                    File sqlDumpFile = database.dumpDatabaseToSQL();
                    monitor.worked(1);
                    monitor.subTask("Delete old QMDB files");
                    database.deleteDatabaseFiles();
                    monitor.worked(1);
                    monitor.subTask("Restore from backup " + sqlDumpFile.getAbsolutePath());
                    database.restoreFromSQL(sqlDumpFile);
                    monitor.worked(1);
                    monitor.subTask("Start QMDB");
                    database.start();
                    monitor.worked(1);
                    monitor.subTask("Delete backup file");
                    // Reached only if restore and start succeed, so a failure earlier leaves the
                    // dump file on disk; the delete result is ignored.
                    sqlDumpFile.delete();
                    monitor.worked(1);
                    // A schema error is reported on its own and does not abort, so "Repair
                    // finished" still appears, one progress unit short.
                    try {
                        monitor.subTask("Validate schema");
                        QMDBModel.getInstance().initializeSchema();
                        monitor.worked(1);
                    } catch (Exception e) {
                        DBWorkbench.getPlatformUI().showError("Invalid schema", "Cannot initialize QMDB schema", e);
                    }
                    UIUtils.showMessageBox(null, "Repair", "Repair finished", SWT.ICON_INFORMATION);
                } catch (DBException dbException) {
                    throw new InvocationTargetException(dbException);
                }
                monitor.done();
            });
        } catch (InvocationTargetException exception) {
            DBWorkbench.getPlatformUI().showError("QMDB repair", "Error repairing QMDB database", exception);
        }
    }

    /**
     * Truncate takes an automatic backup before it stops the database and deletes its files, then
     * starts it empty with a new schema. If the backup throws, nothing is deleted.
     */
    private void truncateDatabase(final EmbeddedDatabase database) {
        if (!UIUtils.confirmAction(getShell(), "Truncate database", "Database truncate will erase all historic SQL queries.\nAre you sure you want to proceed with truncate?")) {
            return;
        }
        try {
            UIUtils.runInProgressDialog(monitor -> {
                // The fixed backup name sits in the directory that contains the database path; a
                // file left by an earlier truncate is removed first.
                final File backupFile = new File(database.getDatabasePath().getParentFile(), "qmdb-backup-auto.zip");
                if (backupFile.exists()) {
                    backupFile.delete();
                }
                // Six units match the six worked calls: backup, stop, delete, start, schema,
                // delete backup.
                monitor.beginTask("Truncate QMDB database", 6);
                try {
                    monitor.subTask("Make backup to " + backupFile.getAbsolutePath());
                    database.backupDatabase(backupFile);
                    monitor.worked(1);

                    monitor.subTask("Stop QMDB");
                    // Unlike repair, stop is called without checking isRunning.
                    database.stop();
                    monitor.worked(1);

                    monitor.subTask("Delete old QMDB files");
                    // Unlike repair, the whole database path is deleted recursively rather than
                    // through deleteDatabaseFiles.
                    ContentUtils.deleteFileRecursive(database.getDatabasePath());
                    monitor.worked(1);

                    monitor.subTask("Start QMDB");
                    database.start();
                    monitor.worked(1);
                    monitor.subTask("Create schema");
                    // On the freshly started, empty database this creates the schema from scratch.
                    QMDBModel.getInstance().initializeSchema();
                    monitor.worked(1);

                    monitor.subTask("Delete backup file");
                    // Reached only after start and schema succeed. If any earlier step throws,
                    // the backup file stays on disk.
                    backupFile.delete();
                    monitor.worked(1);

                    UIUtils.showMessageBox(null, "Truncate", "Truncate finished", SWT.ICON_INFORMATION);
                } catch (DBException | SQLException | IOException dbException) {
                    throw new InvocationTargetException(dbException);
                }
                monitor.done();
            });
        } catch (InvocationTargetException exception) {
            DBWorkbench.getPlatformUI().showError("QMDB truncate", "Error truncating QMDB database", exception);
        }
    }

    /**
     * The page keeps no workbench state.
     */
    @Override
    public void init(IWorkbench workbench) {
    }

    @Override
    protected void performDefaults() {
        super.performDefaults();
    }

    /**
     * Nothing is stored by this page, so OK always succeeds and lets the dialog close.
     */
    @Override
    public boolean performOk() {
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

/*
 * Runs the query-manager history cleanup as a progress task. It takes the maintenance controller
 * from the shared QMDBModel instance and asks it to clean, logging a DBException instead of
 * rethrowing it.
 */
package com.renritor.ee.qmdb.ui.handler;

import com.renritor.ent.qmdb.model.QMDBModel;
import com.renritor.ent.qmdb.model.QMDBMaintenanceController;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.runtime.DBRRunnableWithProgress;

public class QMDBClearHistoryHandler implements DBRRunnableWithProgress {

    private static final Log log = Log.getLog(QMDBClearHistoryHandler.class);

    @Override
    public void run(DBRProgressMonitor monitor) {
        QMDBMaintenanceController<?> maintenanceController = QMDBModel.getInstance().getMaintenanceController();
        if (maintenanceController == null) {
            return;
        }
        try {
            maintenanceController.clean(monitor);
        } catch (DBException e) {
            log.error("Failed to clean QMDB history", e);
        } finally {
            // Runs whether clean succeeds or throws, so the monitor is finished in both cases.
            monitor.done();
        }
    }
}

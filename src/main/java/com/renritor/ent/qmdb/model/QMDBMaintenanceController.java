package com.renritor.ent.qmdb.model;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

/**
 * Maintenance of the query history kept by a model.
 *
 * @param <T> the model it maintains
 */
public interface QMDBMaintenanceController<T> {

    /**
     * Removes the recorded query history.
     */
    void clean(DBRProgressMonitor monitor) throws DBException;
}

/*
 * Supplies a filter manager backed by the query-history model, but only for
 * IResultSetFilterManager requests in the primary instance; every other request gets null.
 */
package com.renritor.ee.qmdb.ui;

import com.renritor.ent.qmdb.model.QMDBModel;

import org.eclipse.core.runtime.IAdapterFactory;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.jkiss.dbeaver.ui.controls.resultset.IResultSetFilterManager;

public class QMDBUIAdapterFactory implements IAdapterFactory {

    private static final Class<?>[] CLASSES = {
        IResultSetFilterManager.class,
    };

    @Override
    public <T> T getAdapter(Object adaptableObject, Class<T> adapterType) {
        if (adapterType == IResultSetFilterManager.class) {
            if (DBWorkbench.getPlatform().getApplication().isPrimaryInstance()) {
                // A new manager is built on each call, and the adaptable object is not used.
                return adapterType.cast(new QMDBResultSetFilterManager(QMDBModel.getInstance()));
            }
            return null;
        }
        return null;
    }

    @Override
    public Class<?>[] getAdapterList() {
        return CLASSES;
    }

}

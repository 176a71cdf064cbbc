/*
 * Plugs QMDBDataSource into the generic provider. Opening a data source builds one on the standard
 * meta model, so its connections come from the embedded QM database rather than from a driver.
 */
package com.renritor.ent.qmdb;

import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.ext.generic.GenericDataSourceProvider;
import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

/**
 * QMDB database datasource provider.
 */
public class QMDBDataSourceProvider extends GenericDataSourceProvider {

    @NotNull
    @Override
    public DBPDataSource openDataSource(@NotNull DBRProgressMonitor monitor, @NotNull DBPDataSourceContainer container) throws DBException {
        return new QMDBDataSource(monitor, container, getStandardMetaModel().getInstance());
    }

}

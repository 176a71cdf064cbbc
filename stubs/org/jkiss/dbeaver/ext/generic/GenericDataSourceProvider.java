/* Stand-in for the host application's API: written from this plug-in's calls alone, not the host's code. */
package org.jkiss.dbeaver.ext.generic;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.ext.generic.model.GenericDataSource;
import org.jkiss.dbeaver.ext.generic.model.GenericSQLDialect;
import org.jkiss.dbeaver.ext.generic.model.meta.GenericMetaModelDescriptor;
import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

/**
 * Opens generic data sources, which read metadata by the standard meta model.
 */
public class GenericDataSourceProvider {

    private final GenericMetaModelDescriptor standardMetaModel = new GenericMetaModelDescriptor();

    public GenericMetaModelDescriptor getStandardMetaModel() {
        return standardMetaModel;
    }

    public DBPDataSource openDataSource(DBRProgressMonitor monitor, DBPDataSourceContainer container) throws DBException {
        return new GenericDataSource(monitor, container, getStandardMetaModel().getInstance(), new GenericSQLDialect());
    }
}

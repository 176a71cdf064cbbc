/* Stand-in for the host application's API: written from this plug-in's calls alone, not the host's code. */
package org.jkiss.dbeaver.model;

import java.sql.Connection;

import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

/**
 * An open data source: the host takes a connection from it for a purpose and gives it back.
 */
public interface DBPDataSource {

    DBPDataSourceContainer getContainer();

    Connection getConnection(DBRProgressMonitor monitor, String purpose) throws DBCException;

    void releaseConnection(Connection connection, String purpose);
}

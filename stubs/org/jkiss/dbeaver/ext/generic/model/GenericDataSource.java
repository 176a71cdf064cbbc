/* Stand-in for the host application's API: written from this plug-in's calls alone, not the host's code. */
package org.jkiss.dbeaver.ext.generic.model;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.ext.generic.model.meta.GenericMetaModel;
import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;
import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

/**
 * A data source over a JDBC connection: the host opens one connection a purpose (main, metadata,
 * SQL editor...) and gives it back when done.
 */
public class GenericDataSource implements DBPDataSource {

    private final DBPDataSourceContainer container;

    public GenericDataSource(DBRProgressMonitor monitor, DBPDataSourceContainer container, GenericMetaModel metaModel, GenericSQLDialect dialect) throws DBException {
        this.container = container;
    }

    @Override
    public DBPDataSourceContainer getContainer() {
        return container;
    }

    @Override
    public Connection getConnection(DBRProgressMonitor monitor, String purpose) throws DBCException {
        return openConnection(monitor, purpose);
    }

    @Override
    public void releaseConnection(Connection connection, String purpose) {
        closeConnection(connection, purpose);
    }

    /**
     * Connects with the container's URL and user.
     */
    protected Connection openConnection(DBRProgressMonitor monitor, String purpose) throws DBCException {
        DBPConnectionConfiguration configuration = container.getConnectionConfiguration();
        if (configuration == null) {
            throw new DBCException("No connection configuration for " + container.getName());
        }
        try {
            return DriverManager.getConnection(configuration.getUrl(), configuration.getUserName(), "");
        } catch (SQLException e) {
            throw new DBCException("Can't connect to " + container.getName(), e);
        }
    }

    protected void closeConnection(Connection connection, String purpose) {
        try {
            connection.close();
        } catch (SQLException e) {
            // already closed
        }
    }
}

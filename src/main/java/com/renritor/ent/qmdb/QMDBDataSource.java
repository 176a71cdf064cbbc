/*
 * Exposes the QM embedded database as a generic JDBC data source. Instead of opening JDBC
 * connections of its own, it asks the model's embedded database for a connection every time one is
 * needed. Closing is left to that database.
 */
package com.renritor.ent.qmdb;

import com.renritor.ent.qmdb.model.QMDBModel;
import com.renritor.ent.qmdb.server.EmbeddedDatabase;

import java.sql.Connection;

import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.ext.generic.model.GenericDataSource;
import org.jkiss.dbeaver.ext.generic.model.GenericSQLDialect;
import org.jkiss.dbeaver.ext.generic.model.meta.GenericMetaModel;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

/**
 * QMDB datasource
 */
public class QMDBDataSource extends GenericDataSource {

    public QMDBDataSource(DBRProgressMonitor monitor, DBPDataSourceContainer container, GenericMetaModel metaModel) throws DBException {
        // A plain GenericSQLDialect is used, with no dialect specific to this database.
        super(monitor, container, metaModel, new GenericSQLDialect());
    }

    @Override
    protected Connection openConnection(@NotNull DBRProgressMonitor monitor, @NotNull String purpose) throws DBCException {
        // The database is looked up on each open, so the connection always comes from whatever
        // embedded database the model holds at that moment.
        EmbeddedDatabase db = QMDBModel.getInstance().getEmbeddedDatabase();
        if (db == null) {
            // A missing database fails the open with DBCException instead of handing back a null
            // connection.
            throw new DBCException("QM embedded database is down");
        }
        // Use common connection
        return db.getConnection();
    }

    @Override
    protected void closeConnection(Connection connection, String purpose) {
        // Do nothing - the connection belongs to the embedded database
    }

}
